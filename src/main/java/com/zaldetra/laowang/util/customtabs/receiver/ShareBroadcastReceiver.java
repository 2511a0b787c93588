package com.zaldetra.laowang.util.customtabs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldetra.laowang.R;

/**
 * The Custom Tab's share menu item: the tab sends its page URL as the intent's data.
 */
public class ShareBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, url);
			shareIntent.setType("text/plain");
			Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.share));
			// Required because a receiver's context is not an activity.
			chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooserIntent);
		}
	}
}
