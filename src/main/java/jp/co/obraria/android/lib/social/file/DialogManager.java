/*
 * The steps run as a fixed chain: startDownloadDialog, then download on OK, then saveAndUnzip on
 * HTTP success, then finish with the outcome. finish is the one place that closes the progress
 * dialog and chooses between mRedirect and mFailUrl. Every page load here carries the Consts extra
 * headers.
 */
package jp.co.obraria.android.lib.social.file;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;

/**
 * サウンドファイル(zip)のダウンロード確認ダイアログ
 * 了承されるとデータフォルダへダウンロードし、SHA-1を確かめて展開してからredirectを開く。
 * 断られた場合、ダウンロードの失敗、ハッシュの不一致ではfailUrlを開く。
 */
public class DialogManager {
    private final Context mContext;
    private final WebView mWebView;
    private final String mMessage;
    private final String mUrl;
    private final String mRedirect;
    private final String mFailUrl;
    private final String mHash;
    /**
     * Created only when OK is pressed and null until then, which is why finish checks it.
     */
    private ProgressDialog mProgressDialog;

    public DialogManager(Context context, WebView webView, String message, String url,
            String redirect, String failUrl, String hash) {
        mContext = context;
        mWebView = webView;
        mMessage = message;
        mUrl = url;
        mRedirect = redirect;
        mFailUrl = failUrl;
        mHash = hash;
    }

    public void startDownloadDialog() {
        // Not cancelable, so neither the back key nor a touch outside can close it without one of
        // the two pages being loaded.
        new AlertDialog.Builder(mContext)
                .setMessage(mMessage)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mWebView.loadUrl(mFailUrl, Consts.getExtraHeaders());
                    }
                })
                .show();
    }

    private void download() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMax(100);
        mProgressDialog.show();

        new AsyncHttpClient().get(mContext, mUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // When the size is unknown (0 or less), the bar is left as it is. Otherwise the
                // percentage is worked out in long arithmetic: 512 of 2048 bytes gives
                // 512*100/2048 = 25.
                if (totalSize > 0) {
                    mProgressDialog.setProgress((int) (bytesWritten * 100 / totalSize));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                finish(saveAndUnzip(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                DLog.e(Consts.TAG, "DialogManager download failed: " + statusCode + " " + mUrl);
                finish(false);
            }
        });
    }

    private boolean saveAndUnzip(byte[] body) {
        String folder = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator;
        // The zip is named after the URL's last path segment, so a URL ending in /sound/a.zip
        // writes a.zip into the data folder.
        String zipName = Uri.parse(mUrl).getLastPathSegment();
        File zip = new File(folder + zipName);
        try {
            FileOutputStream out = new FileOutputStream(zip);
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // A null mHash fails without reading the file, and unZip runs only when the
            // case-insensitive hash comparison passes.
            return mHash != null && mHash.equalsIgnoreCase(Utils.getSha1Hash(zip.getPath()))
                    && Utils.unZip(zipName, folder);
        } catch (IOException e) {
            Consts.saveException(e);
            return false;
        } finally {
            // The zip is removed in every case, after unpacking or after a failure, so only the
            // extracted files remain.
            zip.delete();
        }
    }

    private void finish(boolean success) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mWebView.loadUrl(success ? mRedirect : mFailUrl, Consts.getExtraHeaders());
    }
}
