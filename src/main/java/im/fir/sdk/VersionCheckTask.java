package im.fir.sdk;

final class VersionCheckTask implements Runnable {

    private BugHDClient client;

    private String appKey;

    private int type;

    private VersionCheckCallback callback;

    VersionCheckTask(BugHDClient client, String appKey, int type, VersionCheckCallback callback) {
        this.client = client;
        this.appKey = appKey;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public final void run() {
        BugHDClient.requestLatestVersion(client, appKey, type, callback);
    }
}
