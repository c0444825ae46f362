/*
 * Tests the start screen on a fixed 360x640dp xhdpi configuration with native graphics. A first
 * run must open InstallationActivity and close the start screen. A registered device must show one
 * grid cell per asset in the frames folder, and its two menu items must open the settings and
 * gallery screens. The case of denied permissions is handed to a TestSupport check with the start
 * screen's intent and its grid id.
 */
package in.rennolia.photoapp;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import settings.SettingsHelper;
import settings.SystemSettingsActivity;

import static in.rennolia.photoapp.TestSupport.application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    /**
     * Permissions are granted and settings are loaded before each test, because the start screen
     * reads both as it is created.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        SettingsHelper.init(application());
    }

    @Test
    public void firstRunOpensRegistration() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstallationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registeredDeviceShowsFramesAndMenu() throws Exception {
        // Unlike the first test, the device is set up as registered first, so the frame grid shows
        // instead of the registration screen.
        TestSupport.registered("http://127.0.0.1:1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        GridView grid = activity.findViewById(R.id.gridView);
        // The expected count comes from the assets themselves, so adding a frame file does not
        // break the test.
        assertEquals(application().getAssets().list("frames").length, grid.getAdapter().getCount());
        TestSupport.saveScreen(activity, "MainActivity");

        // getNextStartedActivity removes the intent it returns, so the gallery check below sees
        // only the second click's activity.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SystemSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_gallery);
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsAreToldAndCloseTheScreen() throws Exception {
        TestSupport.registered("http://127.0.0.1:1");
        TestSupport.deniedPermissionsCloseTheScreen(new Intent(application(), MainActivity.class), R.id.gridView);
    }
}
