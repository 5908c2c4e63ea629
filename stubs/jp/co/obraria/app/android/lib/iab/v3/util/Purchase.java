/*
 * Stand-in for the maker's in-app billing library: one purchase, read from the purchase data JSON
 * that the store hands back.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mData;

    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mData = new JSONObject(originalJson);
    }

    public String getSku() {
        return mData.optString("productId");
    }

    public String getToken() {
        return mData.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return mData.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return mData.optString("developerPayload");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOrderId() {
        return mData.optString("orderId");
    }

    JSONObject getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "Purchase:" + mOriginalJson;
    }
}
