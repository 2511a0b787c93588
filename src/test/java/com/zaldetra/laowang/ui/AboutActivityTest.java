/*
 * Opens MainActivity, clicks the about menu item and checks that it starts AboutActivity, then
 * builds that activity from the captured intent and checks its name and version texts.
 */
package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zaldetra.laowang.R;
import com.zaldetra.laowang.ui.activity.AboutActivity;
import com.zaldetra.laowang.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About screen, from MainActivity's about menu: the app's name and version. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutMenuShowsTheAppsNameAndVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        // getNextStartedActivity returns the intent Robolectric recorded; nothing is actually
        // launched.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // Building from the same intent keeps any extras MainActivity put on it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("老王", ((TextView) about.findViewById(R.id.tv_about_app_name)).getText().toString());
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
    }
}
