/*
 * Relays a numbered message with JSON data from the page to every handler on the shared Consts
 * sender, on the UI thread and with the activity as Context. For example, id 1 makes
 * LsRoundHandler read its identifiers.
 */
package jp.co.obraria.android.lib.social.sendToSdk;

import android.webkit.JavascriptInterface;

import org.json.JSONException;

import java.util.HashMap;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.JsonUtils;
import jp.co.obraria.android.lib.social.MainActivity;

/**
 * ページからSDKのハンドラへメッセージを送る (android_sdk)
 */
public class JSBridgeSendToSdk {
    private final MainActivity mActivity;

    public JSBridgeSendToSdk(MainActivity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void sendToSdk(final int messageId, String json) {
        final HashMap<String, String> data;
        try {
            // Null or empty data is treated as {} because parsing an empty string throws; the
            // result is then an empty map.
            data = JsonUtils.toStringMap(json == null || json.isEmpty() ? "{}" : json);
        } catch (JSONException e) {
            Consts.saveException(e);
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Consts.mMessageSender.notifyHandlers(mActivity, messageId, data);
            }
        });
    }
}
