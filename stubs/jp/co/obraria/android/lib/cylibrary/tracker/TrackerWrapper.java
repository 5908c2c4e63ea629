/*
 * Stand-in for the maker's base library (cylibrary): its analytics tracker. No analytics service
 * is reached; each hit is logged under the tag "TrackerWrapper".
 */
package jp.co.obraria.android.lib.cylibrary.tracker;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class TrackerWrapper {
    static final String TAG = "TrackerWrapper";

    public static void init(Context context) {
        Log.d(TAG, "init " + context.getPackageName());
    }

    public static void setCampaign(Uri uri) {
        if (uri != null) {
            Log.d(TAG, "campaign " + uri);
        }
    }

    public static void sendEvent(String category, String action, String label, long value) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label + " / " + value);
    }

    public static void sendTransaction(String transactionId, double revenue, String affiliation,
            double tax, double shipping, String sku, String name, long quantity, String category,
            String currencyCode) {
        Log.i(TAG, "transaction " + transactionId + " " + revenue + " " + currencyCode + " " + sku
                + " " + name + " x" + quantity);
    }

    public static void autoActivityStart(Activity activity) {
        Log.d(TAG, "start " + activity.getLocalClassName());
    }

    public static void autoActivityStop(Activity activity) {
        Log.d(TAG, "stop " + activity.getLocalClassName());
    }
}
