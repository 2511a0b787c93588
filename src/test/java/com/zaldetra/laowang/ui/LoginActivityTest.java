/*
 * Drives LoginActivity against a local server: from the logged-out drawer header into the form, a
 * right password that stores id, username and a session cookie, and a wrong one. fill types both
 * fields and hands back the button, so each test can check its enabled state or click it. After a
 * success the test waits for the screen to finish, then pauses and resumes the feed before reading
 * the drawer header again through DrawerTest.header.
 */
package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;
import android.widget.TextView;

import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.ui.activity.BaoManActivity;
import com.zaldetra.laowang.ui.activity.LoginActivity;
import com.zaldetra.laowang.util.SharedPreferencesUtil;

import java.time.Duration;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/** Login from the drawer header: the button's state, a right and a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Types into the form; returns the login button. */
    private static Button fill(LoginActivity login, String username, String password) {
        Button button = (Button) login.findViewById(R.id.btn_login);
        ((TextInputLayout) login.findViewById(R.id.username_wrapper)).getEditText().setText(username);
        ((TextInputLayout) login.findViewById(R.id.password_wrapper)).getEditText().setText(password);
        return button;
    }

    @Test
    public void theLoggedOutHeaderOpensLoginAndTheRightPasswordLogsTheDrawerIn() throws Exception {
        ActivityController<BaoManActivity> feed = Robolectric.buildActivity(BaoManActivity.class).setup();
        assertEquals("未登录", DrawerTest.header(feed.get()));
        feed.get().findViewById(R.id.iv_drawer_header_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = shadowOf(feed.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        // The button stays disabled while the password is empty and is enabled once both fields
        // have text.
        assertFalse(fill(login, "laowang", "").isEnabled());
        Button button = fill(login, "laowang", "laowang123");
        assertTrue(button.isEnabled());
        button.performClick();
        TextView status = (TextView) login.findViewById(R.id.login_error_text);
        // Login completes off the main thread, so the test waits until the status view shows the
        // success text.
        StandIn.await(() -> status.getText().toString().equals("登录成功"));

        // The right password logs in the user with id "1"; both id and username land in the shared
        // preferences.
        assertEquals("1", SharedPreferencesUtil.getLoginUserId(login));
        assertEquals("laowang", SharedPreferencesUtil.getLoginUsername(login));
        boolean session = false;
        // Searches the shared OkHttp client's cookie jar for the server's session cookie at the
        // site address; |= keeps the flag true once any cookie matches.
        for (Cookie cookie : MyApplication.getOkHttpClientInstance().cookieJar()
                .loadForRequest(HttpUrl.parse("http://m.baozoumanhua.com/"))) {
            session |= cookie.name().equals(StandInServer.SESSION_COOKIE);
        }
        assertTrue(session);
        // The screen closes a second after the success text has risen into place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // isFinishing turns true once finish() has been called, even before the activity is
        // destroyed.
        assertTrue(login.isFinishing());
        // The feed is paused and resumed before the header is read, which then shows the new
        // username.
        feed.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("laowang", DrawerTest.header(feed.get()));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, "laowang", "wrong").performClick();
        TextView error = (TextView) login.findViewById(R.id.login_error_text);
        // Waits for any text at all, then checks it is the server's message exactly.
        StandIn.await(() -> error.getText().length() > 0);

        assertEquals("用户名或密码错误", error.getText().toString());
        // A failed login saves no user id, so the stored value stays null.
        assertNull(SharedPreferencesUtil.getLoginUserId(login));
    }
}
