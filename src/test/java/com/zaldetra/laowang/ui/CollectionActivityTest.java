package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.data.greendao.UserDao;
import com.zaldetra.laowang.data.model.User;
import com.zaldetra.laowang.ui.activity.CollectionActivity;
import com.zaldetra.laowang.ui.activity.UserProfileActivity;
import com.zaldetra.laowang.util.SharedPreferencesUtil;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** The collection screen (收藏). */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {
    /**
     * Started fresh for each test and stopped in tearDown, so no test sees another's server state.
     */
    private StandInServer server;
    private MyApplication app;
    private UserDao dao;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // The DAO of the collection session, shared by the seeding here and by the tests that
        // change rows behind the screen.
        dao = app.getDaoSessionCollection().getUserDao();
        // Each seed author has 8 articles on the stand-in; baozou had 5 when collected.
        collect("baozou", "2", "5");
        collect("wangnima", "4", "8");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void collect(String login, String id, String articles) {
        dao.insert(new User(null, login, id, server.user(login).avatar, null, articles, "0", "0", "0", "0"));
    }

    private static RecyclerView list(CollectionActivity activity) throws Exception {
        // Waits until the adapter holds rows, then idles the main looper for a second so the rows
        // are laid out. Without this, findViewHolderForAdapterPosition could return null and
        // text() would throw.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        StandIn.await(() -> list.getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return list;
    }

    private static String text(RecyclerView list, int position, int id) {
        // Reads a view's text in the row at that position; the row must already be laid out on
        // screen.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The pull-to-refresh gesture shows the spinner and ends in the layout's refresh listener. */
    private static SwipeRefreshLayout refresh(CollectionActivity activity) throws Exception {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        // setRefreshing(true) shows the spinner but does not call the listener, so the listener is
        // fetched from SwipeRefreshLayout's private field and called directly. The tests then wait
        // for the spinner to turn off.
        refresh.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        return refresh;
    }

    @Test
    public void aRefreshStopsTheSpinnerWhenNotifyIsOffOrTheLastAuthorReadsAsNoUser() throws Exception {
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        RecyclerView list = list(activity);
        // With new-article notifying switched off, the refresh must still end with the spinner
        // off.
        SharedPreferencesUtil.saveIsNotifyNewArtcicle(activity, false);
        SwipeRefreshLayout off = refresh(activity);
        StandIn.await(() -> !off.isRefreshing());

        SharedPreferencesUtil.saveIsNotifyNewArtcicle(activity, true);
        dao.insert(new User(null, "gone", "999999", null, null, "1", "0", "0", "0", "0"));
        SwipeRefreshLayout on = refresh(activity);
        StandIn.await(() -> !on.isRefreshing());
        assertEquals("+3", text(list, 0, R.id.tvNewArticlesAmount));
    }

    @Test
    public void listsRefreshesNewWorksOpensTheProfileAndTogglesTheNotifyPreference() throws Exception {
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        RecyclerView list = list(activity);
        assertEquals("baozou", text(list, 0, R.id.tvUsername));
        assertEquals("wangnima", text(list, 1, R.id.tvUsername));

        refresh(activity);
        StandIn.await(() -> list.findViewHolderForAdapterPosition(0) != null
                && text(list, 0, R.id.tvNewArticlesAmount).equals("+3"));
        assertEquals("8 神作    0 粉丝", text(list, 0, R.id.tvUserInfo));
        // An empty string, not "+0", when the count has not grown.
        assertEquals("", text(list, 1, R.id.tvNewArticlesAmount));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The row's click passes the collected author's user id, here wangnima's "4", as the
        // profile extra.
        assertEquals("4", profile.getStringExtra(UserProfileActivity.INTENT_USER_ID));

        shadowOf(activity).clickMenuItem(R.id.action_collection_about);
        Dialog info = ShadowDialog.getLatestDialog();
        ((CheckBox) info.findViewById(R.id.check_box_dialog)).performClick();
        // The about dialog's checkbox switches the notify preference; it was on before the click.
        assertFalse(SharedPreferencesUtil.getIsNotifyNewArticle(activity));
    }

    @Test
    public void anAuthorUncollectedElsewhereLeavesWithAnUndoSnackbar() throws Exception {
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class).setup();
        RecyclerView list = list(controller.get());
        // Deletes baozou straight from the database, as another screen would. The screen learns of
        // it only when it resumes.
        dao.queryBuilder().where(UserDao.Properties.UserId.eq("2")).buildDelete().executeDeleteWithoutDetachingEntities();

        controller.pause().resume();
        StandIn.await(() -> list.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TextView snack = (TextView) controller.get().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("已取消收藏:baozou", snack.getText().toString());

        controller.get().findViewById(android.support.design.R.id.snackbar_action).performClick();
        StandIn.await(() -> dao.count() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Undo re-inserts baozou, and the list goes back to two rows with baozou first again.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("baozou", text(list, 0, R.id.tvUsername));
    }

    @Test
    public void authorsChangedElsewhereOpenFromTheRowsShownAndTheUndoKeepsTheNewOne() throws Exception {
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class).setup();
        RecyclerView list = list(controller.get());
        // Elsewhere baozou is uncollected and laowang collected.
        dao.queryBuilder().where(UserDao.Properties.UserId.eq("2")).buildDelete().executeDeleteWithoutDetachingEntities();
        // laowang is collected behind the screen at 8 articles, while baozou is removed.
        collect("laowang", "1", "8");
        controller.pause().resume();
        StandIn.await(() -> list.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After the resume the list shows wangnima then laowang. Clicking row 1 must open
        // laowang's id "1", so clicks go by the rows shown, not by the list as it stood before.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("1", shadowOf(controller.get()).getNextStartedActivity().getStringExtra(UserProfileActivity.INTENT_USER_ID));

        controller.get().findViewById(android.support.design.R.id.snackbar_action).performClick();
        StandIn.await(() -> dao.count() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Undo brings baozou back without dropping laowang: three rows in the database, with
        // laowang third on screen.
        assertEquals("laowang", text(list, 2, R.id.tvUsername));

        // Then two are uncollected at once.
        dao.queryBuilder().where(UserDao.Properties.UserId.in("2", "4")).buildDelete().executeDeleteWithoutDetachingEntities();
        controller.pause().resume();
        StandIn.await(() -> list.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("laowang", text(list, 0, R.id.tvUsername));
    }
}
