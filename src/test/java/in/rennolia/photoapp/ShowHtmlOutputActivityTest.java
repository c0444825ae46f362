/*
 * Robolectric tests of the upload button on ShowHtmlOutputActivity, run against a real PhotoServer
 * on a local port. Each test writes a blue JPEG named photo_cam.jpg, starts the activity as the
 * editor would, taps upload and runs the main looper. It then checks three things: what the server
 * stored in a temp folder, what is left of the photo and of its upload subfolder, and which toast
 * or alert appears. AsyncTasks run inline, so all the upload work is done by the time upload()
 * returns.
 */
package in.rennolia.photoapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import in.rennolia.photoapp.network.UploadPhotoTask;
import server.PhotoServer;
import settings.SettingKey;
import settings.SettingsHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The output screen uploads the edited photo to the showroom server. */
@RunWith(RobolectricTestRunner.class)
public class ShowHtmlOutputActivityTest {

    private HttpServer server;
    private Path received;
    private File photo;
    private File uploadFolder;
    private ShowHtmlOutputActivity activity;

    @Before
    public void setUp() throws Exception {
        received = Files.createTempDirectory("received");
        server = PhotoServer.start(0, TestSupport.KEY, TestSupport.SHOWROOM, received);
        // Each AsyncTask runs on the calling thread instead of a background executor. Without
        // this, the assertions would run before the upload finished.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestSupport.grantPermissions();
        TestSupport.registered("http://127.0.0.1:" + server.getAddress().getPort());
        photo = TestSupport.writeJpeg(new File(TestSupport.photoFolder(), "photo_cam.jpg"), 60, 80, Color.BLUE);
        uploadFolder = new File(TestSupport.photoFolder(), "upload");
        // as the editor starts it
        Intent intent = new Intent(TestSupport.application(), ShowHtmlOutputActivity.class).putExtra("fileName", "photo_cam.jpg");
        activity = Robolectric.buildActivity(ShowHtmlOutputActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down at once, without waiting for open exchanges to end.
        server.stop(0);
    }

    private void upload() {
        activity.findViewById(R.id.uploadToSignage).performClick();
        TestSupport.idle();
    }

    @Test
    public void uploadsThePhoto() throws Exception {
        upload();

        File[] stored = received.toFile().listFiles();
        assertEquals(1, stored.length);
        // The first two bytes are compared with FF D8, the JPEG start-of-image marker, so a file
        // that is not a JPEG fails here.
        byte[] start = java.util.Arrays.copyOf(Files.readAllBytes(stored[0].toPath()), 2);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, start);
        // After a successful upload, the photo is gone from the photo folder and the upload folder
        // is empty.
        assertFalse(photo.exists());
        assertEquals(0, uploadFolder.listFiles().length);
        assertEquals("Photo uploaded", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedCopyToTheUploadFolderKeepsThePhoto() throws Exception {
        Files.write(uploadFolder.toPath(), new byte[0]); // a file where the folder goes: the copy fails
        upload();

        assertTrue(photo.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFileThatIsNoImageDoesNotStopTheOthers() throws Exception {
        // 1.jpg holds text, not an image, and is listed before the good file. The test proves that
        // uploadFiles skips it, still reports true, sends only 2.jpg, and leaves the broken file
        // on disk.
        File broken = new File(uploadFolder, "1.jpg");
        uploadFolder.mkdirs();
        Files.write(broken.toPath(), "not a photo".getBytes());
        File next = TestSupport.writeJpeg(new File(uploadFolder, "2.jpg"), 60, 80, Color.BLUE);

        assertTrue(new UploadPhotoTask(activity, 2).uploadFiles(new File[]{broken, next}));
        assertEquals(1, received.toFile().listFiles().length);
        assertTrue(broken.exists());
    }

    @Test
    public void deniedPermissionsAreToldAndCloseTheScreen() throws Exception {
        TestSupport.deniedPermissionsCloseTheScreen(activity.getIntent(), R.id.uploadToSignage);
    }

    @Test
    public void refusedUploadKeepsThePhotoForLater() {
        // The server was started with a different key, so it refuses the upload. The alert
        // appears, the photo waits in the upload folder, and the server stores nothing.
        SettingsHelper.settings.set(SettingKey.ServerKey, "old-key");
        upload();

        assertEquals("Upload Failed / Saving photo to gallery", TestSupport.shownAlert());
        assertEquals(1, uploadFolder.listFiles().length);
        assertEquals(0, received.toFile().listFiles().length);
    }

    @Test
    public void missingSettingsSendNothing() {
        // With an empty showroom id, nothing reaches the server, but the photo is still moved into
        // the upload folder.
        SettingsHelper.settings.set(SettingKey.ShowRoomId, "");
        upload();

        assertEquals(0, received.toFile().listFiles().length);
        assertEquals(1, uploadFolder.listFiles().length);
    }

    @Test
    public void noNetworkShowsTheDialog() {
        // A null active network counts as no connection. The dialog appears and the photo stays
        // where it was.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        upload();

        assertEquals("Network not available / Please enable mobile data.", TestSupport.shownAlert());
        assertTrue(photo.exists());
    }
}
