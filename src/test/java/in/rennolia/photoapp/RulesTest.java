/*
 * Checks three rules that the screens rely on, each against real Android storage or a real HTTP
 * server. Settings staged with set are lost on reload unless commit ran first. A registration
 * reply other than 200 or 404 becomes an empty string. The file helpers return false on failure
 * instead of throwing.
 */
package in.rennolia.photoapp;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;

import in.rennolia.photoapp.network.DeviceRegistrar;
import in.rennolia.photoapp.utils.FileUtils;
import settings.SettingKey;
import settings.SettingsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the screens rest on: the settings store, the server's replies, the file helpers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void settingsReadAsANewInstallUntilCommitted() {
        // Fresh preferences: the first-run flag defaults to "true" and other keys read as "".
        SettingsHelper.init(TestSupport.application());
        assertEquals("true", SettingsHelper.settings.get(SettingKey.isRunningFirstTime));
        assertEquals("", SettingsHelper.settings.get(SettingKey.ServerUrl));

        SettingsHelper.settings.set(SettingKey.ServerUrl, "http://showroom.example.com");
        // init clears the staged values and reloads from preferences, so the uncommitted URL is
        // gone.
        SettingsHelper.init(TestSupport.application());
        assertEquals("", SettingsHelper.settings.get(SettingKey.ServerUrl));

        SettingsHelper.settings.set(SettingKey.ServerUrl, "http://showroom.example.com");
        // commit writes the staged URL, so the reload that follows finds it.
        SettingsHelper.settings.commit();
        SettingsHelper.init(TestSupport.application());
        assertEquals("http://showroom.example.com", SettingsHelper.settings.get(SettingKey.ServerUrl));
    }

    @Test
    public void registrationReplyIsEmptyUnlessTheServerAnswers() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // Status 500 with a length of -1 sends no body at all.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            TestSupport.registered("http://127.0.0.1:" + failing.getAddress().getPort());
            // 500 is neither 200 nor 404, so register returns the empty string.
            assertEquals("", new DeviceRegistrar().register());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void fileHelpersReportFailuresAsFalse() throws Exception {
        File folder = TestSupport.photoFolder();
        // A 4x4 JPEG filled with colour 0 is enough for a real file to copy and delete.
        File source = TestSupport.writeJpeg(new File(folder, "a.jpg"), 4, 4, 0);

        assertTrue(FileUtils.createDirectory(folder.getPath()));
        assertTrue(FileUtils.copy(source.getPath(), new File(folder, "b.jpg").getPath()));
        // Copying a file that does not exist reports false instead of throwing.
        assertFalse(FileUtils.copy(new File(folder, "missing.jpg").getPath(), new File(folder, "c.jpg").getPath()));
        assertTrue(FileUtils.delete(source.getPath()));
        // The second delete reports false because the first one already removed the file.
        assertFalse(FileUtils.delete(source.getPath()));
    }
}
