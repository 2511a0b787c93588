/*
 * Writes BaoMan rows to a database opened through DevOpenHelper and reads them back, checking that
 * all fifteen non-key string fields return unchanged and that a null avatar stays null.
 */
package com.zaldetra.laowang.data.greendao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.zaldetra.laowang.data.model.BaoMan;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feed cache: a BaoMan database opened as MyApplication opens it keeps rows field for field. */
@RunWith(RobolectricTestRunner.class)
public class BaoManDaoTest {

    @Test
    public void storedBaoMansLoadBackFieldForField() {
        // Each test uses its own file name, so rows from one test cannot appear in the other's
        // loadAll.
        SQLiteDatabase db = new BaoManMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "bm_test.db", null)
                .getWritableDatabase();
        BaoManDao dao = new BaoManMaster(db).newSession().getArticleDao();
        BaoMan in = new BaoMan(null, "42", "title", "7", "1", "2", "3", "4", "2026-01-01",
                "http://img/42.png", "1", "300", "200", "9", "author", "http://img/a.png");
        // insertInTx writes the one-element list inside a single transaction.
        dao.insertInTx(Arrays.asList(in));

        // A second master and session start with an empty identity cache, so loadAll reads the row
        // from the database instead of returning the inserted object.
        List<BaoMan> out = new BaoManMaster(db).newSession().getArticleDao().loadAll();
        assertEquals(1, out.size());
        BaoMan b = out.get(0);
        // Expected and actual lists are compared position by position in getter order, so a
        // swapped column shows up as a mismatch at that position.
        assertEquals(Arrays.asList("42", "title", "7", "1", "2", "3", "4", "2026-01-01", "http://img/42.png",
                        "1", "300", "200", "9", "author", "http://img/a.png"),
                Arrays.asList(b.getBaoManId(), b.getBaoManTitle(), b.getBaoManUp(), b.getBaoManDown(),
                        b.getBaoManRewardCount(), b.getBaoManCommentCount(), b.getBaoManWatchedCount(),
                        b.getBaoManCreateTime(), b.getImageUrl(), b.getImageType(), b.getImageHeight(),
                        b.getImageWidth(), b.getUserId(), b.getUsername(), b.getUserAvatar()));
    }

    @Test
    public void aBaoManWithoutAvatarIsStoredWithTheFieldEmpty() {
        SQLiteDatabase db = new BaoManMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "bm_null.db", null)
                .getWritableDatabase();
        BaoManDao dao = new BaoManMaster(db).newSession().getArticleDao();
        dao.insert(new BaoMan(null, "43", "title", "7", "1", "2", "3", "4", "2026-01-01",
                "http://img/43.png", "1", "300", "200", "9", "author", null));

        // With only one row in this file, get(0) is the BaoMan just inserted.
        BaoMan b = dao.loadAll().get(0);
        assertEquals("43", b.getBaoManId());
        assertNull(b.getUserAvatar());
    }
}
