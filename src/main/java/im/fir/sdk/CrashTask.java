/*
 * Runnable that hands its client, upload and report to BugHDClient.sendCrash when run, so the send
 * can be queued as a task.
 */
package im.fir.sdk;

final class CrashTask implements Runnable {

    private BugHDClient client;

    private CrashUpload upload;

    private ReportBuilder report;

    CrashTask(BugHDClient client, CrashUpload upload, ReportBuilder report) {
        this.client = client;
        this.upload = upload;
        this.report = report;
    }

    @Override
    public final void run() {
        BugHDClient.sendCrash(client, upload, report);
    }
}
