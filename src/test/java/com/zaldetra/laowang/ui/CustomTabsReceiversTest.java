package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;

import com.zaldetra.laowang.R;
import com.zaldetra.laowang.ui.activity.LoginActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Custom Tab's menu items (from LoginActivity's sign-up link): share the URL, copy the link, open in another browser. */
@RunWith(RobolectricTestRunner.class)
public class CustomTabsReceiversTest {
    /**
     * One package name serves as both the viewing activity and the tab service, so the Custom Tabs
     * lookup finds a single browser that supports tabs.
     */
    static final String BROWSER = "org.example.browser";

    @Test
    public void menuItemsShareCopyAndReopenThePageTheTabShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = BROWSER;
        browser.activityInfo.name = BROWSER + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.baozoumanhua.com/signup")), browser);
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = BROWSER;
        tabs.serviceInfo.name = BROWSER + ".Tabs";
        // Answers the Custom Tabs connection action for that package, which marks it as a browser
        // able to host a tab.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(BROWSER), tabs);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_sign_up).performClick();
        Intent tab = shadowOf(login).getNextStartedActivity();
        assertEquals(BROWSER, tab.getPackage());
        ArrayList<Bundle> items = tab.getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS);
        // One bundle per menu item: share, copy link and open in another browser.
        assertEquals(3, items.size());

        // The browser sends each item's PendingIntent with the page it shows as the data.
        String page = "http://m.baozoumanhua.com/signup?step=2";
        // Fired in order with the application as context and request code 0. The page carries a
        // query the sign-up link lacks, so the assertions prove the items use the sent page, not
        // the original link.
        for (Bundle item : items) {
            ((PendingIntent) item.getParcelable(CustomTabsIntent.KEY_PENDING_INTENT))
                    .send(app, 0, new Intent().setData(Uri.parse(page)));
        }
        // Runs the main looper until idle, so the work started by the sends finishes before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // Started last, so it comes back first.
        Intent view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(page, view.getDataString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(page, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
