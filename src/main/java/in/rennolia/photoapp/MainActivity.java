/*
 * Entry screen of the photo app. On the first run it hands off to InstallationActivity. Otherwise
 * it shows a grid of frame images decoded from the "frames" asset folder, and a tap opens
 * ShowFrameActivity with the chosen asset path. On API 23 and up, init runs only after
 * checkPermissions or onRequestPermissionsResult finds every permission granted. init also creates
 * the Handler that onSystemUiVisibilityChange uses to hide the system bars again 4 seconds after
 * they appear.
 */
package in.rennolia.photoapp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import in.rennolia.photoapp.logging.Logger;
import in.rennolia.photoapp.utils.PermissionHelper;
import settings.SettingKey;
import settings.SettingsHelper;
import settings.SystemSettingsActivity;

public class MainActivity extends AppCompatActivity implements View.OnSystemUiVisibilityChangeListener
{

    private PhotoListAdapter adapter;
    private Handler handler;
    private GridView gridView;

    private void init(){

        // Settings must be loaded before any SettingsHelper.settings lookup below, including the
        // first-run check.
        SettingsHelper.init(this);

        Logger.AppLogger.info("isRunningFirstTime "+ (SettingsHelper.settings.get(SettingKey.isRunningFirstTime).equalsIgnoreCase("true")));
        // The first-run flag is stored as a string and compared case-insensitively, so "TRUE" also
        // counts. When it is set, this activity finishes without ever setting a layout.
        if (SettingsHelper.settings.get(SettingKey.isRunningFirstTime).equalsIgnoreCase("true")) {
            Logger.AppLogger.info("Running first time starting Installation Activity");
            startActivity(new Intent(MainActivity.this, InstallationActivity.class));
            MainActivity.this.finish();
        }

         else if (!SettingsHelper.settings.get(SettingKey.isRunningFirstTime).equalsIgnoreCase("true")) {

            // The layout is inflated only on the normal path, so the first-run path never builds
            // the grid.
            setContentView(R.layout.activity_main);

            try {
                gridView = findViewById(R.id.gridView);
                // loadFrames decodes every asset bitmap on the calling thread before the adapter
                // exists. An empty folder gives an empty grid.
                adapter = new PhotoListAdapter(this, R.layout.grid_item_layout, loadFrames());
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Get item at position
                        PhotoItem item = (PhotoItem) parent.getItemAtPosition(position);

                        // Pass image path to ShowFrameActivity
                        Intent intent = new Intent(MainActivity.this, ShowFrameActivity.class);
                        // The "filePath" key must match the one ShowFrameActivity reads. The title
                        // is the asset path that loadFrames built, e.g. "frames/a.png".
                        intent.putExtra("filePath", item.getTitle()); // Here we pass the image filePath
                        startActivity(intent);
                    }
                });

            } catch (Exception e) {
                Logger.AppLogger.error("Error in init() ",e);
            }


            try {
                // The handler is created only here. If init never reaches this line, handler stays
                // null, and onSystemUiVisibilityChange's calls on it fall into its catch.
                handler = new Handler();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // This registers this activity as the visibility listener, which starts the
                // 4-second re-hide cycle.
                setupImmersiveMode();

                // The bar colour setters exist only from API 21, so older devices keep their
                // default bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.transparent_black));
                    getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.transparent_black));
                }
            } catch (Exception e) {
                Logger.AppLogger.warn("Exception in setting flag ");
            }
        }
        else{
            MainActivity.this.finish();
        }
    }

    /**
     * Either shows the permission dialog, whose result comes back in onRequestPermissionsResult,
     * or goes straight to init when every requested permission is already held.
     */
    private void checkPermissions() {
        try {
            String[] requestedPermissions = PermissionHelper.getRequestedPermissions(this);
            if (!PermissionHelper.checkPermissions(this, requestedPermissions)) {
                PermissionHelper.askPermissions(this);
            } else {
                Logger.AppLogger.info("checkPermissions, Calling init()");
                init(); // Call init(), when all permissions granted
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.AppLogger.error("Error while checking permissions", e);
        }

    }

    // Setting Immersive mode
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void setupImmersiveMode() {
        // Below KitKat nothing is hidden and no listener is registered, so the re-hide timer is
        // never scheduled there.
        try {
            Logger.AppLogger.debug("Setting up immersive mode");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                hideSystemUi();
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
            }
        } catch (Exception e) {
            Logger.AppLogger.error("Unable to hide navigation bar. ", e);
        }
    }

    // Creating the Runnable to Hide the status bar controls (auto-hide)
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.AppLogger.info("hiding ......");
            hideSystemUi();
        }
    };

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void hideSystemUi() {
        // Plain IMMERSIVE, not the sticky variant: a swipe brings the bars back and clears
        // FULLSCREEN, which onSystemUiVisibilityChange answers by scheduling hideRunnable again.
        final int flags =
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;

        try {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        } catch (Exception e) {
            Logger.AppLogger.error("Exception in hiding controlls : " , e);
        }
    }

    /**
     * Builds one PhotoItem per entry in the "frames" asset folder, in the order the asset list
     * returns them.
     */
    private ArrayList<PhotoItem> loadFrames() {

        ArrayList<PhotoItem> frames = new ArrayList<>();
        Bitmap bitmap = null;


        try {
            String[] files = getAssets().list("frames");

            for (int index = 0; index < files.length; index++) {
                // try-with-resources closes each stream even when decoding fails. An IOException
                // skips only that file, so the rest still load.
                try (InputStream frame = getAssets().open("frames/" + files[index])) {
                    bitmap = BitmapFactory.decodeStream(frame);
                    // The stored title keeps the "frames/" prefix so it can be passed straight to
                    // AssetManager.open later. If decodeStream cannot decode a file it returns
                    // null, and that null bitmap is still added.
                    frames.add(new PhotoItem(bitmap, "frames/" + files[index]));

                } catch (IOException e) {
                    Logger.AppLogger.error("Error while disposing bitmaps in main activity ",e);
                }
            }

        } catch (Exception e) {
            // Any other failure, such as listing the folder, ends the loop; the frames collected
            // so far are still returned.
            Logger.AppLogger.error("Error while getting frames : " , e);
        }

        return frames;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runtime permissions exist only from API 23, so older devices go straight to init.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The granted flag is static, so once set by onRequestPermissionsResult it lets later
            // instances in the same process skip the check.
            if (!PermissionHelper.granted) {
                checkPermissions();
            } else {
                Logger.AppLogger.info("onResume !HAS_ALL_PERMISSIONS, Calling init");
                init(); // Call init() when permissions were already granted
            }
        } else {
            Logger.AppLogger.info("onResume !HAS_ALL_PERMISSIONS, Calling init");
            init(); // Call init() on API levels below 23
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.selfie_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (handler != null) {
                Logger.AppLogger.info("Main activity on destroy");
                // Drops a pending hide task so it cannot run against a destroyed window. Clearing
                // handler afterwards makes later visibility callbacks fall into their catch.
                handler.removeCallbacks(hideRunnable);
                handler = null;
            }

        } catch (Exception e) {
            Logger.AppLogger.error("Error in destroy of Main activity ", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {

            Logger.AppLogger.debug("On new Intent call installation activity if URL changed");
            // When a new intent reaches this instance and the first-run flag reads "true" again,
            // installation starts over and this instance finishes.
            if (SettingsHelper.settings.get(SettingKey.isRunningFirstTime).equalsIgnoreCase("true")) {
                Logger.AppLogger.info("Running first time starting Installation Activity");
                startActivity(new Intent(MainActivity.this, InstallationActivity.class));
                MainActivity.this.finish();
            }
        }
        catch(Exception e) {
            Logger.AppLogger.debug("Exception On calling installation activity from setting if URL changed");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        try {
            //noinspection SimplifiableIfStatement
            if (id == R.id.action_settings) {
                // The two ids are checked independently, and super still decides the returned
                // value for every item.
                startActivity(new Intent(MainActivity.this, SystemSettingsActivity.class));
            }

            if (id == R.id.action_gallery) {
                startActivity(new Intent(MainActivity.this, GalleryActivity.class));
            }
        } catch (Exception e) {
            Logger.AppLogger.error("Error in onOptionsItemSelected" , e);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled; results for any other code are ignored.
        if (requestCode == 1) {
            try {
                // An empty result array, as when the request is interrupted, does nothing: init is
                // not called and the activity stays open without a layout.
                if (grantResults.length > 0) {
                    List<Integer> deniedIndexes = new ArrayList<>();
                    for (int index = 0; index < permissions.length; index++) {
                        // Every permission the user denied is collected, whether or not it may be
                        // asked for again. Initialisation goes ahead only when none was denied.
                        if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                            deniedIndexes.add(index);
                        }
                    }
                    boolean permissionGranted = true;
                    int size = deniedIndexes.size();
                    if (size == 0) {
                        PermissionHelper.granted = true;
                        Logger.AppLogger.info("Permission Granted , Calling init()");
                        init();
                    } else {
                        // Trace with grants [GRANTED, DENIED]: deniedIndexes is [1], the first
                        // pass sets permissionGranted to false, and the loop stops.
                        for (int j = 0; j < size && permissionGranted; j++) {
                            permissionGranted = (grantResults[deniedIndexes.get(j)] == PackageManager.PERMISSION_GRANTED);
                        }
                        // Without its permissions the screen can't be built, so the user is told
                        // and it closes instead of staying blank.
                        if (!permissionGranted) {
                            Toast.makeText(this, "Permissions are required to use this app", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.AppLogger.error("Error in onRequestPermission ", e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * handler is null if init never ran or onDestroy already cleared it. The resulting
     * NullPointerException is swallowed by the catch.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // If system UI auto-hides, then auto hide status bar controls after 4 secs
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            // Removing before posting keeps at most one hide task pending, so repeated bar reveals
            // restart the 4-second countdown rather than stacking tasks.
            try {
                // Removing any pending hide task
                handler.removeCallbacks(hideRunnable);
                // Scheduling a new hide task to run after 4 sec
                handler.postDelayed(hideRunnable, 4000);
            } catch (Exception e) {
                Logger.AppLogger.error("Exception in setting immersive mode ", e);
            }
        }
    }
}
