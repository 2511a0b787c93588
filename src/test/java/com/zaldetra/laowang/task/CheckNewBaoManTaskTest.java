/*
 * Runs CheckNewBaoManTask over two collected authors and checks that it stores each one's count of
 * new articles in the collection database. The helper collect, from CollectedUserTest, publishes
 * articles on the server and saves the author together with a seen count.
 */
package com.zaldetra.laowang.task;

import static com.zaldetra.laowang.task.CollectedUserTest.collect;
import static com.zaldetra.laowang.task.CollectedUserTest.newArticles;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.data.greendao.UserDao;
import com.zaldetra.laowang.data.model.User;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The launch and collection screen's new-works check. */
@RunWith(RobolectricTestRunner.class)
public class CheckNewBaoManTaskTest {
    private StandInServer server;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void countsEachCollectedAuthorsNewArticles() throws Exception {
        // 3 published with 1 seen gives 2 new; 4 published with 1 seen gives 3.
        String first = collect(app, server, "first", 3, 1);
        String last = collect(app, server, "last", 4, 1);
        final UserDao dao = app.getDaoSessionCollection().getUserDao();
        final AtomicReference<List<User>> checked = new AtomicReference<>();

        new CheckNewBaoManTask(Robolectric.buildActivity(Activity.class).create().get()) {
            @Override
            public void onCheckFinish(List<User> users, int totalNewCount) {
                checked.set(users);
            }
        }.execute();
        // The wait also requires both stored counts to differ from 0, so the assertions do not
        // depend on when onCheckFinish fires relative to those writes.
        StandIn.await(() -> checked.get() != null
                && !newArticles(dao, first).equals("0") && !newArticles(dao, last).equals("0"));

        assertEquals(Arrays.asList("2", "3"), Arrays.asList(newArticles(dao, first), newArticles(dao, last)));
        // The users list handed to onCheckFinish holds both collected authors.
        assertEquals(2, checked.get().size());
    }
}
