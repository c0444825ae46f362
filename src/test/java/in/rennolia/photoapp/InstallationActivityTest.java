/*
 * Drives the registration screen against a local PhotoServer. setUp starts the server on a free
 * port, makes AsyncTasks run at once on the calling thread and loads the settings. It then reaches
 * InstallationActivity the way a first run does, through the intent that MainActivity starts. Each
 * test fills the three fields through register and clicks the button. It then reads the error
 * views, the stored settings or the next started activity. The cases are success, field
 * validation, two kinds of server refusal and a missing network.
 */
package in.rennolia.photoapp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;

import server.PhotoServer;
import settings.SettingKey;
import settings.SettingsHelper;

import static in.rennolia.photoapp.TestSupport.application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering the device with the showroom server. */
@RunWith(RobolectricTestRunner.class)
public class InstallationActivityTest {

    /**
     * Stopped in tearDown so that each test gets a server of its own.
     */
    private HttpServer server;
    private String serverUrl;
    private InstallationActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; serverUrl below is built from the port
        // actually bound.
        server = PhotoServer.start(0, TestSupport.KEY, TestSupport.SHOWROOM, Files.createTempDirectory("photos"));
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // Running AsyncTasks inline means the registration request is finished when the click
        // returns, before any assertion reads the screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestSupport.grantPermissions();
        // Settings must be loaded before MainActivity reads the first-run flag, which is unset
        // here and reads as "true".
        SettingsHelper.init(application());
        // a first run: MainActivity opens the registration screen
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building from MainActivity's started intent also checks that a first run leads to this
        // screen.
        activity = Robolectric.buildActivity(InstallationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void register(String url, String userName, String key) {
        ((EditText) activity.findViewById(R.id.editServerURL)).setText(url);
        ((EditText) activity.findViewById(R.id.editUserName)).setText(userName);
        ((EditText) activity.findViewById(R.id.editServerKey)).setText(key);
        activity.findViewById(R.id.registerButton).performClick();
        TestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void registersWithTheServer() {
        register(serverUrl, "booth1", TestSupport.KEY);

        // Reloading from SharedPreferences shows that the values were committed, not just staged
        // in memory.
        SettingsHelper.init(application());
        assertEquals(TestSupport.SHOWROOM, SettingsHelper.settings.get(SettingKey.ShowRoomId));
        assertEquals("false", SettingsHelper.settings.get(SettingKey.isRunningFirstTime));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fieldsAreValidatedBeforeAnyRequest() {
        // Empty URL and key fields both give "*Required Field", and a one-letter user name is
        // rejected.
        register("", "a", "");
        assertEquals("*Required Field", text(R.id.urlError));
        assertEquals("*Invalid User Name", text(R.id.userNameError));
        assertEquals("*Required Field", text(R.id.serverKeyError));

        // A text without URL form gets its own message, and a user name with a space is rejected.
        // A valid key keeps its error hidden.
        register("not a url", "john doe", TestSupport.KEY);
        assertEquals("*Please Enter Valid URL", text(R.id.urlError));
        assertEquals("*Invalid User Name", text(R.id.userNameError));
        assertEquals(View.GONE, activity.findViewById(R.id.serverKeyError).getVisibility());

        // A 41-character user name is rejected on its own while the URL error stays hidden. None
        // of the three attempts starts another screen.
        register(serverUrl, "a1234567890123456789012345678901234567890", TestSupport.KEY);
        assertEquals("*Invalid User Name", text(R.id.userNameError));
        assertEquals(View.GONE, activity.findViewById(R.id.urlError).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serverRefusalsAreShown() {
        // A wrong key gets its own message, and the soapError view becomes visible.
        register(serverUrl, "booth1", "wrong-key");
        assertEquals("Invalid server key", text(R.id.errorMessage));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.soapError).getVisibility());

        // A URL with an extra path segment is reported as an invalid server URL. The first-run
        // flag stays "true", so the device still counts as unregistered.
        register(serverUrl + "/elsewhere", "booth1", TestSupport.KEY);
        assertEquals("Invalid server URL.", text(R.id.errorMessage));
        assertEquals("true", SettingsHelper.settings.get(SettingKey.isRunningFirstTime));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noNetworkShowsTheDialog() {
        // With no active network the screen sees no connection and shows an alert instead of
        // registering.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        register(serverUrl, "booth1", TestSupport.KEY);

        assertEquals("Network not available / Please enable mobile data.", TestSupport.shownAlert());
        // The screen stays open so the user can retry after enabling data.
        assertFalse(activity.isFinishing());
    }
}
