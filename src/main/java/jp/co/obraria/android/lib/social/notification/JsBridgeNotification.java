/*
 * Turns the page's push registration JSON into a string map and passes it to the given
 * MessageSender under id 10. There is no hop to the UI thread here, so handlers run on the thread
 * that delivered the JavaScript call.
 */
package jp.co.obraria.android.lib.social.notification;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONException;

import java.util.HashMap;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.JsonUtils;
import jp.co.obraria.android.lib.social.MessageSender;

/**
 * ページのプッシュ通知登録データをメッセージとして送る (android_notification)
 */
public class JsBridgeNotification {
    public static final int MESSAGE_ID_PUSH_REGISTRATION = 10;

    private final Context mContext;
    private final MessageSender mMessageSender;

    public JsBridgeNotification(Context context, MessageSender messageSender) {
        mContext = context;
        mMessageSender = messageSender;
    }

    @JavascriptInterface
    public void registerNotification(String json) {
        HashMap<String, String> data;
        try {
            data = JsonUtils.toStringMap(json);
        } catch (JSONException e) {
            Consts.saveException(e);
            // Malformed JSON is logged and dropped, and no handler is told.
            return;
        }
        mMessageSender.notifyHandlers(mContext, MESSAGE_ID_PUSH_REGISTRATION, data);
    }
}
