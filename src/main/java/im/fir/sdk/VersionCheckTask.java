/*
 * Holds a client, API token, type and callback so that BugHDClient.requestLatestVersion can be
 * called later, on whichever thread runs this Runnable.
 */
package im.fir.sdk;

final class VersionCheckTask implements Runnable {

    private BugHDClient client;

    private String apiToken;

    private int type;

    private VersionCheckCallback callback;

    VersionCheckTask(BugHDClient client, String apiToken, int type, VersionCheckCallback callback) {
        this.client = client;
        this.apiToken = apiToken;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public final void run() {
        BugHDClient.requestLatestVersion(client, apiToken, type, callback);
    }
}
