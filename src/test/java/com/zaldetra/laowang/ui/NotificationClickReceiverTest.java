/*
 * Calls NotificationClickReceiver.onReceive directly with a BaoManActivity as its context, first
 * while that activity is alive and then after it is destroyed. Both times CollectionActivity must
 * be started from that activity; in the destroyed case the intent must also carry
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.receiver.NotificationClickReceiver;
import com.zaldetra.laowang.ui.activity.BaoManActivity;
import com.zaldetra.laowang.ui.activity.CollectionActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/** NotificationClickReceiver, called with a BaoManActivity as its context, switches to the collection screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationClickReceiverTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void switchesToTheCollectionScreenFromALiveOrADestroyedFeed() {
        ActivityController<BaoManActivity> controller = Robolectric.buildActivity(BaoManActivity.class).setup();
        BaoManActivity activity = controller.get();
        // Clears the intents started during setup, so the next one read is the receiver's.
        shadowOf(activity).clearNextStartedActivities();

        new NotificationClickReceiver().onReceive(activity, new Intent());
        // In the live case the looper is moved a second before the started activity is read; the
        // destroyed case below reads it with no wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(CollectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        controller.pause().stop().destroy();
        new NotificationClickReceiver().onReceive(activity, new Intent());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), started.getComponent().getClassName());
        // Masks the flags, so only the NEW_TASK bit is compared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
