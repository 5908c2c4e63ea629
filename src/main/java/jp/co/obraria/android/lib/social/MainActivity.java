/*
 * Hosts a web game screen: a WebView fills the activity and a native menu bar sits at the bottom,
 * sized from the display width when the activity is created. setUpWebView is called from every
 * onResume but only does its work once. It configures the WebView, registers JavaScript bridge
 * objects under fixed names, builds the header map reused by later loads, and loads the start
 * page. Lifecycle callbacks pause, resume and release bridge audio and report events through
 * Consts.mMessageSender with integer codes. Purchases start from handler messages and finish
 * through IapManager callbacks that reload the page. The menu bar can be swapped between two
 * layouts and animated in and out, resizing the WebView.
 */
package jp.co.obraria.android.lib.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;
import jp.co.obraria.android.lib.social.globalmenu.JSBridgeGlobalMenu;
import jp.co.obraria.android.lib.social.inAppPurchase.IapManager;
import jp.co.obraria.android.lib.social.inAppPurchase.IapUserInterface;
import jp.co.obraria.android.lib.social.inAppPurchase.JsBridgeInAppPurchase;
import jp.co.obraria.android.lib.social.notification.JsBridgeNotification;
import jp.co.obraria.android.lib.social.sendToAppDriver.JSBridgeSendToAppDriver;
import jp.co.obraria.android.lib.social.sendToGA.JSBridgeSendToGA;
import jp.co.obraria.android.lib.social.sendToParty.JSBridgeSendToParty;
import jp.co.obraria.android.lib.social.sendToSdk.JSBridgeSendToSdk;
import jp.co.obraria.android.lib.social.sound.JSBridge;
import jp.co.obraria.android.lib.social.sound.JSBridgeCrypt;
import jp.co.obraria.android.lib.social.youtube.JSBridgeYouTube;
import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.storage.Reader;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 本アプリのエントリーポイント
 */
public class MainActivity extends Activity implements IapUserInterface {

  // WebView
  private WebView mWebView;
  // リロード用レイアウト
  private RelativeLayout mReloadLayout;
  // リロード用ボタン
  private Button mReloadButton;
  // リロード用プログレスバー
  private ProgressBar mProgressBar;
  // Headers
  private HashMap<String, String> mHeaders;
  // JSBridge
  private JSBridge mJSBridge = null;
  /**
   * Bridge objects created in setUpWebView, each exposed to page script under its own name; they
   * stay null until the first setup.
   */
  private JSBridgeGlobalMenu mJSBridgeGlobalMenu = null;
  private JSBridgeYouTube mJSBridgeYouTube = null;
  private JSBridgeSendToGA mJSBridgeSendToGA = null;
  private JSBridgeSendToAppDriver mJSBridgeSendToAppDriver = null;
  private JSBridgeSendToParty mJSBridgeSendToParty = null;
  private JSBridgeSendToSdk mJSBridgeSendToSdk = null;
  private JsBridgeNotification mJsBridgeNotification = null;
  private JsBridgeInAppPurchase mJsBridgeInAppPurchase = null;
  // globalmenuの切り替え
  private String mCurrentGlobalMenu = "globalmenu";
  //globalmenuを開いているさなか
  private boolean mGlobalMenuAppearEvent = false;
  // globalmenuがこれをかけると本来の大きさになる
  private float mGlobalMenuRatio = 0f;
  // 特殊コンテンツ用
  private SharedPreferences mPrefs;
  // 端末の横幅
  private float mDeviceWidth = 0f;
  // メニューSE用
  private SoundPool mSoundPool;
  /**
   * Sample id returned by SoundPool.load in initSESound; it only means something for the current
   * mSoundPool, which is rebuilt on resume when menu sound is enabled.
   */
  private int mSoundId;
  // 課金リクエストのbid
  private String mDeveloperPayload;

  /**
   * Last parameter map received by handler; each message replaces it, and nothing else in this
   * class reads it.
   */
  HashMap<String, String> mBillingRequestParams = null;

  /**
   * Built with the no-argument constructor, so it is bound to the looper of the thread creating
   * the activity. A message whose obj is a map with an "inapp" item id and a "bid" value starts a
   * point purchase, with bid as the developer payload; maps without "inapp" are ignored.
   */
  public Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      DLog.d(Consts.TAG, "MainActivity#handleMessage()");
      if (msg == null) {
        return;
      }

      // OverrideURLLoadingからBillingを処理するための情報を受け取る
      mBillingRequestParams = (HashMap<String, String>) msg.obj;
      // The checks run in order: no "inapp" key, an empty item id, or no "bid" key each ends the
      // message without buying; a "bid" key mapped to null still passes.
      if (mBillingRequestParams.containsKey("inapp")) {
        String itemId = mBillingRequestParams
            .get("inapp");
        DLog.d(Consts.TAG, "itemID : " + itemId);
        if (TextUtils.isEmpty(itemId)) {
          DLog.d(Consts.TAG, "MainActivity#handleMessage() itemId is empty.");
          return;
        }

        if (!mBillingRequestParams.containsKey("bid")) {
          DLog.d(Consts.TAG, "MainActivity#handleMessage() bid not found.");
          return;
        }

        mDeveloperPayload = mBillingRequestParams
            .get("bid");
        DLog.d(Consts.TAG, "mDeveloperPayload : " + mDeveloperPayload);
        IapManager.getInstance().buyPoint(itemId, mDeveloperPayload);
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lib_social_activity_main);

    // デバイスの横幅を取得する
    Display disp = this.getWindowManager().getDefaultDisplay();
    // API levels below 13 lack Display.getSize, so the deprecated getWidth is used there; both
    // give the width in pixels.
    if (Build.VERSION.SDK_INT < 13) {
      mDeviceWidth = disp.getWidth(); // deprecated
    } else {
      Point size = new Point();
      disp.getSize(size);
      mDeviceWidth = size.x;
    }

    // globalmenuの大きさをセット
    LinearLayout layout = findViewById(getGlobalMenuIdFromString(mCurrentGlobalMenu));
    float buttonHeight = Consts.getGlobalMenuIconHeight();
    float buttonMaxWidth = Consts.getGlobalMenuIconWidth();
    // Scale from the design size to pixels: on a 1080 px display with an icon width of 540 the
    // ratio is 2, so an icon height of 100 gives a 200 px bar spanning the full width.
    mGlobalMenuRatio = mDeviceWidth / buttonMaxWidth;
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        (int) mDeviceWidth,
        (int) (buttonHeight * mGlobalMenuRatio)
    );
    // Pinned to the parent's bottom so that updateWebViewSize can size the WebView against it.
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    layout.setLayoutParams(params);

    // webviewの領域設定
    if (!Consts.isWebViewOverlapGlobalMenu()) {
      // The new params carry no rules, so any placement rules the layout file gave the WebView are
      // dropped and it fills the parent.
      RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.MATCH_PARENT
      );
      WebView webview = findViewById(R.id.lib_social_webview);
      webview.setLayoutParams(params2);
    }

    // 引き継ぎ済みの場合の画像を再設定
    mPrefs = getSharedPreferences(Consts.SP_FILE_NAME, Context.MODE_PRIVATE);
    String gmChar = mPrefs.getString(Consts.GLOBALMENU_CHARACTER_INFO, "");
    // A saved character string other than "id0" re-applies that character's images, which also
    // attaches the press animation; otherwise only the press animation is attached, to the first
    // Consts.getGlobalmenuButtonNum() ids of RESOURCE_ID_ARRAY.
    if (gmChar != "" && gmChar != "id0") {
      changeGlobalMenuImage(gmChar);

    } else {
      for (int i = 0; i < Consts.getGlobalmenuButtonNum(); i++) {
        dentGlobalMenu(findViewById(Consts.RESOURCE_ID_ARRAY[i]));
      }
    }
    // 最初からGlobalMenuを隠す
    if (Consts.hideGlobalMenuAtAppLaunch()) {
      // Hidden with GONE, which is the only state appearGlobalMenu animates from, so the menu can
      // be shown later.
      layout.setVisibility(View.GONE);
    }

    DLog.setDebuggable(Consts.isDebugable());

    // 通知領域の初期化
    NotificationUtilities.initAndRunNotification(this);

    // キャンペーン処理
    Uri queryUri = getIntent().getData();
    // The tracker is initialised before the campaign is set from the launching intent's data URI,
    // which may be null for a plain launch.
    TrackerWrapper.init(getApplicationContext());
    TrackerWrapper.setCampaign(queryUri);
    if(Consts.isPlaySound()){
      // 音量ボタンでメディア音量を操作する
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    // IAPの有効状態の切り替え
    if (!Consts.WITHOUT_USING_GL_PURCHASE) {
      // This activity is passed for both arguments. onDestroy disposes the manager, and
      // onActivityResult forwards results only once the manager reports itself initialised.
      IapManager.getInstance().init(this, this);
    }
  }

  /**
   * アプリが起動するたびに呼ばれるメソッド オーバーライドする場合は必ず super.onStart() を呼ぶこと
   */
  @Override
  protected void onStart() {
    // Lifecycle codes go out through Consts.mMessageSender: 15 here, 13 in onPause, 16 in onStop,
    // and 12 from onResume after the opening-movie check.
    super.onStart();
    // ゲーム画面へ開始を通知する
    Consts.mMessageSender.notifyHandlers(this, 15, null);
  }

  @Override
  public void onResume() {

    // Both setup methods return early once their views exist, so only the first resume builds the
    // WebView and loads the start page; later resumes keep the current page.
    setUpReloadButton();
    setUpWebView();
    Consts.isAppNotActive = false;

    // A push intent yields a string appended to Consts.PUSH_LINK. The result is loaded only if its
    // scheme, host and port still match PUSH_LINK, so if appending changes the parsed host,
    // nothing is loaded.
    String pushurl = NotificationUtilities.parseParametersString(getIntent());
    if (!pushurl.isEmpty()) {
      String addPushparam = Consts.PUSH_LINK + pushurl;
      DLog.e(Consts.TAG, "the new url is " + addPushparam);
      DLog.e(Consts.TAG, "the top url is " + Consts.GLOBALMENU_00_LINK);
      if (isSameOriginAsPushLink(addPushparam)) {
        mWebView.loadUrl(addPushparam, mHeaders);
      }
    }

    if (Consts.isPlaySound()) {
      if (mJSBridge != null && mJSBridge.isPaused) {
        mJSBridge.resumeAllSESoundFile();
        mJSBridge.resumeSoundFile();
      }
      if (mJSBridge != null && mJSBridge.isVoicePaused) {
        mJSBridge.pauseVoice();
      }
    }

    // initSESound releases any earlier pool first, so repeated resumes replace the pool instead of
    // adding more.
    if (Consts.isPlayedMenuSound() && !Consts.getMenuSoundFileName().equals("")) {
      initSESound(Consts.getMenuSoundFileName());
    }

    super.onResume();

    // Preregistration
    if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
      final Uri data = getIntent().getData();
      // A VIEW intent whose data has a non-empty "prereg" query parameter posts pre-registration
      // JSON to Consts.API_SET_URL; both outcomes are only logged, and nothing retries a failure.
      if (data != null && !TextUtils.isEmpty((data.getQueryParameter("prereg")))) {
        JSONObject json = JsonUtils.createPreRegistrationJson(this, data.getQueryParameter("prereg"));
        JsonUtils.postJson(this, Consts.API_SET_URL, json, new AsyncHttpResponseHandler(){

          @Override
          public void onSuccess(int status, Header[] headers, byte[] body) {
            DLog.d(Consts.TAG, "Pre-registration post is success");
          }

          @Override
          public void onFailure(int status, Header[] headers, byte[] body, Throwable e) {
            DLog.d(Consts.TAG, "Pre-registration post is failure");
          }
        });
      }
    }

    // 初回起動の場合、OPENING MOVIEを再生する
    boolean hasPlayedMovie = mPrefs.getBoolean("played_movie_key", false);
    // The opening movie starts only when video is enabled, it is not yet marked played, and
    // neither the "isRecoveryButton" nor the "isFacebookButton" extra is set; every other path
    // sends code 12 at once.
    if (Consts.isPlayingVideo()){ // 動画の再生が有効な場合
      if (!hasPlayedMovie && !getIntent().getBooleanExtra("isRecoveryButton", false) && !getIntent().getBooleanExtra("isFacebookButton", false)) {
        Intent playActivity = new Intent(MainActivity.this, VideoPlayerActivity.class);
        playActivity.putExtra(VideoPlayerActivity.KEY_VIDEO_FILEPATH, "opening.mp4");
        playActivity.setAction(Intent.ACTION_VIEW);
        // The result comes back to onActivityResult under the same request id, and
        // "played_movie_key" is set only on RESULT_CANCELED.
        startActivityForResult(playActivity, getResources().getInteger(R.integer.request_id_video_activity));
      } else { // OPENING MOVIEが再生済みの場合
        Consts.mMessageSender.notifyHandlers(this, 12, null);
      }
    } else { // MOVIEが再生されない場合
      Consts.mMessageSender.notifyHandlers(this, 12, null);
    }
  }

  private boolean isSameOriginAsPushLink(String url) {
    Uri base = Uri.parse(Consts.PUSH_LINK);
    Uri target = Uri.parse(url);
    return TextUtils.equals(base.getScheme(), target.getScheme())
        && TextUtils.equals(base.getHost(), target.getHost())
        && base.getPort() == target.getPort();
  }

  @Override
  protected void onPause() {
    // Sound is paused before super.onPause; isAppNotActive is then set and stays true until
    // onResume clears it.
    if (Consts.isPlaySound()) {
      if (mJSBridge != null) {
        mJSBridge.pauseAllSEFile();
        mJSBridge.pauseSoundFile();
        mJSBridge.pauseVoice();
      }
    }
    super.onPause();
    Consts.isAppNotActive = true;
    // ゲーム画面へonPauseを通知する
    Consts.mMessageSender.notifyHandlers(this, 13, null);
  }

  /**
   * アプリが終了するときに呼ばれるメソッド オーバーライドする場合は必ず super.onStop() を呼ぶこと
   */
  @Override
  protected void onStop() {
    if (Consts.isPlaySound()) {
      if (mJSBridge != null) {
        mJSBridge.pauseAllSEFile();
        mJSBridge.pauseSoundFile();
        mJSBridge.pauseVoice();
      }
      // The menu SE pool is released here only when isPlaySound is on; onResume builds a new one
      // through initSESound.
      if (mSoundPool != null) {
        mSoundPool.release();
        mSoundPool = null;
      }
    }
    super.onStop();
    // ゲーム画面へ終了を通知する
    Consts.mMessageSender.notifyHandlers(this, 16, null);
  }

  /**
   * アクティビティ終了時のメソッド オーバーライドする場合は必ず super.onDestroy() を呼ぶこと
   */
  @Override
  public void onDestroy() {
    DLog.d(Consts.TAG, "Destroying helper.");
    // dispose is called even when init was skipped because Consts.WITHOUT_USING_GL_PURCHASE is
    // set.
    IapManager.getInstance().dispose();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    DLog.d(Consts.TAG, "MainActivity#onActivityResult() requestCode = " + requestCode + " resultCode = " + resultCode);
    super.onActivityResult(requestCode, resultCode, intent);

    // Any request code other than the opening movie's is treated as a purchase result.
    if (getResources().getInteger(R.integer.request_id_video_activity) == requestCode) {
      // 動画再生終了後の処理
      if (resultCode == RESULT_OK) {
        // ボタンが押された場合 何もしない
      } else if (resultCode == RESULT_CANCELED) {
        // 動画再生が終了した場合
        mPrefs.edit().putBoolean("played_movie_key", true).commit(); // OPENING MOVIEを見たフラグを立てる
      }
    } else {
      if (intent != null) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
          // Google Playから返されたデータをGAへ送信する
          // カテゴリー："CYIabLibrary"
          // アクション："all data from Google Play"
          // ラベル："日付" " purchaseDataの値 " " signatureDataの値"を連結した文字列
          // 値：1
          String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
          String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
          // An event is sent if either extra is present; a missing one shows up as the text "null"
          // in the label.
          if (purchaseData != null || dataSignature != null) {
            TrackerWrapper.sendEvent("CYIabLibrary", "all data from Google Play", sdf.format(new Date()) + " purchaseData is " + purchaseData + " dataSignature is " + dataSignature, 1L);
          }
      }
      // Exceptions from handleIAPResult are saved through Consts.saveException instead of leaving
      // this callback.
      if(IapManager.getInstance().isInitialized()){
        try {
          IapManager.getInstance().handleIAPResult(requestCode, resultCode, intent);
        } catch (Exception e) {
          Consts.saveException(e);
        }
      }
    }
  }

  /**
   * 戻るボタンの処理
   * Webの履歴があれば戻り、なければアプリを終了する
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) { // 戻るボタン
      DLog.d(Consts.TAG, "onKeyDown() Click back key");
      if (mWebView != null) {
        // 戻るボタン無効
        if (mPrefs.getBoolean("back_key_state_key", false)) {
          DLog.d(Consts.TAG, "onKeyDown() Disable back key");
          return true;
        }

        if (mWebView.canGoBack()) {
          DLog.d(Consts.TAG, "onKeyDown() Go back");
          mWebView.goBack();
          // goBack is asynchronous, so getUrl here may still report the page being left.
          DLog.d(Consts.TAG, mWebView.getUrl() + "");
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            Consts.saveException(e);
          }
          return true;
        } else {
          DLog.d(Consts.TAG, "onKeyDown() Finish app");
          // Before finishing, bridge sound and SE files are released, not just paused, and the app
          // is marked inactive.
          if (mJSBridge != null) {
            mJSBridge.releaseSoundFiles();
            mJSBridge.releaseSESoundFiles();
            mJSBridge.pauseVoice();
          }
          Consts.isAppNotActive = true;
          finish();
        }
      }
    }
    // Reached for keys other than back, for back while mWebView is null, and after finish() when
    // there is no history.
    return super.onKeyDown(keyCode, event);
  }

  /**
   * WebView周りの設定などを行う
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void setUpWebView() {
    // mHeaders is assigned near the end, so the whole setup runs on every call until one call has
    // got that far.
    if (mWebView != null && mHeaders != null) {
      return;
    }

    mWebView = findViewById(R.id.lib_social_webview);
    mWebView.setVerticalScrollbarOverlay(true);

    // Makes the page background transparent so the layout beneath shows through where the page
    // draws nothing.
    if (Consts.getWebViewPermeation()) {
      mWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    WebSettings setting = mWebView.getSettings();

    //Kitkat fix
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // Wide viewport with overview mode fits the page's declared viewport width to the screen,
      // with zoom controls kept off.
      setting.setUseWideViewPort(true);
      setting.setLoadWithOverviewMode(true);
      setting.setBuiltInZoomControls(false);
      setting.setDisplayZoomControls(false);
    }
    //Font size fix
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // Text zoom is fixed at 100 percent so the system font-size setting does not scale page
      // text.
      setting.setTextZoom(100);
    }

    // キャッシュを使わず常にネットワークから読み込むように設定
    setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
    setting.setSaveFormData(true);

    // DOM storage is on in both branches; the billing-v2 branch also enables the database store
    // and keeps it in the app's "localstorage" directory.
    if (Consts.isUseBillingV2()) {
      setting.setDomStorageEnabled(true);
      setting.setDatabaseEnabled(true);
      setting.setDatabasePath(getApplicationContext().getDir("localstorage", 0).getPath());
    } else {
      setting.setDomStorageEnabled(true);
      setting.setDatabasePath(getFilesDir().getAbsolutePath());
    }

    // ライブラリ内でAppCacheを使う場合trueにする
    setting.setAppCacheEnabled(true);
    // JavaScriptを有効にする
    setting.setJavaScriptEnabled(true);

    // UAの設定
    if (!setting.getUserAgentString().contains(
        Consts.UA_SUFFIX + Utilities.getVersionName(this))) {
      // The suffix plus the version name is appended only if that text is not already present, so
      // a later setup never adds it twice; for example, suffix "S" with version "1.2" adds "S1.2".
      setting.setUserAgentString(
          setting.getUserAgentString() +
              Consts.UA_SUFFIX + Utilities.getVersionName(this));
    }
    // The final user-agent string is handed to NotificationUtilities.
    NotificationUtilities.setUserAgent(setting.getUserAgentString());

    DLog.d(Consts.TAG, setting.getUserAgentString());

    // WebViewClientの設定
    CyWebViewClient client = new CyWebViewClient(this);
    mWebView.setWebViewClient(client);
    // Only one sound bridge is registered under "android", and isPlaySound wins over
    // isPlaySoundCrypt. Only the plain JSBridge is kept in mJSBridge, so the lifecycle sound calls
    // and the menu SE act only through it.
    if (Consts.isPlaySound()) {
      mJSBridge = new JSBridge(this, mWebView);
      mWebView.addJavascriptInterface(mJSBridge, "android");
    } else if (Consts.isPlaySoundCrypt()) {
      mWebView.addJavascriptInterface(new JSBridgeCrypt(this, mWebView), "android");
    }

    // グローバルメニュー
    mJSBridgeGlobalMenu = new JSBridgeGlobalMenu(this, mWebView);
    // Every bridge is registered before the loadUrl below, so the first page can already reach
    // them by these names.
    mWebView.addJavascriptInterface(mJSBridgeGlobalMenu, "android_gm");

    // Youtube
    mJSBridgeYouTube = new JSBridgeYouTube(this, mWebView);
    mWebView.addJavascriptInterface(mJSBridgeYouTube, "android_youtube");
    mJSBridgeSendToGA = new JSBridgeSendToGA();
    mWebView.addJavascriptInterface(mJSBridgeSendToGA, "android_sendtoga");

    // AppDrive
    mJSBridgeSendToAppDriver = new JSBridgeSendToAppDriver(this);
    mWebView.addJavascriptInterface(mJSBridgeSendToAppDriver, "android_appdrive");

    // SendToParty
    mJSBridgeSendToParty = new JSBridgeSendToParty(this);
    mWebView.addJavascriptInterface(mJSBridgeSendToParty, "android_party");

    // SendToSdk
    mJSBridgeSendToSdk = new JSBridgeSendToSdk(this);
    mWebView.addJavascriptInterface(mJSBridgeSendToSdk, "android_sdk");

    // Server push notification
    mJsBridgeNotification = new JsBridgeNotification(this, Consts.mMessageSender);
    mWebView.addJavascriptInterface(mJsBridgeNotification, "android_notification");

    mJsBridgeInAppPurchase = new JsBridgeInAppPurchase(this);
    mWebView.addJavascriptInterface(mJsBridgeInAppPurchase, "android_iap");

    // HTTPヘッダーへの付加情報定義
    mHeaders = new HashMap<String, String>();
    // One map is reused by every loadUrl in this class and is also handed to
    // Consts.setExtraHeaders; reload() takes no header map.
    mHeaders.put("X-CY-IDENTIFY", UserId.getAppIdWithPopGate(this));
    mHeaders.put("X-CY-OLD-IDENTIFY", UserId.getUuidWithPopGate(this));
    mHeaders.put("X-LS-ROUND-IDENTIFY", Reader.getLsIdentify(this, new Encoder(Consts.getSecretKeyForLsRound()))
        .toString());
    mHeaders.put("X-LS-ROUND-IDENTIFY-V2", Reader.getLsIdentifyV2(this).toString());
    // If reading, encrypting or URL-encoding the advertising id fails, the exception is saved and
    // the header is still sent with an empty value.
    String adIdString = "";
    try {
      String adIdRawString = Reader.getAdIdInfo(this).toString();
      adIdString = URLEncoder.encode(
          new Encoder(Consts.getSecretKeyForLsRound()).encrypt(adIdRawString), "UTF-8");
    } catch (Exception e) {
      Consts.saveException(e);
    }
    mHeaders.put("X-ADVERTISING-IDENTIFY", adIdString);

    Consts.setExtraHeaders(mHeaders);

    // WebViewでURLを開く
    String link = Consts.INIT_LINK;
    // The "isRecoveryButton" extra takes precedence over "isFacebookButton"; with neither,
    // Consts.INIT_LINK is used.
    if (getIntent().getBooleanExtra("isRecoveryButton", false)) {
      link = Consts.RECOVERY_LINK;
    } else if (getIntent().getBooleanExtra("isFacebookButton", false)) {
      link = Consts.FACEBOOK_LINK;
    }

    mWebView.loadUrl(link, mHeaders);

    // When enabled, these settings are applied after loadUrl. They replace LOAD_NO_CACHE with
    // LOAD_DEFAULT and add an app cache of 1024*1024*8 bytes (8 MB) in the cache directory.
    if (Consts.DOES_USE_WEBVIEW_CACHE) {
      mWebView.getSettings().setDomStorageEnabled(true);
      mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
      String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
      mWebView.getSettings().setAppCachePath(appCachePath);
      mWebView.getSettings().setAllowFileAccess(true);
      mWebView.getSettings().setAppCacheEnabled(true);
      mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }
  }
  /**
   * グローバルメニューがクリックされた時の処理
   */
  public void onButtonClick(View view) {
    // Every model whose resource id equals the clicked view's id is acted on; if several match,
    // each loads in turn and the last one decides whether the SE plays.
    boolean isPlayMenuSound = false;
    // SEを鳴らすかどうか取得する
    GlobalMenuModel[] models = Consts.mGLOBALMenuModelArray;
    for (GlobalMenuModel model : models) {
      if (view.getId() == model.getResourceId()) {
        String url = model.getGlobalMenuLink();
        //reloadボタンの場合
        if (url.equals(Consts.GLOBALMENU_RELOAD_WEBVIEW)) {
          // The reload marker re-requests the current page; any other link, including the
          // "javascript:" one set by updateGlobalMenuLink, goes through loadUrl with mHeaders.
          mWebView.reload();
        } else {
          //それ以外
          mWebView.loadUrl(url, mHeaders);
        }
        // Track button pushed
        TrackerWrapper.sendEvent(Consts.GA_MAIN_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION,
            model.getGlobalMenuLinkLabel(), 1L);
        isPlayMenuSound = model.getPlaySoundMode();
      }
    }
    // SEを再生する
    if (Consts.isPlayedMenuSound() && !Consts.getMenuSoundFileName().equals("")
        && mJSBridge != null && mJSBridge.getSoundSetting() && isPlayMenuSound) {
      // Plays only if menu sound is on with a file name, the plain JSBridge exists with its sound
      // setting on, and the clicked model allows sound; mSoundId comes from initSESound.
      playSESoundFile(mSoundId);
    }
  }

  /**
   * リロード用のボタンなどをセットにする
   */
  private void setUpReloadButton() {
    // Views are looked up once; later calls return early.
    if (mReloadLayout != null && mReloadButton != null && mProgressBar != null) {
      return;
    }

    mReloadLayout = findViewById(R.id.lib_social_reload_layout);
    mReloadButton = findViewById(R.id.lib_social_reload_button);
    mProgressBar = findViewById(R.id.lib_social_progress_bar);
  }

  /**
   * WebViewとリロードボタンを見え隠れさせる
   */
  public void setReloadLayoutVisibility(boolean visible) {

    // With reload HTML enabled, a failure shows the bundled error.html inside the WebView, and the
    // native reload layout is left untouched.
    if (visible) {
      if (Consts.isUseReloadHtml()) {
        mWebView.loadUrl("file:///android_asset/error.html");
      } else {
        mReloadButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mReloadLayout.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
      }
    } else {
      // Hiding always restores the WebView, whichever branch showed the error.
      mReloadLayout.setVisibility(View.GONE);
      mWebView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * リロードボタンが押された時の処理
   */
  public void onClickReloadButton(View view) {
    // Reloads the WebView's current URL with headers, or INIT_LINK if there is none yet. It swaps
    // the button for the spinner, and the button comes back only when
    // setReloadLayoutVisibility(true) is called again.
    if (view.getId() == R.id.lib_social_reload_button) {
      if (mWebView != null) {
        String url = mWebView.getUrl();
        if (TextUtils.isEmpty(url)) {
          mWebView.loadUrl(Consts.INIT_LINK, mHeaders);
        } else {
          mWebView.loadUrl(url, mHeaders);
        }
        mReloadButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Needs the plain JSBridge to resolve the file path; without it no pool is built and mSoundId
   * keeps its old value. The pool plays at most one stream at a time.
   */
  private void initSESound(String fileName) {
    if (mJSBridge != null) {
      String fullName = mJSBridge.getFilePath(fileName);
      if (mSoundPool != null) {
        mSoundPool.release();
        mSoundPool = null;
      }
      mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
      mSoundId = mSoundPool.load(fullName, 1);
    }
  }

  private void playSESoundFile(int resourceID) {
    // Left and right volume 1, priority 1, no loop, normal playback rate.
    mSoundPool.play(resourceID, 1, 1, 1, 0, 1);
  }

  public void notifyAppDriverHandler() {
    //AppDriverへ成果発生を通知する
    Consts.mMessageSender.notifyHandlers(this, 11, null);
  }

  public void notifyBillingResult(String sku, String price, String currencyCode) {
    Map<String, String> param = new HashMap<String, String>();
    // Only digits, '.' and '|' are kept from the price text. For example, "¥1,200"
    // gives "1200". An empty result makes Double.valueOf throw.
    String gaPrice = price.replaceAll("[^0-9|.]", "");

    DLog.d(Consts.TAG, "#notifyPartyHandler gaPrice = " + gaPrice + ", productName = " + price + ", currency_code = " + currencyCode);
    // The transaction id joins "MyCard_", the app id and the 14-digit timestamp from
    // getNowDateAndTime.
    String transactionID = "MyCard_" + UserId.getAppId(this) + "_" + getNowDateAndTime();
    TrackerWrapper.sendTransaction(transactionID, Double.valueOf(gaPrice),
        Consts.GA_TRANSACTION_AFFILIATION,
        0d, 0d,
        sku, price, 1L,
        "アプリ内課金", currencyCode);
    // The same three values go to the message handlers under code 3.
    param.put("sku", sku);
    param.put("price", price);
    param.put("currency_code", currencyCode);
    //ペイメントUtilHelperへ成果発生を通知する
    Consts.mMessageSender.notifyHandlers(MainActivity.this, 3, param);

  }

  /**
   * Local time to the second with no separators; the time part of 14:05:09 becomes "140509" after
   * the eight date digits.
   */
  public static String getNowDateAndTime() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    Date nowDate = new Date(System.currentTimeMillis());
    return sdf.format(nowDate);
  }

  /**
   * チュートリアルクリアを通知するためのメソッド
   */
  public void notifyTutorialClear() {
    Consts.mMessageSender.notifyHandlers(this, 0, null);
  }

  /**
   * "id○○"という文字列からグローバルメニュー画像の変更を行うメソッド
   */
  public void changeGlobalMenuImage(String s) {
    // Input is "id<n>" or "id<n>,<level>"; for a nonzero n the level after the comma is required.
    // "id3,1" gives idNum 3 and level 1, which selects character_globalmenu_1, and entry 2 there
    // names the image array. Any other level logs and returns without changing or saving anything.
    String[] array = s.split(",");
    // Only the first "id" is removed, and the rest must parse as an int.
    String idDigits = Pattern.compile("id").matcher(array[0]).replaceFirst("");
    int idNum = Integer.parseInt(idDigits);

    TypedArray ids = null;
    if (idNum == 0) {
      // ids
      ids = getResources().obtainTypedArray(R.array.id0_globalmenu_items);

    } else {
      TypedArray characters = null;
      int characterImagesId;
      int level = Integer.parseInt(array[1]);
      switch (level) {
        case 1:
          characters = getResources().obtainTypedArray(R.array.character_globalmenu_1);
          break;
        default:
          DLog.d("globalmenu", "引数が不正なもの");
      }
      if (characters == null) {
        return;
      }

      characterImagesId = characters.getResourceId(idNum - 1, 0);
      // Recycled straight after reading, because only the nested array id is needed.
      characters.recycle();
      // ids
      ids = getResources().obtainTypedArray(characterImagesId);
    }

    // Button i gets entry i of the chosen array; a missing entry yields resource 0, which clears
    // the background.
    for (int i = 0; i < Consts.mGLOBALMenuModelArray.length; i++) {
      ImageButton button = findViewById(Consts.mGLOBALMenuModelArray[i]
          .getResourceId());
      button.setBackgroundResource(ids.getResourceId(i, 0));
      dentGlobalMenu(button);

    }
    // The raw string is saved only after the images are applied, so onCreate can re-apply it at
    // the next launch.
    ids.recycle();
    // 保存する
    getSharedPreferences(Consts.SP_FILE_NAME, Context.MODE_PRIVATE)
        .edit().putString(Consts.GLOBALMENU_CHARACTER_INFO, s).commit();
  }

  public void dentGlobalMenu(ImageButton btn) {
    // The scale is built lazily on the first touch, pivoting on the button's measured centre. The
    // listener returns false so the touch still reaches the view's own handling, including its
    // click.
    if (Consts.isGlobalmenuButtonAnimation()) {
      btn.setOnTouchListener(new View.OnTouchListener() {
        ScaleAnimation scale = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

          ImageButton btn = (ImageButton) v;
          if (scale == null) {
            scale = new ScaleAnimation(
                1f,
                Consts.getGlobalmenuButtonAnimScale(),
                1f,
                Consts.getGlobalmenuButtonAnimScale(),
                btn.getMeasuredWidth() / 2,
                btn.getMeasuredHeight() / 2
            );
          }
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scale.setFillAfter(true);
            btn.startAnimation(scale);

          } else if (event.getAction() == MotionEvent.ACTION_UP) {
            btn.clearAnimation();
          }

          return false;
        }
      });
    }

  }

  public void appearGlobalMenu() {
    // The flag is set before the visibility check, so updateWebViewSize treats the menu as shown
    // even when it was already visible.
    mGlobalMenuAppearEvent = true;
    final LinearLayout layout = findViewById(getGlobalMenuIdFromString(mCurrentGlobalMenu));
    // Animates only from GONE; the WebView is resized when the appear animation ends.
    if (View.GONE == layout.getVisibility()) {
      Animation a = AnimationUtils.loadAnimation(MainActivity.this, R.anim.appear_animation);
      a.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {

          updateWebViewSize();
        }
      });
      layout.startAnimation(a);
      layout.setVisibility(View.VISIBLE);

    }
  }

  public void hideGlobalMenu() {
    // The resize runs at animation start with the flag cleared, so the WebView fills the parent
    // while the menu slides out; GONE is set at the end.
    mGlobalMenuAppearEvent = false;
    final LinearLayout layout = findViewById(getGlobalMenuIdFromString(mCurrentGlobalMenu));
    if (View.VISIBLE == layout.getVisibility()) {
      Animation a = AnimationUtils.loadAnimation(MainActivity.this, R.anim.hide_animation);
      a.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
          updateWebViewSize();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          layout.setVisibility(View.GONE);
        }
      });
      layout.startAnimation(a);
    }
  }

  /**
   * グローバルメニューの表示状態に合わせてwebviewの大きさを変更する
   */
  private void updateWebViewSize() {
    LinearLayout layout = findViewById(getGlobalMenuIdFromString(mCurrentGlobalMenu));
    WebView webView = findViewById(R.id.lib_social_webview);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
    View root_layout = findViewById(R.id.lib_social_activity_root_view);
    layout.getChildAt(0).getHeight();
    // Old menu: root height minus the full menu height. New menu: fill when hidden, otherwise root
    // minus 77 percent of the menu height, so a 1920 px root with a 200 px menu gives 1920 - 154 =
    // 1766 px.
    if ("globalmenu_old".equals(mCurrentGlobalMenu)) {
      params.height = root_layout.getHeight() - layout.getHeight();

    } else {
      if (!mGlobalMenuAppearEvent) {
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
      } else {
        params.height = (int) (root_layout.getHeight() - layout.getHeight() * 0.77d);
      }
    }
    webView.setLayoutParams(params);
  }

  public void selectGlobalMenuName(final String newGlobalMenuName) {
    // Asking for the current name does nothing; the switch itself is posted to the UI thread, so
    // this may be called from any thread.
    if (mCurrentGlobalMenu.equals(newGlobalMenuName)) {
      return;
    }

    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // 選択されたグローバルメニューに差し替える
        // グローバルメニューを配置するフッター
        RelativeLayout layout = findViewById(R.id.webview_footer_layout);
        // 古いグローバルメニューを消す
        layout.removeView(findViewById(getGlobalMenuIdFromString(mCurrentGlobalMenu)));
        // 新しいグローバルメニューをビューに追加する
        final LinearLayout newGlobalMenu = (LinearLayout) LayoutInflater.from(MainActivity.this)
            .inflate(getGlobalMenuLayoutFileFromString(newGlobalMenuName), null);
        // Inflated without a parent, so the layout params read below are the defaults addView
        // assigns.
        layout.addView(newGlobalMenu);
        // グローバルメニューのサイズ設定
        ViewGroup.LayoutParams params = newGlobalMenu.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // For the old menu on a 1080 px display this is 1080 / 1200 * 195 = 175.5, truncated to
        // 175 px.
        params.height = (int) getGlobalMenuHeightWithRatioFromString(newGlobalMenuName);
        newGlobalMenu.setLayoutParams(params);
        // レイアウト完了後にアニメーション付きでGlobalMenuを表示する
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

          @Override
          public void onGlobalLayout() {// GlobalMenuが現れないようにする
            // On the first layout pass the menu is set to GONE so appearGlobalMenu's check passes,
            // and the flag is cleared before it is shown with animation. The listener then removes
            // itself, so this runs once.
            newGlobalMenu.setVisibility(View.GONE);
            // サイズ更新ようにセットにする
            mGlobalMenuAppearEvent = false;
            appearGlobalMenu();
            // リスナはもう不要
            newGlobalMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
        };
        newGlobalMenu.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        // INVISIBLE keeps the view in layout, so the global layout callback fires with real sizes.
        newGlobalMenu.setVisibility(View.INVISIBLE);
        // メニューのリンクを差し替える
        updateGlobalMenuLink(newGlobalMenuName);
        // The name changes only after the views are swapped, so the removeView above used the old
        // menu's id.
        mCurrentGlobalMenu = newGlobalMenuName;
      }
    });
  }

  // グローバルメニュー名から基準の横幅を取得する
  private float getGlobalMenuWidthFromString(String globalmenu) {
    // The old menu's design width is 1200, with a height of 195 in
    // getGlobalMenuHeightWithRatioFromString; any other name uses the Consts icon sizes.
    if ("globalmenu_old".equals(globalmenu)) {
      return 1200f;
    } else {
      return Consts.getGlobalMenuIconWidth();
    }
  }

  // グローバルメニュー名から端末幅に合わせた高さを取得する
  private float getGlobalMenuHeightWithRatioFromString(String globalmenu) {
    if ("globalmenu_old".equals(globalmenu)) {
      return (mDeviceWidth / getGlobalMenuWidthFromString(globalmenu)) * 195f;
    } else {
      return Consts.getGlobalMenuIconHeight() * mGlobalMenuRatio;
    }
  }

  // グローバルメニュー名からxml.file内のIDを取得する
  private int getGlobalMenuIdFromString(String s) {
    // Any name other than "globalmenu_old" maps to the new menu's id, and likewise for the layout
    // below.
    if ("globalmenu_old".equals(s)) {
      return R.id.globalmenu_old;
    } else {
      return R.id.globalmenu;
    }
  }

  // グローバルメニュー名からレイアウトファイルを取得する
  private int getGlobalMenuLayoutFileFromString(String globalmenu) {
    if ("globalmenu_old".equals(globalmenu)) {
      return R.layout.lib_social_activity_globalmenu_old;
    } else {
      return R.layout.lib_social_activity_globalmenu;
    }
  }

  /**
   * Entries 03 and 04 get different targets per menu; a "javascript:" link runs in the current
   * page when onButtonClick loads it.
   */
  private void updateGlobalMenuLink(String globalmenu) {
    if ("globalmenu_old".equals(globalmenu)) {
      // oldがガチャリンク
      Consts.setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_03,
          "/contents/gacha/panel", true);
      // oldがヘルプリンク
      Consts.setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_04,
          "/contents/help", true);
    } else {
      // newがショップリンク
      Consts.setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_03, "/contents/shop/choose",
          true);
      // newがpopupリンク
      Consts.setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_04, "javascript:global_popup_menu();",
          true);
    }

  }

  @Override
  public void finishPurchaseProcess(final IapResult result) {
    // Already-owned shows a dialog on the UI thread without reloading, and cancel does nothing;
    // every other result reloads the page.
    if(result == IapResult.EIapResultItemAlreadyOwned){
      Activity a = this;
      runOnUiThread(new Runnable(){
        @Override
        public void run() {
          new AlertDialog.Builder(a)
            .setTitle(a.getString(R.string.already_own_item_dialog_title))
            .setMessage(a.getString(R.string.already_own_item_dialog_message))
            .setPositiveButton("OK", null)
            .show();
        }
      });
      return;
    }

    if(result == IapResult.EIapResultCancel){
      return;
    }
    reloadWebView();
  }

  @Override
  public void recoveryEndEvent(IapResult result) {
    // Recovery reloads the page whatever the result.
    reloadWebView();
  }

  private void reloadWebView(){
    runOnUiThread(new Runnable(){
      @Override
      public void run() {
        // mWebView stays null until the first onResume has run setUpWebView.
        if (mWebView == null) {
          DLog.e(Consts.TAG, "ERROR : MainActivity" + "のmWebViewがnullです。");
          return;
        }
        mWebView.reload();
      }

    });
  }

  /**
   * Empty override: leaving through the home button triggers no extra work here.
   */
  @Override
  public void onUserLeaveHint() {
  }
}
