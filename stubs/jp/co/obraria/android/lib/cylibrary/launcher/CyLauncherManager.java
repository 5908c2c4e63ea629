/*
 * Stand-in for the maker's base library (cylibrary): its launcher of the maker's other apps. It
 * shows nothing and logs each call.
 */
package jp.co.obraria.android.lib.cylibrary.launcher;

import android.app.Activity;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

public class CyLauncherManager {
    private static final String TAG = "CyLauncherManager";
    private static final CyLauncherManager sInstance = new CyLauncherManager();

    public static CyLauncherManager getInstance() {
        return sInstance;
    }

    public void initialize(Activity activity) {
        DLog.d(TAG, "initialize");
    }

    public void onResume() {
        DLog.d(TAG, "onResume");
    }

    public void onPause() {
        DLog.d(TAG, "onPause");
    }

    public void showLauncher() {
        DLog.d(TAG, "showLauncher");
    }
}
