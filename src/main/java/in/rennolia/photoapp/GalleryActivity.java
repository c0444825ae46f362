package in.rennolia.photoapp;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;

/**
 * The photos kept in the upload folder, those that have not reached the server yet, in the same
 * grid as the frames of MainActivity.
 */
public class GalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This reuses MainActivity's layout, so the grid has the same gridView id and cell layout.
        setContentView(R.layout.activity_main);

        ArrayList<PhotoItem> photos = new ArrayList<>();
        File[] files = new File(Environment.getExternalStorageDirectory() + File.separator + "XM"
                + File.separator + "photoapp" + File.separator + "upload").listFiles();
        // listFiles returns null when the folder is missing or cannot be read. The grid then stays
        // empty.
        if (files != null) {
            for (File file : files) {
                // Each file is decoded at full size and labelled with its file name. The order is
                // whatever listFiles returns.
                photos.add(new PhotoItem(BitmapFactory.decodeFile(file.getAbsolutePath()), file.getName()));
            }
        }
        GridView gridView = findViewById(R.id.gridView);
        gridView.setAdapter(new PhotoListAdapter(this, R.layout.grid_item_layout, photos));
    }
}
