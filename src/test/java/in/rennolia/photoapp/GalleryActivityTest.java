/*
 * Checks that the gallery shows one grid cell per file. Two JPEGs written into the upload folder
 * under TestSupport.photoFolder must give an adapter count of 2.
 */
package in.rennolia.photoapp;

import android.graphics.Color;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

/** The photos that wait in the upload folder. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Test
    public void showsEachPhotoOfTheUploadFolder() throws Exception {
        File upload = new File(TestSupport.photoFolder(), "upload");
        TestSupport.writeJpeg(new File(upload, "1.jpg"), 40, 30, Color.RED);
        TestSupport.writeJpeg(new File(upload, "2.jpg"), 40, 30, Color.GREEN);

        // The gallery reads the folder only in onCreate, so the files must be written before the
        // activity is built.
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();

        assertEquals(2, ((GridView) activity.findViewById(R.id.gridView)).getAdapter().getCount());
    }
}
