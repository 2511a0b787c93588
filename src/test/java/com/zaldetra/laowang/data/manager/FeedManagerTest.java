package com.zaldetra.laowang.data.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.data.api.BaoManApi;
import com.zaldetra.laowang.data.greendao.BaoManDao;
import com.zaldetra.laowang.data.model.BaoMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The feeds below BaoManActivity, UserProfileActivity and MainActivity's tabs. */
@RunWith(RobolectricTestRunner.class)
public class FeedManagerTest {
    private StandInServer server;
    private MyApplication app;
    private Activity activity;
    /**
     * A copy-on-write list, so the size check in load can read it while a callback adds a page.
     */
    private final List<List<BaoMan>> pages = new CopyOnWriteArrayList<>();
    /**
     * Merged across every page's map; a later page's entry for the same id overwrites an earlier
     * one.
     */
    private final Map<String, Boolean> liked = new HashMap<>();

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

    private FeedManager feed(int type, String userId) {
        return new FeedManager(activity, app, type, userId) {
            @Override
            public void onLoadFailure(String info) {
                fail(info);
            }

            @Override
            public void onLoadFromNet(boolean isLoadMore) {
            }

            @Override
            public void onLoadFromDb() {
            }

            @Override
            public void onDataLoaded(boolean ifLoadMore, List<BaoMan> baoMans, Map<String, Boolean> upped) {
                liked.putAll(upped);
                pages.add(baoMans);
            }
        };
    }

    private void load(Runnable call) throws Exception {
        // The count is taken before the call, so a page that is delivered during call.run still
        // satisfies the wait.
        final int before = pages.size();
        call.run();
        StandIn.await(() -> pages.size() > before);
    }

    private static List<String> ids(List<BaoMan> baoMans) {
        List<String> ids = new ArrayList<>();
        for (BaoMan baoMan : baoMans) {
            ids.add(baoMan.getBaoManId());
        }
        return ids;
    }

    /**
     * A cache row with fixed old values where only the id varies, so a test can tell a cached
     * entry from one served by the server.
     */
    private static BaoMan cached(String id) {
        return new BaoMan(null, id, "cached", "0", "0", "0", "0", "0", "2020-01-01 00:00:00",
                "http://img/" + id + ".png", "1", "200", "300", "1", "old", "http://img/a.png");
    }

    @Test
    public void hotFeedShowsTheCacheThenPageOneReplacesItAndLaterPagesLeaveIt() throws Exception {
        BaoManDao cache = app.getDaoSessionHot().getArticleDao();
        cache.insert(cached("9999"));
        StandInServer.Article top = server.addArticle(server.addUser("hot", "pw").id, "top", 300, 200, false);
        // The large pos is what the page-one check below relies on to find this article at the
        // head of the hot feed.
        top.pos = 100000;
        FeedManager feed = feed(FeedManager.FEED_TYPE_HOT, null);

        // The first load delivers only the cached row 9999 from the hot database.
        load(feed::load);
        assertEquals(Arrays.asList("9999"), ids(pages.get(0)));
        // The second load's page comes from the server, and the cache must then hold exactly its
        // ids.
        load(feed::load);
        List<BaoMan> pageOne = pages.get(1);
        assertEquals(String.valueOf(top.id), pageOne.get(0).getBaoManId());
        assertEquals("top", pageOne.get(0).getBaoManTitle());
        assertEquals("hot", pageOne.get(0).getUsername());
        assertEquals(ids(pageOne), ids(cache.loadAll()));
        // Loading the next page must leave the cache equal to page one.
        load(feed::loadMore);
        assertEquals(ids(pageOne), ids(cache.loadAll()));
    }

    @Test
    public void freshFeedLoadsMorePageByPageWithNoPageSkipped() throws Exception {
        int author = server.addUser("fresh", "pw").id;
        List<String> newestFirst = new ArrayList<>();
        // Adding each new id at index 0 builds the list newest first, the order the fresh feed
        // must show.
        for (int i = 0; i < 20; i++) {
            newestFirst.add(0, String.valueOf(server.addArticle(author, "a" + i, 300, 200, false).id));
        }
        FeedManager feed = feed(FeedManager.FEED_TYPE_FRESH, null);

        // One load and two loadMore calls must cover the 20 articles with no page skipped, after
        // which getCurrentPage reads 3.
        load(feed::load);
        load(feed::loadMore);
        load(feed::loadMore);
        List<String> shown = new ArrayList<>();
        for (List<BaoMan> page : pages) {
            shown.addAll(ids(page));
        }
        // subList(0, 20) ignores anything shown beyond the first 20 entries.
        assertEquals(newestFirst, shown.subList(0, 20));
        assertEquals(3, feed.getCurrentPage());
        // logged out: the liked list is refused, so nothing is marked
        assertFalse(liked.containsValue(true));
    }

    @Test
    public void upvoteAndCancelReachTheServerAndTheAuthorsFeedMarksWhatIsLiked() throws Exception {
        final StandInServer.User reader = server.addUser("reader", "pw");
        int author = server.addUser("author", "pw").id;
        String a1 = String.valueOf(server.addArticle(author, "one", 300, 200, false).id);
        String a2 = String.valueOf(server.addArticle(author, "two", 300, 200, true).id);
        String a3 = String.valueOf(server.addArticle(author, "three", 300, 200, false).id);
        StandIn.login(app, "reader", "pw");
        FeedManager feed = feed(FeedManager.FEED_TYPE_USER, String.valueOf(author));

        // Upvotes a1 and a3, then cancels a3; each await polls the server's favourites, since the
        // calls return before their requests finish.
        feed.upvoteBaoMan(a1);
        feed.upvoteBaoMan(a3);
        StandIn.await(() -> server.favourites(reader.id).size() == 2);
        feed.cancelUpBaoMan(a3);
        StandIn.await(() -> server.favourites(reader.id).size() == 1);
        load(feed::load);

        // The author's feed is newest first, and after the cancel only a1 stays liked; a2 and a3
        // must be present in the map as false, not missing.
        assertEquals(Arrays.asList(a3, a2, a1), ids(pages.get(0)));
        Map<String, Boolean> expected = new HashMap<>();
        expected.put(a1, true);
        expected.put(a2, false);
        expected.put(a3, false);
        assertEquals(expected, liked);
    }

    @Test
    public void mainTabsPagesReplaceTheCacheOnlyOnPageOne() throws Exception {
        BaoManDao cache = app.getDaoSessionFresh().getArticleDao();
        cache.insert(cached("9999"));

        // Saving page 2 must leave the cache alone, so it still holds only 9999; saving page 1
        // then replaces it with that page's eight rows.
        List<BaoMan> pageTwo = FeedManager.getArticlesAndSave(2, FeedManager.getPageBean(2, get(BaoManApi.getFreshBaoMansJsonUrl(2))), cache);
        assertEquals(Arrays.asList("9999"), ids(cache.loadAll()));
        List<BaoMan> pageOne = FeedManager.getArticlesAndSave(1, FeedManager.getPageBean(1, get(BaoManApi.getFreshBaoMansJsonUrl(1))), cache);
        assertEquals(8, pageOne.size());
        assertEquals(ids(pageOne), ids(cache.loadAll()));
        // Page one and page two must not overlap, checked on page two's first id.
        assertFalse(ids(pageOne).contains(ids(pageTwo).get(0)));
    }

    private static String get(String url) throws Exception {
        // A blocking GET through the app's shared client, so the request goes the same way as the
        // app's own requests.
        return MyApplication.getOkHttpClientInstance().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }
}
