/*
 * Stand-in for the maker's base library (cylibrary): the app's data folder in external storage.
 */
package jp.co.obraria.android.lib.cylibrary.file;

import android.content.Context;

import java.io.File;

public class FileUtil {
    public static File getExternalStoragePackageDataDir(Context context, boolean create) {
        File dir = context.getExternalFilesDir(null);
        if (create && dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
