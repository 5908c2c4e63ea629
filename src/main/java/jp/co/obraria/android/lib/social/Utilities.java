/*
 * Small helpers: the installed version name, the MainActivity class, and joining strings.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utilities {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Consts.saveException(e);
            // An unknown package yields an empty string, not null, after the exception is logged.
            return "";
        }
    }

    public static Class<?> getMainActivityClass(Context context) {
        return MainActivity.class;
    }

    public static String appendStrings(String... strings) {
        StringBuilder sb = new StringBuilder();
        // No separator is added, and a null element appends "null"; with no arguments the result
        // is an empty string.
        for (String s : strings) {
            sb.append(s);
        }
        return sb.toString();
    }
}
