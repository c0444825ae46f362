/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable: the served library needs Android's native code,
 * which Robolectric can't load. This one shows the GIF's first frame and does not animate, so the
 * loop count is kept but has nothing to repeat.
 */
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    private int loopCount;

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        super(firstFrame(assets, assetName));
    }

    private static Bitmap firstFrame(AssetManager assets, String assetName) throws IOException {
        try (InputStream in = assets.open(assetName)) {
            // Any image that BitmapFactory can read is accepted in this stub, whereas the library
            // accepts only GIF data.
            Bitmap frame = BitmapFactory.decodeStream(in);
            if (frame == null) {
                throw new IOException("Not an image: " + assetName);
            }
            return frame;
        }
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }
}
