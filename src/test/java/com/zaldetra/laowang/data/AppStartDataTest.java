/*
 * Checks under Robolectric that the started application has opened its four databases in the order
 * hot, fresh, offline, collection, has set up Glide and gives its shared client a
 * PersistentCookieJar, then round-trips one User through the collection DAO.
 */
package com.zaldetra.laowang.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.bumptech.glide.Glide;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.data.greendao.UserDao;
import com.zaldetra.laowang.data.model.User;
import com.zaldetra.laowang.util.okhttp.PersistentCookieJar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App start: MyApplication opens the four databases, sets up Glide and the cookie-keeping client. */
@RunWith(RobolectricTestRunner.class)
public class AppStartDataTest {

    @Test
    public void startOpensTheFourDatabasesAndTheCollectionKeepsAuthorsFieldForField() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        // The list order fixes which file each getter must return, and the names list is compared
        // in that same order below.
        for (SQLiteDatabase db : Arrays.asList(app.getDbHot(), app.getDbFresh(), app.getDbOffline(), app.getDbCollection())) {
            assertTrue(db.isOpen());
            names.add(new File(db.getPath()).getName());
        }
        assertEquals(Arrays.asList(MyApplication.DB_NAME_HOT, MyApplication.DB_NAME_FRESH, MyApplication.DB_NAME_OFFLINE,
                MyApplication.DB_NAME_COLLECTION), names);
        // A fresh start has an empty offline article table, so the count is zero.
        assertEquals(0, app.getDaoSessionOffline().getArticleDao().count());
        assertTrue(Glide.isSetup());
        assertTrue(MyApplication.getOkHttpClientInstance().cookieJar() instanceof PersistentCookieJar);

        UserDao dao = app.getDaoSessionCollection().getUserDao();
        // The id is null so that insert assigns the key later passed to load, and the email is
        // null to check that a null column survives.
        User in = new User(null, "bob", "7", "http://img/7.png", null, "12", "3", "4", "5600", "2");
        dao.insert(in);
        // Clearing the session empties its identity cache, so load must read the row back from
        // SQLite rather than return the inserted object.
        app.getDaoSessionCollection().clear();
        User u = dao.load(in.getId());
        assertEquals(Arrays.asList("bob", "7", "http://img/7.png", null, "12", "3", "4", "5600", "2"),
                Arrays.asList(u.getUsername(), u.getUserId(), u.getUserAvatar(), u.getEmail(), u.getArticlesCount(),
                        u.getFriendsCount(), u.getFollowersCount(), u.getNimabiCount(), u.getNewArtclesAmount()));
    }
}
