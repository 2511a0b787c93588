package com.zaldetra.laowang.data;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.data.manager.UserManager;
import com.zaldetra.laowang.data.model.LoginUser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** Test side: each test runs as a new app process against a fresh stand-in server. */
public final class StandIn {

    private StandIn() {
    }

    public static StandInServer start() throws Exception {
        // The shared client of an earlier test's application would keep that test's cookies.
        Field client = MyApplication.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        client.set(null, null);
        // Nor its Glide: a load that test left unfinished would take a new request of the same
        // image, and its answer was dropped with that test's main looper. Loads off the main
        // thread go through the application's request manager, which keeps the Glide it was made
        // with.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Method setupGlide = MyApplication.class.getDeclaredMethod("setupGlide");
        setupGlide.setAccessible(true);
        setupGlide.invoke(RuntimeEnvironment.getApplication());
        Field applicationManager = RequestManagerRetriever.class.getDeclaredField("applicationManager");
        applicationManager.setAccessible(true);
        applicationManager.set(RequestManagerRetriever.get(), null);
        return StandInServer.start();
    }

    /** Runs the paused main looper until the condition holds; OkHttp answers on its own threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Logs in through UserManager as LoginActivity does; returns the user or fails with the message. */
    public static LoginUser login(Context context, String username, String password) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        UserManager.login(context, username, password, new UserManager.LoginCallback() {
            @Override
            public void success(LoginUser loginUser) {
                result.set(loginUser);
            }

            @Override
            public void failure(boolean isPasswordWrong, String msg) {
                result.set(isPasswordWrong + ":" + msg);
            }
        });
        await(() -> result.get() != null);
        if (!(result.get() instanceof LoginUser)) {
            fail("login failed: " + result.get());
        }
        return (LoginUser) result.get();
    }
}
