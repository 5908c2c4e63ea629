/*
 * Launches the app as the launcher would and follows SplashActivity through its storage-permission
 * step. The launch intent must resolve to SplashActivity, and until WRITE_EXTERNAL_STORAGE is
 * granted the start button is not clickable and no data files exist. After the grant, about three
 * seconds of main-looper time hide the splash image, fill in the version text and enable the
 * buttons. The test also checks the files made once storage is granted, and that the Application's
 * Tapjoy handler answers message 9.
 */
package jp.co.obraria.appli.android.oqs.en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchIntentOpensSplashWhoseButtonsWorkOnceStorageIsGranted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The Application Robolectric builds from the manifest is GameApplication.
        assertTrue(app instanceof GameApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        // AsyncTasks run on the calling thread, so the work started by the grant finishes within
        // the idles below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        View start = splash.findViewById(R.id.lib_social_btn_start);
        // Before the grant the start button cannot be clicked.
        assertTrue(!start.isClickable());
        File data = FileUtil.getExternalStoragePackageDataDir(app, false);
        File copied = new File(data, "menu.wav");
        File lsId = new File(data, ".ls_round_identify_v2");
        assertFalse(copied.exists() || lsId.exists());
        // The permission is granted to the application first, so the checks made when the result
        // arrives see it as held.
        shadowOf(splash.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // At 2900 ms the image still shows and the version is empty; 100 ms more, at 3000 ms,
        // switches the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        View image = splash.findViewById(R.id.lib_social_splashscreen);
        TextView version = splash.findViewById(R.id.lib_social_version);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals("", version.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(start.isClickable());
        assertTrue(splash.findViewById(R.id.lib_social_btn_recovery).isClickable());
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(Consts.getAppVersionInfo(), version.getText().toString());
        // The LS Round identifiers are made, and assets/defaultFile is copied to the data folder.
        assertTrue(lsId.exists() && new File(data, ".ls_round_identify").exists());
        assertArrayEquals(app.getAssets().open("defaultFile/menu.wav").readAllBytes(), Files.readAllBytes(copied.toPath()));

        // The Application registered the Tapjoy handler: the SDK's connect message reaches it.
        Consts.mMessageSender.notifyHandlers(splash, 9, null);
        assertTrue(ShadowLog.getLogsForTag("Tapjoy").stream().anyMatch(l -> l.msg.startsWith("connect")));
    }
}
