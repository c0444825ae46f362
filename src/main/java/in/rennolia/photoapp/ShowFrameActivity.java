/*
 * Full-screen preview of one frame image chosen in MainActivity. onCreate opens the asset path
 * from the "filePath" extra into an ImageView and shows a hint toast. A tap on the image starts
 * CameraActivity with a "Frame_Id" extra and closes this screen. Like MainActivity it hides the
 * system bars, here with the sticky immersive flag, and a Handler re-hides them 4 seconds after
 * they reappear; onResume and onDestroy keep that cycle in step with the lifecycle.
 */
package in.rennolia.photoapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import in.rennolia.photoapp.logging.Logger;

public class ShowFrameActivity extends Activity implements View.OnSystemUiVisibilityChangeListener {


    private ImageView imageView = null;
    private Handler handler;


    // Setting Immersive mode
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void setupImmersiveMode() {
        try {
            Logger.AppLogger.info("Setting up immersive mode");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                hideSystemUi();
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // On API 14 to 18 only the navigation bar is hidden and no listener is registered,
                // so it is not hidden again automatically.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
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
        // The sticky variant differs from MainActivity's plain IMMERSIVE flag.
        final int flags =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;

        try{
            getWindow().getDecorView().setSystemUiVisibility(flags);
        } catch (Exception e){
            Logger.AppLogger.error("Exception in hiding controlls : " , e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showframe);

        //Retrive the filePath from the intent filePath and load image to image view
        Intent intent = getIntent();
        // If the extra is missing, filePath is null and the check below throws into the outer
        // catch, leaving imageView null.
        String filePath = intent.getStringExtra("filePath");

        try {
            // An empty path skips loading and also leaves imageView null, so the click-listener
            // setup further down throws into its catch and taps do nothing.
            if (!(filePath.equalsIgnoreCase(""))) {
                imageView = findViewById(R.id.image);
                // The path is used as-is relative to the assets root, e.g. "frames/a.png". The
                // stream is closed by try-with-resources.
                try (InputStream frame = getAssets().open(filePath)) {
                    imageView.setImageBitmap(BitmapFactory.decodeStream(frame));
                } catch (IOException e) {
                    Logger.AppLogger.error("Error while setting image from asset ", e);
                }
            }

        } catch (Exception e) {
            Logger.AppLogger.error("Error in oncreate showframe ", e);
        }


        // Showing toast message on the show Frame activity (Click of this clicking will take to Camera)
        Toast.makeText(this, "Click again to start camera", Toast.LENGTH_SHORT).show();

        try {
            // The handler must exist before setupImmersiveMode registers the listener, because the
            // listener posts hide tasks through it.
            handler = new Handler();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Tint the status and navigation bars
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }

            setupImmersiveMode();
        } catch (Exception e) {
            Logger.AppLogger.error("Exception in setting flag ", e);
        }

        // When clicked on the screen The camera will starts
        try {
            // The listener captures filePath, which is effectively final, so the tap uses the same
            // path that was loaded.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent cameraIntent = new Intent(getBaseContext(), CameraActivity.class);
                    // The no-frame entry passes a placeholder frame id
                    if (!filePath.equalsIgnoreCase("frames/nof.jpg")) {
                        // Any other frame is passed on as its full asset path.
                        cameraIntent.putExtra("Frame_Id", filePath);
                        startActivity(cameraIntent);
                        if (imageView != null)
                            imageView.invalidate();

                    } else {
                        // The camera gets a fixed file name instead of an asset path for this
                        // entry.
                        cameraIntent.putExtra("Frame_Id", "noframe.png");
                        startActivity(cameraIntent);
                        if (imageView != null)
                            imageView.invalidate();
                    }

                    // Finishing removes this preview from the back stack, so leaving the camera
                    // does not come back here.
                    ShowFrameActivity.this.finish();
                }
            });
        } catch (Exception e) {
            Logger.AppLogger.error("Error while starting camera activity ", e);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.AppLogger.info("Show Frame Activity ondestroy : ");

        // On destroy of show frame activity the handler is stopped from auto hide the navigation bar
        try {
            if (handler != null) {
                // Cancels a pending re-hide so hideRunnable cannot touch the window after
                // destruction.
                handler.removeCallbacks(hideRunnable);
                handler = null;
            }

            if (imageView != null) {
                imageView.invalidate();
                // Dropping the reference lets the view and its bitmap be released with the
                // activity.
                imageView = null;
            }
        } catch (Exception e) {
            Logger.AppLogger.error("Error in ondestoy of showframe activity ", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the flags each time the activity returns to the foreground, not only once in
        // onCreate.
        hideSystemUi();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // If system UI auto-hides, then auto hide status bar controls after 4 secs
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            // handler is null before onCreate creates it and after onDestroy clears it. The
            // NullPointerException that follows is caught here.
            try {
                Logger.AppLogger.info("Inside************");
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
