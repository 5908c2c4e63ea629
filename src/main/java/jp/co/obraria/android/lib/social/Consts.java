/*
 * Holds the library's fixed settings and the little state it shares: server links, tracker labels,
 * feature switches, sound file names and the five global menu buttons. Every link is built from
 * SERVER_URL once, when the class loads. The menu array pairs each button's view id with a link, a
 * label and a sound switch. Other classes read these statics directly. CyWebViewClient matches
 * pages against INIT_LINK and loads them with getExtraHeaders, and the asset extractor keeps its
 * progress in the SP_FILE_NAME preferences.
 */
package jp.co.obraria.android.lib.social;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;

/**
 * このアプリの設定値
 */
public class Consts {

    public static final String TAG = "lib_social";
    public static final String SP_FILE_NAME = "lib_social_preferences";
    public static final String GLOBALMENU_CHARACTER_INFO = "globalmenu_character_info";

    /**
     * One sender for the whole process: the JavaScript bridges post into it and the application
     * class hands it to its handler at start, so senders and handlers meet only through this
     * instance.
     */
    public static final MessageSender mMessageSender = new MessageSender();
    public static boolean isAppNotActive = false;

    // ゲームサーバー (テストでは自前のサーバーに向ける)
    public static String SERVER_URL = "http://localhost:8080";
    /**
     * These strings are concatenated during class initialisation. Assigning SERVER_URL afterwards
     * leaves them, and the menu links built below, on the old server.
     */
    public static String INIT_LINK = SERVER_URL + "/";
    public static String RECOVERY_LINK = SERVER_URL + "/recovery";
    public static String FACEBOOK_LINK = SERVER_URL + "/facebook";
    public static String PUSH_LINK = SERVER_URL;
    public static String GLOBALMENU_00_LINK = SERVER_URL + "/";
    public static String API_SET_URL = SERVER_URL + "/api/set";
    public static final String UA_SUFFIX = " lib_social/";
    /**
     * Used as the link of menu entry 2 in place of a URL.
     */
    public static final String GLOBALMENU_RELOAD_WEBVIEW = "reload_webview";

    // GA
    public static final String GA_SPLASH_ACTIVITY_BUTTON_CATEGORY = "SplashActivity";
    public static final String GA_MAIN_ACTIVITY_BUTTON_CATEGORY = "MainActivity";
    public static final String GA_BUTTON_ACTION = "button_pushed";
    public static final String GA_START_BUTTON_LABEL = "start";
    public static final String GA_TRANSACTION_AFFILIATION = "Google Play";

    public static final boolean WITHOUT_USING_GL_PURCHASE = false;
    public static final boolean DOES_USE_WEBVIEW_CACHE = false;

    private static boolean sPlayingVideo = true;
    /**
     * Extra headers for each game server page load. It starts empty, and setExtraHeaders replaces
     * it with the caller's own map.
     */
    private static Map<String, String> sExtraHeaders = new HashMap<String, String>();

    /**
     * Index i of this array, of GLOBALMENU_NUMBER and of mGLOBALMenuModelArray all describe the
     * same button, so the order here sets the button positions.
     */
    public static final int[] RESOURCE_ID_ARRAY = {
            R.id.lib_social_globalmenu_00,
            R.id.lib_social_globalmenu_01,
            R.id.lib_social_globalmenu_02,
            R.id.lib_social_globalmenu_03,
            R.id.lib_social_globalmenu_04,
    };

    /**
     * Ordinals 0 to 4 index mGLOBALMenuModelArray directly, so adding or reordering a constant
     * needs the same change in both arrays.
     */
    public enum GLOBALMENU_NUMBER {
        GLOBALMENU_00, GLOBALMENU_01, GLOBALMENU_02, GLOBALMENU_03, GLOBALMENU_04,
    }

    /**
     * Entry 4's link is a javascript: URL that runs a page function instead of loading a page.
     * Links and sound switches here can be replaced later through setGlobalMenuLinkAndPlaySound.
     */
    public static final GlobalMenuModel[] mGLOBALMenuModelArray = {
            new GlobalMenuModel(RESOURCE_ID_ARRAY[0], GLOBALMENU_00_LINK, "top", true),
            new GlobalMenuModel(RESOURCE_ID_ARRAY[1], SERVER_URL + "/contents/mypage", "mypage", true),
            new GlobalMenuModel(RESOURCE_ID_ARRAY[2], GLOBALMENU_RELOAD_WEBVIEW, "reload", true),
            new GlobalMenuModel(RESOURCE_ID_ARRAY[3], SERVER_URL + "/contents/shop/choose", "shop", true),
            new GlobalMenuModel(RESOURCE_ID_ARRAY[4], "javascript:global_popup_menu();", "menu", true),
    };

    public static boolean isDebugable() {
        return true;
    }

    public static MessageSender getMessageSender() {
        return mMessageSender;
    }

    public static boolean isUseBillingV2() {
        return false;
    }

    public static boolean isUseReloadHtml() {
        return false;
    }

    public static boolean getWebViewPermeation() {
        return false;
    }

    public static boolean isWebViewOverlapGlobalMenu() {
        return false;
    }

    public static boolean isPlaySound() {
        return true;
    }

    public static boolean isPlaySoundCrypt() {
        return false;
    }

    public static boolean isPlayedMenuSound() {
        return true;
    }

    public static boolean isMovieSkip() {
        return true;
    }

    public static boolean isPlayingVideo() {
        return sPlayingVideo;
    }

    public static void setPlayingVideo(boolean playingVideo) {
        sPlayingVideo = playingVideo;
    }

    public static boolean hideGlobalMenuAtAppLaunch() {
        return false;
    }

    public static boolean isGlobalmenuButtonAnimation() {
        return true;
    }

    public static float getGlobalmenuButtonAnimScale() {
        return 0.9f;
    }

    public static float getGlobalMenuIconWidth() {
        return 720f;
    }

    public static float getGlobalMenuIconHeight() {
        return 120f;
    }

    /**
     * Taken from the resource id array, so it is 5 and follows any button added there.
     */
    public static int getGlobalmenuButtonNum() {
        return RESOURCE_ID_ARRAY.length;
    }

    /**
     * "/"で始まるリンクはゲームサーバーのパスとして扱う
     */
    public static void setGlobalMenuLinkAndPlaySound(GLOBALMENU_NUMBER number, String link, boolean playSound) {
        GlobalMenuModel model = mGLOBALMenuModelArray[number.ordinal()];
        // A leading slash makes the link relative to the game server: "/contents/x" becomes
        // SERVER_URL + "/contents/x", while a full URL or a javascript: link is stored unchanged.
        // A null link throws here.
        model.setGlobalMenuLink(link.startsWith("/") ? SERVER_URL + link : link);
        model.setPlaySoundMode(playSound);
    }

    public static void setExtraHeaders(Map<String, String> headers) {
        sExtraHeaders = headers;
    }

    public static Map<String, String> getExtraHeaders() {
        return sExtraHeaders;
    }

    /**
     * Writes the full stack trace to the log under TAG and rethrows nothing, so callers carry on
     * after it.
     */
    public static void saveException(Throwable e) {
        DLog.e(TAG, Log.getStackTraceString(e));
    }

    // サウンド (assets/title_sound/ 以下、メニュー音はデータフォルダにも展開される)
    public static String[] getTitleCallVoiceArray() {
        return new String[] {"title_call.wav"};
    }

    public static String getTitleSoundFileName() {
        return "title_bgm.wav";
    }

    public static String getGameStartSoundFileName() {
        return "game_start.wav";
    }

    public static String getMenuSoundFileName() {
        return "menu.wav";
    }

    /**
     * 7桁のバージョンコード (SplashActivity#getDefaultFileVersion)
     */
    public static String getAppVersionCode() {
        return "1000000";
    }

    public static String getAppVersionInfo() {
        return "Ver. 1.0.0";
    }

    public static int getAgreementDialogVersionForPush() {
        return 1;
    }

    public static String getSecretKeyForLsRound() {
        return "lib_social_ls_round";
    }
}
