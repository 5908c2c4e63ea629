/*
 * Contract for receiving purchase outcomes: one callback when a purchase attempt ends and one when
 * recovery ends, each reporting an IapResult.
 */
package jp.co.obraria.android.lib.social.inAppPurchase;

/**
 * 課金ライブラリの結果を受け取る側のインターフェース
 */
public interface IapUserInterface {

	enum IapResult {
		EIapResultSuccess,
		EIapResultFailed,
		EIapResultCancel,
		EIapResultAlreadyProcessed,
		EIapResultItemAlreadyOwned,
		EIapResultNothingTransaction,
		EIapResultUNKnown,
	}

	void finishPurchaseProcess(IapResult result);

	void recoveryEndEvent(IapResult result);
}
