/*
 * Stand-in for the maker's base library (cylibrary): the app's user identifiers, UUIDs kept in
 * preferences the first time they are read.
 */
package jp.co.obraria.android.lib.cylibrary.id;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import jp.co.obraria.android.lib.cylibrary.codec.Popgate;

public class UserId {
    private static final String PREFS = "cylibrary_user_id";

    public static String getAppId(Context context) {
        return getOrCreate(context, "app_id");
    }

    public static String getAppIdWithPopGate(Context context) {
        return Popgate.encode(getAppId(context));
    }

    public static String getUuidWithPopGate(Context context) {
        return Popgate.encode(getOrCreate(context, "uuid"));
    }

    private static synchronized String getOrCreate(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }
}
