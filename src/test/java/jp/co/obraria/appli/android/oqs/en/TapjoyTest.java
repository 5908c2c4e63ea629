/*
 * Checks how the Tapjoy handler answers the game screen: sendToSdk messages through the
 * "android_sdk" bridge, billing results through "android_party", and the activity's start and
 * stop. Every check reads only the log lines under the Tapjoy tag, through logs(), count() and
 * at(). Each test's Application registers another handler, and every one of them answers a
 * message. start() therefore counts the startSession lines, and the per-message checks expect
 * exactly that many matching lines.
 */
package jp.co.obraria.appli.android.oqs.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.tapjoy.Tapjoy;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.obraria.android.lib.cylibrary.codec.Popgate;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.sendToParty.JSBridgeSendToParty;
import jp.co.obraria.android.lib.social.sendToSdk.JSBridgeSendToSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Tapjoy handler, reached from the game screen's bridges and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class TapjoyTest {
    ActivityController<MainActivity> controller;
    MainActivity main;
    WebView web;
    JSBridgeSendToSdk sdk;
    /**
     * The number of registered handlers; each answers every message, so a per-message log count
     * should equal it.
     */
    long handlers;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        web = main.findViewById(R.id.lib_social_webview);
        sdk = (JSBridgeSendToSdk) shadowOf(web).getJavascriptInterface("android_sdk");
        // Every test's Application registered a handler, and each one started a session.
        handlers = count("startSession");
        // Tapjoy's connected flag outlives a test: each test starts disconnected.
        Field connected = Tapjoy.class.getDeclaredField("sConnected");
        connected.setAccessible(true);
        // The field is static, so null is passed as the target.
        connected.setBoolean(null, false);
    }

    List<String> logs() {
        return ShadowLog.getLogsForTag("Tapjoy").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    long count(String text) {
        return logs().stream().filter(m -> m.startsWith(text)).count();
    }

    /** Index of the first Tapjoy call logged that starts with text, or -1. */
    int at(String text) {
        List<String> logs = logs();
        for (int i = 0; i < logs.size(); i++) {
            if (logs.get(i).startsWith(text)) return i;
        }
        return -1;
    }

    @Test
    public void message9ConnectsWithKeyAndFlagsAndSetsUserId() {
        // Message 9 connects with the key from R.string.TAPJOY_SDK_KEY and an options map, and the
        // log line ends with the connect result.
        sdk.sendToSdk(9, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        String connect = logs().stream().filter(m -> m.startsWith("connect ")).findFirst().get();
        assertTrue(connect.startsWith("connect " + main.getString(R.string.TAPJOY_SDK_KEY) + " {"));
        assertTrue(connect.contains("TJC_OPTION_DISABLE_PERSISTENT_IDS=true"));
        assertTrue(connect.contains("TJC_OPTION_ENABLE_LOGGING=true"));
        assertTrue(connect.endsWith("-> true"));
        // The user id set is the app id encoded with Popgate.
        assertTrue(logs().contains("setUserID " + Popgate.encode(UserId.getAppId(main))));
    }

    @Test
    public void message4SetsLevelAndCohortAndShowsNoContentDialog() {
        // AsyncTasks run inline, so the content request completes during the idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        sdk.sendToSdk(4, "{\"userlevel\":\"7\",\"cohort_no\":\"5\",\"cohort_value\":\"vip\",\"placement\":\"shop\"}");
        // Because start() left Tapjoy disconnected, the handler connects before it sets the level.
        assertTrue(at("connect ") >= 0 && at("connect ") < at("setUserLevel 7"));
        assertEquals(handlers, count("setUserLevel 7"));
        assertEquals(handlers, count("setUserCohortVariable 5 vip"));
        // A progress dialog shows while content is requested; idling finishes the request and
        // replaces it with the error alert.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(handlers, count("requestContent shop"));
        assertFalse(progress.isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(main.getString(R.string.TAPJOY_ERROR_MSG), shadowOf(alert).getMessage().toString());

        // The device limits ad tracking: the opt-out title and message.
        main.getSharedPreferences("advertising_id", 0).edit().putBoolean("limit_ad_tracking", true).commit();
        // Data holding only a placement still ends in the alert, now with the opt-out texts.
        sdk.sendToSdk(4, "{\"placement\":\"shop\"}");
        shadowOf(Looper.getMainLooper()).idle();
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.TAPJOY_ERROR_TITLE_OPTOUT), shadowOf(alert).getTitle().toString());
        assertEquals(main.getString(R.string.TAPJOY_ERROR_MSG_OPTOUT), shadowOf(alert).getMessage().toString());

        // A cohort outside 1..5 is not set, but its placement is still requested (the second while the
        // first is looked up is dropped); empty data does nothing.
        sdk.sendToSdk(4, "{\"cohort_no\":\"6\",\"cohort_value\":\"x\",\"placement\":\"gift\"}");
        sdk.sendToSdk(4, "{\"cohort_no\":\"0\",\"cohort_value\":\"x\",\"placement\":\"gift\"}");
        sdk.sendToSdk(4, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("setUserCohortVariable 6") + count("setUserCohortVariable 0"));
        assertEquals(handlers, count("requestContent gift"));
    }

    @Test
    public void startAndStopBeginAndEndTheSession() {
        // Setup alone began this test's session, so there is at least one handler.
        assertTrue(handlers >= 1);
        assertEquals(0, count("endSession"));
        // Pausing and then stopping the activity ends one session per handler.
        controller.pause().stop();
        assertEquals(handlers, count("endSession"));
    }

    @Test
    public void billingResultTracksPurchaseConnectingFirst() {
        JSBridgeSendToParty party = (JSBridgeSendToParty) shadowOf(web).getJavascriptInterface("android_party");
        // The price is parsed past the currency sign and the thousands separator, so "$1,200.50"
        // is tracked as 1200.5.
        party.sendToParty("gem", "$1,200.50", "USD");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(at("connect ") >= 0 && at("connect ") < at("trackPurchase price 1200.5 USD"));
        assertEquals(handlers, count("trackPurchase price 1200.5 USD"));

        // "¥300" is tracked as 300.0.
        party.sendToParty("gem", "¥300", "JPY");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(handlers, count("trackPurchase price 300.0 JPY"));
        // Only one connect is logged across both purchases and all handlers.
        assertEquals(1, count("connect "));
    }
}
