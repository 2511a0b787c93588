/*
 * Runnable that passes its opening request to BugHDClient.sendInstallInfo when run.
 */
package im.fir.sdk;

final class OpeningTask implements Runnable {

    private OpeningRequest request;

    OpeningTask(BugHDClient client, OpeningRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        BugHDClient.sendInstallInfo(request);
    }
}
