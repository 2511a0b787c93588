package com.zaldetra.laowang.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.data.greendao.UserDao;
import com.zaldetra.laowang.data.model.User;
import com.zaldetra.laowang.ui.other.CollectedUser;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** MainActivity's new-works check: each collected author's new articles, then a notification. */
@RunWith(RobolectricTestRunner.class)
public class CollectedUserTest {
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

    /** Collects an author with {@code published} articles on the server, of which {@code seen} were seen. */
    static String collect(MyApplication app, StandInServer server, String login, int published, int seen) {
        StandInServer.User author = server.addUser(login, "pw");
        for (int i = 0; i < published; i++) {
            server.addArticle(author.id, login + i, 300, 200, false);
        }
        // The seen count goes into the articles-count column and the new-articles column starts at
        // 0; the check stores the difference from the server's count.
        app.getDaoSessionCollection().getUserDao().insert(new User(null, login, String.valueOf(author.id),
                author.avatar, author.email, String.valueOf(seen), "0", "0", "0", "0"));
        return String.valueOf(author.id);
    }

    static String newArticles(UserDao dao, String userId) {
        // unique() expects at most one row per user id; a second row with the same id would make
        // it throw.
        return dao.queryBuilder().where(UserDao.Properties.UserId.eq(userId)).unique().getNewArtclesAmount();
    }

    /** The replies arrive in any order; the last author's request fails (no such user). */
    @Test
    public void countsEachCollectedAuthorsNewArticlesAndNotifiesOnceAllReplied() throws Exception {
        String first = collect(app, server, "first", 3, 1);
        String last = collect(app, server, "last", 4, 1);
        collect(app, server, "third", 2, 0);
        collect(app, server, "fourth", 2, 1);
        final UserDao dao = app.getDaoSessionCollection().getUserDao();
        // A collected user id the server does not know, so its request fails while the other
        // authors are still counted.
        dao.insert(new User(null, "gone", "999999", null, null, "1", "0", "0", "0", "0"));
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        new CollectedUser(Robolectric.buildActivity(Activity.class).create().get()).doUpdateCheck();
        // The wait needs both counts written and a notification posted, since the replies arrive
        // in any order.
        StandIn.await(() -> !newArticles(dao, first).equals("0") && !newArticles(dao, last).equals("0")
                && shadowOf(notifications).size() > 0);

        assertEquals(Arrays.asList("2", "3"), Arrays.asList(newArticles(dao, first), newArticles(dao, last)));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("等有新作了"));
        // Four authors have new works, 2 + 3 + 2 + 1 = 8, and the unknown user adds nothing.
        assertEquals("4位作者,共计8篇新的作品!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
