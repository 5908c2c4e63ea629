/*
 * Stand-in for the maker's in-app billing library. No store is reached, so it answers unpaid: a
 * buy reports onPurchaseFailed. A purchase exists only when one is handed to handleIAPResult as
 * the store's result (INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE); it stays unfinished, and
 * owned, until finishTransaction. Its price comes from the "price", "price_amount_micros" and
 * "price_currency_code" fields of that data.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabUtilities {

    public interface OnResultReturnedListener {
        void onPurchaseSucceed(Purchase purchase, String transaction);

        void onPurchaseFailed(String productId);

        void onPurchaseAlreadyOwned(String productId);

        void onConsumeSucceed(Purchase purchase);

        void onConsumeFailed(Purchase purchase);

        void onRecoverySucceedWithItems(Purchase purchase, String transaction);

        void onRecoverySucceedWithNothing();

        void onRecoveryFailed();
    }

    private static final IabUtilities sInstance = new IabUtilities();

    private final List<OnResultReturnedListener> mListeners = new ArrayList<OnResultReturnedListener>();
    private final Map<String, Purchase> mUnfinished = new LinkedHashMap<String, Purchase>();
    private final Map<String, JSONObject> mSkuData = new HashMap<String, JSONObject>();
    private boolean mInitialized;

    public static IabUtilities getInstance() {
        return sInstance;
    }

    public void addResultReturnedListener(OnResultReturnedListener listener) {
        mListeners.add(listener);
    }

    public void initialize(Activity activity) {
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void buyItem(Activity activity, String sku, String developerPayload) {
        for (OnResultReturnedListener l : mListeners) {
            if (mUnfinished.containsKey(sku)) {
                l.onPurchaseAlreadyOwned(sku);
            } else {
                l.onPurchaseFailed(sku);
            }
        }
    }

    public boolean handleIAPResult(int requestCode, int resultCode, Intent data) {
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && json != null) {
            try {
                purchase = new Purchase(json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (JSONException e) {
                purchase = null;
            }
        }
        if (purchase == null) {
            for (OnResultReturnedListener l : mListeners) {
                l.onPurchaseFailed("");
            }
            return false;
        }
        mUnfinished.put(purchase.getSku(), purchase);
        mSkuData.put(purchase.getSku(), purchase.getData());
        for (OnResultReturnedListener l : mListeners) {
            l.onPurchaseSucceed(purchase, json);
        }
        return true;
    }

    public void queryUnfinishedItems() {
        List<Purchase> purchases = new ArrayList<Purchase>(mUnfinished.values());
        for (OnResultReturnedListener l : mListeners) {
            if (purchases.isEmpty()) {
                l.onRecoverySucceedWithNothing();
            }
            for (Purchase p : purchases) {
                l.onRecoverySucceedWithItems(p, p.getOriginalJson());
            }
        }
    }

    public void finishTransaction(String sku) {
        Purchase purchase = mUnfinished.remove(sku);
        if (purchase != null) {
            for (OnResultReturnedListener l : mListeners) {
                l.onConsumeSucceed(purchase);
            }
        }
    }

    public Map<String, String> getSkuPrice(String sku) throws RemoteException, JSONException {
        JSONObject data = mSkuData.get(sku);
        if (data == null) {
            throw new RemoteException("no details for " + sku);
        }
        Map<String, String> price = new HashMap<String, String>();
        price.put("price", data.getString("price"));
        price.put("price_amount_micros", data.getString("price_amount_micros"));
        price.put("currency_code", data.getString("price_currency_code"));
        return price;
    }

    public void dispose() {
        // No billing service is bound, so there is nothing to release.
    }
}
