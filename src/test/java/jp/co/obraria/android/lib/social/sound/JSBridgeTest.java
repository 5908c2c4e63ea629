/*
 * Drives the sound methods of the JSBridge that a fully set-up MainActivity registers on its
 * WebView as "android". It checks their effects on the MediaPlayers and SoundPool the activity
 * creates and on the javascript: URLs the WebView is told to load. Each test starts with a fresh
 * activity from startMain. sound() writes a file into the data folder and registers a 60000 ms
 * duration for it, so a MediaPlayer can prepare and play it. page() then idles the main looper so
 * delayed fades and callbacks run. MediaPlayers are collected in creation order for mp(i) and
 * player(i), and SoundPool calls are collected in Pool.calls.
 */
package jp.co.obraria.android.lib.social.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARING;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STOPPED;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BiFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.GameServer;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/** The page's sound calls on the "android" bridge of a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JSBridgeTest.Pool.class)
public class JSBridgeTest {

    /** Host SoundPool that also records the calls the platform would act on. */
    @Implements(SoundPool.class)
    public static class Pool extends ShadowSoundPool {
        /**
         * Static, so every Pool instance appends to one list; startMain clears it, and the SE
         * tests compare it whole, so both the order and the text of each entry matter.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * The pool that loaded a file most recently; the menu-sound test asks it which paths were
         * played.
         */
        static Pool last;

        /**
         * Logs only the file name, so expectations do not depend on where the data folder is, then
         * delegates so the parent's own load bookkeeping, which wasPathPlayed reads, still runs.
         */
        @Implementation protected int load(String path, int priority) {
            last = this;
            calls.add("load " + new File(path).getName());
            return super.load(path, priority);
        }

        /**
         * The loop value is logged as passed: a looping SE shows as -1 and a one-shot as 0, and id
         * is the sample id returned by load.
         */
        @Implementation protected int _play(int id, float l, float r, int priority, int loop, float rate) {
            calls.add("play " + id + " " + loop);
            return super._play(id, l, r, priority, loop, rate);
        }

        /**
         * These four record the call only and do not reach the parent.
         */
        @Implementation protected void pause(int stream) { calls.add("pause " + stream); }

        @Implementation protected void resume(int stream) { calls.add("resume " + stream); }

        @Implementation protected void stop(int stream) { calls.add("stop " + stream); }

        @Implementation protected void setLoop(int stream, int loop) { calls.add("loop " + stream + " " + loop); }
    }

    /**
     * Filled by the create listener set in startMain, so index 0 is the first player the bridge
     * made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> main;
    private WebView web;
    private JSBridge js;
    private File dir;

    @Before
    public void startMain() {
        // Pool.calls is static, so without this clear one test's SoundPool calls would appear in
        // the next test's expected list.
        Pool.calls.clear();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // commit writes synchronously, so the flag is stored before MainActivity is built below.
        RuntimeEnvironment.getApplication().getSharedPreferences(Consts.SP_FILE_NAME, 0).edit()
                .putBoolean("played_movie_key", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        web = main.get().findViewById(R.id.lib_social_webview);
        // The same instance the page calls, so the tests exercise what MainActivity registered
        // rather than a separately built bridge.
        js = (JSBridge) shadowOf(web).getJavascriptInterface("android");
        // Every sound file the tests write goes here, since the bridge resolves the names it is
        // given against this folder.
        dir = FileUtil.getExternalStoragePackageDataDir(main.get(), true);
    }

    /** Puts a sound file in the data folder and tells the host player about it. */
    private String sound(String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), text);
        // MediaInfo(60000, 10) gives a 60 s duration and a 10 ms preparation delay; tests idle 61
        // s to let a track play to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 10));
        // Only the name is returned, as the bridge takes names relative to dir.
        return name;
    }

    private static String sha1(byte[] data) throws Exception {
        // Lowercase hex; the download test also sends it upper-cased, and both forms are accepted.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    private String page() {
        // Runs whatever the main looper has queued for the next second, including fades and posted
        // loadUrl calls, before the URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The i-th player made so far, counted from the end when i is negative. */
    private MediaPlayer mp(int i) {
        // With three players and i = -1 this gives index 2, the newest.
        return players.get(i < 0 ? players.size() + i : i);
    }

    private ShadowMediaPlayer player(int i) {
        return shadowOf(mp(i));
    }

    private static void assertCode(String code, String url) {
        // Only the prefix up to the code is checked, so any further fields the bridge adds do not
        // matter.
        assertTrue(url, url.startsWith("javascript:initError({'code':'" + code + "'"));
    }

    @Test
    public void existsSoundFileComparesSha1OfFilesInTheDataFolderOnly() throws Exception {
        sound("a.ogg", "x");
        // Same content one folder above dir; asking for "../out.ogg" must not reach it.
        Files.writeString(new File(dir.getParentFile(), "out.ogg").toPath(), "x");
        String hash = "11F6AD8EC52A2984ABAAFD7C3B516503785C2072";
        JSBridgeCrypt crypt = new JSBridgeCrypt(main.get(), web);
        // Both JSBridge and JSBridgeCrypt get exactly the same checks.
        for (BiFunction<String, String, Integer> exists
                : List.<BiFunction<String, String, Integer>>of(js::existsSoundFile, crypt::existsSoundFile)) {
            // The result is 0 when the name is absent from dir or points outside it, -1 when the
            // file exists but the hash differs, and 1 only when both match.
            assertEquals(0, (int) exists.apply("b.ogg", hash));
            assertEquals(0, (int) exists.apply("../out.ogg", hash));
            assertEquals(-1, (int) exists.apply("a.ogg", "0000"));
            assertEquals(1, (int) exists.apply("a.ogg", hash));
        }
    }

    @Test
    public void downloadSoundFileAsksThenUnzipsTheCheckedZipOrLoadsTheErrorUrl() throws Exception {
        // The GameServer below serves this folder, and its url() turns a path into an address on
        // it.
        File served = Files.createTempDirectory("served").toFile();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The entries sit in nested folders, yet the checks below look for z.ogg and y.ogg
        // directly in dir, so extraction drops the entry paths.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("snd/z.ogg"));
            out.write("zz".getBytes());
            out.putNextEntry(new ZipEntry("snd/voice/y.ogg"));
            out.write("yy".getBytes());
        }
        Files.write(new File(served, "s.zip").toPath(), zip.toByteArray());
        JSBridgeCrypt crypt = new JSBridgeCrypt(main.get(), web);
        try (GameServer server = new GameServer(served)) {
            // A url of '0' brings up no confirmation dialog.
            js.downloadSoundFile("{'url':'0','redirect':'0','hash':'','error':'e','message':'m'}");
            assertNull(ShadowDialog.getLatestDialog());
            String ok = sha1(zip.toByteArray());
            // path, hash, button, page loaded after; the fourth goes through JSBridgeCrypt
            String[][] cases = {{"/s.zip", "00", "-1", "http://err/"}, {"/none.zip", ok, "-1", "http://err/"},
                    {"/s.zip", ok, "-2", "http://err/"}, {"/s.zip", ok, "-1", "http://done/"},
                    {"/s.zip", ok.toUpperCase(), "-1", "http://done/"}};
            // A wrong hash, a missing zip and the negative button (-2) all end at the error URL;
            // only a matching hash with the positive button (-1) reaches the redirect, in either
            // hex case.
            for (int i = 0; i < cases.length; i++) {
                String[] c = cases[i];
                // Resetting to about:blank lets the wait below notice when the bridge loads its
                // next page.
                web.loadUrl("about:blank");
                String json = "{'url':'" + server.url(c[0]) + "','hash':'" + c[1]
                        + "','redirect':'http://done/','error':'http://err/','message':'Download?'}";
                // Case 3 sends the same JSON through JSBridgeCrypt, which must end at the same
                // redirect.
                if (i == 3) {
                    crypt.downloadSoundFile(json);
                } else {
                    js.downloadSoundFile(json);
                }
                // The dialog is posted to the main looper and appears only after idling.
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
                assertEquals("Download?", shadowOf(ask).getMessage().toString());
                ask.getButton(Integer.parseInt(c[2])).performClick();
                // Waits until the bridge has loaded some page other than about:blank.
                GameServer.idleUntil(() -> !shadowOf(web).getLastLoadedUrl().equals("about:blank"));
                assertEquals(c[3], shadowOf(web).getLastLoadedUrl());
                // Both the redirect and the error page are loaded with the extra headers from
                // Consts.
                assertEquals(Consts.getExtraHeaders(), shadowOf(web).getLastAdditionalHttpHeaders());
                // delete is true only if extraction made the file, and it also empties dir for the
                // next case.
                assertEquals(c[3].equals("http://done/"), new File(dir, "z.ogg").delete());
                assertEquals(c[3].equals("http://done/"), new File(dir, "y.ogg").delete());
            }
        }
    }

    @Test
    public void bgmFadesInSwitchesWithFadeOutAndStops() throws Exception {
        // "loop" makes the player loop; after one second of idling the fade-in has brought the
        // left volume to about 0.9.
        js.playSoundFile(sound("a.ogg", "a"), "loop");
        page();
        assertEquals(STARTED, player(0).getState());
        assertTrue(mp(0).isLooping());
        assertEquals(0.9f, player(0).getLeftVolume(), 0.01f);

        // Switching track fades the old player down to about 0.1 and releases it (END), while a
        // new player takes b.ogg without looping.
        js.playSoundFile(sound("b.ogg", "b"), "");
        page();
        assertEquals(END, player(0).getState());
        assertEquals(0.1f, player(0).getLeftVolume(), 0.01f);
        assertEquals(DataSource.toDataSource(new File(dir, "b.ogg").getPath()), player(1).getDataSource());
        assertEquals(STARTED, player(1).getState());
        assertFalse(mp(1).isLooping());
        assertEquals(0.9f, player(1).getLeftVolume(), 0.01f);

        // Stopping also fades to about 0.1 first, but leaves the player STOPPED rather than
        // released.
        js.stopSoundFile("b.ogg");
        page();
        assertEquals(STOPPED, player(1).getState());
        assertEquals(0.1f, player(1).getLeftVolume(), 0.01f);

        playAndShow("b.ogg");
        // 61 s covers the 60000 ms duration, so the one-shot track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(PLAYBACK_COMPLETED, player(1).getState());
        js.playSoundFile("b.ogg", ""); // the finished one-shot track is prepared again, to start once ready
        assertEquals(PREPARING, player(1).getState());
    }

    @Test
    public void bgmPausesAndResumesWithMainActivityAndTakesTheGlobalVolume() throws Exception {
        js.playSoundFile(sound("a.ogg", "a"), "loop");
        page();
        // 0.5 applies at once, with no fade; 1.5 is then ignored and 0.5 stays.
        js.setGlobalBGMVolume("0.5");
        js.setGlobalBGMVolume("1.5");
        assertEquals(0.5f, player(0).getLeftVolume(), 0f);
        // Pausing the activity pauses the BGM; after resume it starts again and fades back to
        // about 0.9, not the 0.5 set earlier.
        main.pause();
        assertEquals(PAUSED, player(0).getState());
        main.resume();
        page();
        assertEquals(STARTED, player(0).getState());
        assertEquals(0.9f, player(0).getLeftVolume(), 0.01f);
    }

    @Test
    public void bgmReportsAMissingFileAndReleasesWhenSoundIsOff() throws Exception {
        // A missing file reports code 1 and creates no MediaPlayer.
        assertCode("1", playAndShow("none.ogg"));
        assertEquals(0, players.size());
        playAndShow(sound("a.ogg", "a"));
        // With sound OFF, playing reports code 3 and releases the existing player instead of
        // making a new one.
        js.soundSetting("OFF");
        assertCode("3", playAndShow("a.ogg"));
        assertEquals(END, player(0).getState());
        assertEquals(1, players.size());
    }

    private String playAndShow(String name) {
        js.playSoundFile(name, "");
        return page();
    }

    @Test
    public void seLoadsPlaysPausesResumesLoopsStopsAndReportsToThePage() throws Exception {
        // Playing an SE before any init makes the page receive a SESoundNeedInit call.
        js.playSESoundFile("s.ogg", "");
        assertTrue(page().contains("SESoundNeedInit"));
        // A null list reports code 2, and a name leading outside dir reports code 1.
        js.initSESoundFiles(null);
        assertTrue(page().startsWith("javascript:initSEError({'code':'2'"));
        js.initSESoundFiles(new String[] {"../x.ogg"});
        assertTrue(page().startsWith("javascript:initSEError({'code':'1'"));
        // Success is reported as javascript:initSESuccess() once both files are loaded.
        js.initSESoundFiles(new String[] {sound("s.ogg", "s"), sound("t.ogg", "t")});
        assertEquals("javascript:initSESuccess()", page());
        // t.ogg, the second SE file loaded, plays as sample 2 with loop -1; its stream id 1 is
        // what pause, resume, setLoop and stop get, and an empty loop argument sets loop 0.
        js.playSESoundFile("t.ogg", "loop");
        js.pauseSESoundFile("t.ogg");
        js.resumeSESoundFile("t.ogg");
        js.setSESoundLoop("t.ogg", "");
        js.stopSESoundFile("t.ogg");
        // menu.wav is loaded by the activity itself, ahead of the SE files.
        assertEquals(List.of("load menu.wav", "load s.ogg", "load t.ogg", "play 2 -1", "pause 1", "resume 1",
                "loop 1 0", "stop 1"), Pool.calls);
    }

    @Test
    public void voicePlaysBesideTheBgmAtFullVolume() throws Exception {
        // The voice plays at full volume 1 with no fade, and the BGM player keeps playing beside
        // it.
        playAndShow(sound("a.ogg", "a"));
        js.playVoiceSoundFile(sound("v.ogg", "v"), "");
        page();
        assertEquals(DataSource.toDataSource(new File(dir, "v.ogg").getPath()), player(-1).getDataSource());
        assertEquals(STARTED, player(-1).getState());
        assertEquals(1f, player(-1).getLeftVolume(), 0f);
        assertEquals(STARTED, player(0).getState());
        MediaPlayer first = mp(-1);
        // Playing a voice again releases the previous voice player and creates a new one.
        js.playVoiceSoundFile("v.ogg", "");
        page();
        assertEquals(END, shadowOf(first).getState());
        assertEquals(STARTED, player(-1).getState());
        // A missing voice file reports code 1 and stops the current voice player without releasing
        // it.
        js.playVoiceSoundFile("none.ogg", "");
        assertCode("1", page());
        assertEquals(STOPPED, player(-1).getState());
    }

    /**
     * Sound id 1 is a looping BGM (loop_count -1) on a.ogg, id 2 a one-shot SE on s.ogg, and voice
     * id 7 is v.ogg; the three files are created after the catalogues.
     */
    private void catalogues() throws Exception {
        // This tail closes the quote of the value before it, then adds the fields every entry
        // shares.
        String keys = "','volume':'1','hash':'','start':'0','end':'0'";
        // Single quotes are swapped for double quotes so the files are valid JSON.
        Files.writeString(new File(dir, "sound.json").toPath(), ("[{'sound_id':'1','sound_type':'bgm','file_name':'a.ogg',"
                + "'loop_count':'-1" + keys + "},{'sound_id':'2','sound_type':'se','file_name':'s.ogg','loop_count':'0"
                + keys + "}]").replace('\'', '"'));
        Files.writeString(new File(dir, "voice.json").toPath(), ("[{'voice_id':'7','voice_type':'1','file_name':'v.ogg',"
                + "'save_enable_flg':'0','chara_id':'1','story_ticket_id':'0" + keys + "}]").replace('\'', '"'));
        sound("a.ogg", "a");
        sound("s.ogg", "s");
        sound("v.ogg", "v");
    }

    @Test
    public void soundIdsFromTheCataloguesStartAndStopBgmSeAndVoice() throws Exception {
        catalogues();
        // Id 1 is looked up in sound.json, and its loop_count of -1 makes the player loop.
        js.startBGMFromSoundId("1");
        page();
        ShadowMediaPlayer bgm = player(-1);
        assertTrue(mp(-1).isLooping());
        js.initSEFromSoundId("2");
        assertEquals("javascript:initSESuccess()", page());
        // SE id 2 plays once (loop 0), as the only SE stream.
        js.startSEFromSoundId("2");
        js.startVoiceFromSoundId("7");
        page();
        ShadowMediaPlayer voice = player(-1);
        assertEquals(STARTED, voice.getState());
        // Stopping the voice leaves the BGM playing.
        js.stopVoiceFromSoundId("7");
        page();
        assertEquals(STOPPED, voice.getState());
        assertEquals(STARTED, bgm.getState());
        js.stopSEFromSoundId("2");
        js.stopBGMFromSoundId("1");
        page();
        assertEquals(STOPPED, bgm.getState());
        assertEquals(List.of("load menu.wav", "load s.ogg", "play 1 0", "stop 1"), Pool.calls);
    }

    @Test
    public void encryptedBgmIsDecryptedStartedAndSwitched() throws Exception {
        catalogues();
        // Any missing name in the list reports code 1.
        js.decryptEncryptedBGMSoundFiles(new String[] {"none.ogg"});
        assertCode("1", page());
        // Both files decrypted in one call produce a single initSuccess.
        js.decryptEncryptedBGMSoundFiles(new String[] {"s.ogg", "v.ogg"});
        assertEquals("javascript:initSuccess()", page());
        // A name that was never decrypted reports code 12.
        js.startEncryptedBGMSound("x.ogg", "");
        assertCode("12", page());
        // The player starts at once, with no idling needed.
        js.startEncryptedBGMSound("s.ogg", "loop");
        assertEquals(STARTED, player(0).getState());
        assertTrue(mp(0).isLooping());
        // Switching to the other decrypted track releases the first player.
        js.startEncryptedBGMSound("v.ogg", "");
        page();
        assertEquals(END, player(0).getState());
        assertEquals(STARTED, player(1).getState());
        // Starting from sound id 1 plays a.ogg, which was not among the names decrypted above, and
        // every earlier player ends released.
        js.startEncryptedBGMFromSoundId("1");
        assertEquals(DataSource.toDataSource(new File(dir, "a.ogg").getPath()), player(-1).getDataSource());
        assertEquals(STARTED, player(-1).getState());
        assertTrue(mp(-1).isLooping());
        assertTrue(players.subList(0, players.size() - 1).stream().allMatch(p -> shadowOf(p).getState() == END));
    }

    @Test
    public void encryptedVoicePlaysToItsEndAndStopsWithoutBgm() throws Exception {
        catalogues();
        // Voice id 7 resolves through voice.json to v.ogg and starts without idling.
        js.startEncryptedVoiceFromSoundId("7");
        ShadowMediaPlayer voice = player(-1);
        assertEquals(DataSource.toDataSource(new File(dir, "v.ogg").getPath()), voice.getDataSource());
        assertEquals(STARTED, voice.getState());
        // After its 60 s duration the voice player is released, not left completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(END, voice.getState());
        js.startEncryptedVoiceFromSoundId("7");
        voice = player(-1);
        assertEquals(STARTED, voice.getState());
        // Stopping releases it too, and the next start builds a new player.
        js.stopEncryptedVoiceFromSoundId("7");
        assertEquals(END, voice.getState());
        js.startEncryptedVoiceFromSoundId("7");
        assertEquals(STARTED, player(-1).getState());
    }

    @Test
    public void encryptedVoicePlaysBesideTheEncryptedBgm() throws Exception {
        catalogues();
        js.startEncryptedBGMFromSoundId("1");
        ShadowMediaPlayer bgm = player(-1);
        js.startEncryptedVoiceFromSoundId("7");
        assertEquals(STARTED, player(-1).getState());
        assertEquals(STARTED, bgm.getState());
        // The BGM keeps playing through the voice's whole length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(STARTED, bgm.getState());
        assertFalse(mp(-1).isLooping()); // the voice's next player plays once, as the voice did
        js.startEncryptedVoiceFromSoundId("7");
        ShadowMediaPlayer voice = player(-1);
        js.startEncryptedBGMFromSoundId("1"); // decrypting again keeps the playing voice
        assertEquals(STARTED, voice.getState());
        js.stopEncryptedVoiceFromSoundId("7");
        // Next to a BGM, stopping leaves the voice STOPPED, whereas on its own it was released.
        assertEquals(STOPPED, voice.getState());
    }

    @Test
    public void cryptBridgeInitsPlaysStopsAndReleasesDecryptedSound() throws Exception {
        JSBridgeCrypt crypt = new JSBridgeCrypt(main.get(), web);
        // A missing name reports code 1.
        crypt.initSoundFiles(new String[] {"none.ogg"});
        assertCode("1", page());
        crypt.initSoundFiles(new String[] {sound("e.ogg", "e")});
        assertEquals("javascript:initSuccess()", page());
        // The file plays straight after init, on player 0.
        crypt.playSoundFile("e.ogg");
        assertEquals(STARTED, player(0).getState());
        // Playing to the end releases the player, so each later play creates a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(END, player(0).getState());
        crypt.playSoundFile("e.ogg");
        assertEquals(STARTED, player(1).getState());
        crypt.stopSoundFile("e.ogg");
        assertEquals(END, player(1).getState());
        crypt.playSoundFile("e.ogg");
        assertEquals(STARTED, player(2).getState());
        // An unknown name leaves the current player running.
        crypt.playSoundFile("none.ogg");
        assertEquals(STARTED, player(2).getState());
        // A file never passed to initSoundFiles still plays, and the previous player is released.
        crypt.playSoundFile(sound("f.ogg", "f"));
        assertEquals(END, player(2).getState());
        assertEquals(STARTED, player(3).getState());
        crypt.releaseSoundFiles();
        assertEquals(END, player(3).getState());
        // After releaseSoundFiles, playing creates no player: the count stays at 4.
        crypt.playSoundFile("e.ogg");
        assertEquals(4, players.size());
    }

    @Test
    public void menuSoundFromTheDataFolderPlaysOnAMenuButton() {
        // Clicking this view makes the pool that loaded last play menu.wav from dir.
        main.get().findViewById(Consts.RESOURCE_ID_ARRAY[1]).performClick();
        assertTrue(Pool.last.wasPathPlayed(new File(dir, "menu.wav").getPath()));
    }
}
