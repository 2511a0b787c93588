/*
 * Opens links inside the app by starting WebViewActivity with the URL and a title as extras. Three
 * private helpers each look up a broadcast receiver class by its full name and wrap an explicit
 * intent for it in a broadcast PendingIntent.
 */
package com.zaldetra.laowang.ui.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.zaldetra.laowang.ui.activity.WebViewActivity;

public class CustomTabsUtil {
    /**
     * Opens the URL in the in-app web view.
     */
    public static void openCustomTab(Activity activity, String url, String name){
        // The extra keys must match the ones WebViewActivity reads.
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("extra.url", url);
        intent.putExtra("extra.title", name);
        activity.startActivity(intent);
    }

    private static PendingIntent createSharePendingIntent(Activity activity, String url) {
        Class actClass = null;
        try {
            // The class is resolved by name at run time; if it is absent the checked exception
            // becomes NoClassDefFoundError, an unchecked Error.
            actClass = Class.forName("com.zaldetra.laowang.ui.customtabs.receiver.ShareBroadcastReceiver");
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

        Intent actionIntent = new Intent(activity, actClass);
        // Request code 0 with no flags returns any existing matching PendingIntent for this
        // receiver; each helper names a different receiver, so they do not share one.
        return PendingIntent.getBroadcast(activity, 0, actionIntent, 0);
    }
    private static PendingIntent createCopyLinkPendingIntent(Activity activity, String url) {
        Class actClass = null;
        try {
            actClass = Class.forName("com.zaldetra.laowang.ui.customtabs.receiver.CopyLinkBroadcastReceiver");
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

        Intent actionIntent = new Intent(activity, actClass);
        return PendingIntent.getBroadcast(activity, 0, actionIntent, 0);
    }


    private static PendingIntent createOtherBrowserPendingIntent(Activity activity, String url) {
        Class actClass = null;
        try {
            actClass = Class.forName("com.zaldetra.laowang.ui.customtabs.receiver.OtherBrowserBroadcastReceiver");
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

        Intent actionIntent = new Intent(activity, actClass);
        return PendingIntent.getBroadcast(activity, 0, actionIntent, 0);
    }

}// class end
