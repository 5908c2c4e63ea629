/*
 * Robolectric tests that drive the game screen of MainActivity. They cover the WebView's first
 * load with identity headers, how its client routes links, the reload button, the back key, and
 * starts from a notification or a deep link. They also cover the global menu's buttons, animations
 * and image sets, and the JavaScript bridges that pass data on to the shared message sender.
 * hostState prepares preferences and the menu sound file, and registers a handler that records
 * every message into msgs. start builds a fresh activity and caches its WebView and shadow, so the
 * helpers read from the most recent start and must come after it. Tests call idle or idleFor after
 * actions so that work posted to the main looper has run before they assert.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.social.globalmenu.JSBridgeGlobalMenu;
import jp.co.obraria.android.lib.social.notification.JsBridgeNotification;
import jp.co.obraria.android.lib.social.sendToAppDriver.JSBridgeSendToAppDriver;
import jp.co.obraria.android.lib.social.sendToGA.JSBridgeSendToGA;
import jp.co.obraria.android.lib.social.sendToParty.JSBridgeSendToParty;
import jp.co.obraria.android.lib.social.sendToSdk.JSBridgeSendToSdk;
import jp.co.obraria.android.lib.social.sound.JSBridge;
import jp.co.obraria.android.lib.social.youtube.JSBridgeYouTube;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * Application context from Robolectric, used for preferences, assets, files and intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each message sent through Consts.mMessageSender during the test, in order, as (id, data)
     * pairs; assertLastMessage reads only the last one.
     */
    private final List<SimpleEntry<Integer, Map<String, String>>> msgs = new ArrayList<>();
    /**
     * These three are null until start runs, and each later start replaces them.
     */
    private MainActivity a;
    private WebView wv;
    private ShadowWebView sw;

    @Before
    public void hostState() throws Exception {
        // The opening video was seen; the splash copied the menu sound into the data folder.
        app.getSharedPreferences(Consts.SP_FILE_NAME, 0).edit().putBoolean("played_movie_key", true).commit();
        // Overwrites any earlier copy, so the SoundPool has a file at menuWav's path; the menu
        // test counts playbacks by that same path.
        try (InputStream in = app.getAssets().open("defaultFile/menu.wav")) {
            Files.copy(in, menuWav().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The lambda ignores the context, so messages from any activity are recorded.
        Consts.mMessageSender.registerHandler((c, id, data) -> msgs.add(new SimpleEntry<>(id, data)));
    }

    private File menuWav() {
        // Passing null as the type gives the app's root external files folder, the same folder the
        // copy in hostState writes to.
        return new File(app.getExternalFilesDir(null), "menu.wav");
    }

    private Intent plain() {
        return new Intent(app, MainActivity.class);
    }

    private void start(Intent intent) {
        // setup() carries the activity through create, start and resume, so the first page load
        // has already been requested when the fields are read.
        a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        wv = a.findViewById(R.id.lib_social_webview);
        sw = shadowOf(wv);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int ms) {
        // Advances the paused clock by ms, letting timed work such as 500 ms menu animations
        // finish, whereas idle only runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Object js(String name) {
        return sw.getJavascriptInterface(name);
    }

    private JSBridgeGlobalMenu gm() {
        return (JSBridgeGlobalMenu) js("android_gm");
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private String clickMenu(int i) {
        // i indexes Consts.RESOURCE_ID_ARRAY, which picks the button.
        v(Consts.RESOURCE_ID_ARRAY[i]).performClick();
        // If the click loads nothing, the URL left from an earlier load comes back; for example,
        // clickMenu(2) returns mypage from clickMenu(1) because button 2 reloads instead.
        return sw.getLastLoadedUrl();
    }

    private int image(int i) {
        // Compares buttons by the drawable resource their background was created from, so image
        // sets can be checked against R.drawable ids.
        return shadowOf(v(Consts.RESOURCE_ID_ARRAY[i]).getBackground()).getCreatedFromResId();
    }

    private static boolean logged(String tag, String text) {
        // Substring match against every log line kept for the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private void assertLastMessage(int id, Map<String, String> data) {
        // SimpleEntry equality compares both key and value with equals, so an expected null data
        // matches only a null map.
        assertEquals(new SimpleEntry<>(id, data), msgs.get(msgs.size() - 1));
    }

    @Test
    public void loadsInitLinkWithIdentityHeadersUserAgentAndBindsNineBridges() {
        start(plain());
        assertEquals(Consts.INIT_LINK, sw.getLastLoadedUrl());
        for (String h : new String[] {"X-CY-IDENTIFY", "X-CY-OLD-IDENTIFY", "X-LS-ROUND-IDENTIFY",
                "X-LS-ROUND-IDENTIFY-V2", "X-ADVERTISING-IDENTIFY"}) {
            // TextUtils.isEmpty is true for null, so a header that was never sent fails here just
            // like an empty one.
            assertFalse(h, TextUtils.isEmpty(sw.getLastAdditionalHttpHeaders().get(h)));
        }
        // The version text after the suffix is expected to be 1.0.0.
        assertTrue(wv.getSettings().getUserAgentString().endsWith(Consts.UA_SUFFIX + "1.0.0"));
        // Nine bridge names split on spaces; each must be bound on the WebView.
        for (String n : ("android android_gm android_youtube android_sendtoga android_appdrive android_party"
                + " android_sdk android_notification android_iap").split(" ")) {
            assertNotNull(n, js(n));
        }
    }

    @Test
    public void clientLoadsServerLinksWithHeadersHandsPurchasesToHandlerAndOpensOtherLinksOutside() {
        start(plain());
        Map<String, String> headers = sw.getLastAdditionalHttpHeaders();
        WebViewClient c = sw.getWebViewClient();
        String page = Consts.INIT_LINK + "contents/mypage";
        // A link under INIT_LINK is taken over by the client, which loads it itself with the same
        // headers as the first load.
        assertTrue(c.shouldOverrideUrlLoading(wv, page));
        assertEquals(page, sw.getLastLoadedUrl());
        assertEquals(headers, sw.getLastAdditionalHttpHeaders());

        // A link with inapp and bid parameters is handled as a purchase: gem1 becomes the item and
        // b42 the payment token, and nothing is loaded.
        assertTrue(c.shouldOverrideUrlLoading(wv, Consts.INIT_LINK + "buy?inapp=gem1&bid=b42"));
        // The purchase work is posted to the main looper, so the log appears only after idling.
        idle();
        assertEquals(page, sw.getLastLoadedUrl());
        assertTrue(logged(Consts.TAG, "GooglePlay#buyPoint() itemId = gem1 payment_token = b42"));

        // Any other host is handed to an outside ACTION_VIEW intent, and the WebView stays on the
        // last page.
        assertTrue(c.shouldOverrideUrlLoading(wv, "https://example.com/x"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.com/x", out.getDataString());
        assertEquals(page, sw.getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsReloadButtonWhichReloadsUntilAPageFinishesWithoutError() {
        start(plain());
        WebViewClient c = sw.getWebViewClient();
        View layout = v(R.id.lib_social_reload_layout), button = v(R.id.lib_social_reload_button);
        View bar = v(R.id.lib_social_progress_bar);
        String page = Consts.INIT_LINK + "p";
        c.shouldOverrideUrlLoading(wv, page);
        // An error reported between page start and page finish marks that load as failed, so the
        // finish shows the reload layout and hides the WebView.
        c.onPageStarted(wv, page, null);
        c.onReceivedError(wv, -2, "offline", page);
        c.onPageFinished(wv, page);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, wv.getVisibility());

        // The button reloads the current URL, hides itself and shows the progress bar until the
        // next load ends.
        button.performClick();
        assertEquals(page, sw.getLastLoadedUrl());
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A start and finish with no error in between hides the reload layout again.
        c.onPageStarted(wv, page, null);
        c.onPageFinished(wv, page);
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(View.VISIBLE, wv.getVisibility());

        // With no current URL the button loads INIT_LINK.
        sw.pushEntryToHistory("");
        // An empty current URL gives the button nothing to reload, so it loads INIT_LINK instead.
        c.onReceivedError(wv, -2, "offline", page);
        button.performClick();
        assertEquals(Consts.INIT_LINK, sw.getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackThenReleasesSoundsAndFinishesButNotWhileThePageDisabledIt() {
        start(plain());
        // Two history entries leave exactly one step back.
        sw.pushEntryToHistory(Consts.INIT_LINK);
        sw.pushEntryToHistory(Consts.INIT_LINK + "p");
        JSBridge js = (JSBridge) js("android");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The bridge takes the flag as the text "true" or "false".
        js.disableBackKey("true");
        // While disabled, the key is still consumed but the page stays where it is.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(Consts.INIT_LINK + "p", wv.getUrl());

        js.disableBackKey("false");
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(Consts.INIT_LINK, wv.getUrl());
        assertFalse(a.isFinishing());

        // With no history left, back finishes the activity and releases the sound files.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
        assertTrue(logged("JSBridge", "releaseSoundFiles"));
    }

    @Test
    public void notificationUrlOpensOnPushLinkOnlyWhenItKeepsPushLinksOrigin() {
        // The url extra is appended to PUSH_LINK and loaded with the identity headers.
        start(plain().putExtra("url", "/event?id=7"));
        assertEquals(Consts.PUSH_LINK + "/event?id=7", sw.getLastLoadedUrl());
        assertNotNull(sw.getLastAdditionalHttpHeaders().get("X-CY-IDENTIFY"));

        // Appending a text that begins with "@" would give a URL whose origin is not PUSH_LINK's,
        // so the extra is ignored and INIT_LINK loads.
        start(plain().putExtra("url", "@evil.example/x"));
        assertEquals(Consts.INIT_LINK, sw.getLastLoadedUrl());
    }

    @Test
    public void preRegistrationLinkPostsItsJsonToTheGameServer() throws Exception {
        // Creating the server points Consts.API_SET_URL at it; try-with-resources stops the server
        // when the test ends.
        try (GameServer server = new GameServer(app.getCacheDir())) {
            // A VIEW intent with a prereg query parameter, sent to MainActivity with the app's
            // scheme.
            start(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.co.obraria.appli.android.oqs.en://open?prereg=abc"))
                    .setClass(app, MainActivity.class));
            // The post is answered on another thread, so the looper is polled until the success
            // log appears.
            GameServer.idleUntil(() -> logged(Consts.TAG, "Pre-registration post is success"));
            JSONObject json = new JSONObject(server.posts.get(0));
            assertEquals("abc", json.getString("prereg"));
            assertEquals(UserId.getAppId(app), json.getString("app_id"));
        }
    }

    @Test
    public void menuButtonsLoadTheirLinksAndPlayTheMenuSound() {
        start(plain());
        assertEquals(Consts.GLOBALMENU_00_LINK, clickMenu(0));
        assertEquals(Consts.SERVER_URL + "/contents/mypage", clickMenu(1));
        assertEquals(Consts.SERVER_URL + "/contents/mypage", clickMenu(2));
        // Button 2 reloads rather than loads, which is why its click returns the mypage URL left
        // by button 1.
        assertEquals(1, sw.getReloadInvocations());
        assertEquals(Consts.SERVER_URL + "/contents/shop/choose", clickMenu(3));
        assertEquals("javascript:global_popup_menu();", clickMenu(4));
        // Reads the activity's private SoundPool field by reflection so its playbacks can be
        // counted.
        SoundPool pool = ReflectionHelpers.getField(a, "mSoundPool");
        // One playback of the menu sound per click: five clicks give five.
        assertEquals(5, shadowOf(pool).getPathPlaybacks(menuWav().getPath()).size());
        ((JSBridge) js("android")).soundSetting("OFF"); // the page turned sound off
        // With sound turned off, this click plays nothing and the count stays at five.
        clickMenu(0);
        assertEquals(5, shadowOf(pool).getPathPlaybacks(menuWav().getPath()).size());
    }

    @Test
    public void pageHidesAndShowsTheMenuWithAnimationsAndResizesTheWebView() {
        start(plain());
        View menu = v(R.id.globalmenu), root = v(R.id.lib_social_activity_root_view);
        gm().hideGlobalMenu();
        // Hiding starts an animation at once; the menu becomes GONE only after it ends.
        assertNotNull(menu.getAnimation());
        idleFor(500);
        assertEquals(View.GONE, menu.getVisibility());
        // With the menu gone, the WebView fills its parent.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, wv.getLayoutParams().height);

        gm().appearGlobalMenu();
        // Appearing makes the menu visible at once, then animates it in.
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertNotNull(menu.getAnimation());
        idleFor(500);
        int h = wv.getLayoutParams().height;
        // After the animation, the WebView's height lies strictly between the root height minus
        // the menu height and the full root height.
        assertTrue(h > root.getHeight() - menu.getHeight() && h < root.getHeight());

        gm().hideGlobalMenu();
        idle();
        // Only idle is used here, without advancing the clock, yet the height is already back to
        // MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, wv.getLayoutParams().height);
    }

    @Test
    public void pageChangesMenuImagesWhichAreSavedAndRestoredOnTheNextLaunch() {
        start(plain());
        // "id2,1" switches to image set 2, seen on both button 0 and button 4.
        gm().changeGlobalMenuImage("id2,1");
        idle();
        assertEquals(R.drawable.globalmenu_c2_00, image(0));
        assertEquals(R.drawable.globalmenu_c2_04, image(4));
        gm().changeGlobalMenuImage("id1,2"); // no table for level 2: nothing changes
        idle();
        assertEquals(R.drawable.globalmenu_c2_00, image(0));

        // A new activity restores the image set saved by the previous one.
        start(plain());
        assertEquals(R.drawable.globalmenu_c2_00, image(0));
        assertEquals(R.drawable.globalmenu_c2_04, image(4));
        // "id0" returns to the default images, and that choice is saved as well.
        gm().changeGlobalMenuImage("id0");
        idle();
        assertEquals(R.drawable.globalmenu_04, image(4));
        start(plain());
        assertEquals(R.drawable.globalmenu_04, image(4));
    }

    @Test
    public void pageSwitchesToTheOldMenuAndBackWhichSwapsTheLinksOfButtons03And04() {
        start(plain());
        // Switching menus swaps the layouts; after 1000 ms the current menu view is no longer in
        // the hierarchy.
        gm().selectGlobalMenuName("globalmenu_old");
        idleFor(1000);
        assertNull(v(R.id.globalmenu));
        View old = v(R.id.globalmenu_old);
        assertEquals(View.VISIBLE, old.getVisibility());
        // The WebView is sized to the space left above the old menu.
        assertEquals(v(R.id.lib_social_activity_root_view).getHeight() - old.getHeight(), wv.getLayoutParams().height);
        // In the old menu, buttons 3 and 4 lead to the gacha panel and help instead of the shop
        // and the popup script.
        assertEquals(Consts.SERVER_URL + "/contents/gacha/panel", clickMenu(3));
        assertEquals(Consts.SERVER_URL + "/contents/help", clickMenu(4));

        gm().selectGlobalMenuName("globalmenu");
        idleFor(1000);
        assertNull(v(R.id.globalmenu_old));
        assertEquals(View.VISIBLE, v(R.id.globalmenu).getVisibility());
        // Switching back restores the shop link and the popup-script call on buttons 3 and 4.
        assertEquals(Consts.SERVER_URL + "/contents/shop/choose", clickMenu(3));
        assertEquals("javascript:global_popup_menu();", clickMenu(4));
    }

    @Test
    public void appDriveBridgeSendsMessage11() {
        start(plain());
        ((JSBridgeSendToAppDriver) js("android_appdrive")).sendToAppDriver();
        idle();
        // Message 11 carries no data.
        assertLastMessage(11, null);
    }

    @Test
    public void partyBridgeNotifiesTheBillingResult() {
        start(plain());
        ((JSBridgeSendToParty) js("android_party")).sendToParty("gem1", "¥1,200", "JPY");
        idle();
        // The price text is passed on unchanged in message 3.
        assertLastMessage(3, Map.of("sku", "gem1", "price", "¥1,200", "currency_code", "JPY"));
        // The tracker log shows the amount as the number 1200.0, derived from the text "¥1,200".
        assertTrue(logged("TrackerWrapper", " 1200.0 JPY gem1"));
    }

    @Test
    public void sdkBridgeHandsIdAndDataToTheMessageHandlers() {
        start(plain());
        ((JSBridgeSendToSdk) js("android_sdk")).sendToSdk(8, "{\"k\":\"v\"}");
        idle();
        // The JSON text {"k":"v"} reaches the handlers as a map with one entry.
        assertLastMessage(8, Map.of("k", "v"));
    }

    @Test
    public void gaBridgeSendsATrackerEvent() {
        start(plain());
        ((JSBridgeSendToGA) js("android_sendtoga")).sendEvent("cat", "act", "lab", 3);
        // No idle comes before this check: the event is logged during the bridge call itself.
        assertTrue(logged("TrackerWrapper", "event cat / act / lab / 3"));
    }

    @Test
    public void notificationBridgeHandsThePagesDataToTheSender() {
        start(plain());
        ((JsBridgeNotification) js("android_notification")).registerNotification("{\"token\":\"t1\"}");
        // Sent during the bridge call itself, with the page's JSON turned into a map.
        assertLastMessage(JsBridgeNotification.MESSAGE_ID_PUSH_REGISTRATION, Map.of("token", "t1"));
    }

    @Test
    public void youTubeBridgeOpensTheVideoOutside() {
        start(plain());
        ((JSBridgeYouTube) js("android_youtube")).openYouTube("vid1");
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        // The video id becomes the v parameter of a watch URL opened outside the app.
        assertEquals("https://www.youtube.com/watch?v=vid1", out.getDataString());
    }
}
