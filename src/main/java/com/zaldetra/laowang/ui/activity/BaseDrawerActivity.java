/*
 * Wraps every subclass layout inside a shared drawer shell. setContentView inflates
 * activity_drawer, places the subclass layout into content_root, then wires the toolbar, the
 * navigation RecyclerView and window-inset handling. Drawer taps go through doIntent: it either
 * posts a delayed runnable that starts the target screen and finishes this one, or it calls the
 * abstract onCurrentNavItemSelected when this screen already shows that item. A scroll listener
 * and two animator listeners share mDySinceDirectionChange, mIsShowing and mIsHiding to slide the
 * header out and back in as a list scrolls.
 */
package com.zaldetra.laowang.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Interpolator;
import android.widget.Toast;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.bumptech.glide.Glide;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.model.SimpleUser;
import com.zaldetra.laowang.ui.adapter.NavigationItemAdapter;
import com.zaldetra.laowang.ui.drawable.TileImageDrawable;
import com.zaldetra.laowang.util.LoginUtil;
import com.zaldetra.laowang.util.SharedPreferencesUtil;
import com.zaldetra.laowang.util.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDrawerActivity extends AppCompatActivity {

    /**
     * Shared easing curve for the header show and hide animations. It is public and static so
     * subclasses can reuse it.
     */
    public static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();

    private RecyclerView rvNavigation;
    private Toolbar mToolbar;
    // header layout
    private View mHeaderLayout;
    private DrawerLayout mDrawerLayout;
    private MaterialMenuDrawable materialMenuDrawable;

    private NavigationItemAdapter navigationAdapter;
    private BottomSheetLayout bottomSheetLayout;

    /**
     * Running sum of scroll dy since the scroll direction last flipped, reset to 0 on each
     * reversal. Positive values mean scrolling toward later items.
     */
    public int mDySinceDirectionChange;
    /**
     * True while the show animation runs, which keeps onScrolled from starting another show.
     */
    public boolean mIsShowing;
    /**
     * True while the hide animation runs. ToolbarHideListener clears it when the animation ends.
     */
    public boolean mIsHiding;
    /**
     * When false, hideToolbar does nothing and the header stays where it is.
     */
    private boolean mToolbarCanHide = true;
    private MyApplication myApplication;
    private View navigationHeaderView;

    @Override
    public void setContentView(int layoutResID) {

        // The drawer shell is installed in place of the given layout, and the given layout is
        // inflated into content_root just below. Because of this, findViewById reaches views from
        // both layouts.
        super.setContentView(R.layout.activity_drawer);

        myApplication = (MyApplication) getApplication();
        ViewGroup content = (ViewGroup) findViewById(R.id.content_root);
        LayoutInflater.from(this).inflate(layoutResID, content, true);
        bottomSheetLayout = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomSheetLayout.setPeekOnDismiss(true);
        mHeaderLayout = findViewById(R.id.header_layout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        rvNavigation = (RecyclerView) findViewById(R.id.recycler_view_navigation);

        Utils.setWindowTranslucent(mDrawerLayout);
        // These setup calls read the fields found above, so they must follow the lookups.
        // setupDrawerContent must also run before the hasNewBaoMan check, because
        // showNewBaoManNotify uses navigationAdapter and materialMenuDrawable.
        initPadding();
        setupToolbar();
        setupDrawerContent();

        if (myApplication.hasNewBaoMan()) {
            showNewBaoManNotify();
        }
    }

    private void initPadding() {
        if (Utils.isLollipopOrUp()) {
            // Only on these versions does the listener feed onActivityApplyWindowInsets. On
            // earlier versions subclasses never receive inset values.
            mDrawerLayout.setOnApplyWindowInsetsListener(new WindowInsetsListener());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String id = SharedPreferencesUtil.getLoginUserId(this);
        String username = SharedPreferencesUtil.getLoginUsername(this);
        String avatar = SharedPreferencesUtil.getLoginAvatar(this);
        // The user counts as logged in only when all three stored values are non-empty. Otherwise
        // the adapter receives null.
        boolean loggedIn = !TextUtils.isEmpty(id) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(avatar);
        SimpleUser loginUser = null;
        if (loggedIn) {
            loginUser = new SimpleUser();
            // Integer.parseInt throws NumberFormatException if the stored id is not a decimal int.
            loginUser.id = Integer.parseInt(id);
            loginUser.login = username;
            loginUser.avatar = avatar;
        }
        // This runs on every resume, so the drawer header reflects a login or logout that happened
        // in another screen.
        navigationAdapter.updateLoginUser(loginUser);
    }

    private void setupToolbar() {
        // The field keeps the drawable so that showRedPoint and hideRedPoint can mark the
        // navigation icon later.
        materialMenuDrawable = new MaterialMenuDrawable(this, Color.BLACK, MaterialMenuDrawable.Stroke.THIN);
        mToolbar.setNavigationIcon(materialMenuDrawable);
        setSupportActionBar(mToolbar);
    }

    public void showNewBaoManNotify() {
        materialMenuDrawable.showRedPoint();
        // For a count of 3, the collection item gets the label " +3".
        navigationAdapter.setItemHasNotification(R.id.nav_item_colection, " +" + myApplication.getNewBaoManCount());
    }

    public void hideNewBaoManNotify() {
        // This clears only the red point on the icon. The collection item's label is left alone.
        materialMenuDrawable.hideRedPoint();
    }

    private void setupDrawerContent() {

        // Item order in the drawer: four destinations, a divider, then the about entry.
        List<NavigationItemAdapter.Item> items = new ArrayList<>();

        items.add(new NavigationItemAdapter.Item(R.id.nav_item_hot, "干货"));
        items.add(new NavigationItemAdapter.Item(R.id.nav_item_fresh, "嫩草"));
        items.add(new NavigationItemAdapter.Item(R.id.nav_item_colection, "收藏"));
        items.add(new NavigationItemAdapter.Item(R.id.nav_item_saved_pic, "保存"));
        // The divider has id -1 and no title. The divider flag set below is what marks it.
        NavigationItemAdapter.Item divider = new NavigationItemAdapter.Item(-1, null);
        divider.setIsDivider(true);
        items.add(divider);
        NavigationItemAdapter.Item aboutItem = new NavigationItemAdapter.Item(R.id.nav_menu_item_about, "关于老王");
        // The about entry is not checkable because it opens a screen over this one without
        // finishing it.
        aboutItem.setCheckable(false);
        items.add(aboutItem);

        navigationHeaderView = getLayoutInflater().inflate(R.layout.drawer_header, null);
        navigationAdapter = new NavigationItemAdapter(this);
        navigationAdapter.setOnNavigationItemClickListener(new NavigationItemClickListener());
        navigationAdapter.setOnHeaderAvatarClickListener(new HeaderAvatarClickListener());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        rvNavigation.setLayoutManager(layoutManager);
        rvNavigation.setAdapter(navigationAdapter);
        // The items are added after the adapter is attached to the RecyclerView.
        navigationAdapter.addItems(items);
    }

    class NavigationItemClickListener implements NavigationItemAdapter.OnNavigationItemClickListener {
        @Override
        public void OnNavigationItemClick(NavigationItemAdapter.Item item) {
            doIntent(item.getId());
        }
    }

    class HeaderAvatarClickListener implements NavigationItemAdapter.OnHeaderAvatarClickListener {
        @Override
        public void OnHeaderAvatarClick(View header, SimpleUser loginUser) {
            // The drawer is closed first, then the login or profile screen starts 200 ms later.
            closeDrawer();
            new Handler().postDelayed(new LoginOrProfileRunnable(loginUser), 200);
        }

        class LoginOrProfileRunnable implements Runnable {

            private final SimpleUser loginUser;

            LoginOrProfileRunnable(SimpleUser loginUser) {
                this.loginUser = loginUser;
            }

            @Override
            public void run() {
                // A null loginUser means onResume found no complete stored login.
                if (loginUser == null) {
                    startActivity(new Intent(BaseDrawerActivity.this, LoginActivity.class));
                } else {
                    // The numeric id is passed as a String by concatenating it with an empty
                    // string.
                    UserProfileActivity.startActivityWithLocation(BaseDrawerActivity.this, loginUser.id + "", loginUser.login);
                }
            }
        }
    }

    /**
     * Closes the drawer, then for each id either posts an opening runnable after 200 ms or, if
     * this screen is already the destination, calls onCurrentNavItemSelected at once. Example:
     * tapping the hot item in a BaoManActivity whose feed type is FEED_TYPE_FRESH posts
     * OpenHotFeedRunnable. The same tap when the feed type is FEED_TYPE_HOT calls
     * onCurrentNavItemSelected(R.id.nav_item_hot).
     */
    public void doIntent(int id) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        switch (id) {
            case -1:// offline
                if (!(this instanceof OfflineActivity)) {
                    new Handler().postDelayed(new OpenOfflineRunnable(), 200);
                } else {
                    onCurrentNavItemSelected(id);
                }
                break;
            case R.id.nav_item_hot:
                // Because of short-circuiting, the cast runs only when this is a BaoManActivity.
                if (!(this instanceof BaoManActivity) || ((BaoManActivity) this).getFeedType() != BaoManActivity.FEED_TYPE_HOT) {
                    new Handler().postDelayed(new OpenHotFeedRunnable(), 200);
                } else {
                    onCurrentNavItemSelected(id);
                }
                break;
            case R.id.nav_item_fresh:
                if (!(this instanceof BaoManActivity) || ((BaoManActivity) this).getFeedType() != BaoManActivity.FEED_TYPE_FRESH) {
                    new Handler().postDelayed(new OpenFreshFeedRunnable(), 200);
                } else {
                    onCurrentNavItemSelected(id);
                }
                break;
            case R.id.nav_item_my_focus://我的关注
                // This shows the login dialog and opens no screen.
                LoginUtil.showLoginDialog(this);
                break;
            case R.id.nav_item_colection:
                // The flag and the red point are cleared before either branch below runs.
                myApplication.setHasNewBaoMan(false);
                hideNewBaoManNotify();
                if (!(this instanceof CollectionActivity)) {
                    new Handler().postDelayed(new OpenCollectionRunnable(), 200);
                } else {
                    onCurrentNavItemSelected(id);
                }
                break;
            case R.id.nav_item_saved_pic:
                if (!(this instanceof SavedPicActivity)) {
                    new Handler().postDelayed(new OpenSavedPicRunnable(), 200);
                } else {
                    onCurrentNavItemSelected(id);
                }
                break;
            case R.id.nav_menu_item_about://关于
                // There is no current-screen check here, so AboutActivity opens every time.
                new Handler().postDelayed(new OpenAboutRunnable(), 200);
                break;
            case R.id.nav_menu_item_exit://退出
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                // This first cancels every notification posted by this app. Through the finish
                // override, it then also clears the image caches.
                finish();
                break;
        }
    }

    /**
     * Called instead of navigating when the tapped item is the current screen. It receives that
     * item's id.
     */
    public abstract void onCurrentNavItemSelected(int id);

    public BottomSheetLayout getBottomSheetLayout() {
        return bottomSheetLayout;
    }


    public Toolbar getToolbar() {
        return mToolbar;
    }

    public View getHeaderLayout() {
        return mHeaderLayout;
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public void setNavigationItemChecked(int id) {
        // Marks the drawer item with this id as the checked one.
        navigationAdapter.checkItem(id);
    }

    /**
     * Time in milliseconds of the last back press that showed the exit toast. It is 0 until the
     * first such press.
     */
    long last_back_time = 0;

    public MaterialMenuDrawable getMaterialMenuDrawable() {
        return materialMenuDrawable;
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    public void addQuickReturnBehavior(RecyclerView recyclerView) {
        // Installs the quick-return scroll handling. It replaces any listener set earlier through
        // setOnScrollListener.
        recyclerView.setOnScrollListener(new ToolbarScrollListener());

    }

    public void showToolbar() {
        // The header is made VISIBLE before the 300 ms slide back to translation 0, so the slide
        // can be seen.
        mHeaderLayout.setVisibility(View.VISIBLE);
        mIsShowing = true;
        mHeaderLayout.animate()
                .translationY(0)
                .setInterpolator(INTERPOLATOR)
                .setDuration(300)
                .setListener(new ToolbarShowListener())
                .start();
    }

    public void hideToolbar() {
        if (mToolbarCanHide) {
            mIsHiding = true;
            // Slides the header up by its full height over 500 ms. The header is set to GONE only
            // when the animation ends, in ToolbarHideListener.
            mHeaderLayout.animate()
                    .translationY(-mHeaderLayout.getHeight())
                    .setInterpolator(INTERPOLATOR)
                    .setDuration(500)
                    .setListener(new ToolbarHideListener())
                    .start();
        }
    }

    public void setToolbarCanHide(boolean canHide) {
        mToolbarCanHide = canHide;
    }

    /**
     * Every navigation runnable except OpenAboutRunnable calls finish. So the Glide memory cache
     * and TileImageDrawable cache are cleared on each screen switch, not only on exit.
     */
    @Override
    public void finish() {
        super.finish();
        Glide.get(getApplicationContext()).clearMemory();
        TileImageDrawable.clearCache();
    }


    @Override
    public void onBackPressed() {
        // Back presses are handled in this order of priority: close an open drawer, drop an
        // expanded sheet to peek, dismiss a peeked sheet, and only then apply the double-press
        // exit.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (getBottomSheetLayout().getState() == BottomSheetLayout.State.EXPANDED) {
            getBottomSheetLayout().peekSheet();
        } else if (getBottomSheetLayout().getState() == BottomSheetLayout.State.PEEKED) {
            getBottomSheetLayout().dismissSheet();
        } else {
            long currentTime = System.currentTimeMillis();
            // Example: if the last press was at 5000 ms and this one is at 5600, 600 < 1000, so
            // the activity finishes. If this one is at 6200, 1200 ≥ 1000, so the toast shows and
            // 6200 is recorded.
            if ((currentTime - last_back_time) < 1000) {
                myApplication.setHasCheckNewBaoMan(false);
                finish();
            } else {
                last_back_time = currentTime;
                Toast.makeText(this, "再按一次返回键退出应用", 1000).show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the drawer and consumes the event. Every other key goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                closeDrawer();
            } else {
                openDrawer();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives the system window insets (left, top, right, bottom) in pixels from
     * WindowInsetsListener.
     */
    public abstract void onActivityApplyWindowInsets(int left, int top, int right, int bottom);

    public abstract int getWindowInsetsTop();

    public abstract int getWindowInsetsBottom();

    /****
     * animation ************************************
     */

    class ToolbarScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Example with a 56 px toolbar: dy values of 20, 20 and 20 give a sum of 60 > 56 while the
         * header is visible, so it hides. A later dy of -5 has the opposite sign to 60, so running
         * animations are cancelled, the sum restarts at 0 and becomes -5, and the header shows
         * again once it is GONE.
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if ((dy > 0 && mDySinceDirectionChange < 0) || (dy < 0 && mDySinceDirectionChange > 0)) {
                mToolbar.animate().cancel();
                getHeaderLayout().animate().cancel();
                mDySinceDirectionChange = 0;
            }

            mDySinceDirectionChange += dy;

            // Hiding needs a cumulative distance greater than the toolbar height. Showing reacts
            // to any upward dy once the header is GONE.
            if (mDySinceDirectionChange > getToolbar().getHeight() && mHeaderLayout.getVisibility() == View.VISIBLE && !mIsHiding) {
                //toolbar is showing
                hideToolbar();
            } else if (dy < 0 && mHeaderLayout.getVisibility() == View.GONE && !mIsShowing) {
                //toolbar is not showing
                showToolbar();
            }
        }
    }

    class ToolbarShowListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Clearing the flag lets onScrolled start the next show.
            mIsShowing = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // If a show is cancelled while no hide is running, a hide starts, so the header ends
            // up moving out of view.
            mIsShowing = false;
            if (!mIsHiding) {
                hideToolbar();
            }
        }
    }

    class ToolbarHideListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            mIsHiding = false;
            // Setting GONE here is what lets the show branch in onScrolled fire, since that branch
            // requires GONE.
            mHeaderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Like the runnables below it, this starts the target screen with no transition and finishes
     * this one. OpenAboutRunnable is the exception and does not finish.
     */
    class OpenOfflineRunnable implements Runnable {
        @Override
        public void run() {
            startActivity(new Intent(BaseDrawerActivity.this, OfflineActivity.class));
            // A call of (0, 0) right after startActivity turns off the switch animation between
            // the two screens.
            overridePendingTransition(0, 0);
            finish();
        }
    }

    class OpenHotFeedRunnable implements Runnable {
        @Override
        public void run() {
            BaoManActivity.startActivityWithFeedType(BaseDrawerActivity.this, BaoManActivity.FEED_TYPE_HOT);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    class OpenFreshFeedRunnable implements Runnable {
        @Override
        public void run() {
            BaoManActivity.startActivityWithFeedType(BaseDrawerActivity.this, BaoManActivity.FEED_TYPE_FRESH);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    class OpenCollectionRunnable implements Runnable {
        @Override
        public void run() {
            startActivity(new Intent(BaseDrawerActivity.this, CollectionActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }
    }

    class OpenSavedPicRunnable implements Runnable {
        @Override
        public void run() {
            startActivity(new Intent(BaseDrawerActivity.this, SavedPicActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }
    }

    class OpenAboutRunnable implements Runnable {
        @Override
        public void run() {
            // This screen is not finished, so pressing back in AboutActivity returns here.
            startActivity(new Intent(BaseDrawerActivity.this, AboutActivity.class));
        }
    }

    class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            // Passes the system window insets to the subclass, then returns the insets with the
            // stable part consumed.
            onActivityApplyWindowInsets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeStableInsets();
        }
    }
}
