package im.fir.sdk;

import android.content.Context;

/**
 * Entry point of the SDK: init once when the app starts (the general key comes from the
 * manifest meta-data BUG_HD_SDK_GENERAL_KEY), then check fir.im for a newer version.
 */
public final class FIR {

    private static BugHDClient client;

    private FIR() {
    }

    public static void init(Context context) {
        client = new BugHDClient(context);
    }

    /**
     * @param apiToken the fir.im API token
     * @param callback told the result; onFail when init has not succeeded
     */
    public static void checkForUpdateInFIR(String apiToken, VersionCheckCallback callback) {
        if (client == null) {
            callback.onFail(new IllegalStateException("FIR.init has not been called"));
            return;
        }
        client.checkVersion(apiToken, 0, callback);
    }
}
