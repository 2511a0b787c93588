/*
 * Handles a broadcast by opening the collection screen. It goes through the running activity, or
 * starts a new task when that activity has been destroyed.
 */
package com.zaldetra.laowang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldetra.laowang.ui.activity.BaoManActivity;
import com.zaldetra.laowang.ui.activity.CollectionActivity;

public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiving context must be a BaoManActivity; any other context throws
        // ClassCastException here.
        BaoManActivity activity = (BaoManActivity) context;
		if (activity.hasDestroyed()) {
			context.startActivity(new Intent(context, 
			CollectionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			activity.toCollectionActivity();
		}
    }
}
