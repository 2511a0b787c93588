package com.zaldetra.laowang.data.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.data.model.LoginUser;
import com.zaldetra.laowang.data.model.User;
import com.zaldetra.laowang.task.LoadCollectionUserTask;
import com.zaldetra.laowang.util.SharedPreferencesUtil;
import com.zaldetra.laowang.util.okhttp.PersistentCookieJar;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** Login, logout, an author's profile and collection, and the cookie check. */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    private StandInServer server;
    private MyApplication app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean hasSession(CookieJar jar) {
        // The cookie counts only if the jar would send it to this URL, so the stored cookie's
        // domain and path matching are part of the check.
        for (Cookie cookie : jar.loadForRequest(HttpUrl.parse("http://m.baozoumanhua.com/articles/1/add_favorite.json"))) {
            if (cookie.name().equals(StandInServer.SESSION_COOKIE)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loginWithTheRightPasswordSavesTheUserAndTheSessionUntilLogout() throws Exception {
        StandInServer.User alice = server.addUser("alice", "secret");

        StandIn.login(app, "alice", "secret");
        assertTrue(UserManager.hasLogin(app));
        assertEquals(String.valueOf(alice.id), SharedPreferencesUtil.getLoginUserId(app));
        assertEquals("alice", SharedPreferencesUtil.getLoginUsername(app));
        // the jar the next start builds still holds the session
        assertTrue(hasSession(new PersistentCookieJar(app)));

        // Logout must clear the login flag and the session from both the live client's jar and a
        // freshly built persistent jar.
        UserManager.deleteLoginUser(app);
        assertFalse(UserManager.hasLogin(app));
        assertFalse(hasSession(MyApplication.getOkHttpClientInstance().cookieJar()));
        assertFalse(hasSession(new PersistentCookieJar(app)));
    }

    @Test
    public void loginWithAWrongPasswordReportsTheServersMessage() throws Exception {
        server.addUser("alice", "secret");
        final AtomicReference<String> failure = new AtomicReference<>();
        // Calls UserManager.login directly rather than StandIn.login, which would fail the test on
        // a wrong password.
        UserManager.login(app, "alice", "wrong", new UserManager.LoginCallback() {
            @Override
            public void success(LoginUser loginUser) {
                failure.set("logged in");
            }

            @Override
            public void failure(boolean isPasswordWrong, String msg) {
                failure.set(isPasswordWrong + ":" + msg);
            }
        });
        StandIn.await(() -> failure.get() != null);
        // The callback joins the password-wrong flag and the server's message, so true followed by
        // the message is expected.
        assertEquals("true:用户名或密码错误", failure.get());
        assertFalse(UserManager.hasLogin(app));
    }

    @Test
    public void getUserFillsTheAuthorAndCollectingKeepsThemInTheCollection() throws Exception {
        StandInServer.User bob = server.addUser("bob", "pw");
        server.addArticle(bob.id, "one", 300, 200, false);
        server.addArticle(bob.id, "two", 300, 200, false);
        String bobId = String.valueOf(bob.id);
        // Built on a plain Activity; getUser answers through the listener, hence the await that
        // follows.
        UserManager manager = new UserManager(activity, app);
        final AtomicReference<User> got = new AtomicReference<>();
        manager.getUser(bobId, new UserManager.GetUserListener() {
            @Override
            public void onGetFailure(String msg) {
                fail(msg);
            }

            @Override
            public void onUserGot(User user) {
                got.set(user);
            }
        });
        StandIn.await(() -> got.get() != null);
        // The articles count of 2 matches the two articles added for bob above.
        assertEquals(Arrays.asList("bob", bob.email, "2"),
                Arrays.asList(got.get().getUsername(), got.get().getEmail(), got.get().getArticlesCount()));

        assertFalse(manager.userHasCollected(bobId));
        // No await follows, so collectUser must have taken effect by the time it returns for
        // userHasCollected to turn true.
        manager.collectUser(got.get());
        assertTrue(manager.userHasCollected(bobId));
        final AtomicReference<List<User>> collection = new AtomicReference<>();
        // The task hands the collection to onLoaded; exactly one user, bob, is expected.
        new LoadCollectionUserTask(activity) {
            @Override
            public void onLoaded(List<User> users) {
                collection.set(users);
            }
        }.execute();
        StandIn.await(() -> collection.get() != null);
        assertEquals(1, collection.get().size());
        assertEquals(bobId, collection.get().get(0).getUserId());

        manager.removeCollectUser(bobId);
        assertFalse(manager.userHasCollected(bobId));
    }

    private Boolean[] checkCookie() throws Exception {
        final AtomicReference<Boolean[]> result = new AtomicReference<>();
        // The callback's two flags are packed into an array; the second can be null when the check
        // could not be made.
        UserManager.checkCookieEffectiveness(activity, (isCheckSucceed, isCookieEffective) ->
                result.set(new Boolean[]{isCheckSucceed, isCookieEffective}));
        StandIn.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void cookieCheckFindsALiveSessionValid() throws Exception {
        server.addUser("alice", "secret");
        StandIn.login(app, "alice", "secret");

        assertEquals(Arrays.asList(true, true), Arrays.asList(checkCookie()));
        assertTrue(UserManager.hasLogin(app));
    }

    @Test
    public void cookieCheckFindsAnExpiredSessionInvalidAndLogsOut() throws Exception {
        server.addUser("alice", "secret");
        StandIn.login(app, "alice", "secret");
        // Expiring sessions on the server makes the stored cookie stale while the app still counts
        // itself logged in.
        server.expireSessions();

        // A check that got an answer and found the cookie invalid must log out and drop the
        // session cookie from the live jar.
        assertEquals(Arrays.asList(true, false), Arrays.asList(checkCookie()));
        assertFalse(UserManager.hasLogin(app));
        assertFalse(hasSession(MyApplication.getOkHttpClientInstance().cookieJar()));
    }

    @Test
    public void cookieCheckIsInconclusiveWhenTheServerCannotBeReachedAndKeepsTheLogin() throws Exception {
        server.addUser("alice", "secret");
        StandIn.login(app, "alice", "secret");
        server.stop();
        // Evicting the pooled connections forces the next request to open a new connection, which
        // then goes to the proxy port set below.
        MyApplication.getOkHttpClientInstance().connectionPool().evictAll();
        // the proxy now closes every connection unanswered: nothing leaves the machine
        final ServerSocket dead = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Accepts and at once closes every connection until the socket is closed, which ends the
        // loop with an IOException.
        new Thread(() -> {
            try {
                while (true) {
                    dead.accept().close();
                }
            } catch (IOException closed) {
                // the test is over
            }
        }).start();
        // The previous proxy port is saved and put back in the finally block, so code after this
        // test sees the original value.
        String proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(dead.getLocalPort()));
        try {
            Boolean[] result = checkCookie();
            // A check that could not reach the server reports false with a null validity, and the
            // login must survive it.
            assertFalse(result[0]);
            assertNull(result[1]);
        } finally {
            dead.close();
            System.setProperty("http.proxyPort", proxyPort);
        }
        assertTrue(UserManager.hasLogin(app));
    }
}
