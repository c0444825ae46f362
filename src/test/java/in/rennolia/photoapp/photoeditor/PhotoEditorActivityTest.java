/*
 * Robolectric tests, with native graphics, drive PhotoEditorActivity over a 480×640 grey JPEG.
 * Helpers tap buttons, pick rows in the text-template dialog, pick items in the sticker and emoji
 * pages and the colour pickers, and draw strokes on the drawing view. Each helper idles the main
 * looper afterwards so that posted work lands. The checks count photoLayout's children, render
 * photoLayout to a bitmap, or decode the saved photo_cam.jpg and compare pixels with near. They
 * also check the intent that starts ShowHtmlOutputActivity.
 */
package in.rennolia.photoapp.photoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import in.rennolia.photoapp.R;
import in.rennolia.photoapp.ShowHtmlOutputActivity;
import in.rennolia.photoapp.TestSupport;

import static in.rennolia.photoapp.TestSupport.application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor adds text, stickers, emoji and strokes to the photo and saves it for the output screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoEditorActivityTest {

    /**
     * Mid grey is far from every picker colour used here, so near can tell the bare photo apart
     * from strokes and additions.
     */
    private static final int GREY = Color.rgb(128, 128, 128);

    private PhotoEditorActivity activity;
    private RelativeLayout photoLayout;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        File photo = TestSupport.writeJpeg(new File(TestSupport.photoFolder(), "camera_frame.jpg"), 480, 640, GREY);
        // as CameraActivity starts it
        Intent intent = new Intent(application(), PhotoEditorActivity.class)
                .putExtra("selectedImagePath", photo.getAbsolutePath());
        activity = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        // Runs the work that setup posted before the tests look up views.
        TestSupport.idle();
        // Before any edit, photoLayout holds exactly 2 children, which the undo and clear tests
        // check. Each addition is appended after them, starting at index 2.
        photoLayout = activity.findViewById(R.id.parent_image_rl);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    /** Taps Text and the template dialog's row; returns the popup's text field. */
    private EditText openTextPopup(int row) {
        tap(R.id.add_text_tv);
        ((AlertDialog) TestSupport.latestDialog()).getListView().performItemClick(null, row, row);
        TestSupport.idle();
        // The popup is found as the latest popup window the application shows, so only the most
        // recently opened one is reachable.
        return textPopup().getContentView().findViewById(R.id.add_text_edit_text);
    }

    private PopupWindow textPopup() {
        return shadowOf(application()).getLatestPopupWindow();
    }

    private static void tapItem(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so position
        // must be a row the list already shows. Otherwise this line throws a NullPointerException.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.idle();
    }

    private RecyclerView page(Class<? extends Fragment> page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                // Assumes the page fragment's root view is the RecyclerView itself; any other root
                // makes this cast fail.
                return (RecyclerView) fragment.getView();
            }
        }
        throw new AssertionError(page + " is not in the panel");
    }

    private void stroke(int fromX, int toX, int y) {
        View drawing = activity.findViewById(R.id.drawing_view);
        long time = SystemClock.uptimeMillis();
        drawing.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Draws a horizontal stroke: down at fromX, one move at the midpoint, up at toX. For
        // stroke(20, 400, 40), the points are (20,40), (210,40) and (400,40).
        drawing.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2f, y, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, y, 0));
        TestSupport.idle();
    }

    private Bitmap drawPhoto() {
        // photoLayout must already be laid out, because createBitmap throws when its width or
        // height is 0.
        Bitmap bitmap = Bitmap.createBitmap(photoLayout.getWidth(), photoLayout.getHeight(), Bitmap.Config.ARGB_8888);
        photoLayout.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean near(int expected, int actual) {
        // Allows a difference below 30 in each of red, green and blue and ignores alpha, because
        // JPEG compression shifts colours slightly.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 30
                && Math.abs(Color.green(expected) - Color.green(actual)) < 30
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 30;
    }

    @Test
    public void editsAreSavedForTheOutputScreen() throws Exception {
        EditText text = openTextPopup(1);
        text.setText("Hello");
        tapItem((RecyclerView) textPopup().getContentView().findViewById(R.id.add_text_color_picker_recycler_view), 3);
        textPopup().getContentView().findViewById(R.id.add_text_done_tv).performClick();
        tap(R.id.add_image_emoji_tv);
        tapItem(page(ImageFragment.class), 0);
        tapItem(page(EmojiFragment.class), 3);
        tap(R.id.add_pencil_tv);
        tapItem((RecyclerView) activity.findViewById(R.id.drawing_view_color_picker_recycler_view), 5);
        stroke(20, 400, 40);
        tap(R.id.done_drawing_tv);
        // The count is the 2 base children plus the text, the sticker and the emoji. The stroke
        // lives on the drawing view and adds no child.
        assertEquals(2 + 3, photoLayout.getChildCount());
        // The text was added first, so it sits right after the two base children.
        TextView added = (TextView) photoLayout.getChildAt(2);
        assertEquals("Hello", added.getText().toString());
        // Colour picker position 3 gives the text green_color_picker.
        assertEquals(activity.getResources().getColor(R.color.green_color_picker), added.getCurrentTextColor());
        TestSupport.saveScreen(activity, "PhotoEditorActivity");

        tap(R.id.go_to_next_screen_tv);
        // Advances the main looper clock by 2 seconds, so that delayed work posted by the Next
        // tap, such as saving and starting the next screen, also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Bitmap saved = BitmapFactory.decodeFile(new File(TestSupport.photoFolder(), "photo_cam.jpg").getPath());
        // Pixel (200,40) lies on the stroke row and must be close to red_color_picker, the colour
        // picked at position 5. Pixel (200,600) lies below every addition and must still be grey.
        assertTrue(near(activity.getResources().getColor(R.color.red_color_picker), saved.getPixel(200, 40)));
        assertTrue(near(GREY, saved.getPixel(200, 600)));
        // At least one addition covers the centre of the saved photo.
        assertTrue(!near(GREY, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowHtmlOutputActivity.class.getName(), next.getComponent().getClassName());
        // The output screen gets only a file name. photo_cam.jpg is the same name that
        // ShowHtmlOutputActivityTest places in the photo folder.
        assertEquals("photo_cam.jpg", next.getStringExtra("fileName"));
        TestSupport.saveScreen(Robolectric.buildActivity(ShowHtmlOutputActivity.class, next).setup().get(),
                "ShowHtmlOutputActivity");
    }

    @Test
    public void deniedPermissionsAreToldAndCloseTheEditor() throws Exception {
        TestSupport.deniedPermissionsCloseTheScreen(activity.getIntent(), R.id.parent_image_rl);
    }

    @Test
    public void templateRowFillsThePopupAndCustomLeavesItEmpty() {
        assertEquals("We welcome you to the acme family", openTextPopup(0).getText().toString());
        // The first popup is dismissed before the second one is opened.
        textPopup().dismiss();
        assertEquals("", openTextPopup(1).getText().toString());
    }

    @Test
    public void undoOfTheLastAdditionHidesUndo() {
        tap(R.id.add_image_emoji_tv);
        tapItem(page(ImageFragment.class), 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.undo_tv).getVisibility());

        // Undoing the only addition brings photoLayout back to its 2 base children and hides both
        // undo controls.
        tap(R.id.undo_tv);
        assertEquals(2, photoLayout.getChildCount());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.undo_tv).getVisibility());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.undo_text_tv).getVisibility());
    }

    @Test
    public void clearAllRemovesEveryAddition() {
        openTextPopup(0);
        textPopup().getContentView().findViewById(R.id.add_text_done_tv).performClick();
        tap(R.id.add_image_emoji_tv);
        tapItem(page(EmojiFragment.class), 0);
        tap(R.id.add_pencil_tv);
        stroke(20, 400, 40);
        tap(R.id.done_drawing_tv);

        tap(R.id.clear_all_tv);
        assertEquals(2, photoLayout.getChildCount());
        // Rendering after Clear all shows grey again on the stroke row, so Clear all also wipes
        // the strokes on the drawing view, not only the added children.
        assertTrue(near(GREY, drawPhoto().getPixel(200, 40)));
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.undo_tv).getVisibility());
    }
}
