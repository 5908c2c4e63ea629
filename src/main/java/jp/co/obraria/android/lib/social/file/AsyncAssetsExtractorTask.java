/*
 * On a background thread, copies every file of one assets folder into the package data folder on
 * external storage. Progress is kept in shared preferences under one key per folder. A successful
 * copy for version N is skipped until a higher version is passed, and a failed copy is tried again
 * on the next run.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.File;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;

/**
 * assets/assetsDir のファイルをデータフォルダへコピーする (バージョンごとに1回)
 */
public class AsyncAssetsExtractorTask extends AsyncTask<Void, Void, Boolean> {
    private static final String KEY_EXTRACTED_VERSION = "extracted_assets_version_";

    private final Context mContext;
    private final String mAssetsDir;
    private final int mVersion;

    public AsyncAssetsExtractorTask(Context context, String assetsDir, int version) {
        // Using the application context keeps the task from holding an activity while it runs in
        // the background.
        mContext = context.getApplicationContext();
        mAssetsDir = assetsDir;
        mVersion = version;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SharedPreferences prefs = mContext.getSharedPreferences(Consts.SP_FILE_NAME, Context.MODE_PRIVATE);
        // A stored 3 with mVersion 3 returns true at once, while mVersion 4 copies again; a
        // missing key reads as 0.
        if (prefs.getInt(KEY_EXTRACTED_VERSION + mAssetsDir, 0) >= mVersion) {
            return true;
        }
        String[] files = Utils.getAssetsFiles(mContext, mAssetsDir);
        if (files == null) {
            return false;
        }
        String saveFolder = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator;
        boolean result = true;
        for (String fileName : files) {
            // &= keeps the loop going after a failure so every file is tried, while any single
            // failure keeps the result false.
            result &= Utils.copyAssetsFile(mContext, mContext.getAssets(), mAssetsDir, fileName, saveFolder);
        }
        // Recorded only when all copies succeeded; an empty folder counts as success.
        if (result) {
            prefs.edit().putInt(KEY_EXTRACTED_VERSION + mAssetsDir, mVersion).commit();
        }
        DLog.d(Consts.TAG, "AsyncAssetsExtractorTask " + mAssetsDir + " extracted = " + result);
        return result;
    }
}
