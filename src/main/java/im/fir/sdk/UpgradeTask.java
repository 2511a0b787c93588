/*
 * Runnable that passes its stored UpgradeRequest to BugHDClient.sendInstallInfo when run, on
 * whatever thread executes it.
 */
package im.fir.sdk;

final class UpgradeTask implements Runnable {

    private UpgradeRequest request;

    UpgradeTask(BugHDClient client, UpgradeRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        BugHDClient.sendInstallInfo(request);
    }
}
