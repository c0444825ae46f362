/*
 * Robolectric tests that drive MainActivity's frame grid into ShowFrameActivity and then into
 * CameraActivity, checking which frame path each step passes on. They also check ZoomableImageView
 * on its own: how it fits a bitmap and when a touch counts as a tap. pick runs the whole flow and
 * returns the camera intent, so the first two tests only compare its Frame_Id extra.
 */
package in.rennolia.photoapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tapped frame is previewed, and a tap on the preview opens the camera with it. */
@RunWith(RobolectricTestRunner.class)
public class ShowFrameActivityTest {

    /** Taps the grid's entry for frame and then the preview; returns the intent that starts the camera. */
    private Intent pick(String frame) throws Exception {
        TestSupport.grantPermissions();
        // registered leaves isRunningFirstTime set to false. No server is started in this class,
        // so the URL only fills the setting.
        TestSupport.registered("http://127.0.0.1:1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.gridView);
        // Clicks every entry whose title equals frame. If no entry matches, nothing starts, and
        // getNextStartedActivity gives null, so the next assertion throws a NullPointerException.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((PhotoItem) grid.getAdapter().getItem(i)).getTitle().equals(frame)) {
                grid.performItemClick(null, i, i);
            }
        }
        Intent preview = shadowOf(main).getNextStartedActivity();
        // The preview is told which frame to show through filePath, which holds the grid title
        // itself.
        assertEquals(frame, preview.getStringExtra("filePath"));

        ShowFrameActivity activity = Robolectric.buildActivity(ShowFrameActivity.class, preview).setup().get();
        ZoomableImageView image = activity.findViewById(R.id.image);
        assertNotNull(image.getDrawable());
        image.performClick();
        // One tap on the preview both closes it and starts the camera.
        assertTrue(activity.isFinishing());
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        return camera;
    }

    @Test
    public void frameGoesToTheCamera() throws Exception {
        assertEquals("frames/frame_red.png", pick("frames/frame_red.png").getStringExtra("Frame_Id"));
    }

    @Test
    public void noFrameEntryPassesTheEmptyFrame() throws Exception {
        // The no-frame grid entry frames/nof.jpg does not pass its own path. The camera gets
        // noframe.png instead.
        assertEquals("noframe.png", pick("frames/nof.jpg").getStringExtra("Frame_Id"));
    }

    @Test
    public void zoomableImageFitsTheBitmapInTheMiddle() {
        ZoomableImageView view = new ZoomableImageView(TestSupport.application(), null);
        view.setImageBitmap(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
        // Only measure runs, with no layout pass, so the fit is computed during measuring. For
        // example, scale = min(1080/2000, 1920/1000) = 0.54, which makes the content 1080×540. It
        // is then centred: offsetX = (1080−1080)/2 = 0 and offsetY = (1920−540)/2 = 690.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));

        assertEquals(0f, view.offsetX, 0.01f);
        assertEquals(690f, view.offsetY, 0.01f);
        assertEquals(1080f, view.contentWidth, 0.01f);
        assertEquals(540f, view.contentHeight, 0.01f);
    }

    @Test
    public void onlyATouchThatStaysPutIsATap() {
        ZoomableImageView view = new ZoomableImageView(TestSupport.application(), null);
        final List<View> taps = new ArrayList<>();
        view.setOnClickListener(taps::add);

        // A slip of (2,1) px between down and up still counts as a tap, but a slip of (3,0) does
        // not. The tap tolerance therefore lies between about 2.24 px and 3 px.
        touch(view, 100, 100, 102, 101);
        assertEquals(1, taps.size());
        touch(view, 100, 100, 103, 100);
        assertEquals(1, taps.size());
    }

    private static void touch(View view, float downX, float downY, float upX, float upY) {
        // Both events share the same down time, and the up comes 50 ms later.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, downX, downY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, upX, upY, 0));
    }
}
