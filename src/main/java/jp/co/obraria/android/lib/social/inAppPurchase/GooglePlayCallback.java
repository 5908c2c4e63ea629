/*
 * Hooks that GooglePlay calls to pass on purchases, restores and buy requests, each with the
 * activity currently stored in GooglePlay.
 */
package jp.co.obraria.android.lib.social.inAppPurchase;

import android.app.Activity;

import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;

public interface GooglePlayCallback {
	public void onPurchaseSucceed(Activity UIActivity, Purchase purchase);
	public void onRestoreSucceed(Activity UIActivity, Purchase purchase);
	public void onBuyPoint(Activity activity, String itemId,
			String paymentToken);
}
