/*
 * Shows a scrolling feed of BaoMan posts, either the hot or the fresh list depending on an intent
 * extra. It supports pull-to-refresh, loads the next page near the end of the list, and can play
 * an entry animation on first load. The inner BaoManFeedManager does the fetching, and its
 * callbacks drive the refresh spinner and the FeedAdapter. Upvote and comment taps on rows come
 * back through the adapter listener interfaces and go to the feed manager or a comment bottom
 * sheet. After the first load, whether it succeeds or fails, a one-time application-wide check
 * runs for new posts, app updates and cookie validity. onCreate must build the adapter and feed
 * manager before onCreateOptionsMenu starts the first load.
 */
package com.zaldetra.laowang.ui.activity;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.manager.FeedManager;
import com.zaldetra.laowang.data.manager.UserManager;
import com.zaldetra.laowang.data.model.BaoMan;
import com.zaldetra.laowang.data.model.User;
import com.zaldetra.laowang.task.CheckNewBaoManTask;
import com.zaldetra.laowang.ui.adapter.FeedAdapter;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.zaldetra.laowang.util.BottomSheetUtil;
import com.zaldetra.laowang.util.SharedPreferencesUtil;
import com.zaldetra.laowang.util.UpdateUtil;
import com.zaldetra.laowang.util.Utils;

import java.util.List;
import java.util.Map;

/**
 * Implements both adapter listener interfaces, so each row's up and comment buttons call straight
 * back into this activity.
 */
public class BaoManActivity extends BaseDrawerActivity implements FeedAdapter.OnCommentButtonClickListener, FeedAdapter.OnUpButtonClickListener
{

    /**
     * Feed type values sent through EXTRA_FEED_TYPE; onCreate treats any value other than
     * FEED_TYPE_HOT as the fresh feed.
     */
    public static final int FEED_TYPE_HOT = 0;
    public static final int FEED_TYPE_FRESH = 1;
    public static final String EXTRA_FEED_TYPE = "extra.feed.type";
    /**
     * Private key, so only startActivityWithFeedType sets it to true; any other launch reads false
     * and shows no intro animation.
     */
    private static final String EXTRA_RUN_ENTER_ANIM = "run.enter.anim";
    private static final int REQUEST_STORAGE = 0;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    private int feedType;
    private boolean runEnterAnimation;
    private boolean pendingIntroAnimation;
    private MyApplication myApplication;
    /**
     * Written on every scroll event by LoadMoreScrollListener and kept on the activity rather than
     * in the listener.
     */
    private int lastVisibleItem;
    private int totalItemCount;
    private FeedManager feedManager;
    private FeedAdapter feedAdapter;

    /**
     * Status and navigation bar insets: set by initPadding before Lollipop and by
     * onActivityApplyWindowInsets otherwise, and read when positioning the comment sheet.
     */
    private int windowInsetsTop;
    private int windowInsetsBottom;
    /**
     * Set in onDestroy and exposed through hasDestroyed() so code holding this activity can tell
     * it is gone.
     */
    private boolean hasDestroyed = false;

    /**
     * Launches the feed of the given type with the intro animation requested.
     */
    public static void startActivityWithFeedType(Activity activity, int type)
    {
        activity.startActivity(new Intent(activity, BaoManActivity.class).putExtra(EXTRA_FEED_TYPE, type)
                                                                         .putExtra(EXTRA_RUN_ENTER_ANIM, true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
        super.onCreate(savedInstanceState);
        // A missing extra falls back to the hot feed.
        feedType = getIntent().getIntExtra(EXTRA_FEED_TYPE, FEED_TYPE_HOT);
        runEnterAnimation = getIntent().getBooleanExtra(EXTRA_RUN_ENTER_ANIM, false);
        setContentView(R.layout.activity_baoman);

        myApplication = (MyApplication) this.getApplication();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // The intro plays only on a fresh start that asked for it: a first launch via
        // startActivityWithFeedType gives true, while a recreation with a saved state or a plain
        // intent gives false.
        pendingIntroAnimation = savedInstanceState == null & runEnterAnimation ? true : false;

        if(feedType==FEED_TYPE_HOT)
        {
            getSupportActionBar().setTitle(getString(R.string.bm_hot));
            setNavigationItemChecked(R.id.nav_item_hot);
        }else
        {
            getSupportActionBar().setTitle(getString(R.string.bm_fresh));
            setNavigationItemChecked(R.id.nav_item_fresh);
        }

        // Must follow the findViewById calls, because these steps pad and configure those views;
        // setupRecyclerView also creates feedManager, which later callbacks use.
        initPadding();
        setupRefreshLayout();
        setupRecyclerView();
    }

    private void initPadding()
    {
        // Before Lollipop the insets come from SystemBarTintManager here; on newer versions
        // onActivityApplyWindowInsets sets them.
        if(!Utils.isLollipopOrUp())
        {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
            findViewById(R.id.view_status_bar_bg).getLayoutParams().height = config.getPixelInsetTop(false);
            // Top padding is the action bar height plus the status bar inset, so the first item
            // starts below both bars; for example, 112 px plus 48 px gives 160 px.
            recyclerView.setPadding(0, config.getActionBarHeight() + config.getPixelInsetTop(false), 0, config.getPixelInsetBottom());
            // The refresh spinner stops 32 dp below that same top edge, so it appears under the
            // toolbar instead of behind it.
            swipeRefreshLayout.setProgressViewOffset(false, 0, config.getActionBarHeight() + config.getPixelInsetTop(false) + Utils.dpToPx(32));
            windowInsetsTop = config.getPixelInsetTop(false);
            windowInsetsBottom = config.getPixelInsetBottom();
        }
    }

    private void setupRefreshLayout()
    {
        swipeRefreshLayout.setColorSchemeResources(android.R.color.black);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshListener());   
    }

    private void setupRecyclerView()
    {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives pendingIntroAnimation, so that flag must already be computed in
        // onCreate.
        feedAdapter = new FeedAdapter(myApplication, this, pendingIntroAnimation, true);
        feedAdapter.setOnUpButtonClickListener(this);
        feedAdapter.setOnCommentButtonClickListener(this);
        // Gets the feed type chosen in onCreate and a null action; its callbacks update this
        // activity's views.
        feedManager = new BaoManFeedManager(this, myApplication, feedType, null);

        recyclerView.setAdapter(feedAdapter);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener(linearLayoutManager));

        // Hides and shows the toolbar as this list scrolls.
        addQuickReturnBehavior(recyclerView);
    }

    @Override
    public int getWindowInsetsTop()
    {
        return windowInsetsTop;
    }

    @Override
    public int getWindowInsetsBottom()
    {
        return windowInsetsBottom;
    }

    @Override
    public void onUpButtonClick(String bmId, boolean up)
    {
        // true upvotes the post and false withdraws the upvote, both by post id.
        if (up)
        {
            feedManager.upvoteBaoMan(bmId);
        } else
        {
            feedManager.cancelUpBaoMan(bmId);
        }
    }

    @Override
    public void onCommentButtonClick(String bmId, String atName)
    {
        // Passes the current insets so the comment sheet clears the system bars; atName is
        // forwarded for the reply target.
        BottomSheetUtil.showCommentSheet(this,windowInsetsTop,windowInsetsBottom,getBottomSheetLayout(),bmId,atName);
    }

    /**
     * Reselecting the drawer item for the current screen does nothing.
     */
    @Override
    public void onCurrentNavItemSelected(int itemId)
    {
       
    }

    public int getFeedType()
    {
        return feedType;
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears Glide's in-memory image cache once the activity is torn down, after
        // super.onDestroy.
        Glide.get(getApplicationContext()).clearMemory();
        hasDestroyed = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The initial feed load is started once the options menu is created
        feedManager.load();
        // Because the load sits here, it runs again each time the options menu is recreated.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home (navigation) button opens the drawer; the call still falls through to
            // super.
            case android.R.id.home:
            {
                openDrawer();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityApplyWindowInsets(int left, int top, int right, int bottom)
    {
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
        // Stores the insets for the comment sheet, then applies the same padding and spinner
        // offset as initPadding does.
        windowInsetsTop = top;
        windowInsetsBottom = bottom;
        findViewById(R.id.view_status_bar_bg).getLayoutParams().height = top;
        recyclerView.setPadding(0, config.getActionBarHeight() + top, 0, bottom);
        swipeRefreshLayout.setProgressViewOffset(false, 0, config.getActionBarHeight() + top + Utils.dpToPx(32));
    }

    public void toCollectionActivity()
    {
        doIntent(R.id.nav_item_colection);
    }

    public boolean hasDestroyed()
    {
        return hasDestroyed;
    }

    class LoadMoreScrollListener extends RecyclerView.OnScrollListener
    {
        private final LinearLayoutManager linearLayoutManager;
        private BaoManActivity activity = BaoManActivity.this;

        LoadMoreScrollListener(LinearLayoutManager linearLayoutManager)
        {
            this.linearLayoutManager = linearLayoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);
            // The item count and last visible position are read afresh on each scroll event.
            activity.totalItemCount = linearLayoutManager.getItemCount();
            activity.lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            // Load the next page once the last item becomes visible
            if(!activity.feedManager.isLoadding() && activity.totalItemCount-1 == activity.lastVisibleItem)
            {
                // For example, with 20 items, reaching index 19 asks for the next page; the
                // isLoadding check keeps repeated scroll events from firing a second request while
                // one is running.
                activity.feedManager.loadMore();
            }
        }
    }

    class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener
    {
        private BaoManActivity activity = BaoManActivity.this;

        @Override
        public void onRefresh()
        {
            // Pull-to-refresh reloads the feed from the first page, the same call as the initial
            // load.
            activity.feedManager.load();
        }
    }

    class BaoManFeedManager extends FeedManager
    {
        private BaoManActivity activity = BaoManActivity.this;

        BaoManFeedManager(Activity activity, MyApplication myApplication, int feedType, String action)
        {
            super(activity, myApplication, feedType, action);
        }

        @Override
        public void onLoadFromNet(boolean isLoadMore)
        {
            // Only first-page loads show the spinner; loading more pages leaves it hidden.
            if(!isLoadMore)
            {
                activity.swipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        public void onLoadFromDb()
        {

        }

        @Override
        public void onDataLoaded(boolean isLoadMore, List<BaoMan> baomans, Map<String, Boolean> uppedBaoMansId)
        {
            // The spinner stops on every delivery, including an empty one.
            activity.swipeRefreshLayout.setRefreshing(false);
            // A null or empty result leaves the adapter's current items as they are.
            if (baomans != null && baomans.size() > 0)
            {
                if(activity.pendingIntroAnimation)
                {
                    // With the intro still pending, the first data is posted to the decor view so
                    // the adapter fill and entry animation run from the message queue rather than
                    // inside this callback.
                    activity.getWindow().getDecorView().postDelayed(new AdapterUpdateRunnable(baomans,uppedBaoMansId),0);
                }else if(!isLoadMore)
                {
                    // A refresh replaces the list, while a load-more result is appended below the
                    // existing items.
                    activity.feedAdapter.updateData(baomans,uppedBaoMansId);
                }else if(isLoadMore)
                {
                    activity.feedAdapter.addData(baomans,uppedBaoMansId);
                }
            }
            // Runs after every delivery, but checkUpdateAndNewBaoMan does its work only once for
            // the application.
            checkUpdateAndNewBaoMan();
        }

        @Override
        public void onLoadFailure(String error)
        {
            // On failure it waits 400 ms before stopping the spinner and showing the error text.
            activity.swipeRefreshLayout.postDelayed(new LoadFailureRunnable(error),400);
        }

        class AdapterUpdateRunnable implements Runnable
        {
            private final List<BaoMan> baomans;
            private final Map<String, Boolean> uppedBaoMansId;
            private BaoManFeedManager feedManager = BaoManFeedManager.this;

            AdapterUpdateRunnable(List<BaoMan> baomans, Map<String, Boolean> uppedBaoMansId)
            {
                this.baomans = baomans;
                this.uppedBaoMansId = uppedBaoMansId;
            }

            @Override
            public void run()
            {
                // Fills the adapter, starts the entry animation, then clears the flag so later
                // deliveries go through updateData or addData.
                feedManager.activity.feedAdapter.onlyUpdateData(baomans,uppedBaoMansId);
                feedManager.activity.feedAdapter.runEnterAnimation(true);
                feedManager.activity.pendingIntroAnimation = false;
            }
        }

        class LoadFailureRunnable implements Runnable
        {
            private final String error;
            private BaoManFeedManager feedManager = BaoManFeedManager.this;

            LoadFailureRunnable(String error)
            {
                this.error = error;
            }

            @Override
            public void run()
            {
                feedManager.activity.swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(feedManager.activity, error, Toast.LENGTH_SHORT).show();
                // A failed load still triggers the one-time checks, so they do not depend on a
                // successful fetch.
                feedManager.activity.checkUpdateAndNewBaoMan();
            }
        }
    }

    private void checkUpdateAndNewBaoMan()
    {
        // The flag lives on MyApplication, so the checks run once per application process across
        // all instances of this activity; it is set right after the task starts, not when the task
        // finishes.
        if (!myApplication.hasCheckNewBaoMan())
        {
            new NewBaoManCheckTask(this).execute();
            myApplication.setHasCheckNewBaoMan(true);
            if (SharedPreferencesUtil.getIsCheckUpdate(this))
            {
                // The update prompt is delayed 500 ms and only runs when the update-check
                // preference is on.
                new Handler().postDelayed(new UpdateCheckRunnable(), 500);
            }
            if (SharedPreferencesUtil.getCheckCookieEffectiveness(this))
            {
                // The cookie check runs only while its preference is on; the dialog's checkbox can
                // turn that preference off.
                UserManager.checkCookieEffectiveness(this, new CookieCheckCallback());
            }
        }
    }

    class NewBaoManCheckTask extends CheckNewBaoManTask
    {
        private final BaoManActivity activity = BaoManActivity.this;

        NewBaoManCheckTask(Activity activity)
        {
            super(activity);
        }

        @Override
        public void onCheckFinish(List<User> users, int count)
        {
            // Only a positive count is stored on the application and shown as a notification; zero
            // leaves the state unchanged.
            if (count > 0)
            {
                activity.myApplication.setHasNewBaoMan(true);
                activity.myApplication.setNewBaoManCount(count);
                activity.showNewBaoManNotify();
            }
        }
    }

    class UpdateCheckRunnable implements Runnable
    {

        private final BaoManActivity activity = BaoManActivity.this;

        @Override
        public void run()
        {
            UpdateUtil.checkForUpdateAndPromptInBackground(activity);
        }
    }

    class CookieCheckCallback implements UserManager.CheckCookieEffectivenessCallback
    {
        private final BaoManActivity activity = BaoManActivity.this;
        @Override
        public void onCheckFinish(boolean success, Boolean effective)
        {
            // The dialog appears only when the check completed and reported the cookie as no
            // longer effective.
            if (success && !effective)
            {
                activity.onResume();
                // Controlled by a preference that this dialog's negative button turns off.
                if (SharedPreferencesUtil.getShowDialogIfCookieLoseEfficacy(activity))
                {
                    View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_collection_info,null);
                    TextView textView = (TextView) layout.findViewById(R.id.tv_dialog_message);
                    CheckBox checkBox = (CheckBox) layout.findViewById(R.id.check_box_dialog);
                    textView.setText(R.string.cookie_lost_effictiveness_alert);
                    checkBox.setText(R.string.check_cookie_effectiveness);
                    // The checkbox starts from the saved cookie-check preference and writes each
                    // change straight back, so unchecking it stops later cookie checks.
                    checkBox.setChecked(SharedPreferencesUtil.getCheckCookieEffectiveness(activity));
                    checkBox.setOnCheckedChangeListener(new DialogCheckBoxListener());
                    // The positive button has no listener and just closes the dialog; the negative
                    // button also turns off future dialogs.
                    new AlertDialog.Builder(activity).setTitle(R.string.account_expired)
                                                     .setView(layout)
                                                     .setPositiveButton(android.R.string.ok, null)
                                                     .setNegativeButton("不再弹窗", new DialogDismissListener())
                                                     .create()
                                                     .show();
                }
            }
        }

        class DialogDismissListener implements DialogInterface.OnClickListener
        {
            private final CookieCheckCallback callback =  CookieCheckCallback.this;
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Saves false, so the dialog is skipped from then on until the preference is set
                // true again.
                SharedPreferencesUtil.saveShowDialogIfCookieLoseEfficacy(callback.activity,false);
            }
        }

        class DialogCheckBoxListener implements CompoundButton.OnCheckedChangeListener
        {
            private final CookieCheckCallback callback = CookieCheckCallback.this;
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Saves the new checked state right away, before the dialog is closed.
                SharedPreferencesUtil.saveCheckCookieEffectiveness(callback.activity,isChecked);
            }
        }
    }

}
