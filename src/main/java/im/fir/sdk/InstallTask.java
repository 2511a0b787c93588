/*
 * Runnable that passes its install request to BugHDClient.sendInstallInfo when run.
 */
package im.fir.sdk;

final class InstallTask implements Runnable {

    private InstallRequest request;

    InstallTask(BugHDClient client, InstallRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        BugHDClient.sendInstallInfo(request);
    }
}
