/*
 * Shows one user's profile: a collapsing header with the user's name, id, email, counts and round
 * avatar, and below it a paged feed of that user's posts with pull-to-refresh and load-more.
 * onCreate reads the user id and username from the Intent, finds the views, applies colors and
 * system-bar padding, then starts two independent loads: UserManager.getUser fills the header
 * through UserLoadListener, and ProfileFeedManager feeds FeedAdapter through its callbacks. The
 * fields appBarOffset, currentPage, pageCount and the window insets are shared state written by
 * listeners and read elsewhere, for example by dispatchTouchEvent, LoadMoreScrollListener and the
 * comment sheet. When the profile belongs to the logged-in user, the options menu adds a cookie
 * check and a logout.
 */
package com.zaldetra.laowang.ui.activity;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.api.BaoManApi;
import com.zaldetra.laowang.data.manager.FeedManager;
import com.zaldetra.laowang.data.manager.UserManager;
import com.zaldetra.laowang.data.model.BaoMan;
import com.zaldetra.laowang.data.model.User;
import com.zaldetra.laowang.ui.adapter.FeedAdapter;
import com.zaldetra.laowang.ui.drawable.TileImageDrawable;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.zaldetra.laowang.ui.view.CollectUserButton;
import com.zaldetra.laowang.util.BottomSheetUtil;
import com.zaldetra.laowang.util.NetworkUtil;
import com.zaldetra.laowang.util.SharedPreferencesUtil;
import com.zaldetra.laowang.util.Utils;
import com.zaldetra.laowang.util.VectorDrawableUtil;
import com.zaldetra.laowang.util.customtabs.CustomTabsUtil;
import com.zaldetra.laowang.ui.glide.GlideCircleTransform;

import java.util.List;
import java.util.Map;

/**
 * The activity is itself the listener for app bar offsets, the email click, the collect button and
 * the feed's up and comment buttons, and it registers itself in setupHeader, setupFeed and
 * onStart.
 */
public class UserProfileActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener,
        CollectUserButton.OnCollectClickListener, FeedAdapter.OnCommentButtonClickListener, FeedAdapter.OnUpButtonClickListener {

    public static final String INTENT_START_LOCATION = "start_location";
    /**
     * Extras keys written by startActivityWithLocation and read back in onCreate.
     */
    public static final String INTENT_USER_ID = "user_id";
    public static final String INTENT_USERNAME = "username";

    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private TextView tvUsername, tvUserId, tvUserEmail, tvArticlesCount, tvFollowersCount, tvNimabiCount;
    private ImageView ivUserAvatar;
    private LinearLayout headerRootView;
    private CollectUserButton btnCollect;

    private String userId, username;
    /**
     * Stays null until UserLoadListener receives the user; onCollectClick needs it non-null to add
     * a collection.
     */
    private User user;
    /**
     * isMe is computed once in onCreate; hasRunEnterAnimation makes only the first delivered feed
     * page run the adapter's enter animation.
     */
    private boolean isMe, hasRunEnterAnimation = false;
    /**
     * appBarOffset is 0 while the app bar is fully expanded. pageCount starts at 0, so with
     * currentPage 1 the load-more test fails until the user load or the first feed page sets a
     * real page count.
     */
    private int appBarOffset, currentPage = 1, pageCount, totalItemCount, lastVisibleItem;

    /**
     * Assigned only in onCreateOptionsMenu when isMe is true; otherwise they stay null.
     */
    private MenuItem itemCheckCookie, itemLogout;

    private BottomSheetLayout bottomSheetLayout;
    private Toolbar toolbar;

    private UserManager userManager;
    private MyApplication myApplication;
    private SwipeRefreshLayout swipeRefreshLayout;

    private FeedManager feedManager;
    private FeedAdapter feedAdapter;

    /**
     * Filled by initTopPadding before Lollipop or by WindowInsetsListener on Lollipop and later,
     * and passed to the comment sheet; both stay 0 until one of them runs.
     */
    private int windowInsetsTop;
    private int windowInsetsBottom;

    private ObservableRecyclerView recyclerView;


    /**
     * Only the user id and username go into the extras, and onCreate reads both back.
     */
    public static void startActivityWithLocation(Activity startingActivity,
                                                 String userId, String username) {
        Intent intent = new Intent(startingActivity, UserProfileActivity.class);
        intent.putExtra(INTENT_USER_ID, userId);
        intent.putExtra(INTENT_USERNAME, username);
        startingActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        userId = getIntent().getStringExtra(INTENT_USER_ID);
        username = getIntent().getStringExtra(INTENT_USERNAME);
        myApplication = (MyApplication) getApplication();
        userManager = new UserManager(this, myApplication);
        long t1 = System.currentTimeMillis();
        // && stops before the stored login id is read when nobody is logged in; String.equals
        // returns false when userId is null.
        isMe = UserManager.hasLogin(this)
                && SharedPreferencesUtil.getLoginUserId(this).equals(userId);
        long t2 = System.currentTimeMillis();
        Log.e("run time", "check is me :" + (t2 - t1) + " ms");
        headerRootView = (LinearLayout) findViewById(R.id.vUserProfileRoot);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ivUserAvatar = (ImageView) findViewById(R.id.ivUserProfilePhoto);
        btnCollect = (CollectUserButton) findViewById(R.id.btnCollect);

        tvUsername = (TextView) findViewById(R.id.tvUsername);
        tvUserId = (TextView) findViewById(R.id.tvUserId);
        tvUserEmail = (TextView) findViewById(R.id.tvUserEmail);
        tvArticlesCount = (TextView) findViewById(R.id.tvUserArticlesCount);
        tvFollowersCount = (TextView) findViewById(R.id.tvUserFollowersCount);
        tvNimabiCount = (TextView) findViewById(R.id.tvUserNimabiCount);

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (ObservableRecyclerView) findViewById(R.id.rvUserProfile);
        bottomSheetLayout = (BottomSheetLayout) findViewById(R.id.bottomsheet_userprofile);
        bottomSheetLayout.setPeekOnDismiss(true);
        Utils.setWindowTranslucent(bottomSheetLayout);
        // Must follow the findViewById calls because it colors appBarLayout, toolbar and the text
        // views, and it sets the title from username read above.
        initTheme();
        // Needs bottomSheetLayout, recyclerView and headerRootView to be found already.
        initTopPadding();

        // The toolbar has to be installed as the action bar before getSupportActionBar can return
        // it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupHeader();
        // setupFeed creates feedManager, so it must run before setupSwipeRefreshLayout, whose
        // refresh listener and posted runnable call feedManager.load.
        setupFeed();
        setupSwipeRefreshLayout();

    }

    /**
     * Works out system bar insets in two ways: on Lollipop and later a listener receives the real
     * insets later, while older versions compute them now from SystemBarTintManager's config.
     */
    private void initTopPadding() {

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
        // 底部增加padding
        if (Utils.isLollipopOrUp()) {
            bottomSheetLayout.setOnApplyWindowInsetsListener(new WindowInsetsListener());
        } else {
            windowInsetsTop = config.getPixelInsetTop(false);
            windowInsetsBottom = config.getPixelInsetBottom();
            // Keeps the current top padding, zeroes left and right, and pads the bottom by the
            // navigation bar inset so the last feed item is not hidden behind it.
            recyclerView.setPadding(0, recyclerView.getPaddingTop(), 0, windowInsetsBottom);
        }
        // At most one branch of this else-if chain runs; versions that match none of the three
        // leave the header untouched.
        if (Utils.isKitKat()) {
            // Set during onCreate, before the first layout pass, so the spacer view gets this
            // height when it is first laid out.
            findViewById(R.id.padding_view).getLayoutParams().height =
                    config.getPixelInsetTop(false);
        } else if (com.zaldetra.laowang.util.Utils.isLollipop()) {
            // On Lollipop the top inset is added to the header's bottom padding.
            headerRootView.setPadding(headerRootView.getPaddingLeft(),
                    headerRootView.getPaddingTop(),
                    headerRootView.getPaddingRight(),
                    headerRootView.getPaddingBottom() + config.getPixelInsetTop(false));
        } else if (com.zaldetra.laowang.util.Utils.isMarshmallow()) {
            // On Marshmallow the status bar height is also added to the top padding, on top of the
            // bottom-padding change.
            headerRootView.setPadding(headerRootView.getPaddingLeft(),
                    headerRootView.getPaddingTop() + config.getStatusBarHeight(),
                    headerRootView.getPaddingRight(),
                    headerRootView.getPaddingBottom() + config.getPixelInsetTop(false));
        }

    }

    /**
     * Paints the app bar and both collapsing-toolbar scrims with the primary color so the
     * collapsed toolbar and the status bar area match the expanded header.
     */
    private void initTheme() {
        int primaryColor = getResources().getColor(R.color.primary);
        appBarLayout.setBackgroundColor(primaryColor);
        toolbar.setNavigationIcon(
                VectorDrawableUtil.getDrawable(this, R.drawable.ic_arrow_left));
        collapsingToolbar.setContentScrimColor(primaryColor);
        collapsingToolbar.setStatusBarScrimColor(primaryColor);
        collapsingToolbar.setTitle(username);
        collapsingToolbar.setCollapsedTitleTextColor(Color.BLACK);
        collapsingToolbar.setExpandedTitleColor(Color.BLACK);
        tvUserEmail.setTextColor(Color.BLACK);
        tvArticlesCount.setTextColor(Color.BLACK);
        tvFollowersCount.setTextColor(Color.BLACK);
        tvNimabiCount.setTextColor(Color.BLACK);
    }

    /**
     * Shows the extras at once with "#0" placeholder counts, which updateHeader replaces when the
     * user arrives. The collect button's first state comes from UserManager's stored collection,
     * not from the network.
     */
    private void setupHeader() {
        tvUsername.setText(username);
        tvUserId.setText(userId);
        tvArticlesCount.setText("#0\n" + "神作");
        tvFollowersCount.setText("#0\n" + "粉丝");
        tvNimabiCount.setText("#0\n" + "尼玛币");
        ivUserAvatar.setOnClickListener(new AvatarClickListener());
        ivUserAvatar.setOnLongClickListener(new AvatarLongClickListener());
        btnCollect.setHasCollected(userManager.userHasCollected(userId));
        btnCollect.setOnCollectClickListener(this);
        tvUserEmail.setOnClickListener(this);
        // 获取用户信息
        userManager.getUser(userId, new UserLoadListener());
    }

    /**
     * The same layout manager is given to the RecyclerView and to LoadMoreScrollListener, so the
     * listener reads the positions of the list it watches.
     */
    private void setupFeed() {
        ExtraSpaceLayoutManager layoutManager = new ExtraSpaceLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        feedAdapter = new FeedAdapter(myApplication, this, true, false);
        feedAdapter.setOnUpButtonClickListener(this);
        feedAdapter.setOnCommentButtonClickListener(this);
        feedManager = new ProfileFeedManager(this, myApplication, FeedManager.FEED_TYPE_USER, userId);
        recyclerView.setAdapter(feedAdapter);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener(layoutManager));
    }

    private void setupSwipeRefreshLayout() {
        swipeRefreshLayout.setColorSchemeResources(android.R.color.black);
        swipeRefreshLayout.setOnRefreshListener(new RefreshListener());
        // View.post runs the first load on the UI thread after the layout is attached, so the
        // setRefreshing(true) in onLoadFromNet happens on a laid-out SwipeRefreshLayout.
        swipeRefreshLayout.post(new LoadFeedRunnable());
    }

    /**
     * Replaces the placeholders with the loaded values; the Nimabi count goes through
     * UserManager.addComma. The Glide request is bound to the application context, so its
     * lifecycle is not tied to this activity.
     */
    private void updateHeader(User user) {
        // The "Email:" prefix is what onClick strips off and compares against.
        tvUserEmail.setText("Email:" + user.getEmail());
        tvArticlesCount.setText(user.getArticlesCount() + "\n" + "神作");
        tvFollowersCount.setText(user.getFollowersCount() + "\n" + "粉丝");
        tvNimabiCount.setText(UserManager.addComma(user.getNimabiCount())
                + "\n" + "尼玛币");
        Glide.with(getApplicationContext())
                .load(user.getUserAvatar())
                .centerCrop()
                .placeholder(R.drawable.img_circle_placeholder)
                .transform(new GlideCircleTransform(this))
                .into(ivUserAvatar);
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // A pull-down reloads from the first page, the same call as the initial load.
            feedManager.load();
        }
    }

    class LoadFeedRunnable implements Runnable {
        @Override
        public void run() {
            feedManager.load();
        }
    }

    /**
     * Asks for the next page when scrolling reaches the end, for example with 8 items the last
     * visible position 7 equals 8 - 1, and with currentPage 1 and pageCount 3 loadMore is called.
     */
    class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

        private final LinearLayoutManager linearLayoutManager;

        public LoadMoreScrollListener(LinearLayoutManager linearLayoutManager) {
            this.linearLayoutManager = linearLayoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Writes the activity's fields, not locals, on every scroll callback.
            totalItemCount = linearLayoutManager.getItemCount();
            lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

            // onScrolled fires many times per gesture, so the isLoadding check keeps a second
            // request from starting while one is in flight.
            if (!feedManager.isLoadding() &&
                    (totalItemCount - 1) == lastVisibleItem
                    && currentPage < pageCount) {
                feedManager.loadMore();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvUserEmail:
                // Strips the prefix to get the address; when the text is exactly "Email:" the
                // address is empty and nothing is copied.
                String email = tvUserEmail.getText().toString().replaceAll("Email:", "");
                if (!tvUserEmail.getText().toString().equals("Email:")) {
                    ClipboardManager clipboardManager =
                            (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboardManager.setText(email);
                    Toast toast = Toast.makeText(this, "邮箱已复制", Toast.LENGTH_SHORT);
                    // Anchors the toast at the view's horizontal center and top edge: a view at
                    // screen (100, 400) with width 200 gives (200, 400).
                    int[] locations = new int[2];
                    v.getLocationOnScreen(locations);
                    locations[0] += v.getWidth() / 2;
                    toast.setGravity(Gravity.LEFT | Gravity.TOP,
                            locations[0], locations[1]);
                    toast.show();
                }
                break;

        }
    }

    class AvatarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

        }
    }

    class AvatarLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // Long-pressing the avatar opens the user's web page in a Custom Tab titled with the
            // username.
            String userPage = BaoManApi.getUserWebUrl(userId);
            CustomTabsUtil.openCustomTab(UserProfileActivity.this, userPage, username);
            // Returning false reports the long press as not consumed.
            return false;
        }
    }

    /**
     * isUped is the button's new state: true sends an upvote and false withdraws it.
     */
    @Override
    public void onUpButtonClick(String baoManId, boolean isUped) {
        if (isUped) {
            feedManager.upvoteBaoMan(baoManId);
        } else {
            feedManager.cancelUpBaoMan(baoManId);
        }
    }

    @Override
    public void onCommentButtonClick(String baoManTitle, String baoManId) {
        // The stored insets let the sheet keep clear of the status and navigation bars.
        BottomSheetUtil.showCommentSheet(this, windowInsetsTop, windowInsetsBottom,
                bottomSheetLayout, baoManTitle, baoManId);
    }

    /**
     * Collecting takes one tap; removing takes two: a tap in STATE_COLLECT on a collected user
     * asks for confirmation, and a tap in STATE_WAIT_TO_UNCOLLECT removes the user and returns the
     * button to STATE_COLLECT.
     */
    @Override
    public void onCollectClick(View view, TextView tvBtnText, TextView tvBubbleText) {
        // Only the removal's confirmation below is shown in red.
        tvBubbleText.setTextColor(Color.BLACK);
        // The collected state is read from UserManager on each tap, so the branch follows the
        // stored collection rather than the button's label.
        if (user != null && !userManager.userHasCollected(userId)) {
            tvBubbleText.setText("收藏成功!");
            tvBtnText.setText("取消收藏");
            btnCollect.setCurrentState(CollectUserButton.STATE_DONE);
            // collectUser takes the whole User, which is why this branch needs user to be loaded.
            userManager.collectUser(user);
        } else if (userManager.userHasCollected(userId)) {
            if (btnCollect.getCurrentState() == CollectUserButton.STATE_COLLECT) {
                tvBubbleText.setText("要取消收藏吗");
                tvBubbleText.setTextColor(Color.RED);
                tvBtnText.setText("取消收藏");
                btnCollect.setCurrentState(CollectUserButton.STATE_WAIT_TO_UNCOLLECT);
            } else if (btnCollect.getCurrentState() == CollectUserButton.STATE_WAIT_TO_UNCOLLECT) {
                tvBubbleText.setText("已取消收藏");
                tvBtnText.setText("收藏作者");
                btnCollect.setCurrentState(CollectUserButton.STATE_COLLECT);
                userManager.removeCollectUser(userId);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so appBarOffset only changes while the
        // activity is visible and the app bar holds no reference to it once stopped.
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    protected void onStop() {
        appBarLayout.removeOnOffsetChangedListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops the in-memory image caches and TileImageDrawable's cache before the activity is
        // destroyed.
        Glide.get(this).clearMemory();
        Glide.get(getApplicationContext()).clearMemory();
        TileImageDrawable.clearCache();
        super.onDestroy();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Read by dispatchTouchEvent to decide whether pull-to-refresh may start.
        appBarOffset = verticalOffset;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // ACTION_DOWN is not in this switch, so the decision is made on move, up and cancel. With
        // an offset of -120 (partly collapsed) refresh is turned off and a running spinner is
        // stopped.
        switch (MotionEventCompat.getActionMasked(ev)) {

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swipeRefreshLayout != null) {
                    // appBarOffset holds the app bar's vertical offset, and 0 means fully expanded.
                    // Pull-to-refresh is enabled only then, so a downward drag on a collapsed bar
                    // expands it instead of starting a refresh. This runs before any child sees
                    // the event.
                    if (appBarOffset == 0) {
                        swipeRefreshLayout.setEnabled(true);
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.clearAnimation();
                        swipeRefreshLayout.setEnabled(false);
                    }
                }
                break;
        }
        // Every event is passed on unchanged, whatever the switch did.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the user's own profile gets the menu, and both items are forced into the overflow;
        // other profiles get an empty menu from super.
        if (isMe) {
            getMenuInflater().inflate(R.menu.menu_userprofile, menu);
            itemCheckCookie = menu.findItem(R.id.menu_item_check_cookie_effectiveness);
            itemLogout = menu.findItem(R.id.menu_item_logout);
            itemCheckCookie.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            itemLogout.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow only closes this screen.
                finish();
                break;
            case R.id.menu_item_check_cookie_effectiveness:
                doCheck();
                break;
            case R.id.menu_item_logout:
                // Clears the stored login; both menu items are hidden 200 ms later, and true is
                // returned without calling super.
                UserManager.deleteLoginUser(this);

                Handler delayAction = new Handler();
                delayAction.postDelayed(new HideMenuItemsRunnable(item), 200);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the cookie-check item and the item it was given, which is the logout item.
     */
    class HideMenuItemsRunnable implements Runnable {
        private final MenuItem item;

        HideMenuItemsRunnable(MenuItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            itemCheckCookie.setVisible(false);
            item.setVisible(false);
        }
    }

    private void doCheck() {
        // The dialog is not cancelable, so it stays up until NetworkErrorDialogRunnable or
        // CookieCheckCallback dismisses it.
        ProgressDialog progressDialog = ProgressDialog.show(this, null,
                "正在检测Cookie可用性...", false, false);
        // Without a network no request is made; the error dialog replaces the progress dialog
        // after 200 ms.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Handler delayAction = new Handler();
            delayAction.postDelayed(new NetworkErrorDialogRunnable(progressDialog), 200);
            return;
        }

        UserManager.checkCookieEffectiveness(this,
                new CookieCheckCallback(progressDialog));
    }

    /**
     * Replaces the progress dialog with an error dialog whose checkbox shows, and lets the user
     * change, the stored cookie-check preference.
     */
    class NetworkErrorDialogRunnable implements Runnable {
        private final ProgressDialog progressDialog;

        NetworkErrorDialogRunnable(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            progressDialog.dismiss();
            View checkInfoLayout = LayoutInflater.from(UserProfileActivity.this)
                    .inflate(R.layout.dialog_collection_info, null);
            TextView tvCheckInfo = (TextView) checkInfoLayout.findViewById(R.id.tv_dialog_message);
            CheckBox checkBox = (CheckBox) checkInfoLayout.findViewById(R.id.check_box_dialog);
            checkBox.setText(R.string.check_cookie_effectiveness);
            checkBox.setChecked(SharedPreferencesUtil.getCheckCookieEffectiveness(
                    UserProfileActivity.this));
            checkBox.setOnCheckedChangeListener(new NetworkDialogCheckListener());

            tvCheckInfo.setText(R.string.error_no_network);
            new AlertDialog.Builder(UserProfileActivity.this)
                    .setTitle(R.string.check_failed)
                    .setView(checkInfoLayout)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }

        /**
         * Saves the checkbox state; turning it on also sets the
         * show-dialog-if-cookie-loses-efficacy flag to true, while turning it off leaves that flag
         * as it was.
         */
        class NetworkDialogCheckListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesUtil.saveCheckCookieEffectiveness(UserProfileActivity.this,
                        isChecked);
                if (isChecked) {
                    SharedPreferencesUtil.saveShowDialogIfCookieLoseEfficacy(
                            UserProfileActivity.this, true);
                }
            }
        }
    }

    /**
     * Receives the result of UserManager.checkCookieEffectiveness, dismisses the progress dialog,
     * and shows a dialog with the same checkbox layout as the no-network dialog.
     */
    class CookieCheckCallback implements UserManager.CheckCookieEffectivenessCallback {
        private final ProgressDialog progressDialog;

        CookieCheckCallback(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void onCheckFinish(boolean error, Boolean loginExpired) {
            progressDialog.dismiss();
            View checkInfoLayout = LayoutInflater.from(UserProfileActivity.this)
                    .inflate(R.layout.dialog_collection_info, null);
            TextView tvCheckInfo = (TextView) checkInfoLayout.findViewById(R.id.tv_dialog_message);
            CheckBox checkBox = (CheckBox) checkInfoLayout.findViewById(R.id.check_box_dialog);
            checkBox.setText(R.string.check_cookie_effectiveness);
            checkBox.setChecked(SharedPreferencesUtil.getCheckCookieEffectiveness(
                    UserProfileActivity.this));
            checkBox.setOnCheckedChangeListener(new CheckResultDialogCheckListener());

            String title = "";
            // The title and message are picked from error and loginExpired; when error is false,
            // loginExpired is never read because of short-circuiting.
            if (error && loginExpired) {
                title = getString(R.string.account_normal);
                tvCheckInfo.setText(R.string.cookie_is_effective);
            } else if (error && !loginExpired) {
                // Only in this branch are both menu items hidden.
                itemCheckCookie.setVisible(false);
                itemLogout.setVisible(false);
                title = getString(R.string.account_expired);
                tvCheckInfo.setText(R.string.cookie_lost_effictiveness_alert);
            } else if (!error) {
                title = getString(R.string.check_failed);
                tvCheckInfo.setText(R.string.error_unable_parse_page);
            }
            new AlertDialog.Builder(UserProfileActivity.this)
                    .setTitle(title)
                    .setView(checkInfoLayout)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }

        /**
         * Same behavior as the no-network dialog's checkbox listener.
         */
        class CheckResultDialogCheckListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesUtil.saveCheckCookieEffectiveness(UserProfileActivity.this,
                        isChecked);
                if (isChecked) {
                    SharedPreferencesUtil.saveShowDialogIfCookieLoseEfficacy(
                            UserProfileActivity.this, true);
                }
            }
        }
    }

    /**
     * Stores the user, refreshes the header, caches the username and avatar in preferences for the
     * user's own profile, and derives a page count from the article count.
     */
    class UserLoadListener implements UserManager.GetUserListener {
        @Override
        public void onUserGot(User payload) {
            user = payload;
            updateHeader(payload);
            if (isMe && payload != null) {
                SharedPreferencesUtil.saveLoginUsername(
                        UserProfileActivity.this, payload.getUsername());
                SharedPreferencesUtil.saveLoginAvatar(
                        UserProfileActivity.this, payload.getUserAvatar());
            }

            // Pages hold 8 articles: 5 gives 1 page, 16 gives 16 / 8 = 2, 17 gives 17 / 8 + 1 = 3,
            // and 0 gives 1. onDataLoaded later overwrites pageCount with the feed manager's
            // count, so whichever callback arrives last decides it.
            int articlesCount = Integer.parseInt(payload.getArticlesCount());
            if (articlesCount <= 8) {
                pageCount = 1;
            } else if (articlesCount > 8 && articlesCount % 8 == 0) {
                pageCount = articlesCount / 8;
            } else if (articlesCount > 8 && articlesCount % 8 != 0) {
                pageCount = articlesCount / 8 + 1;
            }
        }

        @Override
        public void onGetFailure(String error) {

        }
    }

    class ProfileFeedManager extends FeedManager {

        ProfileFeedManager(Activity context, MyApplication myApplication, int feedType, String userId) {
            super(context, myApplication, feedType, userId);
        }

        @Override
        public void onLoadFromDb() {
        }

        @Override
        public void onLoadFromNet(boolean isLoadMore) {
            // The spinner appears only for first-page loads; load-more requests run without it.
            if (!isLoadMore) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        public void onDataLoaded(boolean isLoadMore, List<BaoMan> feedList, Map<String, Boolean> upStatus) {
            swipeRefreshLayout.setRefreshing(false);

            // The first delivered page always goes through onlyUpdateData with the enter
            // animation, whatever isLoadMore is; later pages either replace the list or are
            // appended.
            if (!hasRunEnterAnimation) {
                feedAdapter.onlyUpdateData(feedList, upStatus);
                feedAdapter.runEnterAnimation(true);
                feedAdapter.setLoaded();
                hasRunEnterAnimation = true;
            } else if (!isLoadMore) {
                feedAdapter.updateData(feedList, upStatus);
            } else if (isLoadMore) {
                feedAdapter.addData(feedList, upStatus);
            }
            // Copies the manager's paging into the fields LoadMoreScrollListener reads; on the
            // last page, for example currentPage 3 of 3, the adapter is told there is no more.
            pageCount = feedManager.getPageCount();
            currentPage = feedManager.getCurrentPage();
            if (feedManager.getCurrentPage() == pageCount) {
                feedAdapter.setHasMore(false);
            } else {
                feedAdapter.setHasMore(true);
            }
        }

        @Override
        public void onLoadFailure(String error) {
            // currentPage and pageCount are left as they were, so a later scroll to the end can
            // ask for the same page again.
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(UserProfileActivity.this, error, Toast.LENGTH_SHORT).show();
        }

    }

    class ExtraSpaceLayoutManager extends LinearLayoutManager {
        public ExtraSpaceLayoutManager(Context context) {
            super(context);
        }

        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            // Lays out 300 pixels of items beyond the visible area, so rows just off-screen are
            // ready before they scroll in.
            return 300;
        }
    }

    /**
     * Used on Lollipop and later: each time insets are dispatched it overwrites the stored values
     * and re-pads the RecyclerView's bottom by the navigation bar inset.
     */
    class WindowInsetsListener implements View.OnApplyWindowInsetsListener {

        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            windowInsetsTop = insets.getSystemWindowInsetTop();
            windowInsetsBottom = insets.getSystemWindowInsetBottom();
            recyclerView.setPadding(0, recyclerView.getPaddingTop(),
                    0, windowInsetsBottom);
            return insets.consumeStableInsets();
        }
    }
}
