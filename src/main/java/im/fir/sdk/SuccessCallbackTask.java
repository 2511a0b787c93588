package im.fir.sdk;

/**
 * Hands the version answer to the callback; posted to the main thread.
 */
final class SuccessCallbackTask implements Runnable {

    private VersionCheckCallback callback;

    private String response;

    SuccessCallbackTask(BugHDClient client, VersionCheckCallback callback, String response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public final void run() {
        callback.onSuccess(response);
    }
}
