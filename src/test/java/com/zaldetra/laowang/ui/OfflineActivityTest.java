package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.data.greendao.BaoManDao;
import com.zaldetra.laowang.data.model.BaoMan;
import com.zaldetra.laowang.service.OfflineService;
import com.zaldetra.laowang.ui.activity.OfflineActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import server.StandInServer;

/** Offline download: the counts dialog binds OfflineService, which stores hot pages in bm_offline.db. */
@RunWith(RobolectricTestRunner.class)
public class OfflineActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // bindService creates the real OfflineService and hands its binder to the activity.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
        // Robolectric keeps posted notifications in static state, so none may come in the next test.
        finishProgress();
    }

    /** The progress thread sleeps 1.5 s a step; cuts its sleeps until it has posted its end. */
    private static void finishProgress() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            while (Arrays.toString(thread.getStackTrace()).contains("OfflineProgressTask")) {
                thread.interrupt();
                thread.join(10);
            }
        }
    }

    @Test
    public void startStoresTheFirstHotArticlesAcrossPagesAndTheScreenListsThem() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, OfflineActivity.class);
        ActivityController<OfflineActivity> controller = Robolectric.buildActivity(OfflineActivity.class, intent).setup();
        // What an earlier download stored is replaced.
        final BaoManDao dao = app.getDaoSessionOffline().getArticleDao();
        dao.insert(new BaoMan(null, "1001", "旧的", "0", "0", "0", "0", "0", "0", "", "", "0", "0", "0", "", ""));
        // 5 hot first; the second start, while the first binding stands, runs with its own counts.
        start(controller.get(), 1);
        StandIn.await(() -> dao.count() == 5);
        // 10 hot (more than one page of 8).
        start(controller.get(), 2);

        final ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        StandIn.await(() -> dao.count() >= 10 && notifications.size() > 0);
        assertEquals("正在离线暴漫", notifications.getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString());
        List<String> ids = new ArrayList<>();
        for (BaoMan baoMan : dao.loadAll()) {
            ids.add(baoMan.getBaoManId());
        }
        // The seed's hot order (likes, favourites included): pages 1 and the first 2 of page 2.
        assertEquals(Arrays.asList("1017", "1006", "1011", "1016", "1005", "1010", "1015", "1004", "1020", "1009"), ids);

        RecyclerView list = (RecyclerView) Robolectric.buildActivity(OfflineActivity.class, intent).setup().get()
                .findViewById(R.id.recyclerview);
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(dao.loadAll().get(0).getBaoManTitle(),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_title)).getText().toString());

        // Leaving the screen lets the service go.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void aFailedPageRequestEndsTheProgressAsAFailure() throws Exception {
        ActivityController<OfflineActivity> controller = Robolectric.buildActivity(OfflineActivity.class).setup();
        server.stop();
        start(controller.get(), 1);
        // The screen shows no failure; the binder it got keeps it for the progress thread's end.
        Field binder = OfflineActivity.class.getDeclaredField("offlineBinder");
        binder.setAccessible(true);
        Field failed = OfflineService.OfflineBinder.class.getDeclaredField("failed");
        failed.setAccessible(true);
        StandIn.await(() -> binder.get(controller.get()) != null && failed.getBoolean(binder.get(controller.get())));
        finishProgress();

        Notification end = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("离线失败!", end.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** Starts an offline run from the menu's dialog with the hot slider at the step, no fresh or collection. */
    private static void start(OfflineActivity activity, int hot) {
        shadowOf(activity).clickMenuItem(R.id.menu_item_start_offline);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_bar_offline_hot_bm_count)).setProgress(hot);
        ((SeekBar) dialog.findViewById(R.id.seek_bar_offline_fresh_bm_count)).setProgress(0);
        ((SeekBar) dialog.findViewById(R.id.seek_bar_offline_collection_bm_count)).setProgress(0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }
}
