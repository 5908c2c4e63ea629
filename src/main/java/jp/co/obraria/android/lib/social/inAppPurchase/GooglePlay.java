/*
 * Static bridge between the app and IabUtilities. initIab stores the user interface, the callback
 * and the activity in static fields. On its first call only, it also registers a result listener
 * and initializes IabUtilities on the UI thread. buyPoint and queryUnfinishedItems post work to
 * the stored activity's UI thread, so initIab must run first. Listener results go to the
 * GooglePlayCallback for purchase and restore successes, and straight to IapUserInterface for
 * failures, already-owned items and empty recovery.
 */
package jp.co.obraria.android.lib.social.inAppPurchase;

import android.app.Activity;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;

public class GooglePlay {
	static public String mItemId = "";
	static public String mPaymentToken = "";
	/**
	 * Set on the calling thread before the posted initialization runs, so a repeated initIab skips
	 * registration even if the first runnable has not executed yet.
	 */
	public static boolean _sInitIab = false;
	static IapUserInterface _iapUser;
	static GooglePlayCallback _callBack;
	static Activity mActivity;

	public static void initIab(final IapUserInterface iapUser, GooglePlayCallback callback,
			Activity activity) {
		DLog.d(Consts.TAG, "GooglePlay#initIab()");

        _iapUser = iapUser;
		_callBack = callback;
		mActivity = activity;

		// The listener below reads these fields, so a new activity takes over the results.
		if(_sInitIab) {
			return ;
		}

		//activityのUIスレッドでIabUtilityを初期化
		activity.runOnUiThread(new Runnable() {
			public void run() {
				IabUtilities.getInstance().addResultReturnedListener(
						new IabUtilities.OnResultReturnedListener() {
							public void onPurchaseSucceed(
									Purchase purchase, String transaction) {
								DLog.d(Consts.TAG, "GooglePlay#onPurchaseSucceed() " +
										"purchase =" + purchase + " extra = "
										+ transaction);
								_callBack.onPurchaseSucceed(
									mActivity, purchase);
							}

							// A failed purchase reaches the user interface as a cancel, not
							// through the callback.
							public void onPurchaseFailed(String productId) {
								DLog.d(Consts.TAG, "GooglePlay#onPurchaseFailed() " +
										"sku = " + productId);
								_iapUser.finishPurchaseProcess(
										IapUserInterface.IapResult.EIapResultCancel);
							}

							public void onPurchaseAlreadyOwned(String productId) {
								DLog.d(Consts.TAG, "GooglePlay#onPurchaseAlreadyOwned() " +
										"sku = " + productId);
								_iapUser.finishPurchaseProcess(
										IapUserInterface.IapResult.EIapResultItemAlreadyOwned);
							}

							// Consume results are only logged, and nothing else is notified.
							public void onConsumeSucceed(Purchase purchase) {
								DLog.d(Consts.TAG, "GooglePlay#onConsumeSucceed() " +
										"purchase = " + purchase);
								return ;
							}

							public void onConsumeFailed(Purchase purchase) {
								DLog.d(Consts.TAG, "GooglePlay#onConsumeFailed() " +
										"purchase = " + purchase);
								return ;
							}
							
							public void onRecoverySucceedWithItems(
									Purchase purchase, String transaction) {
								DLog.d(Consts.TAG, 
										"GooglePlay#onRecoverySucceedWithItems() " +
										"purchase = " + purchase + 
										" extra = " + transaction);
								_callBack.onRestoreSucceed(mActivity, purchase);
							}

							public void onRecoverySucceedWithNothing() {
								DLog.d(Consts.TAG, 
										"GooglePlay#onRecoverySucceedWithNothing()");
								_iapUser.recoveryEndEvent(
										IapUserInterface.IapResult.EIapResultNothingTransaction);
							}

							// A recovery failure maps to the unknown result.
							public void onRecoveryFailed() {
								DLog.d(Consts.TAG, "GooglePlay#onRecoveryFailed()");
								_iapUser.recoveryEndEvent(IapUserInterface.IapResult.EIapResultUNKnown);
							}

					});
				
				IabUtilities.getInstance().initialize(mActivity);
			}
		});
		
		_sInitIab = true;
	}

	/**
	 * Stores the item and token in static fields that the posted runnable reads when it runs. A
	 * second call made before the first runnable runs therefore makes both runs use the later
	 * values. Nothing is bought when the token is null or empty.
	 */
	public static void buyPoint(String itemId, String payment_token) {
		DLog.d(Consts.TAG, "GooglePlay#buyPoint() itemId = " + itemId
				+ " payment_token = " + payment_token);
		mItemId = itemId;
		mPaymentToken = payment_token;

		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(mPaymentToken != null && !mPaymentToken.equals("")) {
					_callBack.onBuyPoint(mActivity, mItemId, mPaymentToken);
				}
			}
		});
	}
	
	public static void queryUnfinishedItems() {
		DLog.d(Consts.TAG, "GooglePlay#queryUnfinishedItems()");
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				IabUtilities.getInstance().queryUnfinishedItems();
			}
		});
	}
}
