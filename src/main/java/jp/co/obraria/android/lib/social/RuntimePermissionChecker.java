/*
 * Wraps runtime permission checks so callers need not test the API level; below Android M,
 * permissions are granted at install.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 実行時パーミッションの確認と要求
 */
public class RuntimePermissionChecker {

    public static boolean hasSelfPermission(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, int requestCode, String... permissions) {
        // Below M this does nothing, and no onRequestPermissionsResult callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
