package in.rennolia.photoapp.logging;

import android.util.Log;

/**
 * The application's one logger, reached as Logger.AppLogger; every message goes to
 * android.util.Log under the tag "PhotoApp".
 */
public class Logger {

    /**
     * The one shared instance. Every class logs through it.
     */
    public static final Logger AppLogger = new Logger();

    private static final String TAG = "PhotoApp";

    public void debug(Object message) {
        // String.valueOf turns a null message into "null" instead of throwing.
        Log.d(TAG, String.valueOf(message));
    }

    public void info(Object message) {
        Log.i(TAG, String.valueOf(message));
    }

    public void warn(Object message) {
        Log.w(TAG, String.valueOf(message));
    }

    public void error(Object message) {
        Log.e(TAG, String.valueOf(message));
    }

    public void error(Object message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
