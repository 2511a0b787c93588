package im.fir.sdk;

/**
 * The default uncaught-exception handler: reports the crash to BugHD and waits for the report to
 * be sent (or stored) before handing the exception on to the handler it replaced.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private BugHDClient client;

    private Thread.UncaughtExceptionHandler previous;

    private CrashHandler(BugHDClient client, Thread.UncaughtExceptionHandler previous) {
        this.client = client;
        this.previous = previous;
    }

    static void register(BugHDClient client) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashHandler) {
            // a later init replaces the earlier client instead of reporting twice
            previous = ((CrashHandler) previous).previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(client, previous));
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable exception) {
        try {
            client.reportErrorWithCallback(exception, null);
            BackgroundExecutor.awaitQueued(15 * 1000);
        } catch (Throwable t) {
            ErrorLogger.log("Could not report the crash", t);
        }
        if (previous != null) {
            previous.uncaughtException(thread, exception);
        }
    }
}
