/*
 * Null-tolerant cleanup helpers for finally blocks: a null argument is skipped, and an IOException
 * from close is swallowed.
 */
package im.fir.sdk;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;

final class IoUtils {

    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    static void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
