package com.zaldetra.laowang.util.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zaldetra.laowang.ui.activity.WebViewActivity;

/**
 * Opens the page in WebViewActivity when a Custom Tab can't be used.
 */
public class WebViewFallback implements CustomTabActivityHelper.CustomTabFallback {
    @Override
    public void openUri(Activity activity, Uri uri, String title) {

        Intent intent = new Intent(activity, WebViewActivity.class);
        // Same extra keys as CustomTabsUtil.
        intent.putExtra("extra.url", uri.toString());
        intent.putExtra("extra.title", title);
        activity.startActivity(intent);

    }
}
