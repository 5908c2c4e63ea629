/*
 * Shows a splash image, gets write-external-storage permission, then runs post-permission setup:
 * it notifies the registered message handlers, fades the splash out after 3 seconds and extracts
 * default assets in the background. The start and recovery buttons are made unclickable in
 * onCreate and get their listeners only when the LsRoundHandler listener calls onFinishGenerate.
 * The start button goes through the push agreement dialog, whose dismissal reaches handleDismiss;
 * that may play the opening video once through VideoPlayerActivity before the main activity is
 * launched, with the played flag kept in shared preferences. Title call and BGM start on every
 * resume, and all three players are released on pause.
 */
package jp.co.obraria.android.lib.social;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.misc.PackageUtil;
import jp.co.obraria.android.lib.cylibrary.notification.PushAgreementDialog;
import jp.co.obraria.android.lib.cylibrary.stacktrace.ExceptionHandler;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.file.AsyncAssetsExtractorTask;

public class SplashActivity extends Activity implements PushAgreementDialog.DismissHooker,
        LsRoundHandler.LsGenerateListener {

    /**
     * Request code sent with the storage permission request; onRequestPermissionsResult acts only
     * on this value.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    private ImageView mSplashScreen;
    private ImageButton mStartButton;
    private ImageButton mRecoveryButton;
    private TextView mVersionTextView;
    private Animation mFadeOutAnimation;

    /**
     * Created in onCreate; onPause forwards to it, so it must exist before the first pause.
     */
    private PushAgreementDialog agreementDialog;

    /**
     * サウンド設定が有効か
     */
    private boolean isPlaySound = false;
    /**
     * BGMプレイヤー
     */
    private MediaPlayer mBgmMP = null;
    /**
     * タイトルコールプレイヤー
     */
    private MediaPlayer mTitleCallMP = null;
    /**
     * メニューボタンプレイヤー
     */
    private MediaPlayer mPushedButtonMP = null;

    /**
     * 動画再生済みのフラグを取得するキー文字列
     */
    private static final String KEY_PLAYED_MOVIE = "played_movie_key";
    /**
     * Assigned in onCreate before the permission request; onActivityResult and handleDismiss both
     * read the played-movie flag from it.
     */
    private SharedPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MessageSenderへハンドラを登録
        Consts.getMessageSender().registerHandler(new LsRoundHandler(this));

        // The dialog is built with the push agreement version from Consts and the bundled EULA
        // page, and with this activity as its DismissHooker, so dismissing it calls handleDismiss.
        agreementDialog = new PushAgreementDialog(this, Consts.getAgreementDialogVersionForPush(),
                "file:///android_asset/eula.html", this);
        setContentView(R.layout.lib_social_activity_splash);

        mSplashScreen = findViewById(R.id.lib_social_splashscreen);
        mSplashScreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DLog.d(Consts.TAG, "SplashActivity#onClick() Splash image touched.");
            }
        });
        mStartButton = findViewById(R.id.lib_social_btn_start);
        // Stays unclickable until onFinishGenerate sets it clickable and attaches the listener;
        // the recovery button below follows the same rule.
        mStartButton.setClickable(false);
        mRecoveryButton = findViewById(R.id.lib_social_btn_recovery);
        mRecoveryButton.setClickable(false);
        mVersionTextView = findViewById(R.id.lib_social_version);

        mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);

        CyLauncherManager.getInstance().initialize(this);

        ExceptionHandler.register(this);

        // Volume keys control the music stream only when sound is enabled in Consts.
        if (Consts.isPlaySound()) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        TrackerWrapper.init(getApplicationContext());
        // The campaign comes from the data URI of the launching intent, which may be absent.
        TrackerWrapper.setCampaign(getIntent().getData());

        // First Run
        if (PackageUtil.isFirstRun(this)) {
            // The registered handlers get a numeric code for each event: 7 here only on first run,
            // then 6 on resume, 2 on a new intent, 1 after permission and 5 before launching the
            // main activity.
            Consts.mMessageSender.notifyHandlers(this, 7, null);
        }

        // The user's sound switch defaults to true when it was never stored; it gates every sound
        // played here.
        isPlaySound = getSharedPreferences("sound_setting", MODE_PRIVATE).getBoolean("sound_setting_key", true);


        mPrefs = getSharedPreferences(Consts.SP_FILE_NAME, MODE_PRIVATE);

        // If permission is already held, setup runs at once; otherwise it continues in
        // onRequestPermissionsResult once the user answers.
        if(!RuntimePermissionChecker.hasSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            RuntimePermissionChecker.requestPermission(this, WRITE_EXTERNAL_STORAGE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            performPostProcessingAfterPermission();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        TrackerWrapper.autoActivityStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Consts.mMessageSender.notifyHandlers(this, 6, null);

        CyLauncherManager.getInstance().onResume();

        PackageUtil.trackIfFromCYReferer(getIntent());

        // Runs on every resume because onPause releases all players, so sounds start again each
        // time the activity returns.
        playTitleSounds();
    }

    @Override
    public void onPause() {

        // Each player is stopped, released and set to null, so a later resume or button press
        // creates a fresh one instead of using a released one.
        if (null != mTitleCallMP) {
            mTitleCallMP.stop();
            mTitleCallMP.release();
            mTitleCallMP = null;
        }
        if (null != mBgmMP) {
            mBgmMP.stop();
            mBgmMP.release();
            mBgmMP = null;
        }
        if (null != mPushedButtonMP) {
            mPushedButtonMP.stop();
            mPushedButtonMP.release();
            mPushedButtonMP = null;
        }

        super.onPause();
        agreementDialog.onPause();

        CyLauncherManager.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        TrackerWrapper.autoActivityStop(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Consts.mMessageSender.notifyHandlers(this, 2, null);
        super.onNewIntent(intent);
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        //videoActivityをskipで抜けた場合、２回目以降のvideo再生をスキップする
        if (getResources().getInteger(R.integer.request_id_video_activity) == requestCode
                && Activity.RESULT_CANCELED == resultCode) {
            // Any cancelled return from the video marks it played, so handleDismiss will not start
            // it again. VideoPlayerActivity also ends a finished or unplayable video with
            // RESULT_CANCELED.
            mPrefs.edit().putBoolean(KEY_PLAYED_MOVIE, true).commit();
        }
        // Called for any request code and result, including a completed or failed video, so the
        // splash always ends in the main activity here.
        launchMainActivity();
    }

    /**
     * Plays the opening video only when video is enabled in Consts, it has not played before, and
     * the launching intent carries neither the isRecoveryButton nor the isFacebookButton extra;
     * otherwise it goes straight to the main activity.
     */
    public void handleDismiss() {
        boolean playedMovie = mPrefs.getBoolean(KEY_PLAYED_MOVIE, false);
        if (Consts.isPlayingVideo() && !playedMovie && !(getIntent().getBooleanExtra("isRecoveryButton", false)) && !(getIntent().getBooleanExtra("isFacebookButton", false))) {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra(VideoPlayerActivity.KEY_VIDEO_FILEPATH, "opening.mp4");
            intent.setAction(Intent.ACTION_VIEW);
            // The outcome comes back through onActivityResult with this request id, and that
            // method launches the main activity.
            this.startActivityForResult(intent, getResources().getInteger(R.integer.request_id_video_activity));
        } else {
            launchMainActivity();
        }
    }

    @Override
    public void onFinishGenerate() {
        mStartButton.setClickable(true);
        mStartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DLog.d(Consts.TAG, "SplashActivity#onClick() Start button touched.");
                startButton(v);
            }
        });
        mRecoveryButton.setClickable(true);
        mRecoveryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DLog.d(Consts.TAG, "SplashActivity#onClick() Recovery button touched.");
                recoveryButton(v);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:

                // Checks the permission again rather than reading grantResults; on denial the
                // dialog's OK button finishes the activity, so setup never runs.
                if(!RuntimePermissionChecker.hasSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.run_time_permission_decline_dialog_title))
                            .setMessage(getString(R.string.run_time_permission_decline_dialog_message))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                } else {
                    performPostProcessingAfterPermission();
                }
                // Other request codes fall through and do nothing.
                return;
        }
    }

    public void startButton(View v) {

        playPushedButtonSound(true);

        // When the dialog is shown, launching waits for handleDismiss; when it is not, the main
        // activity starts directly and the opening video is skipped.
        if (agreementDialog.showAgreement()) {
            /* 通知許諾ダイアログを表示中は処理を中断 */
            return;
        }

        launchMainActivity();
    }

    public void recoveryButton(View v) {

        playPushedButtonSound(false);

        // Opens the main activity with the isRecoveryButton extra, bypassing the agreement dialog
        // and the video, then finishes the splash.
        Intent intent = new Intent(this, Utilities.getMainActivityClass(this));
        intent.putExtra("isRecoveryButton", true);
        startActivity(intent);
        finish();
    }

    public void facebookButton(View v) {

        playPushedButtonSound(false);

        Intent intent = new Intent(this, Utilities.getMainActivityClass(this));
        intent.putExtra("isFacebookButton", true);
        startActivity(intent);
        finish();
    }

    public void openLauncher(View v) {

        playPushedButtonSound(false);

        CyLauncherManager.getInstance().showLauncher();
    }

    /**
     * Runs once storage permission is held. The asset extractor gets the version from
     * getDefaultFileVersion, which throws when the app version code is empty or shorter than 7
     * characters.
     */
    private void performPostProcessingAfterPermission(){
        Consts.mMessageSender.notifyHandlers(this, 1, null);

        final int SPLASH_DISPLAY_LENGTH = 3000;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mSplashScreen.startAnimation(mFadeOutAnimation);
                // The view is set to GONE right after the fade starts.
                mSplashScreen.setVisibility(View.GONE);
                if (mVersionTextView != null) {
                    // findViewById returns null when the layout has no version view, hence the
                    // check.
                    mVersionTextView.setText(Consts.getAppVersionInfo());
                }
            }
        }, SPLASH_DISPLAY_LENGTH);

        new AsyncAssetsExtractorTask(this, "defaultFile", getDefaultFileVersion()).execute();
    }

    private void launchMainActivity() {

        Consts.mMessageSender.notifyHandlers(this, 5, null);

        TrackerWrapper.sendEvent(Consts.GA_SPLASH_ACTIVITY_BUTTON_CATEGORY,
                Consts.GA_BUTTON_ACTION, Consts.GA_START_BUTTON_LABEL, 1L);

        Intent intent = new Intent(this, Utilities.getMainActivityClass(this));
        startActivity(intent);
        finish();
    }

    /**
     * タイトルコールとBGMを再生する。
     */
    private void playTitleSounds() {

        if (!isPlaySound) {
            // 音が無効の場合処理しない
            return;
        }

        /* タイトルコール */
        String[] callArray = Consts.getTitleCallVoiceArray();
        if (callArray != null && callArray.length > 0) {

            Random rand = new Random();
            // nextInt is bounded by the array length; with 3 names the index is 0, 1 or 2.
            int index = rand.nextInt(callArray.length);

            AssetFileDescriptor afd = null;
            try {

                afd = getAssets().openFd("title_sound/" + callArray[index]);

                mTitleCallMP = new MediaPlayer();
                mTitleCallMP.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                afd.close();
                mTitleCallMP.prepare();
                mTitleCallMP.setLooping(false);
                mTitleCallMP.start();

            } catch (Exception e) {
                // A failed title call is only recorded; the BGM below is still attempted.
                Consts.saveException(e);
            }
        }

        // BGMを再生
        String bgm = Consts.getTitleSoundFileName();
        // A null or empty BGM name ends here, while any title call already started keeps playing.
        if (TextUtils.isEmpty(bgm)) {
            return;
        }


        AssetFileDescriptor afd = null;
        try {

            afd = getAssets().openFd("title_sound/" + bgm);

            mBgmMP = new MediaPlayer();
            mBgmMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            afd.close();
            mBgmMP.prepare();
            mBgmMP.setLooping(false);
            mBgmMP.start();

        } catch (Exception e) {
            Consts.saveException(e);
        }
    }

    /**
     * The start button uses the game start sound when one is set; every other case uses the menu
     * sound; when the chosen name is empty, nothing plays.
     */
    private void playPushedButtonSound(boolean isGameStartButton) {

        String soundFileName;
        // ボタン音設定が有効、かつサウンドが有効の場合のみ音を再生する
        if (!Consts.isPlayedMenuSound() || !isPlaySound) {
            return;
        }

        // ゲームスタートボタンで専用の音が設定されていればそれを使い、それ以外はメニュー音を使う
        if (isGameStartButton
                && !Consts.getGameStartSoundFileName().equals("")) {
            soundFileName = Consts.getGameStartSoundFileName();
        } else if (!Consts.getMenuSoundFileName().equals("")) {
            soundFileName = Consts.getMenuSoundFileName();
        } else {
            return;
        }

        /* ボタン音 */
        AssetFileDescriptor afd = null;
        try {

            afd = getAssets().openFd("title_sound/" + soundFileName);

            // The previous button player is released before it is replaced, so repeated presses
            // don't keep old players.
            if (mPushedButtonMP != null) {
                mPushedButtonMP.release();
            }
            mPushedButtonMP = new MediaPlayer();
            mPushedButtonMP.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
            mPushedButtonMP.prepare();
            mPushedButtonMP.setLooping(false);
            // After starting, the method sleeps 500 ms on the calling thread, which is the UI
            // thread for button clicks, before the caller launches or finishes.
            mPushedButtonMP.start();

            // 効果音の再生を待つため少しスリープ
            Thread.sleep(500);

        } catch (Exception e) {
            Consts.saveException(e);
        }
    }

    /**
     * The app version code must be at least 7 characters long and numeric. For example, "1020304"
     * gives 1020304 * 100 = 102030400. A non-numeric code makes parseInt throw
     * NumberFormatException.
     */
    private static int getDefaultFileVersion() {
        String versionCode = Consts.getAppVersionCode();

        if ("".equals(versionCode)) {
            DLog.e(Consts.TAG, "Default file version has not been set.");
            throw new IllegalArgumentException();
        } else if (versionCode.length() < 7) {
            DLog.e(Consts.TAG, "Invalid default file version is set.");
            throw new IllegalArgumentException();
        }

        return Integer.parseInt(versionCode) * 100;
    }

}
