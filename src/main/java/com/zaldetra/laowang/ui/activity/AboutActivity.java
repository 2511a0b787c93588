/*
 * Shows the About screen with a titled toolbar and the installed app's version name, read from the
 * package manager.
 */
package com.zaldetra.laowang.ui.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.zaldetra.laowang.R;

/**
 * 关于老王: the app's name and installed version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("关于老王");
        setSupportActionBar(toolbar);

        TextView tvVersion = (TextView) findViewById(R.id.tv_about_version);
        try {
            // Flags 0 asks for the basic package info only. versionName is the version name the
            // app was built with; for example, 1.2 is shown as 版本 1.2.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText("版本 " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Not reached: an app always finds its own package.
        }
    }
}
