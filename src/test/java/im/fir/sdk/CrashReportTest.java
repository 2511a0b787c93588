/*
 * Tests FIR's crash reporting against a StandInServer. setUp waits for earlier background work and
 * installs a recording default handler, then runs FIR.init; crash() passes an
 * IllegalStateException to whatever handler is now the default. The recording handler notes how
 * many crash reports the server held when it ran, which shows whether the report was delivered
 * before the earlier handler was called. The second test sends HTTP through a socket that hangs
 * up, then checks that the next init delivers the report and the init after that does not send it
 * again.
 */
package im.fir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** Crash report: an uncaught exception reaches the stand-in collector before the previous handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private StandInServer server;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /** crashes the collector had received each time the previous handler ran */
    private final List<Integer> previousHandlerRuns = new ArrayList<>();

    @Before
    public void setUp() {
        // whatever the app's own start queued is done before the collector is there
        assertTrue(BackgroundExecutor.awaitQueued(20000));
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = StandInServer.start();
        // Installed before FIR.init, so this is the earlier handler that runs after the report is
        // handled.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Reads the count at call time: 1 means the report had already arrived, and 0
                // means it had not.
                previousHandlerRuns.add(server.received("crashes").size());
            }
        });
        FIR.init(RuntimeEnvironment.getApplication());
        assertTrue(BackgroundExecutor.awaitQueued(20000));
    }

    @After
    public void tearDown() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private static void crash() {
        // Calls the current default handler directly on the test thread. The assertions that
        // follow do not wait, so they rely on the report having been sent when this call returns.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
    }

    @Test
    public void anUncaughtExceptionIsReportedBeforeThePreviousHandlerRuns() {
        crash();
        assertEquals(Arrays.asList(1), previousHandlerRuns);
        JsonObject report = server.received("crashes").get(0);
        assertEquals(server.generalKey(), report.get("key").getAsString());
        assertTrue(report.get("exception").getAsString().contains("CrashReportTest.crash"));
        assertEquals("java.lang.IllegalStateException: boom", report.get("message").getAsString());
        boolean crashedThreadListed = false;
        for (JsonElement thread : report.getAsJsonArray("threads")) {
            JsonObject t = thread.getAsJsonObject();
            // Looks for the crashing thread by its id, with a stack that passes through
            // CrashHandler.uncaughtException, so the thread dump must be taken inside the handler.
            crashedThreadListed |= t.get("id").getAsLong() == Thread.currentThread().getId()
                    && t.get("stacktrace").getAsString().contains("CrashHandler.uncaughtException");
        }
        assertTrue(crashedThreadListed);
        assertTrue(report.getAsJsonObject("device").has("model"));
        assertEquals("com.zaldetra.laowang", report.getAsJsonObject("app").get("app_id").getAsString());
        assertTrue(report.getAsJsonObject("status").has("network"));
        assertTrue(report.getAsJsonObject("custom").entrySet().isEmpty());
        assertFalse(report.get("manual").getAsBoolean());
    }

    @Test
    public void aReportTheCollectorCannotTakeIsStoredAndSentAtTheNextStart() throws Exception {
        // a proxy that hangs up on every request: the collector cannot be reached
        final ServerSocket hangUp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket socket = hangUp.accept();
                        socket.close();
                    }
                } catch (IOException closed) {
                }
            }
        });
        acceptor.start();
        // Points the HTTP proxy at the hang-up socket. The finally block restores the server's
        // port even if crash() throws, so later requests reach the server again.
        System.setProperty("http.proxyPort", String.valueOf(hangUp.getLocalPort()));
        try {
            crash();
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            hangUp.close();
        }
        // The earlier handler still ran, even though the collector had received nothing.
        assertEquals(Arrays.asList(0), previousHandlerRuns);

        // The next init finds the stored report and sends it; the init after that leaves the count
        // at 1, so a delivered report is not sent again.
        FIR.init(RuntimeEnvironment.getApplication());
        assertTrue(BackgroundExecutor.awaitQueued(20000));
        assertEquals(1, server.received("crashes").size());
        assertTrue(server.received("crashes").get(0).get("exception").getAsString().contains("CrashReportTest.crash"));

        FIR.init(RuntimeEnvironment.getApplication());
        assertTrue(BackgroundExecutor.awaitQueued(20000));
        assertEquals(1, server.received("crashes").size());
    }
}
