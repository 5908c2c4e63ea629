/*
 * Stand-in for the maker's base library (cylibrary): its identifier codec, here URL-safe Base64 of
 * the UTF-8 text.
 */
package jp.co.obraria.android.lib.cylibrary.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Popgate {
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
