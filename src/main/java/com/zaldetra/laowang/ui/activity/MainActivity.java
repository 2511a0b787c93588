/*
 * Runs the main screen: a toolbar app bar with sliding tabs over a ViewPager of BaseFragment
 * pages, plus a layout-declared ImageFragment that overlays a tapped image. onCreate finds the
 * views, pads the pager below the bars, builds pager and tabs, then hides the image fragment in a
 * posted task. showImageFragment shows the overlay and slides the app bar up; back first leaves
 * the overlay, otherwise two presses within a second finish. An AppBarLayout offset listener,
 * active between onStart and onStop, feeds appBarOffset, which dispatchTouchEvent uses to toggle
 * the current page's swipe-to-refresh.
 */
package com.zaldetra.laowang.ui.activity;

import adrt.ADRTLogCatReader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.util.Utils;
import com.zaldetra.laowang.ui.adapter.MainViewPagerAdapter;
import com.zaldetra.laowang.ui.fragment.BaseFragment;
import com.zaldetra.laowang.ui.fragment.ImageFragment;
import com.zaldetra.laowang.ui.other.CollectedUser;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.zaldetra.laowang.ui.util.TintedBitmapDrawable;

public class MainActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {
    private MyApplication myApplication;

    private Toolbar mToolbar;
    private View mAppBarLayout;
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    private MainViewPagerAdapter mViewPagerAdapter;
    private ImageView ivLogoLeft, ivLogoCenter, ivLogoRight;
    /**
     * Found in the layout by id in onCreate; it is only shown and hidden by transactions, never
     * added or removed here.
     */
    private ImageFragment mImageFragment;
    /**
     * 是否动画显示ViewPager
     */
    private boolean pendingIntroAnimation;
    private Menu mMainMenu;
    /**
     * Set once state is saved, because committing a fragment transaction after onSaveInstanceState
     * throws IllegalStateException; the posted hide in onCreate checks it.
     */
    private boolean hasCallOnSavedInstanceState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        myApplication = (MyApplication) getApplication();
        // Only a fresh start queues the intro animation, so it does not replay after rotation or a
        // restore from saved state.
        if (savedInstanceState == null) {
            pendingIntroAnimation = true;
        }
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mAppBarLayout = findViewById(R.id.app_bar);
        mViewPager = (ViewPager) findViewById(R.id.main_viewpager);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mImageFragment = (ImageFragment) getSupportFragmentManager().findFragmentById(R.id.main_image_fragment);

        // Order matters: initTopPadding uses the toolbar, pager and tabs found above, and initTab
        // must follow initViewPager because the tab layout builds its tabs from the pager's
        // adapter.
        initTopPadding();
        initToolBar();
        initViewPager();
        initTab();
        // Deferred with post so the hide runs after onCreate returns; it is skipped if state was
        // saved in the meantime, since that commit would throw.
        mSlidingTabLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!hasCallOnSavedInstanceState) {
                    getSupportFragmentManager().beginTransaction()
                            .hide(mImageFragment)
                            .commit();
                }
            }
        });
        //update
        new CollectedUser(this).doUpdateCheck();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (mToolbar != null) {
                if (mImageFragment != null) {
                    if (mImageFragment.canBack()) {//全屏状态
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        hasCallOnSavedInstanceState = true;
    }

    private void initTopPadding() {
        // Supplies the status bar height and top inset used for the padding below.
        final SystemBarTintManager.SystemBarConfig config = new SystemBarTintManager(this).getConfig();
        // On 4.4 and up the spacer view takes the top inset height, and the pager is padded by
        // status bar plus toolbar plus tab heights so its content starts below all three.
        if (Utils.isKitKatOrUp()) {//4.4及以上
            View status_bar_view = findViewById(R.id.status_bar_view);
            status_bar_view.getLayoutParams().height = config.getPixelInsetTop(false);
            // Posted because the toolbar and tab heights are still 0 until the first layout pass.
            mToolbar.post(new Runnable() {
                @Override
                public void run() {
                    mViewPager.setPadding(0, config.getStatusBarHeight()
                            + mToolbar.getHeight() + mSlidingTabLayout.getHeight(), 0, 0);
                }
            });
        } else if (Utils.isKitKatLow()) {//透明状态栏的pad
            // Here the padding is the toolbar height plus a fixed 48 dp; e.g. at density 2 a 112
            // px toolbar gives 112 + 96 = 208 px. If neither branch applies, no padding is set.
            mToolbar.post(new Runnable() {
                @Override
                public void run() {
                    mViewPager.setPadding(0, mToolbar.getHeight() + Utils.dpToPx(48), 0, 0);
                }
            });
        }
    }

    private void initToolBar() {
        // Clearing the title leaves only the three logo images visible in the toolbar.
        mToolbar.setTitle(null);
        ivLogoLeft = (ImageView) mToolbar.findViewById(R.id.iv_logo_left);
        ivLogoCenter = (ImageView) mToolbar.findViewById(R.id.iv_logo_center);
        ivLogoRight = (ImageView) mToolbar.findViewById(R.id.iv_logo_right);
        Resources res = getResources();
        ivLogoLeft.setImageDrawable(new TintedBitmapDrawable(res, R.drawable.ic_logo_left, Color.BLACK));
        ivLogoCenter.setImageDrawable(new TintedBitmapDrawable(res, R.drawable.ic_logo, Color.BLACK));
        ivLogoRight.setImageDrawable(new TintedBitmapDrawable(res, R.drawable.ic_logo_right, Color.BLACK));
        // Rotating 180 degrees about the X axis flips the center logo upside down.
        ivLogoCenter.setRotationX(180);
    }

    private void initViewPager() {
        mViewPagerAdapter = new MainViewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
        // Keeps two pages on each side alive, so up to five page fragments stay created and their
        // state survives swiping.
        mViewPager.setOffscreenPageLimit(2);
    }

    private void initTab() {
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.light_tab_indicator_color));
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
    }


    /**
     * The commit is asynchronous, so startScaleAnimation is called on the fragment object before
     * the show is applied; the app bar is then slid up out of the way.
     */
    public void showImageFragment(ImageView view, String imgUrl, boolean isGif) {
        getSupportFragmentManager().beginTransaction()
                .show(mImageFragment)
                .commit();
        mImageFragment.startScaleAnimation(view, imgUrl, isGif);
        hideAppBar();
    }

    /**
     * Does not bring the app bar back; showAppBar has to be called separately for that.
     */
    public void hideImageFragment() {
        getSupportFragmentManager().beginTransaction()
                .hide(mImageFragment)
                .commit();
        Utils.setFullScreen(this, mToolbar, false);
    }

    public void showAppBar() {
        // A view's animate() returns the same animator each time, so the start delay is reset and
        // the listener replaced here; the hardware layer exists only for the 150 ms slide back to
        // 0.
        mAppBarLayout.animate().setStartDelay(0).translationY(0).setDuration(150).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                //硬件加速
                mAppBarLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAppBarLayout.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }).start();
    }

    public void hideAppBar() {
        // Slides the bar up by its own height over 200 ms; e.g. a 300 px bar ends at -300, fully
        // above the screen.
        mAppBarLayout.animate().translationY(-mAppBarLayout.getHeight()).setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mAppBarLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mAppBarLayout.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                })
                .start();
    }

    public View getAppBar() {
        return mAppBarLayout;
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * True from a fresh onCreate until the first onCreateOptionsMenu, which runs the enter
     * animations and clears it.
     */
    public boolean getPendingIntroAnimarion() {
        return pendingIntroAnimation;
    }

    @Override
    public void onStart() {

        // The offset listener is registered only while started and removed in onStop, so
        // appBarOffset is updated only while the activity is visible.
        super.onStart();
        ((AppBarLayout) mAppBarLayout).addOnOffsetChangedListener(this);
    }

    @Override
    protected void onStop() {
        ((AppBarLayout) mAppBarLayout).removeOnOffsetChangedListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        NotificationManager notMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted when the activity is destroyed.
        notMan.cancelAll();
        super.onDestroy();
    }

    /**
     * AppBarLayout reports 0 when fully expanded and negative values as it collapses.
     */
    int appBarOffset = 0;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        appBarOffset = verticalOffset;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only gesture boundaries are handled, so refresh is re-enabled or disabled at touch down,
        // up and cancel, never mid-move.
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Fetches the fragment of the page now showing; the cast assumes every page is a
                // BaseFragment.
                BaseFragment fragment = (BaseFragment) mViewPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                if (fragment != null) {
                    // Refresh is allowed only at offset 0; e.g. after a scroll leaves the offset
                    // at -40, pull-to-refresh stays off until the bar is fully expanded again.
                    if (appBarOffset == 0) {
                        fragment.setSwipeToRefreshEnabled(true);
                    } else {
                        fragment.setSwipeToRefreshEnabled(false);
                    }
                }
                break;
        }
        // The event always continues to normal dispatch; this method only toggles refresh.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        if (pendingIntroAnimation) {
            // Runs the enter animation on every page the adapter reports, not just the visible
            // one.
            for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
                ((BaseFragment) mViewPagerAdapter.instantiateItem(mViewPager, i)).runEnterAnimation();
            }
            pendingIntroAnimation = false;
        }
        mMainMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_collection:
                Intent intent = new Intent(this, CollectionActivity.class);
                startActivity(intent);
                break;
            case R.id.action_about:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.action_exit:
                NotificationManager notMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notMan.cancelAll();
                // System.exit does not return, so the break and the super call below are never
                // reached for this item.
                System.exit(0);
                break;
        }
        // Items not matched above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts at 0, so the first back press always shows the toast, since any current time is more
     * than 1000 ms past it.
     */
    long last_back_time = 0;

    @Override
    public void onBackPressed() {
        // While the image overlay can step back, back presses go to it and never count toward
        // exiting.
        if (mImageFragment.canBack()) {
            mImageFragment.goBack();
        } else {
            long current_back_time = System.currentTimeMillis();
            // E.g. a press at 5000 ms stores 5000 and shows the toast; a press at 5800 finishes
            // (800 < 1000), while one at 6200 instead stores 6200 and shows the toast again.
            if (current_back_time - last_back_time < 1000) {
                finish();
            } else {
                last_back_time = current_back_time;
                Toast.makeText(this, "再按一次返回键退出应用", 1000).show();
            }
        }
    }

    @Override
    public void finish() {
        // Trims Glide's memory before finishing; onBackPressed also ends up here, so leaving by
        // back trims it too.
        Glide.get(getApplicationContext()).trimMemory(TRIM_MEMORY_MODERATE);
        super.finish();
    }
}
