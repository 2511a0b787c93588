/*
 * Drives MainActivity's two tab pages against a local server, reading each page straight from its
 * fragment's RecyclerView. page gets the fragment at a position from the ViewPager adapter, and
 * titles reads the title of each laid-out child; both are reused by other tests. The first test
 * covers a load more that fails and is sent again, a pull-to-refresh that brings a new article to
 * the top, the fresh tab's order and the collection menu. The second holds the server's lock, so
 * responses arrive only after the activity is destroyed, and checks they are still stored.
 */
package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.data.greendao.BaoManDao;
import com.zaldetra.laowang.ui.activity.CollectionActivity;
import com.zaldetra.laowang.ui.activity.MainActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** MainActivity: the 干货 / 嫩草 tabs through BaseFragment and FinalHttp, refresh, load more, the menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads only children that are laid out, in screen order; a child without a title view is
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_item_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    static RecyclerView page(MainActivity activity, int position) {
        ViewPager pager = activity.getViewPager();
        // instantiateItem is used only to get the fragment for the position; its getView is null
        // until that fragment has made its view.
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        return (RecyclerView) fragment.getView().findViewById(R.id.recyclerview);
    }

    @Test
    public void tabsListRefreshAndLoadMoreFromTheStandInAndTheMenuOpensTheCollection() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // SlidingTabLayout's first child holds the tab views, one per page, each with its label in
        // android.R.id.text1.
        ViewGroup tabs = (ViewGroup) ((SlidingTabLayout) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals("干货", ((TextView) tabs.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("嫩草", ((TextView) tabs.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final RecyclerView hot = page(activity, 0);
        // Nine rows are the first page's 8 articles plus one extra row; after a second page the
        // count is 17.
        StandIn.await(() -> hot.getAdapter() != null && hot.getAdapter().getItemCount() == 9);
        // A load more that fails is sent again on the next scroll to the end.
        server.stop();
        // Scrolling to the last row with the server stopped makes load more fail; String.valueOf
        // turns a missing toast into "null" instead of throwing.
        hot.scrollToPosition(8);
        StandIn.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("刷新失败"));
        // The new server goes into the field, so tearDown stops this one.
        server = StandInServer.start();
        // The finger goes back up, then down to the end again.
        hot.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolls down 100 px at a time until the second page arrives or the list cannot scroll
        // further, so load more is asked again at the end.
        while (hot.getAdapter().getItemCount() == 9 && hot.canScrollVertically(1)) {
            hot.scrollBy(0, 100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StandIn.await(() -> hot.getAdapter().getItemCount() == 17);
        // The 8th row, the last article of page 1, is kept to compare after the refresh.
        String pageOneLast = BaoManActivityTest.rows(hot).get(7);

        // Scans articles 1001 to 1020 for the latest created_at, which the fresh tab must list
        // first.
        StandInServer.Article latest = server.article(1001);
        for (long id = 1002; id <= 1020; id++) {
            if (server.article(id).created_at > latest.created_at) {
                latest = server.article(id);
            }
        }
        final RecyclerView fresh = page(activity, 1);
        StandIn.await(() -> fresh.getAdapter().getItemCount() == 9);

        final StandInServer.Article newest = server.addArticle(server.user("laowang").id, "刚刚画好的", 300, 200, false);
        // pos is set so the new article sorts first in the hot feed, which the refresh check below
        // expects.
        newest.pos = 1000;
        hot.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        long time = SystemClock.uptimeMillis();
        // A drag from y 150 down to 450 in 10 px steps, with the list at its top, is the pull that
        // starts a refresh on the list's parent layout.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 160, 150, 0));
        for (int y = 160; y <= 450; y += 10) {
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time += 10, MotionEvent.ACTION_MOVE, 160, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 160, 450, 0));
        // Robolectric draws no frames, so the spinner's move into place, whose end starts the refresh, is ended here.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        ViewGroup swipe = (ViewGroup) hot.getParent();
        // Every child of the refresh layout with an animation set has onAnimationEnd called by
        // reflection.
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getAnimation() != null) {
                animationEnd.invoke(swipe.getChildAt(i));
            }
        }
        // After the refresh the list is back to 9 rows and the new article is first.
        StandIn.await(() -> hot.getAdapter().getItemCount() == 9 && titles(hot).get(0).equals(newest.title));
        // After a refresh, load more asks for page 2 again, which now begins with page 1's last.
        hot.scrollToPosition(8);
        StandIn.await(() -> hot.getAdapter().getItemCount() == 17);
        // Index 8 now, one past index 7, because the new article pushed every hot article down by
        // one.
        assertEquals(pageOneLast, BaoManActivityTest.rows(hot).get(8));

        // Clicking the second tab switches the pager; the fresh list loaded earlier must show the
        // latest article first.
        tabs.getChildAt(1).performClick();
        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertEquals(latest.title, titles(fresh).get(0));

        shadowOf(activity).clickMenuItem(R.id.action_collection);
        assertEquals(CollectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFeedThatArrivesAfterTheScreenIsClosedIsStoredWithoutACrash() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The stand-in answers no request while the test holds it, so the first pages arrive once the tabs are detached.
        synchronized (server) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Destroyed while the lock is still held, so no response can reach a live fragment.
            controller.pause().stop().destroy();
        }
        final BaoManDao hot = ((MyApplication) RuntimeEnvironment.getApplication()).getDaoSessionHot().getArticleDao();
        // The hot page's 8 articles must still reach the hot DAO, with no crash from the destroyed
        // screen.
        StandIn.await(() -> hot.count() == 8);
    }
}
