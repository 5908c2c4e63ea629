/*
 * Lets the page trigger MainActivity.notifyAppDriverHandler; the call is posted to the UI thread
 * because bridge methods run on a WebView background thread.
 */
package jp.co.obraria.android.lib.social.sendToAppDriver;

import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.social.MainActivity;

/**
 * AppDriverへの成果通知 (android_appdrive)
 */
public class JSBridgeSendToAppDriver {
    private final MainActivity mActivity;

    public JSBridgeSendToAppDriver(MainActivity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void sendToAppDriver() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.notifyAppDriverHandler();
            }
        });
    }
}
