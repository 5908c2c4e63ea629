/*
 * Routes each link the game WebView tries to open and tracks load errors to show or hide the
 * activity's reload layout. A link whose query has inapp becomes a parameter map posted to
 * MainActivity.handler. A link on the same scheme, host and port as INIT_LINK is reloaded in the
 * WebView with the Consts extra headers. Anything else goes to an external app. mReceivedError
 * carries one page load's error state from onReceivedError to onPageFinished.
 */
package jp.co.obraria.android.lib.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * ゲーム画面のWebViewClient
 * 課金リンク(クエリにinapp)はMainActivity.handlerへ、ゲームサーバーのリンクはヘッダー付きでWebViewへ、
 * それ以外のリンクは外部アプリで開く
 */
public class CyWebViewClient extends WebViewClient {

    private final MainActivity mActivity;
    private boolean mReceivedError = false;

    public CyWebViewClient(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        DLog.d(Consts.TAG, "CyWebViewClient#shouldOverrideUrlLoading() url = " + url);
        Uri uri = Uri.parse(url);
        // The hierarchical check comes first because Uri.getQueryParameter throws on opaque URIs
        // such as mailto: links.
        if (uri.isHierarchical() && uri.getQueryParameter("inapp") != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            for (String name : uri.getQueryParameterNames()) {
                // For a repeated name only the first value is kept: ?inapp=a&inapp=b yields
                // inapp=a.
                params.put(name, uri.getQueryParameter(name));
            }
            Message msg = Message.obtain();
            msg.obj = params;
            mActivity.handler.sendMessage(msg);
            return true;
        }
        if (isGameServer(uri)) {
            // Loading the page here and returning true lets the extra headers go with the request.
            view.loadUrl(url, Consts.getExtraHeaders());
            return true;
        }
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Consts.saveException(e);
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Cleared at each page start so that an error from an earlier page cannot keep the reload
        // layout shown.
        mReceivedError = false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DLog.e(Consts.TAG, "CyWebViewClient#onReceivedError() " + errorCode + " " + description + " " + failingUrl);
        mReceivedError = true;
        mActivity.setReloadLayoutVisibility(true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // If an error arrived between start and finish, the layout that onReceivedError showed
        // stays visible.
        if (!mReceivedError) {
            mActivity.setReloadLayoutVisibility(false);
        }
    }

    private static boolean isGameServer(Uri uri) {
        Uri server = Uri.parse(Consts.INIT_LINK);
        // getPort is -1 when a URL has no explicit port, so a link with :80 does not match a
        // server URL without one, even for http.
        return TextUtils.equals(server.getScheme(), uri.getScheme())
                && TextUtils.equals(server.getHost(), uri.getHost())
                && server.getPort() == uri.getPort();
    }
}
