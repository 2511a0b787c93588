/*
 * Tests the pings that FIR.init sends at startup against a StandInServer. Each test first waits
 * for queued background work, clears the FIR_SDK preferences and saves the default
 * uncaught-exception handler, which is restored afterwards. start() runs init and then waits for
 * the work it queued, so the assertions read what the server received. One test follows the
 * install, opening and upgrade pings over three starts. The other two set the general key in the
 * package metadata to a wrong value, or remove it.
 */
package im.fir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** App start: FIR.init pings the stand-in collector with signed bodies. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private StandInServer server;
    private Application app;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the app's own start (if it inits FIR) is over before the collector is there; begin as
        // on a fresh install
        assertTrue(BackgroundExecutor.awaitQueued(20000));
        app.getSharedPreferences("FIR_SDK", 0).edit().clear().commit();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private void start() {
        FIR.init(app);
        assertTrue(BackgroundExecutor.awaitQueued(20000));
    }

    @Test
    public void installPingOnceOpeningPingEveryStartUpgradePingWhenTheSavedVersionDiffers() {
        start();
        assertEquals(1, server.received("android_actived").size());
        JsonObject install = server.received("android_actived").get(0);
        assertEquals(server.generalKey(), install.get("key").getAsString());
        assertEquals("com.zaldetra.laowang", install.getAsJsonObject("app").get("app_id").getAsString());
        assertTrue(install.getAsJsonObject("device").has("model"));
        assertEquals(1, server.received("android_opening").size());
        assertEquals(0, server.received("upgrade").size());

        // A second start with unchanged preferences sends another opening ping and no new install
        // ping.
        start();
        assertEquals(1, server.received("android_actived").size());
        assertEquals(2, server.received("android_opening").size());
        assertEquals(0, server.received("upgrade").size());

        // Storing version 0 / 0.9 makes the saved version differ from the build's 1 / 1.0. The
        // third start therefore sends one upgrade ping carrying both pairs, and afterwards stores
        // 1 and 1.0.
        Prefs.put(app, "VersionCode", 0);
        Prefs.put(app, "VersionName", "0.9");
        start();
        assertEquals(1, server.received("upgrade").size());
        JsonObject upgrade = server.received("upgrade").get(0);
        assertEquals(0, upgrade.get("saved_version_code").getAsInt());
        assertEquals("0.9", upgrade.get("saved_version_name").getAsString());
        assertEquals(1, upgrade.get("version_code").getAsInt());
        assertEquals("1.0", upgrade.get("version_name").getAsString());
        assertEquals(1, Prefs.get(app, "VersionCode", -1));
        assertEquals("1.0", Prefs.get(app, "VersionName", "NULL"));
    }

    @Test
    public void aWrongKeyIsRefusedAndTheInstallPingIsNotMarkedSent() {
        metaData().putString("BUG_HD_SDK_GENERAL_KEY", "wrong-key");
        start();
        assertTrue(server.received("android_actived").isEmpty());
        assertTrue(server.received("android_opening").isEmpty());
        // The default true comes back, so no false value was stored under the key's name.
        assertEquals(true, Prefs.get(app, "wrong-key", true));
    }

    @Test
    public void aMissingKeyStopsInit() {
        // With the metadata entry removed, init throws a NullPointerException with this message
        // instead of starting.
        metaData().remove("BUG_HD_SDK_GENERAL_KEY");
        try {
            FIR.init(app);
            fail("init without a key");
        } catch (NullPointerException e) {
            assertEquals("You must provide a BugHD General key", e.getMessage());
        }
    }

    /**
     * Returns the metadata Bundle from Robolectric's mutable package info, so edits made here are
     * what the next init reads.
     */
    private Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }
}
