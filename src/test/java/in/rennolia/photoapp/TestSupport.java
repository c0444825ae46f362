package in.rennolia.photoapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import in.rennolia.photoapp.utils.PermissionHelper;
import settings.SettingKey;
import settings.SettingsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the host's part (permissions, looper, screens) and the app's settings and folders. */
public final class TestSupport {

    public static final String KEY = "booth-key";
    public static final String SHOWROOM = "SR-7";

    private TestSupport() {
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** As a user who tapped Allow on every permission the manifest asks for. */
    public static void grantPermissions() throws Exception {
        // Grants exactly the list PermissionHelper returns; any other permission stays as it was.
        shadowOf(application()).grantPermissions(PermissionHelper.getRequestedPermissions(application()));
    }

    /**
     * Starts the activity on a fresh install and answers its permission request with Deny, once
     * as a user who may be asked again and once with "don't ask again" (no rationale then): the
     * screen is not built (no viewId), the user is told, and it closes.
     */
    public static void deniedPermissionsCloseTheScreen(Intent intent, int viewId) throws Exception {
        for (boolean askAgain : new boolean[]{true, false}) {
            // Cleared each round so the activity starts as on a fresh install and asks again.
            PermissionHelper.granted = false;
            shadowOf(application()).denyPermissions(PermissionHelper.getRequestedPermissions(application()));
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // This is null if the activity asked for nothing, and the next line then throws.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                // A rationale of true reads as a plain Deny; false reads as Deny with "don't ask
                // again".
                shadowOf(application().getPackageManager())
                        .setShouldShowRequestPermissionRationale(request.requestedPermissions[i], askAgain);
                results[i] = PackageManager.PERMISSION_DENIED;
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            // Runs what the result handler posted, such as the toast and the finish.
            idle();

            assertNull(activity.findViewById(viewId));
            assertTrue(activity.isFinishing());
            assertEquals("Permissions are required to use this app", ShadowToast.getTextOfLatestToast());
        }
    }

    /** The settings as a registration with the server at serverUrl leaves them. */
    public static void registered(String serverUrl) {
        // Must run before any set, because it sets up SettingsHelper.settings.
        SettingsHelper.init(application());
        SettingsHelper.settings.set(SettingKey.isRunningFirstTime, "false");
        SettingsHelper.settings.set(SettingKey.ServerUrl, serverUrl);
        SettingsHelper.settings.set(SettingKey.UserName, "booth1");
        SettingsHelper.settings.set(SettingKey.ServerKey, KEY);
        SettingsHelper.settings.set(SettingKey.ShowRoomId, SHOWROOM);
        // Committed so that activities built after this read these values.
        SettingsHelper.settings.commit();
    }

    /** XM/photoapp under the external storage, where the app keeps its photos. */
    public static File photoFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "XM/photoapp");
        folder.mkdirs();
        return folder;
    }

    public static File writeJpeg(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG keeps no alpha, so only opaque colors come back as written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog latestDialog() {
        // The looper runs first, so a dialog posted to it has been shown.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** "Title / message" of the alert dialog that shows. */
    public static String shownAlert() {
        Dialog dialog = latestDialog();
        // If no dialog was ever shown, dialog is null and this line throws.
        if (!dialog.isShowing()) {
            // Gives assertEquals readable text instead of a failed lookup in a hidden dialog.
            return "nothing shows";
        }
        // The title view has appcompat's id, which the support AlertDialog uses. The message uses
        // the platform's id.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + " / "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /**
     * Searches depth first in child order. The first EditText found wins, and the result is null
     * if there is none.
     */
    public static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Saves what the activity's window shows as target/screens/NAME.png (real pixels under NATIVE graphics). */
    public static File saveScreen(Activity activity, String name) throws IOException {
        idle();
        View root = activity.getWindow().getDecorView();
        // A window that is not yet laid out has a width or height of 0, and createBitmap then
        // throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under mvn.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
