/*
 * Passes a purchase's sku, price and currency code from the page to
 * MainActivity.notifyBillingResult as unchanged strings, posted to the UI thread.
 */
package jp.co.obraria.android.lib.social.sendToParty;

import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.social.MainActivity;

/**
 * 課金結果の通知 (android_party)
 */
public class JSBridgeSendToParty {
    private final MainActivity mActivity;

    public JSBridgeSendToParty(MainActivity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void sendToParty(final String sku, final String price, final String currencyCode) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.notifyBillingResult(sku, price, currencyCode);
            }
        });
    }
}
