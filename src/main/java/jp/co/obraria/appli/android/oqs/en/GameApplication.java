/*
 * At process start, before any activity, builds the SDK handler with the shared
 * Consts.mMessageSender.
 */
package jp.co.obraria.appli.android.oqs.en;

import android.app.Application;

import jp.co.obraria.android.lib.social.Consts;

/**
 * アプリの開始時にSDKのハンドラを登録する
 */
public class GameApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		new TapjoyHandler(Consts.mMessageSender);
	}
}
