package in.rennolia.photoapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn -B test -Dtest=StartApp), with Robolectric as the host: starts the manifest's
 * launcher activity, answers its permission request as a user tapping Allow, follows the activities
 * it starts, prints which screen shows and saves it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The activity that the manifest marks as the launcher for this package.
        Activity activity = launch(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Also granted in the shadow, so later permission checks agree with the result passed
            // below.
            shadowOf(application).grantPermissions(request.requestedPermissions);
            // A new int[] holds only zeros, and 0 is PERMISSION_GRANTED, so every permission reads
            // as allowed.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        Intent next;
        // Once an activity is launched the loop reads its queue, so other intents the previous one
        // started are dropped. The last activity launched is the screen.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) { // not the system's permission dialog
                activity = launch(next);
            }
        }

        String screen = activity.getClass().getSimpleName();
        System.out.println("The screen that shows: " + screen + ", saved as " + TestSupport.saveScreen(activity, screen));
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Runs what the activity posted, such as starting the next screen, before the caller reads
        // the queue.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
