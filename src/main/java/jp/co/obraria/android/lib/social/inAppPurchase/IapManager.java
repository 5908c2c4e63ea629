/*
 * Eagerly created singleton that serves as GooglePlay's callback. init registers it with
 * GooglePlay and sets up IapResultHttpHandler, and purchase or restore successes are posted to
 * IapResultHttpHandler for confirmation. buyPoint sets the handler status to IAP_BUY, and
 * onRestoreSucceed sets it to IAP_RESTORE, before each starts its work. onPurchaseSucceed sets no
 * status and posts under whichever status was set last.
 */
package jp.co.obraria.android.lib.social.inAppPurchase;

import android.app.Activity;
import android.content.Intent;

import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;

public class IapManager implements GooglePlayCallback {

	static IapManager _instance = new IapManager();
	
	private IapManager() { }
	
	public static IapManager getInstance() {
		return _instance;
	}

	public void init(final IapUserInterface iapUser, Activity activity) {
		GooglePlay.initIab(iapUser, this, activity);
		IapResultHttpHandler.initialize(iapUser, activity);
	}

	public void buyPoint(String itemId, String payment_token) {
		IapResultHttpHandler.setStatus(IapResultHttpHandler.IAP_STATUS.IAP_BUY);
		GooglePlay.buyPoint(itemId, payment_token);				
	}

	public boolean isInitialized() {
		return IabUtilities.getInstance().isInitialized();
	}
	
	public boolean handleIAPResult(
			int requestCode, int resultCode, Intent data) {
		return IabUtilities.getInstance().handleIAPResult(
				requestCode, resultCode, data);
	}
	
	public void dispose() {
		IabUtilities.getInstance().dispose();
	}

	@Override
	public void onPurchaseSucceed(Activity UIActivity, Purchase purchase) {
		IapResultHttpHandler.postConfirmPaymentJson(UIActivity, purchase);
	}

	@Override
	public void onRestoreSucceed(Activity UIActivity, Purchase purchase) {
		IapResultHttpHandler.setStatus(IapResultHttpHandler.IAP_STATUS.IAP_RESTORE);
		IapResultHttpHandler.postConfirmPaymentJson(UIActivity, purchase);
	}

	@Override
	public void onBuyPoint(Activity activity, String itemId, String paymentToken) {
		// Reached from GooglePlay.buyPoint on the UI thread, and only when the token is non-empty.
		IabUtilities.getInstance().buyItem(activity, itemId, paymentToken);
	}
}
