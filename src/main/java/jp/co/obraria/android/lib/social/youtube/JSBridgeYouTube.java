/*
 * Opens a video's watch page from an id supplied by the page, using ACTION_VIEW so that Android
 * chooses the app.
 */
package jp.co.obraria.android.lib.social.youtube;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MainActivity;

/**
 * 動画を外部アプリで開く (android_youtube)
 */
public class JSBridgeYouTube {
    private final MainActivity mActivity;

    public JSBridgeYouTube(MainActivity activity, WebView webView) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void openYouTube(String videoId) {
        try {
            // Encoding the id stops characters such as & or # from adding parameters or a fragment
            // to the URL.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(videoId))));
        } catch (ActivityNotFoundException e) {
            // With no app to handle the link, the exception is only logged.
            Consts.saveException(e);
        }
    }
}
