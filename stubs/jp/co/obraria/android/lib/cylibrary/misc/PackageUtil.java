/*
 * Stand-in for the maker's base library (cylibrary): first-run flag, referrer tracking and the
 * market link.
 */
package jp.co.obraria.android.lib.cylibrary.misc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;

public class PackageUtil {
    private static final String PREFS = "cylibrary_package";

    public static boolean isFirstRun(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean first = prefs.getBoolean("first_run", true);
        if (first) {
            prefs.edit().putBoolean("first_run", false).commit();
        }
        return first;
    }

    public static void trackIfFromCYReferer(Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        if (referrer != null) {
            TrackerWrapper.sendEvent("referrer", "launch", referrer, 1L);
        }
    }

    public static void goMarket(Context context, String apiServerUrl, String productName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + productName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
