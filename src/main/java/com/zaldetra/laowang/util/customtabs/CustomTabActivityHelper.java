package com.zaldetra.laowang.util.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;

import java.util.List;

/**
 * Opens a URL in a Custom Tab of an installed browser that offers the Custom Tabs service, and
 * hands it to the fallback where none does.
 */
public class CustomTabActivityHelper {

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri,
                                     String title, CustomTabFallback fallback) {
        String packageName = getCustomTabsPackage(activity, uri);
        if (packageName == null) {
            fallback.openUri(activity, uri, title);
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    /**
     * The first browser for uri that also answers the Custom Tabs service intent, or null.
     */
    private static String getCustomTabsPackage(Activity activity, Uri uri) {
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> browsers = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, uri), 0);
        for (ResolveInfo info : browsers) {
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                return info.activityInfo.packageName;
            }
        }
        return null;
    }

    /**
     * Opens the URI some other way when no Custom Tabs browser is installed.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri, String title);
    }
}
