/*
 * Stand-in for the maker's base library (cylibrary): its push notification helper. No push
 * service is reached; a notification's Intent carries the URL part of the page to open.
 */
package jp.co.obraria.android.lib.cylibrary.notification;

import android.app.Activity;
import android.content.Intent;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

public class NotificationUtilities {
    public static final String EXTRA_URL = "url";

    public static void initAndRunNotification(Activity activity) {
        DLog.d("NotificationUtilities", "initAndRunNotification " + activity.getLocalClassName());
    }

    public static String parseParametersString(Intent intent) {
        String url = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        return url == null ? "" : url;
    }

    public static void setUserAgent(String userAgent) {
        DLog.d("NotificationUtilities", "setUserAgent " + userAgent);
    }
}
