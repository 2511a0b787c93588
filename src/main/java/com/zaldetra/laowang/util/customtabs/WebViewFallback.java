package com.zaldetra.laowang.util.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the page in WebViewActivity when a Custom Tab can't be used.
 */
public class WebViewFallback implements CustomTabActivityHelper.CustomTabFallback {
    @Override
    public void openUri(Activity activity, Uri uri, String title) {

        // Loaded by name, so this package needs no compile-time link to the ui package. A missing
        // class is rethrown as NoClassDefFoundError.
        Class webViewCls;
        try {
            webViewCls = Class.forName("com.zaldetra.laowang.ui.activity.WebViewActivity");
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

        Intent intent = new Intent(activity, webViewCls);
        // Same extra keys as CustomTabsUtil.
        intent.putExtra("extra.url", uri.toString());
        intent.putExtra("extra.title", title);
        activity.startActivity(intent);

    }
}
