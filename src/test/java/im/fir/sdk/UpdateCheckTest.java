package im.fir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaldetra.laowang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** Update check: FIR.checkForUpdateInFIR hands the version API's answer to the callback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private StandInServer server;
    /**
     * Saved in setUp and put back in tearDown, so a default uncaught-exception handler set during
     * a test does not outlive it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Records which hook fired and with what; onMainThread is set by whichever of onSuccess or
     * onFail runs.
     */
    static class RecordingCallback extends VersionCheckCallback {
        boolean started;
        String body;
        Exception failure;
        boolean onMainThread;

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onSuccess(String json) {
            body = json;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onFail(Exception e) {
            failure = e;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    @Before
    public void setUp() {
        // Lets background work queued by an earlier test finish before this test starts its own
        // server; the assertion fails if completion is not reported within the 20000 limit.
        assertTrue(BackgroundExecutor.awaitQueued(20000));
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = StandInServer.start();
        FIR.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private RecordingCallback check(String token) {
        RecordingCallback callback = new RecordingCallback();
        FIR.checkForUpdateInFIR(token, callback);
        // onStart has already run by the time checkForUpdateInFIR returns, before any network
        // work.
        assertTrue(callback.started);
        assertTrue(BackgroundExecutor.awaitQueued(20000));
        // The background request is done but its answer has not arrived: delivery waits in the
        // main looper's queue, and the hooks run only at the idle call below.
        assertNull(callback.body);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callback.onMainThread);
        return callback;
    }

    @Test
    public void theVersionApiAnswerReachesOnSuccessOnTheMainThread() {
        server.setLatestVersion(7, "1.7", "faster");
        RecordingCallback callback = check(RuntimeEnvironment.getApplication().getString(R.string.fir_api_token));
        assertNull(callback.failure);
        JsonObject answer = new JsonParser().parse(callback.body).getAsJsonObject();
        // The server sends build as a string, so 7 is compared as text.
        assertEquals("7", answer.get("build").getAsString());
        assertEquals("1.7", answer.get("versionShort").getAsString());
        assertEquals("faster", answer.get("changelog").getAsString());
    }

    @Test
    public void aRefusedTokenReachesOnFail() {
        RecordingCallback callback = check("wrong-token");
        assertNull(callback.body);
        assertTrue(callback.failure instanceof NetworkPostException);
    }
}
