/*
 * Stand-in for the maker's base library (cylibrary): the push agreement dialog. It shows the EULA
 * page once per agreement version and keeps the accepted version in preferences.
 */
package jp.co.obraria.android.lib.cylibrary.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;

public class PushAgreementDialog {
    private static final String PREFS = "cylibrary_push_agreement";
    private static final String KEY_VERSION = "agreed_version";

    public interface DismissHooker {
        void handleDismiss();
    }

    private final Activity mActivity;
    private final int mVersion;
    private final String mEulaUrl;
    private final DismissHooker mHooker;
    private AlertDialog mDialog;

    public PushAgreementDialog(Activity activity, int version, String eulaUrl, DismissHooker hooker) {
        mActivity = activity;
        mVersion = version;
        mEulaUrl = eulaUrl;
        mHooker = hooker;
    }

    public boolean showAgreement() {
        final SharedPreferences prefs = mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getInt(KEY_VERSION, 0) >= mVersion) {
            return false;
        }
        WebView eula = new WebView(mActivity);
        eula.loadUrl(mEulaUrl);
        mDialog = new AlertDialog.Builder(mActivity)
                .setView(eula)
                .setCancelable(false)
                .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(KEY_VERSION, mVersion).commit();
                        mHooker.handleDismiss();
                    }
                })
                .show();
        return true;
    }

    public void onPause() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }
}
