/*
 * Robolectric tests of SystemSettingsActivity, opened the way MainActivity's settings menu item
 * opens it, after a registration and a manager email have been stored. save taps a setting's
 * button, types into the dialog's first text field and taps the positive button. stored
 * re-initialises SettingsHelper with the activity before reading a key. The tests cover restarting
 * registration on a new key, ignoring empty or unchanged keys and URLs, email validation, denied
 * permissions, and which control closes the screen.
 */
package settings;

import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import in.rennolia.photoapp.MainActivity;
import in.rennolia.photoapp.R;
import in.rennolia.photoapp.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SystemSettingsActivityTest {

    private SystemSettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        TestSupport.registered("http://127.0.0.1:1");
        SettingsHelper.settings.set(SettingKey.ManagerEmail, "manager@showroom.in");
        // Committed like the values that registered writes, so the email is in the stored settings
        // before the screens start.
        SettingsHelper.settings.commit();
        // as the start screen's menu opens it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        activity = Robolectric.buildActivity(SystemSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the button, types the text into its dialog and taps Save; returns the dialog's field. */
    private EditText save(int button, String text) {
        activity.findViewById(button).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) TestSupport.latestDialog();
        // The dialog's field has no known id here, so the test walks the dialog's view tree and
        // takes the first EditText it finds.
        EditText input = TestSupport.findEditText(dialog.getWindow().getDecorView());
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        return input;
    }

    private String stored(SettingKey key) {
        SettingsHelper.init(activity);
        return SettingsHelper.settings.get(key);
    }

    @Test
    public void newServerKeyRestartsRegistration() throws Exception {
        TestSupport.saveScreen(activity, "SystemSettingsActivity");
        // A new key is stored, isRunningFirstTime is set back to true, and MainActivity is
        // started, so registration runs again.
        save(R.id.buttonServerKey, "new-key");

        assertEquals("new-key", stored(SettingKey.ServerKey));
        assertEquals("true", stored(SettingKey.isRunningFirstTime));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrSameKeyAndUrlAreNotSaved() {
        // None of these four saves changes anything. Empty values are rejected, and the upper-case
        // key and the URL with an upper-case scheme count as the values already stored, so the
        // comparison ignores case. The first-run flag stays false and no screen is started.
        save(R.id.buttonServerKey, "");
        save(R.id.buttonServerKey, TestSupport.KEY.toUpperCase());
        save(R.id.buttonServerUrl, "");
        save(R.id.buttonServerUrl, "HTTP://127.0.0.1:1");

        assertEquals(TestSupport.KEY, stored(SettingKey.ServerKey));
        assertEquals("http://127.0.0.1:1", stored(SettingKey.ServerUrl));
        assertEquals("false", stored(SettingKey.isRunningFirstTime));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void managerEmailIsValidatedAndMayBeCleared() {
        // An invalid address sets an error on the dialog's field and keeps the earlier email.
        EditText input = save(R.id.buttonManagerEmail, "not-an-email");
        assertEquals("Enter valid email id", input.getError().toString());
        assertEquals("manager@showroom.in", stored(SettingKey.ManagerEmail));

        // An empty email is accepted and clears the stored value.
        save(R.id.buttonManagerEmail, "");
        assertEquals("", stored(SettingKey.ManagerEmail));
    }

    @Test
    public void deniedPermissionsAreToldAndCloseTheScreen() throws Exception {
        TestSupport.deniedPermissionsCloseTheScreen(activity.getIntent(), R.id.buttonServerKey);
    }

    @Test
    public void onlyTheBackButtonCloses() {
        // The system Back press leaves the screen open; only buttonSettingsBack finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.buttonSettingsBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
