/*
 * Robolectric tests of in-app purchases started from the page. The android_iap bridge or a
 * purchase link starts a buy. The store's answer is then handed to MainActivity.onActivityResult
 * with request code 7, and the purchase is posted to GameServer, whose result value decides
 * whether the purchase is finished. start creates the server first, so Consts.API_SET_URL points
 * at it before the activity exists. It then builds the activity, fetches the bridge and keeps the
 * data of every message 3 in sent; stop closes the server. pay and owned tell outcomes apart by
 * WebView reload counts, the message-3 list, and whether a second buy shows the already-own
 * dialog.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.obraria.android.lib.social.inAppPurchase.JsBridgeInAppPurchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Buy and restore from the page, through the billing stand-in and the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Reset for each test; its result field is what /api/set answers, and its posts list holds the
     * bodies it received.
     */
    GameServer server;
    MainActivity main;
    WebView web;
    JsBridgeInAppPurchase iap;
    /**
     * Data of message 3 only, sent once a purchase is confirmed; it carries sku, price and
     * currency_code.
     */
    final List<Map<String, String>> sent = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The folder only matters for GET requests; the constructor also rewrites
        // Consts.API_SET_URL.
        server = new GameServer(new File("."));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = main.findViewById(R.id.lib_social_webview);
        iap = (JsBridgeInAppPurchase) shadowOf(web).getJavascriptInterface("android_iap");
        // Other ids are dropped, so sent counts confirmed purchases only.
        Consts.mMessageSender.registerHandler((c, id, data) -> {
            if (id == 3) sent.add(data);
        });
    }

    @After
    public void stop() {
        server.close();
    }

    int reloads() {
        // Every purchase outcome handled in these tests ends in a reload, so the count marks when
        // processing is done.
        return shadowOf(web).getReloadInvocations();
    }

    long logs(String text) {
        // Counts the lines logged under Consts.TAG during the test that contain text.
        return ShadowLog.getLogsForTag(Consts.TAG).stream().filter(l -> l.msg.contains(text)).count();
    }

    /** Buys sku from the page, then hands the store's purchase to the activity; waits for the reload. */
    void pay(String sku, int result) throws Exception {
        // 1 confirms the purchase, 2 means the server had already processed it, 0 leaves it
        // unconfirmed.
        server.result = result;
        iap.buyItem(sku, "bid1");
        // Runs the buy request before the store's answer arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // Baseline for the wait below.
        int r = reloads();
        // The purchase data is the store's JSON with developerPayload bid1, the same bid as the
        // buy; the signature travels as a separate extra.
        main.onActivityResult(7, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"o1\",\"productId\":\"" + sku
                        + "\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"developerPayload\":\"bid1\","
                        + "\"price\":\"$1.99\",\"price_amount_micros\":\"1990000\",\"price_currency_code\":\"USD\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "sig1"));
        // The post is answered on another thread, so the looper is polled until a reload appears.
        GameServer.idleUntil(() -> reloads() > r);
        // Exactly one reload per purchase.
        assertEquals(r + 1, reloads());
    }

    /** Buys sku again: an unfinished purchase of it shows the already-own dialog. */
    boolean owned(String sku) {
        // Clears earlier dialogs so only one raised by this buy counts.
        ShadowAlertDialog.reset();
        iap.buyItem(sku, "bid2");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog() != null;
    }

    @Test
    public void buyFromPageWithNothingGivenIsCancelledAndNeedsItemAndBid() {
        // Both the bridge and the purchase link fail here, giving two failure logs, no reload and
        // no dialog.
        iap.buyItem("gem", "b1");
        ((CyWebViewClient) shadowOf(web).getWebViewClient())
                .shouldOverrideUrlLoading(web, "http://127.0.0.1/shop?inapp=gem&bid=b2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, logs("onPurchaseFailed() sku = gem"));
        assertEquals(0, reloads());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An empty sku, a null bid and a link with no bid parameter are all stopped before
        // buyPoint: its log count stays at the two earlier attempts, and no new failure is logged.
        iap.buyItem("", "b1");
        iap.buyItem("gem", null);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/shop?inapp=gem");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, logs("GooglePlay#buyPoint()"));
        assertEquals(2, logs("onPurchaseFailed()"));
    }

    @Test
    public void confirmedPurchaseIsPostedFinishedAndSendsItsPrice() throws Exception {
        pay("coin1", 1);
        // The first post maps the store data: purchaseToken to token, purchaseState,
        // developerPayload, the full JSON as original_json, the signature and orderId.
        JSONObject post = new JSONObject(server.posts.get(0));
        assertEquals("t1", post.getString("token"));
        assertEquals(0, post.getInt("purchase_state"));
        assertEquals("bid1", post.getString("developer_payload"));
        assertTrue(post.getString("original_json").contains("\"productId\":\"coin1\""));
        assertEquals("sig1", post.getString("signature"));
        assertEquals("o1", post.getString("order_id"));
        assertEquals(1, sent.size());
        assertEquals("coin1", sent.get(0).get("sku"));
        assertEquals("$1.99", sent.get(0).get("price"));
        assertEquals("USD", sent.get(0).get("currency_code"));
        // Once finished, buying the same sku again shows no dialog.
        assertFalse(owned("coin1"));

        // Already processed by the server: finished, but no message 3.
        pay("coin2", 2);
        assertEquals(1, sent.size());
        assertFalse(owned("coin2"));
    }

    @Test
    public void unconfirmedPurchaseFailsAndStaysOwned() throws Exception {
        // Result 0 leaves coin3 unfinished.
        pay("coin3", 0);
        // /missing answers 404, so the post for coin4 fails.
        Consts.API_SET_URL = server.url("/missing");
        pay("coin4", 1);
        assertEquals(0, sent.size());
        // Neither purchase was finished, so buying each again shows the already-own dialog.
        assertTrue(owned("coin3"));
        assertTrue(owned("coin4"));
        // Failed purchases still reload the page, once each.
        assertEquals(2, reloads());
    }

    @Test
    public void restorePostsUnfinishedPurchasesThenFindsNone() throws Exception {
        // Leaves coin5 unfinished, ready to be recovered.
        pay("coin5", 0);
        server.result = 1;
        int r = reloads();
        iap.restore();
        // Recovery may find more than one unfinished purchase; each is posted and confirmed,
        // giving one message 3 per item.
        long n = logs("onRecoverySucceedWithItems()");
        assertTrue(n >= 1);
        // Waits until every recovered item has produced its message.
        GameServer.idleUntil(() -> sent.size() == n);
        // One reload for the whole restore.
        assertEquals(r + 1, reloads());
        assertTrue(sent.stream().anyMatch(m -> "coin5".equals(m.get("sku"))));
        assertFalse(owned("coin5"));

        int posts = server.posts.size();
        // A second restore finds nothing to post but still reloads once.
        iap.restore();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logs("onRecoverySucceedWithNothing()"));
        assertEquals(r + 2, reloads());
        assertEquals(posts, server.posts.size());
    }

    @Test
    public void storeResultSendsTrackerEventAndReachesBilling() {
        // A store answer with a signature but no purchase data is logged as a tracker event and
        // fails with an empty sku.
        main.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("INAPP_DATA_SIGNATURE", "sig9"));
        assertTrue(ShadowLog.getLogsForTag("TrackerWrapper").stream().anyMatch(l -> l.msg.startsWith(
                "event CYIabLibrary / all data from Google Play") && l.msg.contains("purchaseData is null dataSignature is sig9")));
        assertEquals(1, logs("onPurchaseFailed() sku = "));

        // A cancelled result sends no new tracker event but still fails the purchase.
        main.onActivityResult(7, Activity.RESULT_CANCELED, new Intent());
        assertEquals(1, ShadowLog.getLogsForTag("TrackerWrapper").stream()
                .filter(l -> l.msg.contains("all data from Google Play")).count());
        assertEquals(2, logs("onPurchaseFailed() sku = "));
    }
}
