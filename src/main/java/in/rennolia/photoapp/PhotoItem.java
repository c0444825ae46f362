/*
 * Holds one photo's bitmap and title, both set once by the constructor and then only read through
 * the two getters.
 */
package in.rennolia.photoapp;

import android.graphics.Bitmap;

public class PhotoItem {
    private Bitmap bitmap;
    private String title;

    public PhotoItem(Bitmap bitmap, String title) {

        this.bitmap = bitmap;
        this.title = title;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getTitle() {
        return title;
    }

}
