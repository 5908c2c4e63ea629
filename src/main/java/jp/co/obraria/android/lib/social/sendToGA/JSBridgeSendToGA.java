/*
 * Forwards a page's tracker event straight to TrackerWrapper.sendEvent on the thread the bridge
 * call arrives on, with no activity or UI thread involved.
 */
package jp.co.obraria.android.lib.social.sendToGA;

import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;

/**
 * ページからトラッカーへイベントを送る (android_sendtoga)
 */
public class JSBridgeSendToGA {

    @JavascriptInterface
    public void sendEvent(String category, String action, String label, long value) {
        TrackerWrapper.sendEvent(category, action, label, value);
    }
}
