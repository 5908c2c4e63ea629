/*
 * Stand-in for the Tapjoy ad SDK. No ad network is reached and no ad content exists: connecting
 * succeeds when an SDK key is given, and every call is logged under the tag "Tapjoy".
 */
package com.tapjoy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    static final String TAG = "Tapjoy";
    private static boolean sConnected;

    public static boolean connect(Context context, String sdkKey, Hashtable<String, Object> flags,
            TJConnectListener listener) {
        sConnected = !TextUtils.isEmpty(sdkKey);
        Log.i(TAG, "connect " + sdkKey + " " + flags + " -> " + sConnected);
        if (sConnected) {
            listener.onConnectSuccess();
        } else {
            listener.onConnectFailure();
        }
        return sConnected;
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public static void setUserID(String userId) {
        Log.i(TAG, "setUserID " + userId);
    }

    public static void startSession() {
        Log.i(TAG, "startSession");
    }

    public static void endSession() {
        Log.i(TAG, "endSession");
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        Log.i(TAG, "trackPurchase " + productId + " " + price + " " + currencyCode);
    }

    public static void setDebugEnabled(boolean enabled) {
        Log.i(TAG, "setDebugEnabled " + enabled);
    }

    public static void setUserLevel(int level) {
        Log.i(TAG, "setUserLevel " + level);
    }

    public static void setUserCohortVariable(int index, String value) {
        Log.i(TAG, "setUserCohortVariable " + index + " " + value);
    }
}
