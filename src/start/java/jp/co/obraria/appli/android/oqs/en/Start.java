/*
 * Runs the app's real start path under Robolectric and prints the resulting view tree, with no
 * assertions. The launcher activity comes from the manifest and is driven through setup. Its last
 * permission request is answered as granted, and the main looper clock is then moved forward so
 * delayed work runs. print then walks the content view, writing one line per visible view.
 */
package jp.co.obraria.appli.android.oqs.en;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app as a phone does (the manifest's Application, then the activity of
 * the package's launch Intent), grants the storage permission that it asks for, waits out the
 * splash and prints what the screen shows.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the launch Intent, so the test follows whichever activity the
        // manifest marks as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume until it is visible, and
        // then returns it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Null when the activity asked for nothing, and then the grant step is skipped.
        String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (asked != null) {
            System.out.println("asks for: " + String.join(", ", asked) + " (granted)");
            shadowOf(activity.getApplication()).grantPermissions(asked);
            // Granting first and only then calling onRequestPermissionsResult means the permission
            // is already held when the callback runs, as on a device.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    asked, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        // Robolectric's main looper is paused, so delayed posts run only when the clock is moved
        // on like this; anything scheduled later than four seconds does not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        System.out.println("screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
            // Buttons extend TextView, so they are printed here with their text and, when
            // clickable, the word clickable.
            line.append(view.isClickable() ? " clickable" : "");
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // -1 means the drawable was not created from a resource, and it prints as ?.
            line.append(" image=").append(res == -1 ? "?" : view.getResources().getResourceEntryName(res));
            line.append(view.isClickable() ? " clickable" : "");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds two spaces of indent, so the nesting of views shows as
                // indentation.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
