/*
 * Lets the page start a purchase or restore unfinished ones. buyItem reuses the inapp link path by
 * handing MainActivity.handler the same kind of parameter map that CyWebViewClient builds.
 */
package jp.co.obraria.android.lib.social.inAppPurchase;

import android.os.Message;
import android.webkit.JavascriptInterface;

import java.util.HashMap;

import jp.co.obraria.android.lib.social.MainActivity;

/**
 * ページからの課金と未完了課金の復元 (android_iap)
 */
public class JsBridgeInAppPurchase {
	private final MainActivity mActivity;

	public JsBridgeInAppPurchase(MainActivity activity) {
		mActivity = activity;
	}

	/**
	 * 課金リンクと同じ形でMainActivity.handlerへ渡す
	 */
	@JavascriptInterface
	public void buyItem(String itemId, String bid) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("inapp", itemId);
		// A null bid is left out of the map rather than stored as null.
		if (bid != null) {
			params.put("bid", bid);
		}
		Message msg = Message.obtain();
		msg.obj = params;
		mActivity.handler.sendMessage(msg);
	}

	@JavascriptInterface
	public void restore() {
		GooglePlay.queryUnfinishedItems();
	}
}
