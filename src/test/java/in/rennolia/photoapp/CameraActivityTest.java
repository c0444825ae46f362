package in.rennolia.photoapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import in.rennolia.photoapp.photoeditor.PhotoEditorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo that the camera app takes gets the chosen frame and goes to the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    private CameraActivity activity;

    /**
     * FileProvider keeps its roots in a static cache, and each test here has an external storage
     * folder of its own; on a device that folder never changes.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The field is private to the support library and reached by its name, sCache. Renaming it
        // there breaks this setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Starts the camera screen as the frame preview does; returns the capture request to the camera app. */
    private Intent capture(String frame) {
        Intent intent = new Intent(TestSupport.application(), CameraActivity.class).putExtra("Frame_Id", frame);
        activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // The capture request must be the first activity the screen starts.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        return request;
    }

    @Test
    public void framesThePhotoForTheEditor() throws Exception {
        // The frame name is an asset path and must exist under the test's assets.
        Intent request = capture("frames/frame_blue.png");

        // the camera app writes its photo where it was asked to
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A plain green 600x800 photo, so any colour change can only come from the frame.
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Delivers the result to onActivityResult under the same request code.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
        Bitmap framed = BitmapFactory.decodeFile(editor.getStringExtra("selectedImagePath"));
        // The framed photo keeps the photo's size, not the frame's.
        assertEquals(600, framed.getWidth());
        assertEquals(800, framed.getHeight());
        // The test expects opaque blue near the left edge at (10, 400). At the centre, (300, 400),
        // the frame is expected to let the green photo show through.
        assertColor(0x1565C0, framed.getPixel(10, 400));
        assertColor(Color.GREEN, framed.getPixel(300, 400));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledCaptureGoesBack() {
        // This asset is never opened, because a cancelled capture skips the framing.
        Intent request = capture("noframe.png");
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    private static void assertColor(int expected, int actual) {
        // JPEG is lossy, so each channel only has to come within 12 of the expected value.
        assertTrue(String.format("#%06X is not near #%06X", actual & 0xFFFFFF, expected & 0xFFFFFF),
                Math.abs(Color.red(expected) - Color.red(actual)) < 12
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }
}
