/*
 * Sends every app log message to Android's log under the one tag "POS". The levels are debug for
 * log, info for logMessage and info, warning for warn, and error for e, error and logException.
 */
package logging;

import android.util.Log;

/** The app's log: one tag, one line a message. */
public final class Logger {
    private static final String TAG = "POS";

    private Logger() {
    }

    public static void log(String message) {
        // String.valueOf turns a null message into the text "null", so a null argument is logged
        // instead of being passed to Log.
        Log.d(TAG, String.valueOf(message));
    }

    public static void logMessage(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Same level and output as e; both names write an error line.
     */
    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logException(Throwable error) {
        // The throwable's text is the message, and passing it again adds its stack trace to the
        // entry.
        Log.e(TAG, String.valueOf(error), error);
    }
}
