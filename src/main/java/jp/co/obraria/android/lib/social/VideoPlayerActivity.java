/*
 * Plays a video from the app assets full screen in landscape, laid out around a 1.775 aspect
 * ratio, and reports the outcome to its caller as a result intent with a KEY_RESULT string.
 * onCreate builds a SurfaceView and registers this activity as its holder callback; surfaceCreated
 * then opens the asset, prepares a MediaPlayer and starts it from onPrepared, and surfaceDestroyed
 * stops and releases it. Every result set here uses RESULT_CANCELED, so the extra value alone
 * tells a missing path, a back-button skip, an unsupported video and completion apart. The player,
 * surface, holder and status fields are static and shared across instances.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback {

    // key - :- info -:-------------------------------------------
    public static final String KEY_VIDEO_FILEPATH = "videofilepath";
    /**
     * Extra key under which each VALUE_ string is returned to the caller.
     */
    public static final String KEY_RESULT = "result";

    // error - :- info -:----------------------------------------
    public static final String VALUE_FAILED_PATH_IS_NULL = "path is null";
    public static final String VALUE_FAILED_PUSH_BACKBUTTON = "push backbutton";
    public static final String VALUE_FAILED_VIDEO_UNSUPPORTED = "video unsupported"; // 対応していないフォーマット
    public static final String VALUE_COMPLETE = "complete";

    // etc variable----------------------------------------------
    public static String PLAYER_STATUS = "";
    /**
     * Set in onResume and onPause; the completion listener checks it, so a video that ends while
     * paused doesn't finish the activity.
     */
    public static boolean ON_PAUSED = false;

    private String mVideoPath;

    /**
     * Static, so the player outlives a single instance; surfaceDestroyed and onDestroy both
     * release it and set it to null.
     */
    public static MediaPlayer mMediaPlayer;
    public static SurfaceView mSurfaceView;
    public static SurfaceHolder mHolder;

    public Activity mActivity;
    /**
     * True once the holder callback is registered, not when the MediaPlayer is prepared; onPause
     * clears it so onResume registers again.
     */
    public boolean mediaPlayerPrepared = false;

    // アスペクト比情報
    public static float VIDEO_ASPECT_RATIO = 1.775f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DLog.d(Consts.TAG, "VideoActivity#onCreate called!!");
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横画面
        mActivity = this;

        // 全画面表示にする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int margin_x = 0, margin_y = 0;
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screen = new Point();

        // Above API 12, Display.getSize gives the size; older devices use the older getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT > 12) {
            display.getSize(screen);
        } else {
            screen.x = display.getWidth();
            screen.y = display.getHeight();
        }

        // A screen narrower than the video ratio gets top and bottom margins; otherwise it gets
        // side margins. For 1280x800 the ratio is 1.6, so the frame height is 1280 / 1.775 ≈ 721.1
        // and margin_y = (800 - 721.1) / 2 ≈ 39. For 1920x1080 the frame width is 1917, so
        // margin_x = 1.
        if (((float) screen.x / (float) screen.y) < VIDEO_ASPECT_RATIO) {
            int frameWidth = screen.x;
            float frameHeight = frameWidth / VIDEO_ASPECT_RATIO;
            margin_y = (int) ((screen.y - frameHeight) / 2.0f);
        } else {
            int frameHeight = screen.y;
            float frameWidth = frameHeight * VIDEO_ASPECT_RATIO;
            margin_x = (int) ((screen.x - frameWidth) / 2.0f);
        }

        RelativeLayout layout = new RelativeLayout(this);
        mSurfaceView = new SurfaceView(this);
        // The surface keeps the full screen size, and the computed margins are applied on both
        // opposite sides.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screen.x, screen.y);
        params.setMargins(margin_x, margin_y, margin_x, margin_y);
        layout.addView(mSurfaceView, params);
        setContentView(layout);

        Intent intent = getIntent();
        mVideoPath = intent.getStringExtra(KEY_VIDEO_FILEPATH);
        //パスが設定されていない場合は結果をセットして終了する
        if (mVideoPath == null || mVideoPath.equals("")) {
            setResult(Activity.RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_PATH_IS_NULL);
            finish();
        }

        // Only registers the surface callback; the MediaPlayer itself is created once
        // surfaceCreated runs.
        prepareMediaPlayer();
        mediaPlayerPrepared = true;
    }

    @Override
    public void onResume() {
        DLog.d(Consts.TAG, "VideoActivity#onResume called!!");
        ON_PAUSED = false;
        super.onResume();

        // After a pause the flag is false, so the callback is registered again on resume.
        if (!mediaPlayerPrepared) {
            prepareMediaPlayer();
            mediaPlayerPrepared = true;
        }
    }

    @Override
    public void onPause() {
        DLog.d(Consts.TAG, "VideoActivity#onPause called!!");
        ON_PAUSED = true;
        super.onPause();
        mediaPlayerPrepared = false;
    }

    @Override
    public void onDestroy() {
        DLog.d(Consts.TAG, "VideoActivity#onDestroy called!!");
        super.onDestroy();

        if (mSurfaceView != null) {
            mSurfaceView = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mediaPlayerPrepared = false;
        System.gc();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        DLog.d(Consts.TAG, "VideoActivity#dispatchKeyEvent called!!");
        // Back is handled on key up and always consumed; it ends the video only when Consts allows
        // skipping, otherwise it does nothing.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            //OUT by Back button
            if (Consts.isMovieSkip()) {
                setResult(Activity.RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_PUSH_BACKBUTTON);
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // implements from SurfaceHolder.Callback
    public void surfaceCreated(SurfaceHolder holder) {
        DLog.d(Consts.TAG, "VideoActivity#surfaceCreated called!!");
        mHolder = holder;

        mMediaPlayer = new MediaPlayer();

        try {
            // The path is an asset name such as the opening.mp4 sent by SplashActivity, opened
            // through the AssetManager.
            AssetFileDescriptor afd = this.getAssets().openFd(mVideoPath);

            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mMediaPlayer.setDisplay(mHolder);

            // prepare is synchronous; start() is called only inside the onPrepared listener.
            mMediaPlayer.prepare();

            mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    DLog.d(Consts.TAG, "VideoActivity#onPrepared called!!");
                    // Marks video playback as started in Consts; onError finishes the activity
                    // only while this flag is still false.
                    Consts.setPlayingVideo(true);
                    if (mMediaPlayer == null) {
                        PLAYER_STATUS = "error:mMediaPlayer is Null";
                        finish();
                        return;
                    }
                    mMediaPlayer.start();
                }
            });

            mMediaPlayer.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    DLog.d(Consts.TAG, "VideoActivity#onError called!!");
                    if (!Consts.isPlayingVideo()) {
                        PLAYER_STATUS = "error:what:" + what + "extra:" + extra;
                        finish();
                    }
                    // Returning false makes MediaPlayer call the completion listener as well, so
                    // an error while not paused also ends with VALUE_COMPLETE.
                    return false;
                }
            });

            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    DLog.d(Consts.TAG, "VideoActivity#onCompletion called!!");
                    // Finishes only when not paused. The result code is RESULT_CANCELED, the same
                    // code as a skip; the extra tells them apart.
                    if (ON_PAUSED == false) {
                        PLAYER_STATUS = "success";
                        setResult(Activity.RESULT_CANCELED, KEY_RESULT, VALUE_COMPLETE);
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            Consts.saveException(e);
            // Any failure while opening or preparing releases the player and returns
            // VALUE_FAILED_VIDEO_UNSUPPORTED.
            mMediaPlayer.release();
            mMediaPlayer = null;
            setResult(Activity.RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_VIDEO_UNSUPPORTED);
            finish();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        DLog.d(Consts.TAG, "VideoActivity#surfaceChanged called!!");
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        DLog.d(Consts.TAG, "VideoActivity#surfaceDestroyed called!!");
        // Releasing here means each new surface gets a new player from surfaceCreated.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void prepareMediaPlayer() {
        DLog.d(Consts.TAG, "VideoActivity#prepareMediaPlayer called!!");
        mHolder = mSurfaceView.getHolder();
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.addCallback(this);
    }

    /**
     * Wraps a single string extra in a result intent and logs the code, key and value.
     */
    private void setResult(int resultCode, String key, String value) {
        DLog.d(Consts.TAG, "VideoActivity#setResult resultCode:" + resultCode
                + " key:" + key + " value:" + value);
        Intent intent = new Intent();
        intent.putExtra(key, value);
        setResult(resultCode, intent);
    }

}
