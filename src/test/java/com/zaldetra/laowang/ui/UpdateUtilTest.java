package com.zaldetra.laowang.ui;

import static com.zaldetra.laowang.ui.CookieCheckTest.awaitTitle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.ui.activity.AboutActivity;
import com.zaldetra.laowang.ui.activity.BaoManActivity;
import com.zaldetra.laowang.util.UpdateUtil;

import java.security.Security;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * The update check against the version stand-in's latest record (the installed build is 1). The
 * stand-in starts before Robolectric creates the application, as the start does (host/StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateUtilTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // as in a new process, where the app's TLS provider only comes with the application
        Security.removeProvider("Conscrypt");
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Asks as the public call does; returns the progress dialog it shows first. */
    private static Dialog check(Activity activity) {
        UpdateUtil.checkForUpdateAndPrompt(activity);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    @Test
    public void thePromptOffersAHigherBuildAndReportsNoUpdateOtherwise() throws Exception {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        server.setLatestVersion(2, "1.1", "修复");
        Dialog progress = check(activity);
        awaitTitle("新版本：1.1!");
        assertFalse(progress.isShowing());

        server.setLatestVersion(1, "1.0", "");
        check(activity);
        awaitTitle("无更新");
    }

    @Test
    public void thePromptReportsAFailedCheck() throws Exception {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String token = server.latestVersion().api_token;
        server.latestVersion().api_token = "revoked";
        try {
            check(activity);
            awaitTitle("检测失败");
        } finally {
            server.latestVersion().api_token = token;
        }
    }

    @Test
    public void theLaunchChecksInTheBackground() throws Exception {
        server.setLatestVersion(3, "1.2", "");
        BaoManActivity feed = Robolectric.buildActivity(BaoManActivity.class).setup().get();
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.recyclerview);
        // The check starts 500 ms after the first feed page arrives.
        StandIn.await(() -> list.getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitTitle("新版本:1.2!");
    }
}
