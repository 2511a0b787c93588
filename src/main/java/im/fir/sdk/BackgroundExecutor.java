package im.fir.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * One background thread for all network work, so the start pings go out in order.
 */
final class BackgroundExecutor {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "FIR-background");
            thread.setDaemon(true);
            return thread;
        }
    });

    static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    /**
     * Waits at most timeoutMillis for the tasks queued before this call to finish.
     */
    static boolean awaitQueued(long timeoutMillis) {
        try {
            EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(timeoutMillis, TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
