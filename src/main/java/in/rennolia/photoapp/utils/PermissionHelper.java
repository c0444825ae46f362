/*
 * Requests at runtime the permissions that the app's manifest declares, on API 23 and later.
 * askPermissions reads the declared list from the package manager and checks each one. If any is
 * not granted, it asks for the whole list with request code 1, and the answer goes to the
 * activity's permission result callback.
 */
package in.rennolia.photoapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import in.rennolia.photoapp.logging.Logger;

public class PermissionHelper {

    public static boolean granted = false;

    public static void askPermissions(Activity context) {
        try {
            // From API 23 on, permissions are granted at runtime.
            if (isMarshmallowOrLater()) {
                try {
                    String permissions[] = getRequestedPermissions(context);
                    // The whole declared list is requested, not only the missing entries; request
                    // code 1 identifies this request in the activity's result callback.
                    if (!checkPermissions(context, permissions))
                        android.support.v4.app.ActivityCompat.requestPermissions(context, permissions, 1);
                } catch (Exception ex) {
                    Log.e("XMController", "Exception in askPermissions ", ex);
                }
            }
        } catch (Exception ex) {
            Logger.AppLogger.error("Exception in askPermissions ", ex);
        }
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns false only when a permission is not granted. Below API 23, for a null context or
     * list, or when a check throws, it returns true.
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context != null && permissions != null) {
                    for (String permission : permissions) {
                        // Any result other than granted ends the check early.
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.AppLogger.error("Exception in checkPermissions ", ex);
        }
        return true;
    }

    /**
     * Throws NameNotFoundException for an unknown package. requestedPermissions can be null when
     * the manifest declares none, and checkPermissions then reports everything as granted.
     */
    public static String[] getRequestedPermissions(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
    }
}
