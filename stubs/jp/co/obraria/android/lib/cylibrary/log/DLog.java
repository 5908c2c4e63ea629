/*
 * Stand-in for the maker's base library (cylibrary): its debug log, handed on to android.util.Log.
 */
package jp.co.obraria.android.lib.cylibrary.log;

import android.util.Log;

public class DLog {
    private static boolean sDebuggable = true;

    public static void setDebuggable(boolean debuggable) {
        sDebuggable = debuggable;
    }

    public static void d(String tag, String msg) {
        if (sDebuggable) Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (sDebuggable) Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (sDebuggable) Log.v(tag, msg);
    }
}
