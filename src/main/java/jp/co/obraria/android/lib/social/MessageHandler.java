/*
 * Callback that MessageSender invokes with a Context, an integer message id and its string data.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;

import java.util.Map;

/**
 * MessageSenderから通知を受け取るハンドラ
 */
public interface MessageHandler {
    void handleMessage(Context context, int messageId, Map<String, String> messageData);
}
