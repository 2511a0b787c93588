/*
 * Opens a URL in one of two ways. Below Jelly Bean it starts WebViewActivity directly. Otherwise
 * it builds a Custom Tab with the app's primary toolbar color, the page title shown, a hideable
 * URL bar, and three menu items that fire broadcasts to share, copy the link or open another
 * browser. CustomTabActivityHelper receives the built intent together with a WebViewFallback,
 * which starts WebViewActivity with the same extras as the direct path.
 */
package com.zaldetra.laowang.util.customtabs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsIntent;

import com.zaldetra.laowang.R;
import com.zaldetra.laowang.ui.activity.WebViewActivity;
import com.zaldetra.laowang.util.customtabs.receiver.CopyLinkBroadcastReceiver;
import com.zaldetra.laowang.util.customtabs.receiver.ShareBroadcastReceiver;

/**
 * Custom Tabs utilities.
 */
public class CustomTabsUtil {

	public static void openCustomTab(Activity activity, String url, String title) {
		// If Build.VERSION < 4.1 open WebViewActivity
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Intent intent = new Intent(activity, WebViewActivity.class);
			// These extra keys match the ones WebViewFallback sets, so WebViewActivity gets
			// identical input on either path.
			intent.putExtra("extra.url", url);
			intent.putExtra("extra.title", title);
			activity.startActivity(intent);
		} else {

			int toolBarColor;
			try {
				// Color.BLUE is used instead if this lookup throws NumberFormatException.
				toolBarColor = activity.getResources().getColor(R.color.primary);
			} catch (NumberFormatException e) {
				toolBarColor = Color.BLUE;
			}

			// Set toolbar colors
			CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
			intentBuilder.setToolbarColor(toolBarColor);
			intentBuilder.setShowTitle(true);
			intentBuilder.enableUrlBarHiding();
			intentBuilder.addMenuItem(activity.getResources().getString(R.string.share), createSharePendingIntent(activity, url));
			intentBuilder.addMenuItem(activity.getResources().getString(R.string.copy_link), createCopyLinkPendingIntent(activity, url));
			intentBuilder.addMenuItem(activity.getResources().getString(R.string.open_in_other_browser), createOtherBrowserPendingIntent(activity, url));

            CustomTabActivityHelper.openCustomTab(activity,
					intentBuilder.build(), Uri.parse(url),
					title, new WebViewFallback());
		}
	}

	/**
	 * Sends an explicit broadcast to the receiver class. The three items each target a different
	 * component, so they stay separate PendingIntents even with request code 0 and no flags.
	 * Custom Tabs add the current page URL as the intent's data when an item is tapped.
	 */
	private static PendingIntent createOtherBrowserPendingIntent(Activity activity, String url) {
		Intent broadcast = new Intent(activity, BrowserBroadcastReceiver.class);

		return PendingIntent.getBroadcast(activity, 0, broadcast, 0);

	}

	private static PendingIntent createCopyLinkPendingIntent(Activity activity, String url) {
		Intent broadcast = new Intent(activity, CopyLinkBroadcastReceiver.class);

		return PendingIntent.getBroadcast(activity, 0, broadcast, 0);

	}

	private static PendingIntent createSharePendingIntent(Activity activity, String url) {
		Intent broadcast = new Intent(activity, ShareBroadcastReceiver.class);

		return PendingIntent.getBroadcast(activity, 0, broadcast, 0);

	}

}
