/*
 * Reacts to message 1 from MessageSender by reading both LS Round identifiers through Reader and
 * then tells its listener. The first read uses an Encoder keyed by Consts.getSecretKeyForLsRound.
 * The listener is always called on the main thread, whichever thread delivered the message.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.storage.Reader;

/**
 * 権限取得後(メッセージ1)にLS Roundの識別子を用意し、終わったらリスナーへ知らせる
 */
public class LsRoundHandler implements MessageHandler {

    public interface LsGenerateListener {
        void onFinishGenerate();
    }

    private final LsGenerateListener mListener;

    public LsRoundHandler(LsGenerateListener listener) {
        mListener = listener;
    }

    @Override
    public void handleMessage(Context context, int messageId, Map<String, String> messageData) {
        // Every other id is ignored, and the listener is not called.
        if (messageId != 1) {
            return;
        }
        // 初回の読み込みで識別子が作られる
        Reader.getLsIdentify(context, new Encoder(Consts.getSecretKeyForLsRound()));
        Reader.getLsIdentifyV2(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onFinishGenerate();
            }
        });
    }
}
