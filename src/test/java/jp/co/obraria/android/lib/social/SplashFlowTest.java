/*
 * Robolectric tests following a new user from SplashActivity to MainActivity: storage permission,
 * copying the default files, title sounds, the agreement dialog, the opening video in
 * VideoPlayerActivity and the hand-off to the game. host maps asset file descriptors back to asset
 * names by their start offset, gives each asset media info and records every created player in
 * players. It also runs AsyncTasks inline and grants storage permission unless a test denies it.
 * launch starts a fresh splash from the package's launch intent. startAndAgree, showOpening or
 * playOpening, and backToSplash chain the video round trip, and openedGame checks that an activity
 * started MainActivity and finished before building the game activity.
 */
package jp.co.obraria.android.lib.social;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** A new user's way from the splash screen to the game screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of each MediaPlayer created in the test, in creation order; playing scans it.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void host() throws IOException {
        // The assets lie in one resource file, each at its own offset: the host names a player's
        // source by that offset.
        Map<Long, String> names = new HashMap<>();
        for (String name : new String[] {"title_sound/title_call.wav", "title_sound/title_bgm.wav",
                "title_sound/game_start.wav", "title_sound/menu.wav", "opening.mp4"}) {
            // openFd gives the asset's start offset in the packed resource file, which becomes the
            // key for finding its name later.
            names.put(app.getAssets().openFd(name).getStartOffset(), name);
            // MediaInfo(1000, 0): a 1000 ms duration and no preparation delay, so the video test
            // ends after idling one second.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name), new MediaInfo(1000, 0));
        }
        // Turns a descriptor and offset back into the asset name, so player sources match the data
        // sources registered above.
        DataSource.setFileDescriptorTransform((fd, offset) -> names.get(offset));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        // AsyncTasks run on the calling thread, so work such as copying files is done when launch
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    private ActivityController<SplashActivity> launch() {
        // The package's launch intent, as a home-screen start would use.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The controller is returned so tests can pause the activity or deliver a new intent.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        idle();
        return splash;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean playing(String asset) {
        // True if any player has started on that asset and has not been stopped or released.
        return players.stream().anyMatch(p -> p.getState() == State.STARTED
                && DataSource.toDataSource(asset).equals(p.getDataSource()));
    }

    /** Start, then accept the agreement: the splash asks for the opening video. */
    private static Intent startAndAgree(SplashActivity splash) {
        splash.findViewById(R.id.lib_social_btn_start).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        // The activity the splash started for a result; in these flows it is the opening video.
        return shadowOf(splash).getNextStartedActivityForResult().intent;
    }

    private static MainActivity openedGame(Activity from) {
        Intent main = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(from.isFinishing());
        // Cleared so that later checks of the next started activity do not see this one.
        shadowOf(from).clearNextStartedActivities();
        // The game is built from the exact intent the splash sent.
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    @Test
    public void relaunchWithStorageHeldAsksNothingAndCopiesDefaultFileOncePerVersion() {
        // Where the default files are copied; without the stored version it is recreated on
        // launch.
        File copied = new File(FileUtil.getExternalStoragePackageDataDir(app, false), "menu.wav");
        SplashActivity splash = launch().get();
        // Permission was already granted, so nothing is asked and the start button works.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertTrue(splash.findViewById(R.id.lib_social_btn_start).isClickable());
        assertTrue(copied.delete());
        // The same version is recorded, so the deleted file is not copied again.
        launch();
        assertFalse(copied.exists());
        // An update left an older default-file version behind.
        app.getSharedPreferences(Consts.SP_FILE_NAME, 0).edit()
                .putInt("extracted_assets_version_defaultFile", 1).commit();
        // A stored version of 1 differs from the current one, so the files are copied again.
        launch();
        assertTrue(copied.exists());
    }

    @Test
    public void refusedStorageShowsDeclineDialogWhoseOkClosesTheApp() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = launch().get();
        PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Delivers the refusal under the request code the splash used.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.run_time_permission_decline_dialog_title), shadowOf(dialog).getTitle());
        // OK on the decline dialog finishes the splash.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());
        // The start button stays disabled after a refusal.
        assertFalse(splash.findViewById(R.id.lib_social_btn_start).isClickable());
    }

    @Test
    public void startPlaysItsSoundAsksAgreementOnceThenGoesToTheGame() {
        SplashActivity splash = launch().get();
        splash.findViewById(R.id.lib_social_btn_start).performClick();
        // Start plays its sound before the agreement appears.
        assertTrue(playing("title_sound/game_start.wav"));
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        // The agreement dialog's view is a WebView showing the eula page from the assets.
        assertEquals("file:///android_asset/eula.html",
                shadowOf((WebView) shadowOf(agreement).getView()).getLastLoadedUrl());
        agreement.getButton(BUTTON_POSITIVE).performClick();
        idle();
        Intent video = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The video path is given relative to the assets.
        assertEquals("opening.mp4", video.getStringExtra(VideoPlayerActivity.KEY_VIDEO_FILEPATH));

        splash = launch().get();
        splash.findViewById(R.id.lib_social_btn_start).performClick();
        // The latest dialog is still the first agreement, so the relaunch asked nothing and went
        // on to the game.
        assertEquals(agreement, ShadowAlertDialog.getLatestAlertDialog());
        openedGame(splash);
    }

    private VideoPlayerActivity showOpening(Intent request) {
        VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class, request).setup().get();
        // The host makes the surface; its prepared event then starts the player.
        SurfaceHolder holder = VideoPlayerActivity.mSurfaceView.getHolder();
        // Creates the surface by hand through each registered callback; the player is prepared and
        // started from there.
        for (SurfaceHolder.Callback callback : shadowOf(VideoPlayerActivity.mSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Lets the prepared event run, which starts playback.
        idle();
        return video;
    }

    private VideoPlayerActivity playOpening(Intent request) {
        VideoPlayerActivity video = showOpening(request);
        assertTrue(playing("opening.mp4"));
        return video;
    }

    private static void assertResult(String expected, VideoPlayerActivity video) {
        // The video reports how it ended as a string extra under KEY_RESULT.
        assertEquals(expected, shadowOf(video).getResultIntent().getStringExtra(VideoPlayerActivity.KEY_RESULT));
    }

    /** The video's result reaches the splash, which opens the game; the game does not play it again. */
    private static void backToSplash(SplashActivity splash, Intent request, VideoPlayerActivity video) {
        assertTrue(video.isFinishing());
        // Hands the video's result back to the splash under the request it came from.
        shadowOf(splash).receiveResult(request, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        // The splash records that the opening video was seen.
        assertTrue(splash.getSharedPreferences(Consts.SP_FILE_NAME, 0).getBoolean("played_movie_key", false));
        // The game starts nothing further, so the video is not shown again.
        assertNull(shadowOf(openedGame(splash)).getNextStartedActivity());
    }

    @Test
    public void openingVideoPlaysToItsEndThenTheGameOpens() {
        SplashActivity splash = launch().get();
        Intent request = startAndAgree(splash);
        VideoPlayerActivity video = playOpening(request);
        // One second equals the registered duration, so playback completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertResult(VideoPlayerActivity.VALUE_COMPLETE, video);
        backToSplash(splash, request, video);
    }

    @Test
    public void openingVideoThatCannotBeReadEndsAtOnceThenTheGameOpens() {
        // Setting the source now throws, so the video ends without playing and reports the
        // unsupported result.
        ShadowMediaPlayer.addException(DataSource.toDataSource("opening.mp4"), new IOException("damaged"));
        SplashActivity splash = launch().get();
        Intent request = startAndAgree(splash);
        VideoPlayerActivity video = showOpening(request);
        assertResult(VideoPlayerActivity.VALUE_FAILED_VIDEO_UNSUPPORTED, video);
        backToSplash(splash, request, video);
    }

    @Test
    public void backSkipsTheOpeningVideoThenTheGameOpens() {
        SplashActivity splash = launch().get();
        Intent request = startAndAgree(splash);
        VideoPlayerActivity video = playOpening(request);
        // A back-key release skips the video with its own result value.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertResult(VideoPlayerActivity.VALUE_FAILED_PUSH_BACKBUTTON, video);
        backToSplash(splash, request, video);
    }

    private static View labelled(SplashActivity splash, String text) {
        ArrayList<View> found = new ArrayList<>();
        splash.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text contains the label; with none found, get(0) throws.
        return found.get(0);
    }

    private static String gameLink(SplashActivity splash, View button) {
        button.performClick();
        // The game is built from the intent the click sent; its loaded URL shows which link was
        // chosen.
        WebView page = openedGame(splash).findViewById(R.id.lib_social_webview);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void recoveryFacebookAndLauncherButtons() throws IOException {
        // Serves the app's files folder for the two links set below.
        try (GameServer server = new GameServer(app.getFilesDir())) {
            // The links point at the local server so the game's first load stays on this machine.
            Consts.RECOVERY_LINK = server.url("/recovery");
            Consts.FACEBOOK_LINK = server.url("/facebook");
            SplashActivity splash = launch().get();
            assertEquals(Consts.RECOVERY_LINK, gameLink(splash, splash.findViewById(R.id.lib_social_btn_recovery)));
            splash = launch().get();
            assertEquals(Consts.FACEBOOK_LINK, gameLink(splash, labelled(splash, "Facebook")));
        }
        // Runs after the server is closed; this button only opens the launcher, which logs
        // showLauncher.
        labelled(launch().get(), "Apps").performClick();
        assertTrue(ShadowLog.getLogsForTag("CyLauncherManager").stream().anyMatch(l -> l.msg.equals("showLauncher")));
    }

    @Test
    public void titleSoundsPlayWhenSoundIsOnAndAreReleasedOnPause() {
        ActivityController<SplashActivity> splash = launch();
        // With sound on, both title sounds start on launch.
        assertTrue(playing("title_sound/title_call.wav"));
        assertTrue(playing("title_sound/title_bgm.wav"));
        splash.pause();
        // Pausing releases every player, leaving each in the END state.
        assertTrue(players.stream().allMatch(p -> p.getState() == State.END));

        players.clear();
        // Turns sound off in the sound_setting preferences before the next launch.
        app.getSharedPreferences("sound_setting", 0).edit().putBoolean("sound_setting_key", false).commit();
        launch().get().findViewById(R.id.lib_social_btn_start).performClick();
        // With sound off, neither the title sounds nor the start sound create a player.
        assertTrue(players.isEmpty());
    }

    @Test
    public void splashMessagesReachTheRegisteredHandlers() {
        List<Integer> ids = new ArrayList<>();
        // Keeps only the ids of messages sent from a SplashActivity.
        Consts.getMessageSender().registerHandler((context, id, data) -> {
            if (context instanceof SplashActivity) {
                ids.add(id);
            }
        });
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        ActivityController<SplashActivity> first = launch();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Grants storage in reply to request code 1 after the launch that started without it.
        first.get().onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // Delivers a new intent to the same splash.
        first.newIntent(new Intent());
        Intent request = startAndAgree(first.get());
        // A cancelled video result with no data.
        shadowOf(first.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        launch();
        // The ids sent across these steps, in this exact order.
        assertEquals(List.of(7, 6, 1, 2, 5, 1, 6), ids);
    }
}
