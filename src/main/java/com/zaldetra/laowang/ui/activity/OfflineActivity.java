/*
 * Lists the articles saved in the offline database and lets the user start a new offline download.
 * setupRecyclerView loads every stored article into a FeedAdapter with each like state false and
 * loading more turned off. The options menu opens a dialog whose three seek bars pick counts in
 * steps of five; its button binds OfflineService with those counts as intent extras, and the
 * connection calls startOffline on the returned binder once connected. isBound tracks that binding
 * so it is released before a rebind and in onDestroy.
 */
package com.zaldetra.laowang.ui.activity;

import adrt.ADRTLogCatReader;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.model.BaoMan;
import com.zaldetra.laowang.service.OfflineService;
import com.zaldetra.laowang.ui.adapter.FeedAdapter;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.zaldetra.laowang.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 离线设置的地方
 */
public class OfflineActivity extends BaseDrawerActivity {

    private RecyclerView recyclerView;
    private MyApplication myApplication;

    private FeedAdapter feedAdapter;
    /**
     * Assigned only in onServiceConnected; holds the binder from the latest connection.
     */
    private OfflineService.OfflineBinder offlineBinder;
    private ServiceConnection serviceConnection = new OfflineServiceConnection();
    /**
     * The result of the last bindService call; unbindService is called only while it is true.
     */
    private boolean isBound;

    private boolean pendingIntroAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        myApplication = (MyApplication) getApplication();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        // Only a fresh launch asks for the intro animation; a recreation with saved state leaves
        // it false. It is handed to FeedAdapter in setupRecyclerView, so it must be set before
        // that call.
        if (savedInstanceState == null) {
            pendingIntroAnimation = true;
        }

        initPadding();
        setupRecyclerView();

    }

    @Override
    protected void onDestroy() {
        // Releases the binding made from the dialog, if one succeeded, before the activity goes
        // away.
        if (isBound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * android 4.4 做适配用的
     */
    private void initPadding() {
        // On KitKat only: the status bar background gets the bare status bar height, while the
        // list's top padding also counts the action bar and its bottom padding the navigation bar
        // inset.
        if (Utils.isKitKat()) {
            SystemBarTintManager.SystemBarConfig config =
                    new SystemBarTintManager(this).getConfig();
            findViewById(R.id.view_status_bar_bg).getLayoutParams().height = config.getPixelInsetTop(false);
            recyclerView.setPadding(0, config.getPixelInsetTop(true), 0, config.getPixelInsetBottom());
        }
    }

    public void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        feedAdapter = new FeedAdapter(myApplication, this, pendingIntroAnimation, true);
        recyclerView.setAdapter(feedAdapter);

        // 显示离线数据库里的包曼，没有点赞状态，也没有更多可加载
        List<BaoMan> baoMans = myApplication.getDaoSessionOffline().getArticleDao().loadAll();
        Map<String, Boolean> uppedBaoMans = new HashMap<>();
        // Every stored article maps to false; articles sharing an id collapse into one entry.
        for (BaoMan baoMan : baoMans) {
            uppedBaoMans.put(baoMan.getBaoManId(), new Boolean(false));
        }
        feedAdapter.updateData(baoMans, uppedBaoMans);
        feedAdapter.setHasMore(false);
    }

    @Override
    public void onActivityApplyWindowInsets(int insetLeft, int insetTop,
                                            int insetRight, int insetBottom) {
        SystemBarTintManager.SystemBarConfig config = new SystemBarTintManager(this)
                .getConfig();
        // Same layout as initPadding but from the insets handed in, with the action bar added for
        // the list; e.g. a top inset of 24 and an action bar of 56 give 80 px of top padding.
        findViewById(R.id.view_status_bar_bg).getLayoutParams().height = insetTop;
        recyclerView.setPadding(0, insetTop + config.getActionBarHeight(),
                0, insetBottom);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_offline, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public int getWindowInsetsTop() {
        return 0;
    }

    @Override
    public int getWindowInsetsBottom() {
        return 0;
    }

    @Override
    public void onCurrentNavItemSelected(int id) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens the drawer and the menu item opens the dialog; every item is still passed to
        // super, whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                openDrawer();
                break;
            case R.id.menu_item_start_offline:
                showOfflinePreferencesDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showOfflinePreferencesDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_offline_preferences, null);

        AppCompatSeekBar seekBarHotOffline = (AppCompatSeekBar) view
                .findViewById(R.id.seek_bar_offline_hot_bm_count);
        AppCompatSeekBar seekBarFreshOffline = (AppCompatSeekBar) view
                .findViewById(R.id.seek_bar_offline_fresh_bm_count);
        AppCompatSeekBar seekBarCollectionOffline = (AppCompatSeekBar) view
                .findViewById(R.id.seek_bar_offline_collection_bm_count);

        TextView tvOfflineHotBMCount = (TextView) view.findViewById(R.id.tv_offline_hot_bm_count);
        TextView tvOfflineFreshBMCount = (TextView) view.findViewById(R.id.tv_offline_fresh_bm_count);
        TextView tvOfflineCollectionBMCount = (TextView) view.findViewById(R.id.tv_offline_collection_bm_count);

        // Max 4 times a factor of 5 gives counts of 0, 5, 10, 15 or 20, with 5 as the default.
        // Each listener is attached after setProgress, so the starting label comes from the
        // layout, not from this call.
        seekBarHotOffline.setMax(4);
        seekBarHotOffline.setProgress(1);
        seekBarHotOffline.setOnSeekBarChangeListener(new HotCountSeekListener(tvOfflineHotBMCount));
        seekBarFreshOffline.setMax(4);
        seekBarFreshOffline.setProgress(1);
        seekBarFreshOffline.setOnSeekBarChangeListener(new FreshCountSeekListener(tvOfflineFreshBMCount));
        seekBarCollectionOffline.setMax(4);
        seekBarCollectionOffline.setProgress(1);
        seekBarCollectionOffline.setOnSeekBarChangeListener(new CollectionCountSeekListener(tvOfflineCollectionBMCount));

        // Only the negative button is set, and it starts the download; the seek bars go to its
        // listener so their values are read at the moment of the click.
        new AlertDialog.Builder(this)
                .setTitle("离线配置")
                .setView(view)
                .setNegativeButton("开始离线", new StartOfflineClickListener(seekBarHotOffline
                        , seekBarFreshOffline, seekBarCollectionOffline)).create().show();
    }

    class OfflineServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A direct cast to OfflineBinder works only when the service runs in this process and
            // returns that class; the counts travel in the binding intent, and this call passes
            // only the application and its context.
            offlineBinder = (OfflineService.OfflineBinder) service;
            offlineBinder.startOffline(myApplication, getApplicationContext());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    private class HotCountSeekListener implements SeekBar.OnSeekBarChangeListener {
        private final TextView tvOfflineHotBMCount;

        public HotCountSeekListener(TextView tvOfflineHotBMCount) {
            this.tvOfflineHotBMCount = tvOfflineHotBMCount;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Shows progress times 5, e.g. progress 3 reads "15".
            tvOfflineHotBMCount.setText(String.valueOf(progress * 5));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class FreshCountSeekListener implements SeekBar.OnSeekBarChangeListener {
        private final TextView tvOfflineFreshBMCount;

        public FreshCountSeekListener(TextView tvOfflineFreshBMCount) {
            this.tvOfflineFreshBMCount = tvOfflineFreshBMCount;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            tvOfflineFreshBMCount.setText(String.valueOf(progress * 5));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class CollectionCountSeekListener implements SeekBar.OnSeekBarChangeListener {
        private final TextView tvOfflineCollectionBMCount;

        public CollectionCountSeekListener(TextView tvOfflineCollectionBMCount) {
            this.tvOfflineCollectionBMCount = tvOfflineCollectionBMCount;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            tvOfflineCollectionBMCount.setText(String.valueOf(progress * 5));

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class StartOfflineClickListener implements DialogInterface.OnClickListener {
        private final AppCompatSeekBar seekBarHotOffline;
        private final AppCompatSeekBar seekBarFreshOffline;
        private final AppCompatSeekBar seekBarCollectionOffline;

        public StartOfflineClickListener(AppCompatSeekBar seekBarHotOffline, AppCompatSeekBar seekBarFreshOffline, AppCompatSeekBar seekBarCollectionOffline) {

            this.seekBarHotOffline = seekBarHotOffline;
            this.seekBarFreshOffline = seekBarFreshOffline;
            this.seekBarCollectionOffline = seekBarCollectionOffline;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent serviceIntent = new Intent(OfflineActivity.this, OfflineService.class);
            // Progress is read only at the click; e.g. hot at 3, fresh at 1 and collection at 0
            // send 15, 5 and 0.
            serviceIntent.putExtra(OfflineService.EXTRA_HOT_OFFLINE_COUNT, seekBarHotOffline.getProgress() * 5);
            serviceIntent.putExtra(OfflineService.EXTRA_FRESH_OFFLINE_COUNT, seekBarFreshOffline.getProgress() * 5);
            serviceIntent.putExtra(OfflineService.EXTRA_COLLECTION_OFFLINE_COUNT, seekBarCollectionOffline.getProgress() * 5);
            // Binds with BIND_AUTO_CREATE rather than starting the service, so the binding itself
            // creates it. An earlier binding is let go first: bound again, the service would not
            // be asked for a binder with these counts.
            if (isBound) {
                unbindService(serviceConnection);
            }
            // bindService returns false when the binding fails, which leaves isBound false so
            // neither this listener nor onDestroy unbinds.
            isBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }
}
