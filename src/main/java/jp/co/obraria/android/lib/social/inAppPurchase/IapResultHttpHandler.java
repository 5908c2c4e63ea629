/*
 * Reports a completed Google Play purchase to a server and turns the server's reply into a
 * callback on the registered user interface. initialize must run first to store the interface and
 * Activity in static fields, and setStatus records whether a buy or a restore is under way, which
 * decides the callback that fires. postConfirmPaymentJson posts the purchase as JSON; a reply
 * whose result is 1 or 2 goes to successProcess, which finishes the billing transaction and, for
 * 1, records analytics and notifies handlers, while any other outcome goes to failedProcess. Both
 * paths reset the status to IAP_NONE.
 */
package jp.co.obraria.android.lib.social.inAppPurchase;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;

import java.io.StringWriter;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.JsonUtils;
import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class IapResultHttpHandler {
    /**
     * All state is static and shared by every caller; initialize overwrites it, so the last
     * Activity and interface passed in win.
     */
    private static IapUserInterface iapUser;				// 課金ライブラリユーザーインターフェース
	private static Activity mActivity;
    /**
     * Result codes returned by the server; convertIapResult maps each to an IapResult.
     */
    static final int BUY_POINT_CANCEL = -1;						// 未購入
    static final int BUY_POINT_FAILED = 0;						// トランザクション失敗
    static final int BUY_POINT_SUCCESS = 1;						// トランザクション処理成功
    static final int BUY_POINT_ALREADY_PROCESSED = 2;			// すでに処理済み
    static final int BUY_POINT_FAILED_UNKNOWN = 3;

    enum IAP_STATUS {
    	IAP_BUY, IAP_RESTORE, IAP_NONE,
    }
    /**
     * Stays null until setStatus is called; when it is neither IAP_BUY nor IAP_RESTORE, no user
     * callback fires.
     */
    private static IAP_STATUS status;
    IapResultHttpHandler() {
	}

	/**
	 * 準備処理
	 * @param iui				課金User側Interface　
	 * @param activity			Activity
	 */
	public static void initialize(IapUserInterface iui, Activity activity) {
    	DLog.d(Consts.TAG, "IapResultHttpHandler#initialize()");
    	iapUser = iui;
    	mActivity = activity;

	}

	public static void setStatus(IAP_STATUS status){
		IapResultHttpHandler.status = status;
	}

	public static IAP_STATUS getStatus(){
		return status;
	}

	/**
	 * Builds the payload from the purchase's token, state, developer payload, original JSON,
	 * signature and order ID and posts it to Consts.API_SET_URL; the outcome arrives later through
	 * the handler.
	 */
	public static void postConfirmPaymentJson(final Context context, final Purchase purchase) {
    	DLog.d(Consts.TAG, "IapResultHttpHandler#postConfirmPaymentJson() purchase = " + purchase);
        JSONObject jsonObject = JsonUtils.createConfirmPaymentJson(context, purchase.getToken(),
        		purchase.getPurchaseState(), purchase.getDeveloperPayload(),
        		purchase.getOriginalJson(), purchase.getSignature(), purchase.getOrderId());

        JsonUtils.postJson(context,
        		Consts.API_SET_URL, jsonObject, new AsyncHttpResponseHandler() {
		            @Override
		            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		            	DLog.d(Consts.TAG, "IapResultHttpHandler#postConfirmPaymentJson() is success");
		            	String content = new String(responseBody);
		            	DLog.d(Consts.TAG, "status = " + statusCode + " content = " + content);
		            	// The body is parsed before the status is checked, so a non-200 reply with
		            	// a non-JSON body gives 3 (unknown) rather than 0; a 200 reply without a
		            	// "result" field also gives 3.
		            	int result = 0;
		                try {
							JSONObject json = new JSONObject(content);
							if (statusCode == 200) {
								result = json.getInt("result");
							} else
								result = BUY_POINT_FAILED;
						} catch (Exception e) {
							Consts.saveException(e);
							result = BUY_POINT_FAILED_UNKNOWN;
						}

		                // For example, a reply of {"result":2} reaches successProcess, while
		                // {"result":-1} reaches failedProcess and maps to Cancel.
		                if (result == BUY_POINT_SUCCESS || result == BUY_POINT_ALREADY_PROCESSED) {
		                	successProcess(result, purchase);
		                } else
		                	failedProcess(result);
		            }

		            @Override
		            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		            	DLog.d(Consts.TAG, "IapResultHttpHandler#postConfirmPaymentJson() is failure");
		            	// Network or HTTP errors are always reported as a plain failure (0).
		            	failedProcess(BUY_POINT_FAILED);
		            }
		    });
	}

	/*
	 * POSTリクエスト成功時のイベント
	 * @param result - BUY_POINT_ALREADY_PROCESSED or BUY_POINT_SUCCESS
	 * @param purchase - 課金情報
	 */
	private static void successProcess(int result, final Purchase purchase) {
    	DLog.d(Consts.TAG, "IapResultHttpHandler#successProcess() result = " + result + " purchase = " + purchase);

        // The transaction is finished for both 1 and 2, but only a fresh success (1) sends
        // analytics and notifies handlers.
        finishTransaction(purchase.getSku()); // トランザクション処理を終了する
        // トランザクションのフロントエンド処理で必要な情報を引き渡す
        if (result == BUY_POINT_SUCCESS)
        	sendHandleMessage(purchase);

        if (getStatus() == IAP_STATUS.IAP_BUY) { // IAP_BUY
        	iapUser.finishPurchaseProcess(convertIapResult(result));
        } else if (getStatus() == IAP_STATUS.IAP_RESTORE) { // IAP_RESTORE
        	// Only 1 or 2 reach this method, so result keeps its value and a restore reports
        	// Success or AlreadyProcessed.
        	if (result == BUY_POINT_ALREADY_PROCESSED)
        		result = BUY_POINT_ALREADY_PROCESSED;
        	else
        		result = BUY_POINT_SUCCESS;
        	iapUser.recoveryEndEvent(convertIapResult(result));
        }

        // Resetting here means a later reply fires no callback until a new status is set.
        setStatus(IAP_STATUS.IAP_NONE);
	}

	/*
	 * POSTリクエスト失敗時のイベント
	 */
	private static void failedProcess(int result) {
    	DLog.d(Consts.TAG, "IapResultHttpHandler#failedProcess() result = " + result);
        // 失敗イベント
        if (getStatus() == IAP_STATUS.IAP_BUY) {
        	iapUser.finishPurchaseProcess(convertIapResult(result));
        } else if (getStatus() == IAP_STATUS.IAP_RESTORE) {
        	// A restore always reports Failed whatever the code, while a buy reports the mapped
        	// code, e.g. 3 becomes Unknown.
        	iapUser.recoveryEndEvent(convertIapResult(BUY_POINT_FAILED));
        }

        setStatus(IAP_STATUS.IAP_NONE);
	}

	private static void sendHandleMessage(final Purchase purchase) {
    	DLog.d(Consts.TAG, "IapResultHttpHandler#sendHandleMessage() purchase =" + purchase);
    	/* GA */
    	double itemPrice = 0; // アイテム1つの価格
    	String productName = "0"; // 商品名
    	String currencyCode = "JPY";
    	TrackerWrapper.sendEvent("CYIabLibrary", "有効なBillingAPI request", "", 1);

    	String sku = purchase.getSku(); // 商品ID
        try {
    		Map<String, String> skuprice = IabUtilities.getInstance().getSkuPrice(sku);
    		productName = skuprice.get("price");
    		// Prices come in micros, so "1200000000" becomes 1200.0.
    		itemPrice = Double.valueOf(skuprice.get("price_amount_micros"))/1000000;
    		// An empty currency code keeps the JPY default.
    		if (!skuprice.get("currency_code").equals(""))
    			currencyCode = skuprice.get("currency_code");
        } catch (Exception e) {
        	Consts.saveException(e);
        	/* Debug時にはエラーログ出力 */
        	if (Consts.isDebugable()) {
        		// In debug builds the log tag is read from the app's "iab_TAG" string resource,
        		// found by name at run time.
        		Context context = mActivity.getApplicationContext();
        		String tag = context.getString(context.getResources()
        				.getIdentifier("iab_TAG", "string", context.getPackageName()));
        		DLog.e(tag, "unable to get itemPrice e = " + new StringWriter().toString());
        	}
		}

        DLog.d(Consts.TAG, "itemPrice = " + itemPrice + ", productName = " + productName + ", currency_code = " + currencyCode);
        TrackerWrapper.sendTransaction(purchase.getOrderId(), itemPrice, Consts.GA_TRANSACTION_AFFILIATION, 0, 0, sku, productName, 1, "アプリ内課金", currencyCode);

        // handle stays null if the lookup throws RemoteException or JSONException, and null is
        // still passed to notifyHandlers.
        Map<String, String> handle = null;
        // map形式で商品情報をハンドラへ供給
        try {
        	handle = IabUtilities.getInstance().getSkuPrice(sku);
			handle.put("sku", sku);
			handle.put("token", purchase.getToken());
			handle.put("payload", purchase.getDeveloperPayload());
		} catch (RemoteException e) {
			Consts.saveException(e);
			DLog.e(Consts.TAG, e.getMessage());
		} catch (JSONException e) {
			Consts.saveException(e);
			DLog.e(Consts.TAG, e.getMessage());
		}
        Consts.mMessageSender.notifyHandlers(mActivity, 3, handle);

	}

	/**
	 * A null SKU is ignored; otherwise finishing is posted to the UI thread, so this returns
	 * before it completes.
	 */
	private static void finishTransaction(final String sku) {
		DLog.d(Consts.TAG, "IapResultHttpHandler#finishTransaction() sku = " +sku);
        if (sku == null)
            return;

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
            	DLog.d(Consts.TAG, "IapResultHttpHandler#finishTransaction() finishTransaction()");
            	IabUtilities.getInstance().finishTransaction(sku);
            }
        });
	}

	/**
	 * Codes 3 and anything unlisted, such as 7, map to Unknown.
	 */
	private static IapUserInterface.IapResult convertIapResult(int result){
		DLog.d(Consts.TAG, "IapResultHttpHandler#convertIapResult() result = " + result);
		IapUserInterface.IapResult r = IapUserInterface.IapResult.EIapResultUNKnown;

	    switch(result){
        case BUY_POINT_SUCCESS:
        	r = IapUserInterface.IapResult.EIapResultSuccess;
        	break;
        case BUY_POINT_FAILED:
        	r = IapUserInterface.IapResult.EIapResultFailed;
        	break;
        case BUY_POINT_CANCEL:
        	r = IapUserInterface.IapResult.EIapResultCancel;
        	break;

        case BUY_POINT_ALREADY_PROCESSED:
        	r = IapUserInterface.IapResult.EIapResultAlreadyProcessed;
        	break;

        case BUY_POINT_FAILED_UNKNOWN:
        default:
        	r = IapUserInterface.IapResult.EIapResultUNKnown;
        	break;
    	}

	    return r;
	}
	@Override
	protected void finalize() {
	}
}
