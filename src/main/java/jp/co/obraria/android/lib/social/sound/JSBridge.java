/*
 * Connects a WebView's JavaScript to audio playback and to sound files in the app's external data
 * directory. Background music runs through the MediaPlayerInner wrapper held in mMediaPlayerInner,
 * voice through a second wrapper, and short effects through a SoundPool keyed by file name.
 * Encrypted tracks are first decrypted into MediaPlayers kept in soundMap and then bound into a
 * wrapper. Play requests are remembered in the mPlaySound* fields, which the fade-out and prepared
 * handlers read later, so a track change finishes after the old track fades. Results go back to
 * the page as javascript: URLs loaded on the UI thread, and the persisted isSoundPlay switch gates
 * every play call.
 */
package jp.co.obraria.android.lib.social.sound;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.misc.PackageUtil;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.file.DialogManager;
import jp.co.obraria.android.lib.social.file.Utils;
import jp.co.obraria.app.android.lib.crypt.CYDecrypt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge {

    static final String TAG = "JSBridge";
    /**
     * Size of one fade stage: fade-in adds it starting from 0, fade-out subtracts it starting from
     * VOLUME_MAX.
     */
    static final float VOLUME_DEF = 0.1f;
    static final float VOLUME_MAX = 1.0f;
    static final float VOLUME_MIN = 0.0f;
    /**
     * Both fade loops break once their stage counter reaches this value, so a fade applies nine
     * volume steps, not ten: fade-in sets 0.1, 0.2 … 0.9 and fade-out sets 0.9 down to 0.1.
     */
    static final int FADE_SOUND_VOLUME_SET_TIMES = 10;
    /**
     * Iteration count of the fade-in loop, with one volume step every FADE_TIME_MAX /
     * FADE_SOUND_VOLUME_SET_TIMES = 2,000,000 iterations. The pacing comes from counting
     * iterations, not from a clock, so the fade length depends on device speed.
     */
    static final int FADE_TIME_MAX = 20000000;
    /**
     * Same scheme for fade-out: a step every 1,000,000 iterations, the last one at 9,000,000.
     */
    static final int FADE_OUT_TIME_MAX = 10000000;
    /**
     * Message codes for mFadeOutHandler, passed through stopSoundFadeOut. Any code other than 0, 1
     * and 3 takes the release branch that BGM_STOP_AND_INIT names.
     */
    static final int BGM_STOP_ONLY = 0;
    static final int BGM_STOP_AND_NEXT_PLAY = 1;
    static final int BGM_STOP_AND_INIT = 2;
    static final int BGM_STOP_AND_NEXT_PLAY_ENCRYPT = 3;
    /**
     * Same object as mContext after the constructor's cast; used as the Context when the decrypt
     * key asset is read.
     */
    private MainActivity mActivity;
    private Context mContext;
    private WebView mWebview;
    /**
     * Asset read as text by getAssetsFile and handed to the decrypt call for every encrypted file.
     */
    public static final String ENCRYPT_KEY_FILE_NAME = "bks_key.cyh";

    //例外報告用ソース
    public static String mDebugInfo;

    // MediaPlayer
    private MediaPlayerInner mMediaPlayerInner;
    /**
     * Voice wrapper, separate from the BGM one so voice and music can play together. Its players
     * are started at full volume, so it never gets the fade-in.
     */
    private MediaPlayerInner mMediaPlayerInnerForVoice;
    /**
     * Data directory with a trailing separator. sound.json and voice.json are read from here on
     * every sound-id lookup.
     */
    private final String mExternalAppPath;
    /**
     * Set by pauseSoundFile and cleared by stopSoundFile or resumeSoundFile. While it is true the
     * BGM play methods only record the request and report code 2, and resumeSoundFile then plays
     * that request.
     */
    public boolean isPaused;
    /**
     * While true the voice play methods report code 2. In this class only
     * stopEncryptedVoiceFromSoundId clears it, and pauseVoice leaves it unchanged.
     */
    public boolean isVoicePaused;
    /**
     * Last requested BGM. The fade-out handler reads these three fields when its message runs, so
     * a play call that lands before then decides which track follows.
     */
    private Uri mPlaySoundFileUri;
    private String mPlaySoundFilename;
    private boolean mPlaySoundIsLoop;
    /**
     * Voice counterparts of the three BGM request fields above.
     */
    private Uri mPlaySoundFileUriForVoice;
    private String mPlaySoundFilenameForVoice;
    private boolean mPlaySoundIsLoopForVoice;

    /**
     * Built by initSESoundFiles with one stream slot per listed file and set back to null by
     * releaseSESoundFiles. Each SE play, pause, resume, stop and loop call returns or reports an
     * error while it is null.
     */
    private SoundPool mSoundPool;
    /**
     * Maps a file name to its loaded sample and played stream ids. A name that failed the
     * directory check has no entry, so play calls for it do nothing.
     */
    private Map<String, SoundData> mSoundSEList;
    /**
     * Mirrors "sound_setting_key" in mPrefs. It is checked on each play call and does not change
     * what is already playing.
     */
    private boolean isSoundPlay;
    /**
     * Private preferences file; only sound_setting_key is read or written through it.
     */
    private SharedPreferences mPrefs;

    /**
     * Filled by decryptEncryptedBGMSoundFiles and loadEncryptedBGMSoundFile. The map owns these
     * players: an encrypted wrapper does not release one when it swaps players, and
     * releaseEncryptedBGMSoundFiles frees those that no wrapper holds. It stays null until the
     * first decrypt call.
     */
    private Map<String, MediaPlayer> soundMap = null; // key filename and MediaPlayer

    /**
     * soundSetting compares against this exactly, so any other non-empty string, "on" included,
     * turns sound off.
     */
    public static final String SOUND_ON = "ON";
    public static final String SOUND_OFF = "OFF";

    // SEのサウンドIDと再生中のストリームIDを保持
    private class SoundData {

        /**
         * Handle returned by SoundPool.load, needed for each play call.
         */
        private int soundId;
        /**
         * Every stream id that play returned for this file, oldest first. Ids leave the list only
         * one at a time through stopSESoundFile with this file's name, or all together when the
         * whole map is cleared, so the list grows with each play.
         */
        private ArrayList<Integer> streamIds;

        public SoundData(int soundId) {
            this.soundId = soundId;
            streamIds = new ArrayList<Integer>();
        }

        public int getSoundID() {

            return soundId;
        }

        public ArrayList<Integer> getStreamIDs() {

            return streamIds;
        }

        /**
         * Appends instead of replacing, so overlapping plays of one effect can all be paused,
         * resumed or stopped later.
         */
        public void setStreamID(int streamId) {

            streamIds.add(streamId);
        }

    }

    /**
     * Wraps one MediaPlayer with a status field that the outer class reads and writes to decide
     * which player call is legal next. A plain wrapper builds its own player from a file URI and
     * prepares it asynchronously. An encrypted wrapper (isEncrypt) borrows a player from soundMap
     * and treats it as already prepared. The methods are synchronized on the wrapper, so handler
     * callbacks and JavaScript calls cannot interleave inside it.
     */
    private class MediaPlayerInner {
        private MediaPlayer mediaPlayer;
        private Uri uri;
        private String fileName;
        private boolean isLoop;
        /**
         * True when mediaPlayer came from soundMap. Then createMediaPlayer does not release it,
         * and stop() and release() hand off to the soundMap helpers.
         */
        private boolean isEncrypt;

        /**
         * Wrapper states. prepareAsync accepts only INITIALIZED or STOPPED, start only PREPARED or
         * PAUSED, stop only PLAYING or PAUSED, and setVolume only PLAYING or PREPARED. In any
         * other state these return without touching the player.
         */
        public static final int INITIALIZED = 0x00;
        public static final int PREPARE = 0x01;
        public static final int PREPARED = 0x02;
        public static final int PLAYING = 0x03;
        public static final int PAUSED = 0x04;
        public static final int STOPPED = 0x05;
        public static final int RELEASED = 0x06;
        public static final int ERROR = -100;
        /**
         * Starts at 0, the value of INITIALIZED, before any method sets it. Outer code reads it
         * directly: resumeSoundFile tests for PAUSED, and mMediaPlayerHandler tests for PLAYING or
         * ERROR.
         */
        public int status;


        /**
         * Leaves the wrapper INITIALIZED with its data source set. Playback begins only after
         * prepareAsync, when onPrepared starts the player silent and mMediaPlayerHandler fades it
         * in. If setDataSource throws, status keeps its default of 0, which still reads as
         * INITIALIZED.
         */
        public MediaPlayerInner(Context ctx, Uri uri, String filename, boolean isLoop) {

            createMediaPlayer(uri, filename, isLoop);
            initialize();
        }

        /**
         * Binds a player already held in soundMap. The wrapper ends up PREPARED, so start() can
         * play it without prepareAsync.
         */
        public MediaPlayerInner(Context ctx, Uri uri, String filename, boolean isLoop, MediaPlayer mediaPlayer) {

            initializeForEncrypt(uri, filename, isLoop, mediaPlayer);
        }

        /**
         * Replaces the player object without touching status. After stop() leaves it STOPPED,
         * initialize and prepareAsync can follow directly, as the fade-out handler does.
         */
        public synchronized void createMediaPlayer(Uri uri, String filename, boolean isLoop) {

            // A player from soundMap is left alive because the map still holds it.
            if (mediaPlayer != null && !isEncrypt) {
                mediaPlayer.release();
            }
            this.uri = uri;
            this.fileName = filename;
            this.isLoop = isLoop;
            this.isEncrypt = false;

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    DLog.v(TAG, "onPrepared()");
                    MediaPlayerInner.this.status = PREPARED;
                    // Starts silent. Posting PLAYING makes mMediaPlayerHandler run playSoundFadeIn
                    // when it takes the message, and that raises the volume in steps.
                    mp.setVolume(0.0f, 0.0f);
                    mp.start();
                    MediaPlayerInner.this.status = PLAYING;
                    mMediaPlayerHandler.sendEmptyMessage(MediaPlayerInner.this.status);
                }
            });
            // Errors are posted too, and mMediaPlayerHandler then releases the wrapper and sets
            // mMediaPlayerInner to null. The handler reads mMediaPlayerInner, not this wrapper, so
            // the message only acts while this wrapper is the current BGM one.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    MediaPlayerInner.this.status = ERROR;
                    mMediaPlayerHandler.sendEmptyMessage(MediaPlayerInner.this.status);
                    return false;
                }
            });
        }

        /**
         * Voice variant: plays at full volume as soon as it is prepared and posts nothing, so
         * mMediaPlayerHandler never sees voice state.
         */
        public synchronized void createMediaPlayerForVoice(Uri uri, String filename, boolean isLoop) {

            if (mediaPlayer != null && !isEncrypt) {
                mediaPlayer.release();
            }
            this.uri = uri;
            this.fileName = filename;
            this.isLoop = isLoop;
            this.isEncrypt = false;

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    DLog.v(TAG, "onPrepared()");
                    MediaPlayerInner.this.status = PREPARED;
                    mp.setVolume(VOLUME_MAX, VOLUME_MAX);
                    mp.start();
                    MediaPlayerInner.this.status = PLAYING;
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    MediaPlayerInner.this.status = ERROR;
                    return false;
                }
            });
        }

        /**
         * Sets looping and the data source on a newly created player, so it belongs after
         * createMediaPlayer and before prepareAsync. It returns at once on a released wrapper,
         * whose player is null. Each caught exception is recorded and leaves status as it was.
         */
        public synchronized void initialize() {

            if (this.status == RELEASED) return;

            mediaPlayer.setLooping(isLoop);
            try {
                mediaPlayer.setDataSource(mContext, uri);
                this.status = INITIALIZED;
            } catch (IllegalArgumentException e1) {
                Consts.saveException(e1);
                DLog.e(TAG, e1.toString());
            } catch (SecurityException e2) {
                Consts.saveException(e2);
                DLog.e(TAG, e2.toString());
            } catch (IllegalStateException e3) {
                Consts.saveException(e3);
                DLog.e(TAG, e3.toString());
            } catch (IOException e4) {
                Consts.saveException(e4);
                DLog.e(TAG, e4.toString());
            }
        }

        /**
         * The completion listener is attached before the RELEASED check, so it is replaced even on
         * a released wrapper. On a one-shot track it releases the finished player, decrypts the
         * file again into soundMap and binds the new player into this wrapper with its own source.
         */
        public synchronized void initializeForEncrypt(Uri uri, String filename, final boolean isLoop, MediaPlayer mediaPlayer) {

            this.uri = uri;
            this.fileName = filename;
            this.isLoop = isLoop;
            this.mediaPlayer = mediaPlayer;
            this.isEncrypt = true;
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (!MediaPlayerInner.this.isLoop) {
                        // ループ再生でない場合は次回の再生用にMediaPlayerを生成し直す
                        mediaPlayer.release();
                        soundMap.remove(fileName);
                        loadEncryptedBGMSoundFile(fileName);
                        MediaPlayerInner.this.initializeForEncrypt(
                                MediaPlayerInner.this.uri,
                                fileName,
                                MediaPlayerInner.this.isLoop,
                                soundMap.get(fileName));
                    }
                }
            });

            // A released wrapper keeps RELEASED even with a new player bound, so start() refuses
            // it.
            if (this.status == RELEASED) return;

            mediaPlayer.setLooping(isLoop);
            // A player from soundMap is taken as PREPARED, which is what lets start() play it
            // directly.
            this.status = PREPARED;

        }

        /**
         * Only INITIALIZED or STOPPED get through. Past that check the result is true even if
         * MediaPlayer threw, and status becomes PREPARE until onPrepared moves it on.
         * playSoundFile treats false as the signal to stop and retry.
         */
        public synchronized boolean prepareAsync() {

            boolean ret = false;
            if (this.status == PAUSED) return ret;

            if (this.status != INITIALIZED && this.status != STOPPED) return ret;
            ret = true;
            try {
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                Consts.saveException(e);
                DLog.e(TAG, e.toString());
            }
            this.status = PREPARE;

            return ret;
        }

        /**
         * Used both to resume a paused player and to start an encrypted one bound as PREPARED. Any
         * other state returns false without touching the player.
         */
        public synchronized boolean start() {

            DLog.d(TAG, "#start() MediaPlayerInner status = " + status);

            boolean ret = false;
            if (this.status != PREPARED && this.status != PAUSED) return ret;
            ret = true;
            this.mediaPlayer.start();
            this.status = PLAYING;
            return ret;
        }

        /**
         * Status becomes PAUSED whatever it was before, even if nothing was playing, and
         * resumeSoundFile tests for exactly that. The result is true only when a playing player
         * was actually paused.
         */
        public synchronized boolean pause() {

            DLog.d(TAG, "#pause() MediaPlayerInner status = " + status);

            boolean ret = false;
            if (this.status == PLAYING && mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    ret = true;
                    mediaPlayer.pause();
                }
            }
            this.status = PAUSED;
            return ret;
        }

        /**
         * An encrypted player that soundMap still holds is not stopped in place.
         * stopEncryptedBGMSound releases it, decrypts the file again and rebinds this wrapper.
         * Status is then set to STOPPED regardless.
         */
        public synchronized boolean stop() {

            DLog.d(TAG, "#stop() MediaPlayerInner status = " + status);

            boolean ret = false;
            if (this.status != PLAYING && this.status != PAUSED) return ret;
            if (mediaPlayer != null) {
                ret = true;
                // The reference comparison tells a player that soundMap still owns from one the
                // map has already replaced.
                if (isEncrypt && soundMap.get(fileName) == mediaPlayer) {
                    JSBridge.this.stopEncryptedBGMSound(this, fileName);
                } else {
                    mediaPlayer.stop();
                }
                this.status = STOPPED;
            }
            return ret;
        }

        /**
         * Resets, then releases, then nulls the player and the file name. A null getFilename() is
         * what the play methods test to decide to build a new wrapper. For an encrypted wrapper
         * the whole soundMap is emptied too, releasing the players that no wrapper holds.
         */
        public synchronized void release() {

            DLog.d(TAG, "#release() MediaPlayerInner status = " + status);

            // Status becomes RELEASED only when there was a player; fileName and uri are cleared
            // either way.
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                this.status = RELEASED;
            }
            if (isEncrypt) {
                JSBridge.this.releaseEncryptedBGMSoundFiles();
            }
            fileName = null;
            uri = null;
        }

        /**
         * Only PLAYING and PREPARED take the volume. In any other state a fade step or a
         * setGlobalBGMVolume call is dropped without notice.
         */
        public synchronized void setVolume(float leftVolume, float rightVolume) {

            if (this.status != PLAYING && this.status != PREPARED) return;
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(leftVolume, rightVolume);
            }

            return;
        }

        /**
         * Also raises status to PLAYING when the player reports playing, but never lowers it. On a
         * plain wrapper, status can therefore stay PLAYING after a one-shot track ends.
         */
        public synchronized boolean isPlaying() {

            boolean ret = false;
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    this.status = PLAYING;
                    ret = true;
                }
            }

            return ret;
        }

        public synchronized String getFilename() {

            return this.fileName;
        }

        public synchronized boolean isLoop() {

            return this.isLoop;
        }
    }

    /**
     * Must be given the MainActivity that hosts the WebView: the context is cast to it here and to
     * Activity for runOnUiThread.
     */
    public JSBridge(Context c, WebView view) {

        mContext = c;
        mActivity = (MainActivity)mContext;
        mWebview = view;
        isPaused = false;
        isVoicePaused = false;
        mPlaySoundFileUri = null;
        mPlaySoundFilename = null;
        mPlaySoundIsLoop = false;

        mExternalAppPath = FileUtil.getExternalStoragePackageDataDir(c, true) + File.separator;
        mPrefs = mContext.getSharedPreferences("sound_setting", Context.MODE_PRIVATE);
        // Loads isSoundPlay, which is true when the key was never written.
        getSoundSetting();
        // Device description that is appended to the tracker event sent when a decrypt fails. The
        // field is static, so each new bridge overwrites it.
        mDebugInfo = "Debug-infos:";
        mDebugInfo += " OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        mDebugInfo += " OS API Level: " + android.os.Build.VERSION.SDK_INT;
        mDebugInfo += " Device: " + android.os.Build.DEVICE;
        mDebugInfo += " Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
    }

    /**
     * ゲーム初期化時に呼ぶ
     *
     * @param name ファイルネーム
     * @return 0:対象ファイル無し、-1:対象ファイル有りだが差分あり、1:対象ファイル有り、差分無し
     */
    @JavascriptInterface
    public int existsSoundFile(String name, String hash) {

        // The name is resolved under the data directory, and a path that escapes it through ".."
        // or a link counts as absent and returns 0. The file's SHA-1 is compared with the given
        // hash ignoring case, and a null hash or a failed hash computation gives -1.
        if (name != null) {
            final String filepath = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator + name;
            File target = new File(filepath);
            if (target.exists() && isInDataDir(target)) {
                String targetHash = Utils.getSha1Hash(filepath);
                if (targetHash != null && hash != null && targetHash.equalsIgnoreCase(hash)) {
                    // 値差分なし
                    return 1;
                } else {
                    // 差分あり
                    return -1;
                }
            }
        }

        return 0;
    }

    @JavascriptInterface
    public void downloadSoundFile(String url) {

        // Takes a JSON object string, not a bare URL. The keys url, hash, redirect, error and
        // message are all required; a missing one is recorded as a JSONException and no dialog
        // opens. url, redirect and error are URL-decoded as UTF-8 before the DialogManager dialog
        // is built on the UI thread.
        if (url != null) {
            try {
                JSONObject jsonObj = new JSONObject(url);
                String vURL = URLDecoder.decode(jsonObj.getString("url"), "utf-8");
                final String vHash = jsonObj.getString("hash");
                final String vRedirect = URLDecoder.decode(jsonObj.getString("redirect"), "utf-8");
                String vCancel = URLDecoder.decode(jsonObj.getString("error"), "utf-8");
                final String vMessage = jsonObj.getString("message");

                // Both url and redirect being "0" after decoding means there is nothing to fetch
                // or open.
                if (vURL.equals("0") && vRedirect.equals("0")) {
                    // ダウンロードをしない場合は何もしない。
                    return;
                }

                // The pattern only decides whether a toast is shown; control goes on to the dialog
                // either way.
                if (!vURL.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
                    Toast.makeText(mContext, "ZIPURLが不正のようです。", Toast.LENGTH_LONG).show();
                }

                ((Activity)mContext).runOnUiThread(new Runnable() {

                    public void run() {

                        DialogManager dlg = new DialogManager(mContext, mWebview, vMessage, vURL, vRedirect, vCancel, vHash);
                        dlg.startDownloadDialog();
                    }
                });
            } catch (JSONException e) {
                Consts.saveException(e);
                DLog.e(TAG, e.toString());
            } catch (UnsupportedEncodingException e) {
                Consts.saveException(e);
            }
        }
    }

    @JavascriptInterface
    public void soundSetting(String status) {

        // Null or empty input leaves the setting as it is. commit writes the preference
        // synchronously, and getSoundSetting reads it back when the next bridge is constructed.
        DLog.v(TAG, "soundSetting()");

        if (status == null || status.equals(""))
            return;

        isSoundPlay = status.equals(SOUND_ON);
        mPrefs.edit().putBoolean("sound_setting_key", isSoundPlay).commit();
    }

    @JavascriptInterface
    public void setGlobalBGMVolume(String volume) {

        // Accepts a decimal string. Unparsable text, values outside 0.0 to 1.0 and a missing
        // wrapper are ignored: "0.5" sets both channels to 0.5, "1.5" does nothing, and "abc"
        // records a NumberFormatException. The wrapper only takes the value while PLAYING or
        // PREPARED, and a later fade-in overwrites it.
        if (volume == null) {
            DLog.v(TAG, "setGlobalBGMVolume() volume is null");
            return;
        }
        float fVolume = 0.0f;
        try {
            fVolume = Float.parseFloat(volume);
        } catch (NumberFormatException e) {
            Consts.saveException(e);
            return;
        }

        if (mMediaPlayerInner == null) {
            return;
        }
        if (VOLUME_MIN <= fVolume && fVolume <= VOLUME_MAX) {
            mMediaPlayerInner.setVolume(fVolume, fVolume);
        }
    }

    /**
     * Called from Java rather than from JavaScript. isPaused is set even when there is no wrapper,
     * so later play calls only record their request until resumeSoundFile runs.
     */
    public void pauseSoundFile() {
        DLog.v(TAG, "pauseSoundFile()");

        if (mMediaPlayerInner != null) {
            mMediaPlayerInner.pause();
        }
        isPaused = true;
    }

    @JavascriptInterface
    public void stopSoundFile(String filename) {
        // The name is only tested for null, so whatever BGM is current gets stopped. With sound
        // on, the wrapper is stopped after the fade and kept for replay. With sound off, it is
        // released and the remembered request is cleared.
        DLog.v(TAG, "stopSoundFile()");

        if (mMediaPlayerInner == null) {
            return;
        }
        if (filename == null) {
            return;
        }
        if (isSoundPlay) {
            stopSoundFadeOut(BGM_STOP_ONLY);
        } else {
            stopSoundFadeOut(BGM_STOP_AND_INIT);
        }
        if (isPaused) {
            isPaused = false;
        }
    }

    /**
     * Does nothing unless pauseSoundFile ran first. If sound was turned off in the meantime, the
     * wrapper is released instead of resumed.
     */
    public void resumeSoundFile() {
        DLog.v(TAG, "resumeSoundFile");

        if (isPaused) {
            DLog.v(TAG, "resumeSoundFile isPaused = " + isPaused);
            isPaused = false;
        } else {
            return;
        }
        if (!isSoundPlay) {
            if (mMediaPlayerInner != null) {
                mMediaPlayerInner.release();
                mMediaPlayerInner = null;
                mPlaySoundFilename = null;
                mPlaySoundFileUri = null;
                mPlaySoundIsLoop = false;
            }
            return;
        }

        // A wrapper paused on the remembered track is started again, and its PLAYING status is
        // posted to mMediaPlayerHandler, which reruns the fade-in from 0.1. If a different track
        // was requested during the pause, for example playSoundFile("b") while "a" was paused, the
        // old wrapper is released and "b" is prepared from scratch.
        if (mMediaPlayerInner != null && mMediaPlayerInner.status == MediaPlayerInner.PAUSED) {
            if (mPlaySoundFileUri != null && mPlaySoundFilename != null) {
                if (mMediaPlayerInner.getFilename() != null && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                    mMediaPlayerInner.start();
                    mMediaPlayerHandler.sendEmptyMessage(mMediaPlayerInner.status);
                } else {
                    mMediaPlayerInner.release();
                    mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop);
                    mMediaPlayerInner.prepareAsync();
                }
            }
        } else {
            // With no paused wrapper, the remembered request, if there is one, gets a new wrapper.
            // This is how a play call made during the pause finally starts.
            if (mPlaySoundFilename != null) {
                DLog.v(TAG, "mMediaPlayerInner = null");
                mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop);
                mMediaPlayerInner.prepareAsync();
                isPaused = false;
            }
        }
    }

    @JavascriptInterface
    public void playSoundFile(String filename, String mode) {
        // An empty name returns without a report, while a null name goes on to the not-found
        // report with null as the name. The loop flag, name and URI are recorded before the pause
        // check, so a call made while paused is what resumeSoundFile later plays.
        DLog.v(TAG, "playSoundFile filename = " + filename + ", status = " + mode);

        if (filename != null && filename.length() < 1) {
            return;
        }
        // With sound off, code 3 is reported only when there was a wrapper to release.
        if (!isSoundPlay) {
            if (mMediaPlayerInner != null) {
                mMediaPlayerInner.release();
                mMediaPlayerInner = null;
                mPlaySoundFilename = null;
                mPlaySoundFileUri = null;
                mPlaySoundIsLoop = false;
                DLog.d(TAG, "javascript:initError({'code':'3'})");
                wrapLoadUrl("javascript:initError({'code':'3','message':'Sound is set to OFF'})");
            }
            return;
        }
        mPlaySoundIsLoop = false;
        if (mode != null && mode.equals("loop")) {
            mPlaySoundIsLoop = true;
        }
        mPlaySoundFilename = filename;
        if (mPlaySoundFilename != null) {
            mPlaySoundFileUri = Uri.parse(getFilePath(mPlaySoundFilename));
        }
        if (!isPaused) {
            if (mPlaySoundFilename != null) {
                File targetFile = new File(getFilePath(mPlaySoundFilename));
                if (targetFile.exists() && isInDataDir(targetFile)) {
                    DLog.d(TAG, "playSoundFile targetFile.exists() = ture");
                    // A missing or released wrapper is rebuilt for the requested file. An existing
                    // one is kept, so the branches below can compare its file with the new
                    // request.
                    if (mMediaPlayerInner == null || mMediaPlayerInner.getFilename() == null) {
                        mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop);
                    }
                    // With the app inactive, a new wrapper is left INITIALIZED and nothing plays.
                    // A later call with the same name finds it not playing and prepares it.
                    if (Consts.isAppNotActive) {
                        DLog.d(TAG, "playSoundFile() App is not active");
                        return;
                    } else if (mPlaySoundFilename != null && mMediaPlayerInner.getFilename() != null && !mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                        stopSoundFadeOut(BGM_STOP_AND_NEXT_PLAY);
                    } else if (!mMediaPlayerInner.isPlaying() && mMediaPlayerInner.getFilename() != null && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                        try {
                            // A one-shot track that has finished still reads PLAYING and is
                            // stopped before it is prepared again.
                            if (!mMediaPlayerInner.prepareAsync()) {
                                mMediaPlayerInner.stop();
                                mMediaPlayerInner.prepareAsync();
                            }
                        } catch (IllegalStateException e) {
                            Consts.saveException(e);
                            mMediaPlayerInner.stop();
                            mMediaPlayerInner.prepareAsync();
                        }
                    } else if (mMediaPlayerInner.isPlaying() && mMediaPlayerInner.getFilename() != null && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                    }
                } else {
                    // A missing file or a path outside the data directory stops the current BGM
                    // and reports code 1, with the name escaped for the JavaScript literal.
                    if (mMediaPlayerInner != null) {
                        stopSoundFadeOut(BGM_STOP_ONLY);
                    }
                    DLog.d(TAG, "javascript:initError({'code':'1'})");
                    wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound'," + "'filename':'" + escapeJsString(filename) + "'})");
                }
            } else {
                if (mMediaPlayerInner != null) {
                    stopSoundFadeOut(BGM_STOP_ONLY);
                }
                DLog.d(TAG, "javascript:initError({'code':'1'})");
                wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound'," + "'filename':'" + escapeJsString(filename) + "'})");
            }
        } else {
            DLog.d(TAG, "javascript:initError({'code':'2'})");
            wrapLoadUrl("javascript:initError({'code':'2','message':'Now Pauseing'})");
        }
    }

    /**
     * Runs from mMediaPlayerHandler after the BGM player starts and is skipped while isPaused. The
     * volume goes 0.1, 0.2 … 0.9 in nine steps, and the loop breaks when times reaches 10. The
     * wait between steps is the counting loop itself, so the handler's thread is busy for the
     * whole fade.
     */
    private void playSoundFadeIn(boolean isLoop) {

        if (isPaused) return;
        float nowVolume = 0.0f;
        int times = 1;
        int max = JSBridge.FADE_TIME_MAX;
        for (int i = 0; i < max; ++i) {
            if (i == JSBridge.FADE_TIME_MAX / JSBridge.FADE_SOUND_VOLUME_SET_TIMES * times) {
                ++times;
                nowVolume += VOLUME_DEF;
                if (nowVolume > JSBridge.VOLUME_MAX) {
                    nowVolume = JSBridge.VOLUME_MAX;
                }
                mMediaPlayerInner.setVolume(nowVolume, nowVolume);
                if (times == FADE_SOUND_VOLUME_SET_TIMES)
                    break;
            }
        }
    }

    /**
     * Handles the codes sent by stopSoundFadeOut. A playing BGM is first faded from 0.9 down to
     * 0.1 in nine counted steps. Then the branch for msg.what runs against whatever
     * mMediaPlayerInner is at that moment.
     */
    public Handler mFadeOutHandler = new Handler() {
        public void handleMessage(Message msg) {

            if (mMediaPlayerInner == null) {
                return;
            }
            if (mMediaPlayerInner != null) {
                if (mMediaPlayerInner.isPlaying()) {
                    float nowVolume = JSBridge.VOLUME_MAX;
                    int times = 1;
                    int max = JSBridge.FADE_OUT_TIME_MAX;
                    for (int i = 0; i < max; ++i) {
                        if (i == JSBridge.FADE_OUT_TIME_MAX / JSBridge.FADE_SOUND_VOLUME_SET_TIMES * times) {
                            ++times;
                            nowVolume -= VOLUME_DEF;
                            if (nowVolume < JSBridge.VOLUME_MIN) {
                                nowVolume = JSBridge.VOLUME_MIN;
                            }
                            mMediaPlayerInner.setVolume(nowVolume, nowVolume);
                            if (times == FADE_SOUND_VOLUME_SET_TIMES)
                                break;
                        }
                    }
                }
            }
            if (msg.what == BGM_STOP_ONLY) {
                DLog.d(TAG, "mFadeOutHandler status = BGM_STOP_ONLY");
                // The wrapper is kept in the STOPPED state, so a later play of the same name
                // prepares it again.
                mMediaPlayerInner.stop();
            } else if (msg.what == BGM_STOP_AND_NEXT_PLAY) {
                DLog.d(TAG, "mFadeOutHandler status = BGM_STOP_AND_NEXT_PLAY");
                // stop leaves the wrapper STOPPED, createMediaPlayer swaps the player without
                // touching status, initialize moves it to INITIALIZED, and prepareAsync then
                // succeeds. If the old wrapper was still PREPARE, stop does nothing, but these
                // same calls still replace and prepare the player.
                mMediaPlayerInner.stop();
                mMediaPlayerInner.createMediaPlayer(
                        mPlaySoundFileUri,
                        mPlaySoundFilename,
                        mPlaySoundIsLoop);
                mMediaPlayerInner.initialize();
                mMediaPlayerInner.prepareAsync();
            } else if (msg.what == BGM_STOP_AND_NEXT_PLAY_ENCRYPT) {
                DLog.d(TAG, "mFadeOutHandler status = BGM_STOP_AND_NEXT_PLAY_ENCRYPT");
                // For an encrypted outgoing track, stop decrypts it again into soundMap. The
                // wrapper is then rebound as PREPARED to the new track's player from the map and
                // started at once, without the fade-in.
                mMediaPlayerInner.stop();
                mMediaPlayerInner.initializeForEncrypt(
                        mPlaySoundFileUri,
                        mPlaySoundFilename,
                        mPlaySoundIsLoop,
                        soundMap.get(mPlaySoundFilename));
                mMediaPlayerInner.start();
            } else {
                // Also taken for any unrecognised code. After it runs, the next play call builds a
                // new wrapper.
                DLog.d(TAG, "mFadeOutHandler status = BGM_STOP_AND_INIT");
                mMediaPlayerInner.stop();
                mMediaPlayerInner.release();
                mMediaPlayerInner = null;
                mPlaySoundFilename = null;
                mPlaySoundFileUri = null;
                mPlaySoundIsLoop = false;
            }
        }
    };

    /**
     * The fade and stop happen later, when mFadeOutHandler takes the message, so the caller's own
     * state changes land first.
     */
    private void stopSoundFadeOut(int status) {

        Message msg = new Message();
        msg.what = status;
        mFadeOutHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public String getFilePath(String filename) {

        // Exposed to JavaScript. A null name or context gives null. The name is joined to the data
        // directory as given, so the callers that open the file check isInDataDir on the result.
        String ret = null;
        if (filename != null && mContext != null) {
            ret = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator + filename;
        }
        return ret;
    }

    @JavascriptInterface
    public void releaseSoundFiles() {
        // Releases the BGM wrapper but keeps the reference; its null file name makes the next play
        // call build a new one. For an encrypted wrapper, soundMap is emptied as well.
        DLog.v(TAG, "releaseSoundFiles");

        if (mMediaPlayerInner != null) {
            mMediaPlayerInner.release();
        }
    }

    @JavascriptInterface
    public void releaseSESoundFiles() {
        // Afterwards playSESoundFile reports code 3 until initSESoundFiles runs again. The map
        // object is kept, but it is empty.
        if (mSoundSEList != null) {
            mSoundSEList.clear();
        }

        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }

        System.gc();
    }

    // fileArrayの数を最大同時再生数としてSoundPoolを生成し、各ファイルを読み込む。
    @JavascriptInterface
    public void initSESoundFiles(String[] fileArray) {
        // This part only builds a log line of the requested names.
        if (fileArray != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (String str : fileArray) {
                sb.append("'");
                sb.append(str);
                sb.append("', ");
            }
            sb.append("]");
            DLog.v(TAG, "initSESoundFiles fileArray=" + sb.toString());
        } else {
            DLog.v(TAG, "initSESoundFiles fileArray = null");
        }
        // The previous pool and its samples are dropped before the new set loads, so each call
        // replaces the set instead of adding to it.
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        if (mSoundSEList != null) {
            mSoundSEList.clear();
            mSoundSEList = null;
        }
        if (fileArray != null) {
            // Names whose path leaves the data directory are skipped. SoundPool.load works
            // asynchronously, so initSESuccess means at least one load was queued, not that it
            // finished or that the file exists. A name listed twice keeps the sound id of its last
            // load.
            mSoundPool = new SoundPool(fileArray.length, AudioManager.STREAM_MUSIC, 0);
            mSoundSEList = new HashMap<String, SoundData>();
            int soundId = 0;
            boolean foundFlag = false;
            for (String fileName : fileArray) {
                String seFilePath = getFilePath(fileName);
                if (seFilePath == null || !isInDataDir(new File(seFilePath))) {
                    continue;
                }
                soundId = mSoundPool.load(seFilePath, 1);
                SoundData sdt = new SoundData(soundId);
                mSoundSEList.put(fileName, sdt);
                foundFlag = true;
            }
            if (foundFlag) {
                wrapLoadUrl("javascript:initSESuccess()");
            } else {
                wrapLoadUrl("javascript:initSEError({'code':'1','message':'SESound','status':'filesNoFound'})");
            }
        } else {
            wrapLoadUrl("javascript:initSEError({'code':'2','message':'SESound','status':'initfilepathNoFound'})");
        }
    }

    @JavascriptInterface
    public void playSESoundFile(String filename, String mode) {
        // Does nothing while the app is inactive. "loop" repeats until stopped (-1) and anything
        // else plays once, with both channels at full volume, priority 1 and normal rate. A name
        // that was not loaded is ignored, while a missing pool or map reports code 3. The returned
        // stream id is recorded even when it is 0, the value SoundPool returns on failure.
        DLog.v(TAG, "playSESoundFile filename = " + filename + ", status = " + mode);

        if (Consts.isAppNotActive) {
            DLog.d(TAG, "playSESoundFile() App is not active");
            return;
        }
        int loop = 0;
        if (mode != null && mode.equals("loop")) {
            loop = -1;
        }
        if (mSoundSEList != null && filename != null && mSoundPool != null) {
            if (mSoundSEList.containsKey(filename)) {
                int streamID = mSoundPool.play(mSoundSEList.get(filename).getSoundID(), JSBridge.VOLUME_MAX, JSBridge.VOLUME_MAX, 1, loop, JSBridge.VOLUME_MAX);
                mSoundSEList.get(filename).setStreamID(streamID);
            }
        } else {
            wrapLoadUrl("javascript:initSEError({'code':'3','message':'SESound','status':'SESoundNeedInit'})");
        }
    }

    @JavascriptInterface
    public void pauseSESoundFile(String filename) {

        // Pauses each stream id recorded for the file. A null name, missing pool or map, or
        // unknown name returns quietly.
        if (filename == null || mSoundPool == null) {
            return;
        }
        if (mSoundSEList == null) {
            return;
        }
        if (!mSoundSEList.containsKey(filename)) {
            return;
        }
        ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
        if (streamIDs != null) {
            for (Integer id : streamIDs) {
                mSoundPool.pause(id);
            }
        }
    }

    /**
     * Java-side call that pauses every active SoundPool stream at once; resumeAllSESoundFile
     * undoes it with autoResume.
     */
    public void pauseAllSEFile() {

        if (mSoundPool != null) {
            mSoundPool.autoPause();
        }
    }

    @JavascriptInterface
    public void resumeSESoundFile(String filename) {

        // Resumes each stream id recorded for the file, with the same quiet returns as
        // pauseSESoundFile.
        if (filename == null) {
            return;
        }
        if (mSoundPool == null) {
            return;
        }
        if (mSoundSEList == null) {
            return;
        }
        if (!mSoundSEList.containsKey(filename)) {
            return;
        }
        ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
        for (Integer id : streamIDs) {
            mSoundPool.resume(id);
        }
    }

    @JavascriptInterface
    public void resumeAllSESoundFile() {
        DLog.v(TAG, "resumeAllSESoundFile");

        if (mSoundPool != null) {
            mSoundPool.autoResume();
        }
    }

    @JavascriptInterface
    public void stopSESoundFile(String filename) {
        // A null name stops every recorded stream and keeps the id lists. A known name stops only
        // its oldest recorded stream and drops that id: after three plays of one effect the ids
        // are [s1, s2, s3], and one call stops s1 and leaves [s2, s3].
        DLog.v(TAG, "stopSESoundFile filename = " + filename);

        if (filename == null) {
            if (mSoundSEList == null) {
                return;
            }
            if (mSoundPool == null) {
                return;
            }
            for (HashMap.Entry<String, SoundData> e : mSoundSEList.entrySet()) {
                if (e != null) {
                    ArrayList<Integer> streamIDs = e.getValue().getStreamIDs();
                    if (streamIDs != null) {
                        for (Integer id : streamIDs) {
                            mSoundPool.stop(id);
                        }
                    }
                }
            }
        } else {
            // 指定のサウンドの再生をとめる。
            // キーが存在しない場合にはすべてのSEを止める。
            if (mSoundSEList == null || mSoundPool == null) {
                return;
            }
            if (mSoundSEList.containsKey(filename)) {
                ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
                if (streamIDs != null && streamIDs.size() > 0) {
                    mSoundPool.stop(streamIDs.get(0));
                    mSoundSEList.get(filename).getStreamIDs().remove(0);
                }
            } else {
                // 全SE停止
                for (HashMap.Entry<String, SoundData> e : mSoundSEList.entrySet()) {
                    ArrayList<Integer> streamIDs = e.getValue().getStreamIDs();
                    if (streamIDs != null) {
                        for (Integer id : streamIDs) {
                            mSoundPool.stop(id);
                        }
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public void setSESoundLoop(String filename, String mode) {

        // "loop" sets -1 on every recorded stream of the file and anything else sets 0, which lets
        // a looping stream end after its current pass. An unknown name does nothing.
        int loop = 0;
        if (mode != null && mode.equals("loop")) {
            loop = -1;
        }
        //指定されたfilenameのMapが無いない場合は何もしない
        if (mSoundSEList == null || mSoundPool == null || filename == null) {
            return;
        }
        if (mSoundSEList.containsKey(filename)) {
            ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
            if (streamIDs != null) {
                for (Integer id : streamIDs) {
                    mSoundPool.setLoop(id, loop);
                }
            }
        }
    }

    @JavascriptInterface
    public void setUserId(String userId) {
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, so "../x" cannot
     * pass. The trailing separator on the base keeps a sibling directory whose name only starts
     * with the base name from matching. An IOException counts as outside.
     */
    private boolean isInDataDir(File file) {
        try {
            String base = new File(String.valueOf(FileUtil.getExternalStoragePackageDataDir(mContext, true))).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Every callback to the page goes through here, so when Consts.isUseBillingV2() is true no
     * initError, initSuccess or SE callback reaches the page. loadUrl is posted to the UI thread,
     * as WebView requires, because bridge methods can be called from other threads.
     */
    private void wrapLoadUrl(final String url) {

        // Billing V2 使用時はここでは何もしない
        if (Consts.isUseBillingV2()) {
            return;
        }
        if (mContext != null) {
            ((Activity)mContext).runOnUiThread(new Runnable() {

                public void run() {

                    if (url != null && mWebview != null) {
                        mWebview.loadUrl(url);
                    }
                }
            });
        }
    }

    /**
     * Java-side equivalent of releaseSoundFiles.
     */
    public void mediaPlayerRelease() {

        if (mMediaPlayerInner != null) {
            mMediaPlayerInner.release();
        }
    }

    /**
     * Receives status codes from onPrepared, onError and resumeSoundFile, but ignores the message
     * and reads mMediaPlayerInner.status when it runs. PLAYING starts the fade-in. ERROR releases
     * the wrapper and drops it, so the next play call builds a new one.
     */
    public Handler mMediaPlayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (mMediaPlayerInner != null) {
                if (mMediaPlayerInner.status == MediaPlayerInner.PLAYING) {
                    playSoundFadeIn(mMediaPlayerInner.isLoop());
                } else if (mMediaPlayerInner.status == MediaPlayerInner.ERROR) {
                    mMediaPlayerInner.release();
                    mMediaPlayerInner = null;
                }
            }
        }
    };

    /**
     * Also called by the constructor. Returns true when the key was never stored.
     */
    public boolean getSoundSetting() {
        isSoundPlay = mPrefs.getBoolean("sound_setting_key", true);
        return isSoundPlay;
    }

    @JavascriptInterface
    public void goMarket(String apiServerUrl, String productName) {

        PackageUtil.goMarket(mContext, apiServerUrl, productName);
    }

    /**
     * Replaces soundMap, first releasing the BGM wrapper and the old map's players that no wrapper
     * holds if a map already existed. Stops at the first failure and reports it
     * with initError: 1 missing or outside the data directory, 2 decrypt failed, 99 anything else.
     * Names before the failure stay decrypted in the new map. initSuccess fires only when every
     * name decrypted.
     */
    @JavascriptInterface
    public void decryptEncryptedBGMSoundFiles(String[] fileArray) {
        if (fileArray == null) {
            wrapLoadUrl("javascript:initError({'code':'10','message':'PrameterIsEmpty'})");
            return;
        }

        // An existing map is emptied in two steps. releaseSoundFiles releases the BGM wrapper,
        // which for an encrypted wrapper already clears the map, and releaseEncryptedBGMSoundFiles
        // releases what is left. A player held by the voice wrapper is not released there, but it
        // still leaves the map.
        if (soundMap != null) {
            releaseSoundFiles();
            releaseEncryptedBGMSoundFiles();
        }
        // The new map exists from here on, even if the first file then fails.
        soundMap = new HashMap<String, MediaPlayer>();

        for (int index = 0; index < fileArray.length; index++) {
            MediaPlayer mp = null;
            try {
                String mediaFile = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator + fileArray[index];
                File tmpFile = new File(mediaFile);
                CYDecrypt decrypt = new CYDecrypt();

                if (tmpFile.exists() && isInDataDir(tmpFile)) {
                    try {
                        // The key asset is read again for every file. A decrypt error is also sent
                        // to the tracker with mDebugInfo appended.
                        mp = decrypt.CYLoadMediaPlayFromEncryptedWithKey(mediaFile, getAssetsFile(mActivity, ENCRYPT_KEY_FILE_NAME));
                        soundMap.put(fileArray[index], mp);
                    } catch (Exception e) {
                        Consts.saveException(e);
                        TrackerWrapper.sendEvent("音声処理", "prepare_sound", e.getMessage() + mDebugInfo, 1L);
                        wrapLoadUrl("javascript:initError({'code':'2','message':'DecodeIsFailed','fileName':'" + escapeJsString(fileArray[index]) + "'})");
                        return;
                    }
                } else {
                    wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'" + escapeJsString(fileArray[index]) + "'})");
                    return;
                }
            } catch (Exception e) {
                Consts.saveException(e);
                wrapLoadUrl("javascript:initError({'code':'99','message':'AnotherException','fileName':'" + escapeJsString(fileArray[index]) + "'})");
                return;
            }
        }
        // An empty array reaches this line directly and reports success with an empty map.
        wrapLoadUrl("javascript:initSuccess()");
    }

    @JavascriptInterface
    public void startEncryptedVoiceSound(String filename) {
        // Goes through the BGM path in one-shot mode, so the file plays on mMediaPlayerInner, not
        // on the voice wrapper.
        startEncryptedBGMSound(filename, "");
    }

    @JavascriptInterface
    public void startEncryptedBGMSound(String filename, String mode) {
        // Reports code 10 for a null name, 12 when soundMap was never built or holds nothing under
        // the name, and 11 for a null entry.
        if (filename == null) {
            wrapLoadUrl("javascript:initError({'code':'10','message':'PrameterIsEmpty'})");
            return;
        }
        if (soundMap != null && soundMap.containsKey(filename)) {
            if (soundMap.get(filename) == null) {
                wrapLoadUrl("javascript:initError({'code':'11','message':'MediaPlayerIsNull'})");
                return;
            }
            playEncryptSoundFile(soundMap.get(filename), filename, mode);
        } else {
            wrapLoadUrl("javascript:initError({'code':'12','message':'InvalidPrameter'})");
        }
    }

    /**
     * Follows playSoundFile for a player taken from soundMap, with the same request recording and
     * the same codes, but without the inactive-app check. The start never goes through
     * prepareAsync, so this class's fade-in is not triggered.
     */
    private void playEncryptSoundFile(MediaPlayer mp, String filename, String mode) {
        DLog.v(TAG, "playSoundFile filename = " + filename + ", status = " + mode);

        if (mp == null) {
            return;
        }
        if (filename != null && filename.length() < 1) {
            return;
        }
        if (!isSoundPlay) {
            if (mMediaPlayerInner != null) {
                mMediaPlayerInner.release();
                mMediaPlayerInner = null;
                mPlaySoundFilename = null;
                mPlaySoundFileUri = null;
                mPlaySoundIsLoop = false;
                DLog.d(TAG, "javascript:initError({'code':'3'})");
                wrapLoadUrl("javascript:initError({'code':'3','message':'Sound is set to OFF'})");
            }
            return;
        }

        mPlaySoundIsLoop = false;
        if (mode != null && mode.equals("loop")) {
            mPlaySoundIsLoop = true;
        }
        mPlaySoundFilename = filename;
        if (mPlaySoundFilename != null) {
            mPlaySoundFileUri = Uri.parse(getFilePath(mPlaySoundFilename));
        }
        if (!isPaused) {
            if (mPlaySoundFilename != null) {
                File targetFile = new File(getFilePath(mPlaySoundFilename));
                if (targetFile.exists() && isInDataDir(targetFile)) {
                    DLog.d(TAG, "playSoundFile targetFile.exists() = ture");
                    // A wrapper is built only when none is live. An existing one may still hold a
                    // plain track or another encrypted one, and the branch below fades that out.
                    if (mMediaPlayerInner == null || mMediaPlayerInner.getFilename() == null) {
                        mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, mp);
                    }
                    if (mPlaySoundFilename != null && mMediaPlayerInner.getFilename() != null && !mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                        stopSoundFadeOut(BGM_STOP_AND_NEXT_PLAY_ENCRYPT);
                    } else if (!mMediaPlayerInner.isPlaying() && mMediaPlayerInner.getFilename() != null && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                        // Rebinding to the map's current entry picks up the player that was
                        // decrypted again after a stop or a completion, then start plays it.
                        mMediaPlayerInner.initializeForEncrypt(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, soundMap.get(mPlaySoundFilename));
                        mMediaPlayerInner.start();
                    } else if (mMediaPlayerInner.isPlaying() && mMediaPlayerInner.getFilename() != null && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                    }
                } else {
                    if (mMediaPlayerInner != null) {
                        stopSoundFadeOut(BGM_STOP_ONLY);
                    }
                    DLog.d(TAG, "javascript:initError({'code':'1'})");
                    wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound'," + "'filename':'" + escapeJsString(filename) + "'})");
                }
            } else {
                if (mMediaPlayerInner != null) {
                    stopSoundFadeOut(BGM_STOP_ONLY);
                }
                DLog.d(TAG, "javascript:initError({'code':'1'})");
                wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound'," + "'filename':'" + escapeJsString(filename) + "'})");
            }
        } else {
            DLog.d(TAG, "javascript:initError({'code':'2'})");
            wrapLoadUrl("javascript:initError({'code':'2','message':'Now Pauseing'})");
        }
    }

    /**
     * Called from MediaPlayerInner.stop for an encrypted wrapper. The stopped player is released
     * and the file is decrypted again, so soundMap and the wrapper hold a fresh player for the next
     * start.
     */
    private void stopEncryptedBGMSound(MediaPlayerInner inner, String filename) {
        if (filename == null) {
            wrapLoadUrl("javascript:initError({'code':'10','message':'PrameterIsEmpty'})");
            return;
        }

        // Relies on soundMap existing and on this file's entry being the player the wrapper holds,
        // which stop() checks before calling here.
        if (soundMap.containsKey(filename)) {
            soundMap.get(filename).stop();
            soundMap.get(filename).release();
            soundMap.remove(filename);
            loadEncryptedBGMSoundFile(filename);
            inner.initializeForEncrypt(inner.uri, filename, inner.isLoop, soundMap.get(filename));
        }
    }

    /**
     * Requires soundMap to be non-null. Players still bound to the BGM or voice wrapper are
     * skipped; they stay with their wrapper, whose release() frees them. The others are released,
     * and the map is cleared in every case.
     */
    private void releaseEncryptedBGMSoundFiles() {
        for (MediaPlayer mp : soundMap.values()) {
            if ((mMediaPlayerInner == null || mp != mMediaPlayerInner.mediaPlayer)
                    && (mMediaPlayerInnerForVoice == null || mp != mMediaPlayerInnerForVoice.mediaPlayer)) {
                mp.release();
            }
        }
        soundMap.clear();
        System.gc();
    }

    /**
     * Decrypts one file into soundMap under its name. Its callers remove any old entry first. A
     * missing file or one outside the data directory is skipped without a report, and a decrypt
     * failure is only logged, so the caller may find no entry afterwards.
     */
    private void loadEncryptedBGMSoundFile(String filename) {
        if (filename == null) {
            wrapLoadUrl("javascript:initError({'code':'10','message':'PrameterIsEmpty'})");
            return;
        }

        String mediaFile = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator + filename;
        File tmpFile = new File(mediaFile);
        CYDecrypt decrypt = new CYDecrypt();

        if (tmpFile.exists() && isInDataDir(tmpFile)) {
            try {
                MediaPlayer mp = decrypt.CYLoadMediaPlayFromEncryptedWithKey(mediaFile, getAssetsFile(mActivity, ENCRYPT_KEY_FILE_NAME));
                soundMap.put(filename, mp);
            } catch (Exception e) {
                Consts.saveException(e);
                DLog.e(TAG, "failed to re-initiate sound: " + filename);
            }
        }
    }

    /**
     * Reads a text asset line by line in the platform default charset and joins the lines with
     * "\n", adding one after the last line too. On any error it records the exception and returns
     * the text read so far.
     */
    private static String getAssetsFile(Context context, String filePath) {
        String str = "";
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = context.getAssets().open(filePath);
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                str += line + "\n";
            }
        } catch (Exception e) {
            Consts.saveException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                Consts.saveException(e);
            }
        }
        return str;
    }

    @JavascriptInterface
    public void startBGMFromSoundId(String soundId) {

        // Looks the id up in sound.json and plays the file as plain BGM. A loop_count of "-1"
        // selects loop mode, and anything else plays once.
        HashMap<String, String> soundInfo = getPlaySoundInfoFromSoundId(soundId, false);
        if (soundInfo == null) {
            DLog.e(TAG, "startBGMFromSoundId() is failed");
        } else {
            String mode = "";
            if (soundInfo.get("loop_count").equals("-1")) mode = "loop";
            playSoundFile(soundInfo.get("file_name"), mode);
        }
    }

    @JavascriptInterface
    public void initSEFromSoundId(String soundIdArray) {
        List<String> playFileList = new ArrayList<String>();

        // Ids are split on commas without trimming, so "1, 2" looks up "1" and " 2", and the
        // second matches nothing. Unknown ids are logged and skipped, and the files found replace
        // the SE set through initSESoundFiles.
        String[] soundIds = soundIdArray.split(",");
        for (int i = 0; i < soundIds.length; i++) {
            HashMap<String, String> soundInfo = getPlaySoundInfoFromSoundId(soundIds[i], false);
            if (soundInfo == null) {
                DLog.e(TAG, "JSBridge#initSEFromSoundId() is failed");
            } else {
                playFileList.add(soundInfo.get("file_name"));
            }
        }
        String[] stringArray = playFileList.toArray(new String[0]);
        initSESoundFiles(stringArray);
    }

    @JavascriptInterface
    public void startSEFromSoundId(String soundId) {
        // Same lookup, but the file plays as an effect through the SoundPool, which it needs to
        // have been loaded into.
        HashMap<String, String> soundInfo = getPlaySoundInfoFromSoundId(soundId, false);
        if (soundInfo == null) {
            DLog.e(TAG, "startSEFromSoundId() is failed");
        } else {
            String mode = "";
            if (soundInfo.get("loop_count").equals("-1")) mode = "loop";
            playSESoundFile(soundInfo.get("file_name"), mode);
        }
    }

    @JavascriptInterface
    public void startVoiceFromSoundId(String soundId) {
        // Looks the id up in voice.json and plays the file once through playVoiceSoundFile.
        HashMap<String, String> soundInfo = getPlaySoundInfoFromSoundId(soundId, true);
        if (soundInfo == null) {
            DLog.e(TAG, "startVoiceFromSoundId() is failed");
        } else {
            playVoiceSoundFile(soundInfo.get("file_name"), "");
        }
    }

    @JavascriptInterface
    public void playVoiceSoundFile(String filename, String mode) {
        // Each call stops the current voice and builds a new player, so repeating a file restarts
        // it. No fade is applied, and calls made while the app is inactive return before anything
        // plays.
        DLog.v(TAG, "playVoiceSoundFile filename = " + filename + ", status = " + mode);

        if (filename != null && filename.length() < 1) {
            return;
        }
        if (!isSoundPlay) {
            if (mMediaPlayerInnerForVoice != null) {
                mMediaPlayerInnerForVoice.release();
                mMediaPlayerInnerForVoice = null;
                mPlaySoundFilenameForVoice = null;
                mPlaySoundFileUriForVoice = null;
                mPlaySoundIsLoopForVoice = false;
                DLog.d(TAG, "javascript:initError({'code':'3'})");
                wrapLoadUrl("javascript:initError({'code':'3','message':'Sound is set to OFF'})");
            }
            return;
        }
        mPlaySoundIsLoopForVoice = false;
        if (mode != null && mode.equals("loop")) {
            mPlaySoundIsLoopForVoice = true;
        }
        mPlaySoundFilenameForVoice = filename;
        if (mPlaySoundFilenameForVoice != null) {
            mPlaySoundFileUriForVoice = Uri.parse(getFilePath(mPlaySoundFilenameForVoice));
        }
        if (!isVoicePaused) {
            if (mPlaySoundFilenameForVoice != null) {
                File targetFile = new File(getFilePath(mPlaySoundFilenameForVoice));
                if (targetFile.exists() && isInDataDir(targetFile)) {
                    DLog.d(TAG, "playVoiceSoundFile targetFile.exists() = ture");
                    if (mMediaPlayerInnerForVoice == null || mMediaPlayerInnerForVoice.getFilename() == null) {
                        // The constructor sets up a BGM-style player; createMediaPlayerForVoice
                        // below releases it and installs the voice listeners.
                        mMediaPlayerInnerForVoice = new MediaPlayerInner(mContext, mPlaySoundFileUriForVoice, mPlaySoundFilenameForVoice, mPlaySoundIsLoopForVoice);
                    }
                    if (Consts.isAppNotActive) {
                        DLog.d(TAG, "playVoiceSoundFile() App is not active");
                        return;
                    } else {
                        // stop acts only on a PLAYING or PAUSED wrapper, so a wrapper built just
                        // above is left alone.
                        mMediaPlayerInnerForVoice.stop();
                        mMediaPlayerInnerForVoice.createMediaPlayerForVoice(mPlaySoundFileUriForVoice, mPlaySoundFilenameForVoice, mPlaySoundIsLoopForVoice);
                        mMediaPlayerInnerForVoice.initialize();
                        mMediaPlayerInnerForVoice.prepareAsync();
                    }
                } else {
                    // A missing voice file stops the current voice, keeps the wrapper and reports
                    // code 1.
                    if (mMediaPlayerInnerForVoice != null) {
                        mMediaPlayerInnerForVoice.stop();
                    }
                    DLog.d(TAG, "javascript:initError({'code':'1'})");
                    wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound'," + "'filename':'" + escapeJsString(mPlaySoundFilenameForVoice) + "'})");
                }
            } else {
                if (mMediaPlayerInnerForVoice != null) {
                    mMediaPlayerInnerForVoice.stop();
                }
                DLog.d(TAG, "javascript:initError({'code':'1'})");
                wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound'," + "'filename':'" + escapeJsString(mPlaySoundFilenameForVoice) + "'})");
            }
        } else {
            DLog.d(TAG, "javascript:initError({'code':'2'})");
            wrapLoadUrl("javascript:initError({'code':'2','message':'Now Pauseing'})");
        }
    }

    @JavascriptInterface
    public void stopBGMFromSoundId(String soundId) {
        // stopSoundFile stops whatever BGM is current; the id only has to exist in sound.json.
        HashMap<String, String> soundInfo = getPlaySoundInfoFromSoundId(soundId, false);
        if (soundInfo == null) {
            DLog.e(TAG, "JSBridge#stopBGMFromSoundId() is failed");
        } else {
            stopSoundFile(soundInfo.get("file_name"));
        }
    }

    @JavascriptInterface
    public void stopSEFromSoundId(String soundId) {
        // Stops only the oldest recorded stream of that effect's file.
        HashMap<String, String> soundInfo = getPlaySoundInfoFromSoundId(soundId, false);
        if (soundInfo == null) {
            DLog.e(TAG, "JSBridge#stopSEFromSoundId() is failed");
        } else {
            stopSESoundFile(soundInfo.get("file_name"));
        }
    }

    @JavascriptInterface
    public void stopVoiceFromSoundId(String soundId) {
        // The id is checked against voice.json, then the current voice is stopped, whichever file
        // it plays.
        HashMap<String, String> soundInfo = getPlaySoundInfoFromSoundId(soundId, true);
        if (soundInfo == null) {
            DLog.e(TAG, "JSBridge#stopVoiceFromSoundId() is failed");
        } else {
            stopEncryptedVoiceFromSoundId(soundId);
        }
    }

    @JavascriptInterface
    public void startEncryptedBGMFromSoundId(String soundId) {
        // Decrypting the single file replaces soundMap and releases the current BGM wrapper first,
        // so playback starts on a new wrapper. If decryption fails, initError with code 1, 2 or 99
        // is posted, and the start call that follows adds code 12 because the name has no entry.
        HashMap<String, String> soundInfo = getPlaySoundInfoFromSoundId(soundId, false);
        if (soundInfo == null) {
            DLog.e(TAG, "JSBridge#startEncryptedBGMFromSoundId() is failed");
        } else {
            String[] fileArray = {soundInfo.get("file_name")};
            decryptEncryptedBGMSoundFiles(fileArray);
            String mode = "";
            if (soundInfo.get("loop_count") != null && soundInfo.get("loop_count").equals("-1"))
                mode = "loop";
            startEncryptedBGMSound(soundInfo.get("file_name"), mode);
        }
    }

    @JavascriptInterface
    public void initEncryptedSESoundFilesFromSoundId(String[] soundIdArray) {
        List<String> playFileList = new ArrayList<String>();

        for (int i = 0; i < soundIdArray.length; i++) {
            HashMap<String, String> soundInfo = getPlaySoundInfoFromSoundId(soundIdArray[i], false);
            if (soundInfo == null) {
                DLog.e(TAG, "JSBridge#initEncryptedSESoundFilesFromSoundId() is failed");
            } else {
                playFileList.add(soundInfo.get("file_name"));
            }
        }
    }

    @JavascriptInterface
    public void startEncryptedSEFromSoundId(String soundId) {
        HashMap<String, String> soundInfo = getPlaySoundInfoFromSoundId(soundId, false);
        if (soundInfo == null) {
            DLog.e(TAG, "JSBridge#startEncryptedSEFromSoundId() is failed");
        }
    }

    /**
     * The voice is decrypted beside the tracks already in soundMap, so a playing BGM goes on. Only
     * the first decrypt builds the map.
     */
    @JavascriptInterface
    public void startEncryptedVoiceFromSoundId(String soundId) {
        HashMap<String, String> soundInfo = getPlaySoundInfoFromSoundId(soundId, true);
        if (soundInfo == null) {
            DLog.e(TAG, "JSBridge#startEncryptedVoiceFromSoundId() is failed");
        } else {
            String[] fileArray = {soundInfo.get("file_name")};
            if (soundMap == null) {
                decryptEncryptedBGMSoundFiles(fileArray);
            } else if (!soundMap.containsKey(fileArray[0])) {
                loadEncryptedBGMSoundFile(fileArray[0]);
            }
            String mode = "";
            // A voice lookup never returns loop_count, so mode stays "" and the voice plays once.
            if (soundInfo.get("loop_count") != null && soundInfo.get("loop_count").equals("-1")) mode = "loop";
            startEncryptedVoiceSound(soundInfo.get("file_name"), mode);
        }
    }

    /**
     * soundMap is non-null here because the caller built it when it was missing. The error codes
     * match startEncryptedBGMSound.
     */
    private void startEncryptedVoiceSound(String filename, String mode) {
        if (filename == null) {
            wrapLoadUrl("javascript:initError({'code':'10','message':'PrameterIsEmpty'})");
            return;
        }
        if (soundMap.containsKey(filename)) {
            if (soundMap.get(filename) == null) {
                wrapLoadUrl("javascript:initError({'code':'11','message':'MediaPlayerIsNull'})");
                return;
            }
            playEncryptVoiceSoundFile(soundMap.get(filename), filename, mode);
        } else {
            wrapLoadUrl("javascript:initError({'code':'12','message':'InvalidPrameter'})");
        }
    }

    /**
     * Voice version of playEncryptSoundFile. Each call stops the voice wrapper first, and when the
     * wrapper still holds the map's player, that stop decrypts its file again into soundMap. The
     * wrapper is then rebound to the requested file's current map entry and started. For example,
     * with "a" playing, a call for "b" decrypts "a" again for later use and starts "b".
     */
    private void playEncryptVoiceSoundFile(MediaPlayer mp, String filename, String mode) {
        DLog.v(TAG, "playEncryptVoiceSoundFile() filename = " + filename + ", status = " + mode);

        if (mp == null) {
            return;
        }
        if (filename != null && filename.length() < 1) {
            return;
        }
        if (!isSoundPlay) {
            if (mMediaPlayerInnerForVoice != null) {
                mMediaPlayerInnerForVoice.release();
                mMediaPlayerInnerForVoice = null;
                mPlaySoundFilenameForVoice = null;
                mPlaySoundFileUriForVoice = null;
                mPlaySoundIsLoopForVoice = false;
                DLog.d(TAG, "javascript:initError({'code':'3'})");
                wrapLoadUrl("javascript:initError({'code':'3','message':'Sound is set to OFF'})");
            }
            return;
        }

        mPlaySoundIsLoopForVoice = false;
        if (mode != null && mode.equals("loop")) {
            mPlaySoundIsLoopForVoice = true;
        }
        mPlaySoundFilenameForVoice = filename;
        if (mPlaySoundFilenameForVoice != null) {
            mPlaySoundFileUriForVoice = Uri.parse(getFilePath(mPlaySoundFilenameForVoice));
        }
        if (!isVoicePaused) {
            if (mPlaySoundFilenameForVoice != null) {
                File targetFile = new File(getFilePath(mPlaySoundFilenameForVoice));
                if (targetFile.exists() && isInDataDir(targetFile)) {
                    DLog.d(TAG, "playEncryptVoiceSoundFile() targetFile.exists() = ture");
                    if (mMediaPlayerInnerForVoice == null || mMediaPlayerInnerForVoice.getFilename() == null) {
                        mMediaPlayerInnerForVoice = new MediaPlayerInner(mContext, mPlaySoundFileUriForVoice, mPlaySoundFilenameForVoice, mPlaySoundIsLoopForVoice, mp);
                    }
                    if (Consts.isAppNotActive) {
                        DLog.d(TAG, "playEncryptVoiceSoundFile() App is not active");
                        return;
                    } else {
                        mMediaPlayerInnerForVoice.stop();
                        mMediaPlayerInnerForVoice.initializeForEncrypt(mPlaySoundFileUriForVoice, mPlaySoundFilenameForVoice, mPlaySoundIsLoopForVoice, soundMap.get(mPlaySoundFilenameForVoice));
                        mMediaPlayerInnerForVoice.start();
                    }
                } else {
                    if (mMediaPlayerInnerForVoice != null) {
                        mMediaPlayerInnerForVoice.stop();
                    }
                    DLog.d(TAG, "javascript:initError({'code':'1'})");
                    wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound'," + "'filename':'" + escapeJsString(filename) + "'})");
                }
            } else {
                if (mMediaPlayerInnerForVoice != null) {
                    mMediaPlayerInnerForVoice.stop();
                }
                DLog.d(TAG, "javascript:initError({'code':'1'})");
                wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound'," + "'filename':'" + escapeJsString(filename) + "'})");
            }
        } else {
            DLog.d(TAG, "javascript:initError({'code':'2'})");
            wrapLoadUrl("javascript:initError({'code':'2','message':'Now Pauseing'})");
        }
    }

    @JavascriptInterface
    public void stopEncryptedBGMFromSoundId(String soundId) {
        // Same effect as stopBGMFromSoundId. For an encrypted wrapper, the stop decrypts the file
        // again so that it can be started again.
        HashMap<String, String> soundInfo = getPlaySoundInfoFromSoundId(soundId, false);
        if (soundInfo == null) {
            DLog.e(TAG, "JSBridge#startEncryptedBGMFromSoundId() is failed");
        } else {
            stopSoundFile(soundInfo.get("file_name"));
        }
    }

    @JavascriptInterface
    public void stopEncryptedSEFromSoundId(String soundId) {
        DLog.v(TAG, "stopEncryptedSEFromSoundId()");
    }

    @JavascriptInterface
    public void stopEncryptedVoiceFromSoundId(String soundId) {
        // The id is only checked for null, never looked up. The current voice stops and
        // isVoicePaused is cleared.
        DLog.v(TAG, "stopEncryptedVoiceFromSoundId()");

        if (mMediaPlayerInnerForVoice == null || soundId == null) {
            return;
        }
        mMediaPlayerInnerForVoice.stop();
        if (isVoicePaused) {
            isVoicePaused = false;
        }
    }

    /**
     * Java-side pause that leaves isVoicePaused unchanged, so play calls still go through
     * afterwards.
     */
    public void pauseVoice() {
        DLog.v(TAG, "pauseVoice()");

        if (mMediaPlayerInnerForVoice == null) {
            return;
        }
        mMediaPlayerInnerForVoice.pause();
    }

    @JavascriptInterface
    public void disableBackKey(String isDisableBackKey) {
        // Only the exact text "true" stores true. Null, empty or any other text stores false under
        // back_key_state_key in the app's shared preferences.
        DLog.v(TAG, "disableBackKey() isDisableBackKey =" + isDisableBackKey);

        boolean isDisable = !TextUtils.isEmpty(isDisableBackKey) ? isDisableBackKey.equals("true") : false;
        mContext.getSharedPreferences(Consts.SP_FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean("back_key_state_key", isDisable).commit();
    }

    /**
     * The JSON file is read and parsed on every call, and the first entry whose id string equals
     * the target wins. Sound entries return file_name and loop_count, voice entries only
     * file_name. Null means no match or no file contents.
     */
    private HashMap<String, String> getPlaySoundInfoFromSoundId(String targetSoundId, boolean isVoice) {
        String jsonData = Utils.getFileContents(mExternalAppPath + (isVoice ? "voice.json" : "sound.json"));

        if (jsonData != null) {
            ArrayList<HashMap<String, String>> parsedArray = parseResourceJson(jsonData, isVoice);
            String checkKey = isVoice ? "voice_id" : "sound_id";

            for (int i = 0; i < parsedArray.size(); i++) {
                HashMap<String, String> hash = parsedArray.get(i);

                if (hash.get(checkKey).equals(targetSoundId)) {
                    HashMap<String, String> tmp = new HashMap<String, String>();
                    tmp.put("file_name", hash.get("file_name"));

                    if (!isVoice) {
                        tmp.put("loop_count", hash.get("loop_count"));
                    }

                    return tmp;
                }
            }
        }

        return null;
    }

    /**
     * Every listed field is required: a missing one throws, and since the catch is outside the
     * loop, the list keeps only the entries before it. getString turns numbers into text, so an id
     * written as 3 compares equal to "3" and a loop_count of -1 becomes "-1".
     */
    private ArrayList<HashMap<String, String>> parseResourceJson(String jsonData, boolean isVoice) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        JSONArray array;
        try {
            array = new JSONArray(jsonData);
            HashMap<String, String> hash = new HashMap<String, String>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                if (isVoice) {
                    hash.put("voice_id", obj.getString("voice_id"));
                    hash.put("voice_type", obj.getString("voice_type"));
                    hash.put("file_name", obj.getString("file_name"));
                    hash.put("save_enable_flg", obj.getString("save_enable_flg"));
                    hash.put("volume", obj.getString("volume"));
                    hash.put("chara_id", obj.getString("chara_id"));
                    hash.put("story_ticket_id", obj.getString("story_ticket_id"));
                    hash.put("start", obj.getString("start"));
                    hash.put("end", obj.getString("end"));
                    hash.put("hash", obj.getString("hash"));
                } else {
                    hash.put("sound_id", obj.getString("sound_id"));
                    hash.put("sound_type", obj.getString("sound_type"));
                    hash.put("file_name", obj.getString("file_name"));
                    hash.put("loop_count", obj.getString("loop_count"));
                    hash.put("volume", obj.getString("volume"));
                    hash.put("hash", obj.getString("hash"));
                    hash.put("start", obj.getString("start"));
                    hash.put("end", obj.getString("end"));
                }

                list.add(hash);
                // A new map for each entry, so the list does not end up holding the same object in
                // every position.
                hash = new HashMap<String, String>();
            }
        } catch (JSONException e) {
            Consts.saveException(e);
        }

        return list;
    }

}
