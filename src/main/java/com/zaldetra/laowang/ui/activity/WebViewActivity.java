package com.zaldetra.laowang.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaldetra.laowang.R;

/**
 * Shows a page in the app when no Custom Tab can be used: the toolbar carries the title, the web
 * view loads the URL. The extra keys are the ones CustomTabsUtil and WebViewFallback put.
 */
public class WebViewActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "extra.url";
    public static final String EXTRA_TITLE = "extra.title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        setSupportActionBar(toolbar);

        WebView webView = (WebView) findViewById(R.id.web_view);
        // Links the page opens stay in this web view instead of leaving for a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
