/*
 * Runs a one-shot capture flow. onCreate asks the camera app to write a JPEG to camera.jpg in the
 * app's photo folder through a FileProvider content URI. After a successful capture,
 * onActivityResult decodes that file, stretches the frame asset over it, writes camera_frame.jpg
 * and opens PhotoEditorActivity with that path. The folder path is computed once in onCreate and
 * kept in imageDirectory for onActivityResult, so the file names used in both places must stay
 * matched. The activity finishes after the capture result whether the capture was cancelled,
 * framed or failed to frame.
 */
package in.rennolia.photoapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import in.rennolia.photoapp.logging.Logger;
import in.rennolia.photoapp.photoeditor.PhotoEditorActivity;
import in.rennolia.photoapp.utils.FileUtils;

/**
 * Has the device's camera app take a photo, draws the frame asset named by the "Frame_Id" extra
 * over the whole photo and hands the result to the editor. A cancelled capture returns to the grid.
 */
public class CameraActivity extends Activity {

    /**
     * Request code that onActivityResult checks, so that only this capture's result is framed.
     */
    private static final int CAPTURE_REQUEST = 1;

    private String imageDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GalleryActivity reads the upload subfolder of this same base folder.
        imageDirectory = Environment.getExternalStorageDirectory() + File.separator + "XM" + File.separator + "photoapp";
        try {
            // The folder has to exist before the camera app can write camera.jpg into it.
            FileUtils.createDirectory(imageDirectory);
            // getUriForFile throws when no provider with this authority covers the folder; the
            // catch below then logs and closes the screen.
            Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                    new File(imageDirectory, "camera.jpg"));
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Without this grant the camera app could not write through the content URI.
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(captureIntent, CAPTURE_REQUEST);
        } catch (Exception e) {
            Logger.AppLogger.error("Unable to start the camera ", e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture skips framing and falls through to finish, which returns to the
        // grid.
        if (requestCode == CAPTURE_REQUEST && resultCode == RESULT_OK) {
            try {
                String framedPath = imageDirectory + File.separator + "camera_frame.jpg";
                saveFramedPhoto(imageDirectory + File.separator + "camera.jpg",
                        getIntent().getStringExtra("Frame_Id"), framedPath);
                Intent editorIntent = new Intent(this, PhotoEditorActivity.class);
                editorIntent.putExtra("selectedImagePath", framedPath);
                startActivity(editorIntent);
            } catch (Exception e) {
                Logger.AppLogger.error("Unable to put the frame on the photo ", e);
            }
        }
        // Runs after every result, so the camera screen never stays under the editor.
        finish();
    }

    /**
     * Scales the frame to the photo's size, draws it over the photo and saves the result as a JPEG.
     */
    private void saveFramedPhoto(String photoPath, String frameAsset, String framedPath) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A Canvas can only draw into a mutable bitmap, so the photo must be decoded mutable for
        // the drawing below to work in place.
        options.inMutable = true;
        Bitmap photo = BitmapFactory.decodeFile(photoPath, options);
        InputStream frameStream = getAssets().open(frameAsset);
        Bitmap frame = BitmapFactory.decodeStream(frameStream);
        frameStream.close();
        // The null source rect takes the whole frame and the destination rect is the photo's full
        // size, so the frame is stretched: a 600x800 photo gets the frame scaled to 600x800.
        // Opaque frame pixels cover the photo, and transparent ones let it show through.
        new Canvas(photo).drawBitmap(frame, null, new Rect(0, 0, photo.getWidth(), photo.getHeight()), null);
        OutputStream out = new FileOutputStream(framedPath);
        // Quality 100 keeps JPEG loss low; the framed photo is encoded a second time after the
        // camera's own encoding.
        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }
}
