package im.fir.sdk;

/**
 * Hands the error of a version check to the callback; posted to the main thread.
 */
final class FailureCallbackTask implements Runnable {

    private VersionCheckCallback callback;

    private Exception exception;

    FailureCallbackTask(BugHDClient client, VersionCheckCallback callback, Exception exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public final void run() {
        callback.onFail(exception);
    }
}
