/*
 * Exposes four global menu actions to page JavaScript, each forwarding to the MainActivity method
 * of the same name. Calls from JavaScript arrive on a WebView background thread, so each one posts
 * its work with runOnUiThread and returns before the view changes. The page can call only methods
 * annotated with JavascriptInterface.
 */
package jp.co.obraria.android.lib.social.globalmenu;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import jp.co.obraria.android.lib.social.MainActivity;

/**
 * ページからグローバルメニューを操作する (android_gm)
 */
public class JSBridgeGlobalMenu {
    private final MainActivity mActivity;

    public JSBridgeGlobalMenu(MainActivity activity, WebView webView) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void appearGlobalMenu() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.appearGlobalMenu();
            }
        });
    }

    @JavascriptInterface
    public void hideGlobalMenu() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.hideGlobalMenu();
            }
        });
    }

    @JavascriptInterface
    public void changeGlobalMenuImage(final String character) {
        // The parameter is final so that the posted Runnable can capture the value the page
        // passed.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.changeGlobalMenuImage(character);
            }
        });
    }

    @JavascriptInterface
    public void selectGlobalMenuName(final String globalMenuName) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.selectGlobalMenuName(globalMenuName);
            }
        });
    }
}
