/*
 * Shows a photo from external storage beside a looping animation, full screen and immersive, and
 * uploads the photo when the upload view is tapped. onCreate and onResume check permissions
 * through PermissionHelper, and initActivity builds the screen only once they are held, either at
 * once or from onRequestPermissionsResult. A tap checks connectivity, moves the photo into an
 * upload subfolder and hands every file listed there to UploadPhotoTask. A successful result
 * closes the screen after a toast and an approval email intent; a failed one shows a dialog.
 * imageDirectory and imageFileName are set in initActivity and read by the image loading and the
 * tap handler, so both depend on initActivity having run.
 */
package in.rennolia.photoapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import in.rennolia.photoapp.logging.Logger;
import in.rennolia.photoapp.network.UploadPhotoTask;
import in.rennolia.photoapp.utils.FileUtils;
import in.rennolia.photoapp.utils.PermissionHelper;
import settings.SettingKey;
import settings.SettingsHelper;

public class ShowHtmlOutputActivity extends Activity implements View.OnSystemUiVisibilityChangeListener {

    /**
     * Tag for the android.util.Log calls in onCreate and onResume, the only places that log
     * through the platform logger instead of Logger.
     */
    private String logTag = "PhotoApp";

    /**
     * Folder that holds the photo and its upload subfolder; null until initActivity runs.
     */
    private String imageDirectory;
    private ImageView gifImageView;
    /**
     * Name of the photo inside imageDirectory, taken from the launching intent's "fileName" extra.
     */
    private String imageFileName;
    private ImageView outputImageView;
    /**
     * Created in initActivity before immersive mode is set up, because onSystemUiVisibilityChange
     * posts to it.
     */
    private Handler handler;
    /**
     * Re-applies the immersive flags; posted with a delay whenever the system bars reappear.
     */
    private Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.AppLogger.info("hiding ......");
            hideSystemUi();
        }
    };


    /**
     * Builds the dialog without showing it. Its single button dismisses it and then finishes the
     * activity, so confirming always closes the screen. Touching outside never closes it;
     * cancelabel only decides whether the back key can.
     */
    private Dialog createDialog(String title, String message, String buttonText, boolean cancelabel) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(cancelabel);
        alertDialogBuilder.setPositiveButton(buttonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                        finish();
                    }
                });

        Dialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;


    }


    /**
     * Puts the photo from imageDirectory into outputImageView and the animation.gif asset into
     * gifImageView. The inner catch covers only the animation, so a missing asset is logged and
     * the photo is still shown.
     */
    private void loadGifImage(String imageFileName, ImageView gifImageView, ImageView outputImageView) {

        try {

            // Drawable.createFromPath returns null when the file can't be decoded, and setting
            // null leaves the photo view empty.
            Drawable outputImage = Drawable.createFromPath(imageDirectory + File.separator + imageFileName);

            try {
                pl.droidsonroids.gif.GifDrawable gifDrawable = new pl.droidsonroids.gif.GifDrawable(getAssets(), "animation.gif");
                gifDrawable.setLoopCount(0xffff);
                gifImageView.setImageDrawable(gifDrawable);
            } catch (IOException ioException) {
                Logger.AppLogger.error("Eror while getting gif file ", ioException);
            }

            outputImageView.setImageDrawable(outputImage);
        } catch (Exception e) {
            Logger.AppLogger.error("Error in LoadImageToGif ", e);
        }


    }

    /**
     * The copy is named after the current time in milliseconds, e.g. 1500000000000.jpg, so copies
     * made in different milliseconds get distinct names. Errors are logged, not thrown, and give
     * false.
     */
    private boolean copyToUploadFolder(String source, String upload) {


        try {


            // The upload folder is created first, so the very first copy has a target directory.
            FileUtils.createDirectory(upload);

            String fileName = String.valueOf(System.currentTimeMillis());

            return FileUtils.copy(source, upload + File.separator + fileName + ".jpg");

        } catch (Exception ex) {
            Logger.AppLogger.error("Eror while copying file to upload folder ", ex);
        }
        return false;

    }

    /**
     * On KitKat and later, the sticky immersive flags are set and this activity listens for
     * visibility changes, so bars that come back get hidden again. From Ice Cream Sandwich up to
     * KitKat, only the navigation bar is hidden, once. Older versions get nothing.
     */
    private void setupImmersiveMode() {

        try {
            Logger.AppLogger.info("Setting up immersive mode");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                hideSystemUi();
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (Exception ex) {
            Logger.AppLogger.error("Unable to hide navigation bar. ", ex);
        }
    }

    private void hideSystemUi() {
        try {

            // The LAYOUT_* flags lay the content out as if the bars were hidden, so it doesn't
            // jump when they appear. IMMERSIVE_STICKY lets a swipe show the bars briefly without
            // clearing the flags.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception ex) {
            Logger.AppLogger.error("Exception in hiding controlls : ", ex);
        }
    }

    /**
     * True only when there is an active network that is connected or connecting. A missing
     * connectivity service throws inside the try and yields false, as does any other exception.
     */
    private boolean isNetworkConnected() {

        try {

            if ((((ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) && ((ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().isConnectedOrConnecting())
                return true;
            else
                return false;
        } catch (Exception ex) {
            Logger.AppLogger.error("Exception in isNetworkConnected ", ex);
        }

        return false;
    }

    /**
     * The positive button opens the system settings screen and the negative one only dismisses.
     * Unlike createDialog, neither button finishes the activity, so the user can tap upload again
     * after enabling data.
     */
    private Dialog createNoNetworkDialog() {


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Network not available");
        alertDialogBuilder.setMessage("Please enable mobile data.");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(
                        Settings.ACTION_SETTINGS);
                startActivity(intent);

            }
        });
        alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);


        return alertDialog;

    }

    /**
     * Opens a prefilled approval email to the manager address from SettingsHelper. The intent is
     * aimed at an activity that handles ACTION_SEND and belongs to the package named below.
     */
    private void sendApprovalEmail() {

        try {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            //setting up the arguments
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("plain/text");

            List<android.content.pm.ResolveInfo> resInfos = getPackageManager().queryIntentActivities(intent, 0);
            String className = null;

            // The loop stops at the first matching activity with a non-empty class name; without a
            // match, className stays null.
            for (android.content.pm.ResolveInfo info : resInfos) {
                if (info.activityInfo.packageName.equals("com.google.android.gm")) {
                    className = info.activityInfo.name;

                    if (className != null && !className.isEmpty()) {
                        //found
                        break;
                    }
                }
            }

            Logger.AppLogger.error("ClassName " + className);
            intent.setClassName("com.google.android.gm", className);
            String email = SettingsHelper.settings.get(SettingKey.ManagerEmail);
            String[] emails = {email};

            Logger.AppLogger.info("Sending email to store manager....");
            Logger.AppLogger.info("Manager email address is : " + emails[0]);
            // An empty manager address means no email activity is started at all.
            if (!emails[0].equalsIgnoreCase("")) {
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Approval for customer's photo upload ");
                String message = "Dear Sir/Madam \nRequest you to approve customer's photo.";
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
        } catch (Exception ex) {
            Logger.AppLogger.error("Exception in sending mail ", ex);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Uploads every entry listed in the upload folder in one UploadPhotoTask, so files left there
     * by earlier attempts go out again with the new one. An empty folder starts nothing. A missing
     * folder makes listFiles return null, and the resulting exception is only logged.
     */
    public void uploadImages(String upload) {

        try {
            File images = new File(upload);

            File[] filesToUpload = images.listFiles();
            int length = filesToUpload.length;
            if (filesToUpload.length != 0) {

                // The file count is passed to the task along with the files. handleUploadResult
                // runs from onPostExecute on the main thread, so it can show toasts and dialogs
                // and finish the activity.
                UploadPhotoTask photoTask = new UploadPhotoTask(this, length) {

                    protected void handleUploadResult(Boolean result) {

                        // Success shows a toast, starts the approval email and closes the screen.
                        // Failure shows a dialog whose OK button closes it.
                        if (result) {
                            Toast.makeText(ShowHtmlOutputActivity.this, "Photo uploaded", Toast.LENGTH_LONG).show();
                            sendApprovalEmail();
                            finish();
                        } else {
                            createDialog("Upload Failed", "Saving photo to gallery", "OK", true).show();
                            Logger.AppLogger.error("File is not uploaded on server.");
                        }
                        // Forwards the result to UploadPhotoTask's own onPostExecute after this
                        // screen has reacted.
                        super.onPostExecute(result);
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // The task delivers its result as Object, which is cast to Boolean before
                        // handling.
                        handleUploadResult((Boolean) o);
                    }
                };
                photoTask.execute(filesToUpload);
            }
        } catch (Exception ex) {
            Logger.AppLogger.error("Error while uploading image on server ", ex);
        }

    }


    /**
     * Builds the screen only when every requested permission is already held. Otherwise it asks
     * for them and returns, leaving the build to onRequestPermissionsResult, so the activity has
     * no layout until the user answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            String[] permissions = PermissionHelper.getRequestedPermissions(this);
            boolean isPermitted = PermissionHelper.checkPermissions(this, permissions);

            if (!isPermitted) {
                PermissionHelper.askPermissions(this);
                return;
            }
            Logger.AppLogger.error("onCreate ShowHtmlOutputActivity");
            initActivity();

        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(logTag, "NameNotFoundException in onCreate ", ex);
        } catch (Exception ex) {
            Log.e(logTag, "Exception in onCreate ", ex);
        }

    }

    /**
     * Window features are requested before setContentView, which the platform requires. The
     * separate try blocks let a failure in the layout, in the keep-screen-on flag or in immersive
     * setup be logged without skipping the steps after it.
     */
    public void initActivity() {

        try {

            try {

                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFormat(PixelFormat.TRANSLUCENT);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setContentView(R.layout.activity_show_gif_output);

                outputImageView = findViewById(R.id.outputImage);
                TextView uploadPhoto = findViewById(R.id.uploadToSignage);
                gifImageView = findViewById(R.id.imageViewGif);

                // Photos live in XM/photoapp under external storage; the tap handler derives the
                // upload subfolder from this path.
                imageDirectory = Environment.getExternalStorageDirectory() + File.separator + "XM" + File.separator + "photoapp";
                imageFileName = getIntent().getStringExtra("fileName");

                Logger.AppLogger.info("Image name :::::::" + imageFileName);
                FileUtils.createDirectory(imageDirectory);


                // Images load only when the named photo exists; otherwise both image views keep
                // what the layout gives them.
                if (FileUtils.fileExists(imageDirectory + File.separator + imageFileName)) {
                    Logger.AppLogger.info("Here inside ui thread");
                    loadGifImage(imageFileName, gifImageView, outputImageView);

                }

                uploadPhoto.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        try {


                            // The order matters: the photo is copied into upload and the original
                            // deleted before the upload starts. A second tap then finds no source
                            // and does nothing. A failed copy keeps the original.
                            if (isNetworkConnected()) {

                                String sourceFilePath = imageDirectory + File.separator + imageFileName;
                                String upload = imageDirectory + File.separator + "upload";

                                File source = new File(sourceFilePath);
                                if (source.exists()) {

                                    if (copyToUploadFolder(sourceFilePath, upload))
                                        source.delete();

                                    // uploadImages runs even when the copy fails, sending whatever
                                    // already sits in the upload folder.
                                    uploadImages(upload);

                                }
                            } else {
                                createNoNetworkDialog().show();
                            }

                        } catch (Exception ex) {
                            Logger.AppLogger.warn("Exception in buttonUploadPhoto ");
                        }
                    }
                });

            } catch (Exception ex) {
                Logger.AppLogger.error("Error in oncreate ShowHtml activity ", ex);
            }


            try {
                handler = new Handler();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ex) {
                Logger.AppLogger.warn("Exception in setting flag ");
            }


            try {
                setupImmersiveMode();
            } catch (Exception ex) {
                Logger.AppLogger.error("Error in hiding Navigation bar and title bar ", ex);
            }


        } catch (Exception ex) {
            Logger.AppLogger.error("Exception in initShowHtmlOutputActivity ", ex);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

    }


    /**
     * Only asks each image view that was found to redraw; both are null when initActivity never
     * ran.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {

            if (outputImageView != null)
                outputImageView.invalidate();

            if (gifImageView != null)
                gifImageView.invalidate();
        } catch (Exception ex) {
            Logger.AppLogger.error("Error in disposing images in animation preview ", ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled. The indices of the denied permissions are collected. When
        // there are none, the permissions count as granted and the screen is initialised.
        if (requestCode == 1) {
            try {
                // An empty grantResults, which the platform delivers when the request is
                // interrupted, is ignored. The screen then stays unbuilt until onResume asks
                // again.
                if (grantResults.length > 0) {

                    List<Integer> deniedArrayList = new ArrayList<Integer>();
                    for (int i = 0; i < permissions.length; i++) {
                        boolean denied = grantResults[i] != PackageManager.PERMISSION_GRANTED;
                        if (denied) {
                            deniedArrayList.add(i);
                        }
                    }
                    int denyCount = deniedArrayList.size();

                    if (denyCount != 0) {
                        boolean isPermAllowed = true;
                        for (int i = 0; i < denyCount && isPermAllowed; i++) {
                            isPermAllowed = grantResults[deniedArrayList.get(i)] == PackageManager.PERMISSION_GRANTED;
                        }
                        // Without its permissions the screen can't be built, so the user is told
                        // and it closes instead of staying blank.
                        if (!isPermAllowed) {
                            Toast.makeText(this, "Permissions are required to use this app", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        // Records the grant in PermissionHelper.granted and initialises
                        // SettingsHelper before building the screen; sendApprovalEmail later reads
                        // SettingsHelper.settings.
                        PermissionHelper.granted = true;
                        SettingsHelper.init(this);
                        initActivity();
                    }
                }
            } catch (Exception ex) {
                Logger.AppLogger.error("Error in onRequestPermission ", ex);
            }
        }
    }


    /**
     * Repeats the permission check each time the activity returns, so permissions revoked in the
     * meantime are asked for again. It never calls initActivity itself; that happens in onCreate
     * or after the request result.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {

            String[] permissions = PermissionHelper.getRequestedPermissions(this);
            boolean isPermitted = PermissionHelper.checkPermissions(this, permissions);

            if (!isPermitted) {
                PermissionHelper.askPermissions(this);
                return;
            }

        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(logTag, "NameNotFoundException in onResume ", ex);
        } catch (Exception ex) {
            Log.e(logTag, "Exception in onResume ", ex);
        }
    }

    /**
     * Acts only when the FULLSCREEN flag has been cleared, that is, when the bars are showing. Any
     * pending hide is replaced by one 4000 ms later, so repeated changes restart the 4 second wait
     * instead of stacking.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {

        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            try {
                handler.removeCallbacks(hideSystemUiRunnable);
                handler.postDelayed(hideSystemUiRunnable, 4000);
            } catch (Exception ex) {
                Logger.AppLogger.error("Exception in setting immersive mode ", ex);
            }
        }
    }
}
