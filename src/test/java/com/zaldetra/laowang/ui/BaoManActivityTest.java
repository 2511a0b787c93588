package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.ui.activity.BaoManActivity;
import com.zaldetra.laowang.ui.activity.LoginActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The hot and fresh feeds as BaoManActivity shows them, with the stand-in holding the articles. */
@RunWith(RobolectricTestRunner.class)
public class BaoManActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the screen from the intent and waits for its first feed; returns its list. */
    static RecyclerView open(Intent intent) throws Exception {
        BaoManActivity activity = Robolectric.buildActivity(BaoManActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        StandIn.await(() -> list.getAdapter().getItemCount() > 0);
        frames();
        return list;
    }

    /** Lets the main looper run its frames, so the list lays out what the adapter holds. */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The row at the position, scrolled onto the screen. */
    static View row(RecyclerView list, int position) {
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        frames();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Title and "author  N 赞" of each row, bound as the screen binds them. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = (TextView) holder.itemView.findViewById(R.id.tv_item_title);
            if (title != null) {
                rows.add(title.getText() + " | " + ((TextView) holder.itemView.findViewById(R.id.tv_item_username)).getText());
            }
        }
        return rows;
    }

    /** Whether the row's heart is the red one. */
    static boolean liked(View row) {
        ImageButton up = (ImageButton) row.findViewById(R.id.btn_item_up);
        return shadowOf(up.getDrawable().getCurrent()).getCreatedFromResId() == R.drawable.ic_heart_red;
    }

    /** A finger dragging the list, scrolled to its top, down and letting go. */
    static void pull(RecyclerView list) throws Exception {
        row(list, 0);
        ViewGroup swipe = (ViewGroup) list.getParent();
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 110; y <= 500; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500, 0));
        frames();
        // Robolectric runs the spinner's animation but never calls View.onAnimationEnd, where
        // SwipeRefreshLayout's spinner reports the end that starts the refresh.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof ImageView) {
                end.invoke(swipe.getChildAt(i));
            }
        }
    }

    @Test
    public void launcherShowsHotPageOneLikedMarkedLoadsEachNextPageAndRefreshReloadsPageOne() throws Exception {
        StandIn.login(RuntimeEnvironment.getApplication(), "laowang", "laowang123");
        final RecyclerView list = open(new Intent(Intent.ACTION_MAIN));
        assertEquals(Arrays.asList("外卖到了 | laowang  198 赞", "地铁上的人 | baozou  190 赞", "周末宅家 | laowang  175 赞",
                "过年回家 | baozou  160 赞", "妈妈的电话 | wangnima  153 赞", "猫和我 | wangnima  138 赞",
                "游戏人生 | wangnima  123 赞", "考试前一天 | laowang  116 赞"), rows(list));
        // laowang likes 1017 (外卖到了), not 1006.
        assertTrue(liked(row(list, 0)));
        assertFalse(liked(row(list, 1)));

        // Scrolling to the footer twice brings pages 2 and 3: all 20 articles, none twice, each
        // page told to the list as inserted where the footer was.
        final List<Integer> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        for (final int count : new int[] {16, 20}) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            frames();
            StandIn.await(() -> rows(list).size() == count);
        }
        assertEquals(20, new HashSet<>(rows(list)).size());
        assertEquals(Arrays.asList(8, 16), inserted);

        // A new start shows the cached page 1; pulling down reloads page 1 from the stand-in.
        server.article(1001).pos = 500;
        final RecyclerView again = open(new Intent(Intent.ACTION_MAIN));
        assertEquals("外卖到了 | laowang  198 赞", rows(again).get(0));
        pull(again);
        StandIn.await(() -> rows(again).get(0).equals("周一综合症 | baozou  500 赞"));
        assertEquals(8, rows(again).size());
    }

    @Test
    public void drawerFreshItemOpensTheFreshFeed() throws Exception {
        RecyclerView hot = open(new Intent(Intent.ACTION_MAIN));
        BaoManActivity activity = (BaoManActivity) hot.getContext();
        activity.openDrawer();
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.recycler_view_navigation);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView title = (TextView) drawer.getChildAt(i).findViewById(R.id.tv_navigation_item_title);
            if (title != null && title.getText().toString().equals("嫩草")) {
                drawer.getChildAt(i).performClick();
            }
        }
        frames();
        Intent fresh = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaoManActivity.class.getName(), fresh.getComponent().getClassName());

        RecyclerView list = open(fresh);
        assertEquals("嫩草", ((BaoManActivity) list.getContext()).getSupportActionBar().getTitle());
        // Newest first.
        assertEquals(Arrays.asList("早起失败 | wangnima  109 赞", "同学聚会 | baozou  72 赞"), rows(list).subList(0, 2));
    }

    @Test
    public void upvoteOpensLoginWhenLoggedOutAndOtherwiseReachesTheStandInAndTheNextLoad() throws Exception {
        RecyclerView list = open(new Intent(Intent.ACTION_MAIN));
        BaoManActivity activity = (BaoManActivity) list.getContext();
        row(list, 1).findViewById(R.id.btn_item_up).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Logged in, the next load marks laowang's liked 1017 (外卖到了).
        StandIn.login(activity, "laowang", "laowang123");
        pull(list);
        StandIn.await(() -> liked(row(list, 0)));
        row(list, 1).findViewById(R.id.btn_item_up).performClick();
        row(list, 0).findViewById(R.id.btn_item_up).performClick();
        StandIn.await(() -> server.favourites(1).contains(1006L) && !server.favourites(1).contains(1017L));

        pull(list);
        StandIn.await(() -> rows(list).get(0).equals("外卖到了 | laowang  197 赞"));
        assertFalse(liked(row(list, 0)));
        assertTrue(liked(row(list, 1)));
        assertEquals("地铁上的人 | baozou  191 赞", rows(list).get(1));
    }
}
