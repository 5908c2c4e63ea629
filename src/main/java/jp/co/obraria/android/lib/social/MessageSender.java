/*
 * Passes each message to every registered handler in registration order; a handler registered
 * twice is called twice.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 登録されたハンドラへ順にメッセージを通知する
 */
public class MessageSender {
    private final List<MessageHandler> mHandlers = new ArrayList<MessageHandler>();

    public void registerHandler(MessageHandler handler) {
        mHandlers.add(handler);
    }

    public void notifyHandlers(Context context, int messageId, Map<String, String> messageData) {
        // Iterating over a copy lets a handler register another one during a call without a
        // ConcurrentModificationException; the new handler gets only later messages.
        for (MessageHandler handler : new ArrayList<MessageHandler>(mHandlers)) {
            handler.handleMessage(context, messageId, messageData);
        }
    }
}
