/*
 * Takes the URL carried as a broadcast's data and offers a chooser of apps that can view it. It
 * does nothing when the intent has no data.
 */
package com.zaldetra.laowang.util.customtabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BrowserBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			Uri uri = Uri.parse(url);
			Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "选择打开的浏览器");
			// A receiver's context is not an activity, so starting an activity from it needs a new
			// task.
			chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooserIntent);
		}
	}
}
