package im.fir.sdk;

import android.util.Log;

/**
 * Logs the SDK's own failures; they never reach the app.
 */
final class ErrorLogger {

    static void log(String message, Throwable throwable) {
        Log.e("FIR", message, throwable);
    }
}
