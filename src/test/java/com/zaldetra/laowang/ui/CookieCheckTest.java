package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.ui.activity.BaoManActivity;
import com.zaldetra.laowang.ui.activity.UserProfileActivity;
import com.zaldetra.laowang.util.SharedPreferencesUtil;

import java.time.Duration;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** The login cookie check, on launch and from the own profile's menu, and logout. */
@RunWith(RobolectricTestRunner.class)
public class CookieCheckTest {
    private StandInServer server;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        StandIn.login(app, "laowang", "laowang123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The title of the latest dialog, once one with a title shows. */
    static String awaitTitle(String title) throws Exception {
        // Polls until the most recent dialog carries this title; earlier dialogs with other titles
        // are passed over.
        StandIn.await(() -> title.equals(title(ShadowDialog.getLatestDialog())));
        return title;
    }

    static String title(Dialog dialog) {
        // Null when no dialog has shown yet or the dialog has no appcompat alert title view.
        TextView title = dialog == null ? null
                : (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void anExpiredLoginFoundOnLaunchIsShownAndLoggedOut() throws Exception {
        // The update check is turned off before launch, leaving the launch's cookie check as the
        // expected dialog source.
        SharedPreferencesUtil.saveIsCheckUpdate(app, false);
        server.expireSessions();
        BaoManActivity feed = Robolectric.buildActivity(BaoManActivity.class).setup().get();

        awaitTitle(app.getString(R.string.account_expired));
        assertNull(SharedPreferencesUtil.getLoginUserId(app));
        // The drawer header falls back to the logged-out text once the login id is cleared.
        assertEquals("未登录", DrawerTest.header(feed));
    }

    @Test
    public void theOwnProfilesMenuFindsTheLoginValidThenExpired() throws Exception {
        UserProfileActivity profile = UserProfileActivityTest.profile("1", "laowang");
        shadowOf(profile).clickMenuItem(R.id.menu_item_check_cookie_effectiveness);
        awaitTitle(app.getString(R.string.account_normal));
        assertEquals("1", SharedPreferencesUtil.getLoginUserId(app));

        server.expireSessions();
        shadowOf(profile).clickMenuItem(R.id.menu_item_check_cookie_effectiveness);
        awaitTitle(app.getString(R.string.account_expired));
        assertNull(SharedPreferencesUtil.getLoginUserId(app));
    }

    @Test
    public void logoutFromTheProfileMenuClearsTheLogin() throws Exception {
        UserProfileActivity profile = UserProfileActivityTest.profile("1", "laowang");
        shadowOf(profile).clickMenuItem(R.id.menu_item_logout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertNull(SharedPreferencesUtil.getLoginUsername(app));
        // The shared OkHttp client's cookie jar has nothing left to send to the site once logout
        // has run.
        assertTrue(MyApplication.getOkHttpClientInstance().cookieJar()
                .loadForRequest(HttpUrl.parse("http://m.baozoumanhua.com/")).isEmpty());
    }
}
