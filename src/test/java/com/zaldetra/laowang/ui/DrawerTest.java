/*
 * Drives the navigation drawer of BaoManActivity under Robolectric, against a local server started
 * before each test and stopped after it. The static row and header helpers read views straight
 * from the drawer's RecyclerView, where adapter position 0 is the header and later positions are
 * items. open and the tests tap a view, then advance the main looper 200 ms so the drawer's
 * delayed start runs, then take the next started activity. LoginActivityTest reuses header, so it
 * relies on the same position-0 layout.
 */
package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.data.model.User;
import com.zaldetra.laowang.ui.activity.AboutActivity;
import com.zaldetra.laowang.ui.activity.BaoManActivity;
import com.zaldetra.laowang.ui.activity.CollectionActivity;
import com.zaldetra.laowang.ui.activity.SavedPicActivity;
import com.zaldetra.laowang.ui.activity.UserProfileActivity;
import com.zaldetra.laowang.util.SharedPreferencesUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The drawer of the feed screens: its login header, its items and the new-works badge. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server; the login and
     * collection tests read a seeded user's avatar from it.
     */
    private StandInServer server;
    /**
     * The Robolectric application, cast so tests can write login preferences and reach its
     * collection DAO session and hasNewBaoMan flag.
     */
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

    /** The drawer row showing the title (a badge may follow it). */
    static View row(Activity activity, String title) {
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.recycler_view_navigation);
        // Starts at 1 to skip the header at position 0; findViewHolderForAdapterPosition gives a
        // holder only for rows that are laid out, so an item outside the laid-out rows ends in a
        // NullPointerException rather than the AssertionError below.
        for (int i = 1; i < drawer.getAdapter().getItemCount(); i++) {
            View row = drawer.findViewHolderForAdapterPosition(i).itemView;
            TextView text = (TextView) row.findViewById(R.id.tv_navigation_item_title);
            // startsWith rather than equals, because the collection title can carry a badge suffix
            // such as "收藏 +3".
            if (text != null && text.getText().toString().startsWith(title)) {
                return row;
            }
        }
        // Reached when no row matches, so a missing or renamed item fails the test with the title
        // it looked for.
        throw new AssertionError("no drawer item " + title);
    }

    /**
     * Reads the username text of the header view at adapter position 0; the tests compare it with
     * the logged-out text "未登录" or with a saved username.
     */
    static String header(Activity activity) {
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.recycler_view_navigation);
        return ((TextView) drawer.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_drawer_header_username)).getText().toString();
    }

    /** Taps the item and returns the screen it opens after the drawer's 200 ms. */
    private static Intent open(Activity activity, String title) {
        row(activity, title).performClick();
        // The screen opens after the drawer's delay, so the looper clock must be moved at least
        // 200 ms before getNextStartedActivity sees it; that call also removes the intent it
        // returns, so each tap is read once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void itemsOpenHotFreshCollectionSavedAndAbout() {
        BaoManActivity hot = Robolectric.buildActivity(BaoManActivity.class).setup().get();
        Intent fresh = open(hot, "嫩草");
        // -1 as the default makes a missing EXTRA_FEED_TYPE fail the comparison instead of
        // matching by chance.
        assertEquals(BaoManActivity.FEED_TYPE_FRESH, fresh.getIntExtra(BaoManActivity.EXTRA_FEED_TYPE, -1));

        // The fresh intent is built into a second activity, so the "干货" item is checked from the
        // fresh feed and the other three items each start their own activity class.
        BaoManActivity freshFeed = Robolectric.buildActivity(BaoManActivity.class, fresh).setup().get();
        assertEquals(BaoManActivity.FEED_TYPE_HOT,
                open(freshFeed, "干货").getIntExtra(BaoManActivity.EXTRA_FEED_TYPE, -1));
        assertEquals(CollectionActivity.class.getName(), open(freshFeed, "收藏").getComponent().getClassName());
        assertEquals(SavedPicActivity.class.getName(), open(freshFeed, "保存").getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), open(freshFeed, "关于").getComponent().getClassName());
    }

    @Test
    public void theHeaderShowsALoginOnlyWithIdNameAndAvatarAndOpensItsProfile() {
        // Id and username are saved without an avatar, and the header must still show the
        // logged-out text, so a login needs all three values.
        SharedPreferencesUtil.saveLoginUserId(app, "1");
        SharedPreferencesUtil.saveLoginUsername(app, "laowang");
        assertEquals("未登录", header(Robolectric.buildActivity(BaoManActivity.class).setup().get()));

        // After the avatar is saved too, a new activity is built so its header is filled from the
        // three saved values.
        SharedPreferencesUtil.saveLoginAvatar(app, server.user("laowang").avatar);
        BaoManActivity feed = Robolectric.buildActivity(BaoManActivity.class).setup().get();
        assertEquals("laowang", header(feed));
        // Tapping the avatar while logged in opens UserProfileActivity with the saved id, again
        // after the 200 ms drawer delay.
        feed.findViewById(R.id.iv_drawer_header_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent profile = shadowOf(feed).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1", profile.getStringExtra(UserProfileActivity.INTENT_USER_ID));
    }

    @Test
    public void theLaunchCheckFindsNewWorksAndBadgesTheCollectionWithTheRedDot() throws Exception {
        // baozou has 8 articles on the stand-in; 5 were seen when he was collected.
        app.getDaoSessionCollection().getUserDao().insert(new User(null, "baozou", "2",
                server.user("baozou").avatar, null, "5", "0", "0", "0", "0"));
        // Building the feed starts the check for new works; the test waits until the application
        // reports them, and idle then runs the posted main-thread updates before the drawer is
        // read.
        BaoManActivity feed = Robolectric.buildActivity(BaoManActivity.class).setup().get();
        StandIn.await(() -> app.hasNewBaoMan());
        shadowOf(Looper.getMainLooper()).idle();

        // 8 articles minus the 5 seen gives the "+3" appended to the collection title.
        assertEquals("收藏 +3", ((TextView) row(feed, "收藏").findViewById(R.id.tv_navigation_item_title))
                .getText().toString());
        // A one-element array so the anonymous Canvas subclass can change the count; its
        // drawCircle only counts calls, so exactly one circle means the navigation icon draws its
        // red dot once.
        final int[] redDots = {0};
        feed.getToolbar().getNavigationIcon().draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                redDots[0]++;
            }
        });
        assertEquals(1, redDots[0]);
    }
}
