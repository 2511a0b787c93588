/*
 * Shows the saved pictures from one of two folders in a grid that can open a full-screen pager,
 * with sorting, multi-select and deletion. A spinner choice checks storage permission and then
 * starts GetSavedPicsTask, which lists the folder, sorts it with orderFiles and hands the result
 * to updatePics, which feeds both the grid adapter and the pager adapter. mSavedPictures,
 * mSelectedMap and mSelectedCount are shared by the click handlers, both action-mode callbacks and
 * the delete listeners. The map is keyed by index into mSavedPictures, so it must be rebuilt or
 * reset whenever the list is replaced.
 */
package com.zaldetra.laowang.ui.activity;

import adrt.ADRTLogCatReader;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.alexvasilkov.gestures.animation.ViewPositionAnimator;
import com.alexvasilkov.gestures.transition.SimpleViewsTracker;
import com.alexvasilkov.gestures.transition.ViewsTransitionAnimator;
import com.alexvasilkov.gestures.transition.ViewsTransitionBuilder;
import com.bumptech.glide.Glide;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.ui.adapter.GalleryPagerAdapter;
import com.zaldetra.laowang.ui.adapter.SavedPicAdapter;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.zaldetra.laowang.ui.view.ToolbarActionMode;
import com.zaldetra.laowang.ui.view.TopCropImageView;
import com.zaldetra.laowang.ui.util.FileUtil;
import com.zaldetra.laowang.util.SharedPreferencesUtil;
import com.zaldetra.laowang.util.Utils;
import com.zaldetra.laowang.util.VectorDrawableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SavedPicActivity extends BaseDrawerActivity implements SavedPicAdapter.OnItemClickListener,
        SavedPicAdapter.OnItemLongClickListener, ViewPositionAnimator.PositionUpdateListener {

    /**
     * The transition animator asks these trackers for the image view at a given position, once in
     * the pager and once in the grid, so it can animate between the two.
     */
    private final SimpleViewsTracker mPagerTracker = new SavedPicActivity.PagerViewsTracker();
    private final SimpleViewsTracker mListTracker = new SavedPicActivity.ListViewsTracker();

    /**
     * Holds the folder type that is waiting for the permission result: 0 or 1 once a request is
     * made, and -1 before any request, in which case a grant loads nothing.
     */
    private int mLoadPicType = -1;

    private static final int REQUEST_STORAGE = 0;

    private AppCompatSpinner mSpinnerPicType;

    private TextView mTvTitle;

    /**
     * mOrderBy is 0 for name, 1 for file length and 2 for date, and mIsOrderDown picks the
     * direction; both are read from preferences in onCreate and saved again whenever the menu
     * changes them.
     */
    private int mOrderBy;
    private boolean mIsOrderDown;

    /**
     * Maps each index of mSavedPictures to its selected state. The click and long-click handlers
     * unbox the value directly, so every index in the list needs an entry, and GetSavedPicsTask
     * adds one as false for each file.
     */
    private Map<Integer, Boolean> mSelectedMap = new HashMap<>();
    /**
     * Counts the true entries in mSelectedMap and is shown in the title as count/total.
     */
    private int mSelectedCount = 0;

    /**
     * ARGB item backgrounds with the alpha in the high byte. The handlers swap between the two as
     * an item is deselected or selected.
     */
    public static final int BG_ITEM_NORMAL = 0xa5000000;
    public static final int BG_ITEM_SELECTED = 0xd0009688;

    /**
     * Set from the system bar insets, through onActivityApplyWindowInsets on Lollipop and up or
     * initPadding on KitKat and below.
     */
    private int windowInsetsTop;
    private int windowInsetsBottom;

    /**
     * True only on a fresh create with no saved state. The first finished load then runs the grid
     * intro animation and clears the flag.
     */
    private boolean pendingIntroAnimation;

    private ViewHolder mViews;

    private SavedPicAdapter mAdapter;

    private GalleryPagerAdapter mPagerAdapter;

    private ViewsTransitionAnimator<Integer> mAnimator;

    /**
     * Replaced on each load and each sort, so code keeps no lasting reference to an older list;
     * updatePics pushes the current one to both adapters.
     */
    private List<File> mSavedPictures = new ArrayList<>();
    private boolean hasGetTunmbnail = false;

    private ToolbarActionMode mActionMode = null;
    private ToolbarActionModeCallback toolbarCallback = new ToolbarActionModeCallback();

    /**
     * Set when either kind of action mode starts and cleared when it finishes; it switches item
     * clicks from opening the pager to toggling selection.
     */
    private boolean mActionModeIsShowing;

    private ActionMode.Callback actionModeCallback = new ActionModeCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_pic);

        // A non-null bundle means the activity is being recreated, so the intro animation is
        // skipped.
        if (savedInstanceState == null) {
            pendingIntroAnimation = true;
        }

        mOrderBy = SharedPreferencesUtil.getSavedPicOrderBy(SavedPicActivity.this);
        mIsOrderDown = SharedPreferencesUtil.getSavedPicOrderIsDown(SavedPicActivity.this);

        setNavigationItemChecked(R.id.nav_item_saved_pic);

        mTvTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        mSpinnerPicType = (AppCompatSpinner) findViewById(R.id.spinner_saved_pic_type);

        mViews = new ViewHolder();
        // The adapter starts empty; it gets pictures only after a spinner selection triggers a
        // load.
        mAdapter = new SavedPicAdapter(this, (MyApplication) getApplication(), pendingIntroAnimation);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListner(this);
        mViews.recyclerView.setAdapter(mAdapter);

        // The pager is given the current list here and is re-fed through updatePics after each
        // load or sort.
        mPagerAdapter = new GalleryPagerAdapter(mViews.pager, mSavedPictures);
        mViews.pager.setAdapter(mPagerAdapter);

        // The animator links grid position n to pager page n, which only holds while both adapters
        // show the same list in the same order.
        mAnimator = new ViewsTransitionBuilder<Integer>()
                .fromRecyclerView(mViews.recyclerView, mListTracker)
                .intoViewPager(mViews.pager, mPagerTracker)
                .build();
        mAnimator.addPositionUpdateListener(this);

        addQuickReturnBehavior(mViews.recyclerView);
        initPadding();

        setupSpinner();
    }

    @Override
    public void onActivityApplyWindowInsets(int left, int top,
                                            int right, int bottom) {
        // On Lollipop and up, the status bar backing view is sized to the top inset, and the grid
        // is padded so its first row starts below the status bar and action bar.
        if (Utils.isLollipopOrUp()) {
            View statusBarBg = findViewById(R.id.view_status_bar_bg);
            ViewGroup.LayoutParams params = statusBarBg.getLayoutParams();
            params.height = top;

            SystemBarTintManager manager = new SystemBarTintManager(this);
            SystemBarTintManager.SystemBarConfig config = manager.getConfig();

            windowInsetsTop = top;
            windowInsetsBottom = bottom;

            int padding = Utils.dpToPx(2);
            // Top padding is the 2dp margin plus action bar height plus top inset; with a 4px
            // margin, a 112px action bar and a 48px inset, the grid's top padding is 164px.
            mViews.recyclerView.setPadding(padding, padding + config.getActionBarHeight() + top, padding, padding + bottom);
        }
    }

    private void initPadding() {
        // This path covers KitKat and below, where no insets callback is relied on; the inset
        // values come from SystemBarTintManager instead. Only KitKat resizes the status bar
        // backing view.
        if (Utils.isKitKatOrLow()) {
            int padding = Utils.dpToPx(2);
            SystemBarTintManager manager = new SystemBarTintManager(this);
            SystemBarTintManager.SystemBarConfig config = manager.getConfig();

            if (Utils.isKitKat()) {
                View statusBarBg = findViewById(R.id.view_status_bar_bg);
                statusBarBg.getLayoutParams().height = config.getPixelInsetTop(false);
            }

            windowInsetsTop = config.getPixelInsetTop(false);
            windowInsetsBottom = config.getPixelInsetBottom();
            // Posted so that the toolbar height is read after layout; read here it could still be
            // 0.
            getToolbar().post(new InitPaddingRunnable(padding, config));
        }
    }

    private void setupSpinner() {
        mSpinnerPicType.setOnItemSelectedListener(new PicTypeSelectListener());
    }

    private void setupRecyclerView() {
        int spanCount;
        int orientation = getResources().getConfiguration().orientation;
        // Uses 2 columns in portrait and 3 otherwise, the same rule as ViewHolder.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 2;
        } else {
            spanCount = 3;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(
                this, spanCount);

        mAdapter = new SavedPicAdapter(this, (MyApplication) getApplication(), pendingIntroAnimation);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListner(this);
    }

    @Override
    public int getWindowInsetsTop() {
        return 0;
    }

    @Override
    public int getWindowInsetsBottom() {
        return 0;
    }

    public View getStatusBarBgView() {
        return findViewById(R.id.view_status_bar_bg);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request is handled here; other request codes go to the base class.
        if (requestCode == REQUEST_STORAGE) {
            if ((grantResults.length == 1)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Starts the load for the folder type remembered when the request was made; if
                // mLoadPicType is still -1, a grant loads nothing.
                if (mLoadPicType == 0) {
                    new GetSavedPicsTask().execute(new Integer(0));
                } else if (mLoadPicType == 1) {
                    new GetSavedPicsTask().execute(new Integer(1));
                }
            } else {
                Toast.makeText(SavedPicActivity.this, "你拒绝了访问储存的请求", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPositionUpdate(float state, boolean isLeaving) {
        // state runs from 0 (grid) to 1 (full pager). The backdrop is hidden at 0, and otherwise
        // its alpha is 255 times state, so 0.5 gives 127.
        mViews.background.setVisibility(state == 0f ? View.INVISIBLE : View.VISIBLE);
        mViews.background.getBackground().setAlpha((int) (255 * state));
    }

    @Override
    public void onItemClick(View v, TopCropImageView ivSavedPic, int position) {
        // While an action mode is showing, a tap toggles the item's selection, updating the count,
        // the title, the item background, the map and the adapter's own selected state together.
        if (mActionModeIsShowing) {
            // Unboxes the map value directly, which relies on the load having added an entry for
            // this position.
            if (mSelectedMap.get(new Integer(position))) {
                mSelectedCount--;
                mTvTitle.setText("选中" + mSelectedCount + "/" + mSavedPictures.size());
                v.setBackgroundColor(BG_ITEM_NORMAL);
                mSelectedMap.put(new Integer(position), new Boolean(false));
                mAdapter.updateItemSelectSatus(position, false);
            } else {
                mSelectedCount++;
                mTvTitle.setText("选中" + mSelectedCount + "/" + mSavedPictures.size());
                v.setBackgroundColor(BG_ITEM_SELECTED);
                mSelectedMap.put(new Integer(position), new Boolean(true));
                mAdapter.updateItemSelectSatus(position, true);
            }
            // Deselecting the last selected item ends the action mode, which resets every
            // selection.
            if (mActionMode != null) {
                if (!mSelectedMap.containsValue(new Boolean(true))) {
                    mActionMode.finish();
                }
            }
            // If the header has been scrolled away, it is brought back so the selection title
            // stays visible.
            if (getHeaderLayout().getTranslationY() != 0) {
                getToolbar().animate().cancel();
                showToolbar();
            }
        } else {
            // With no selection mode, a tap opens the pager at the tapped position with animation.
            mAnimator.enter(new Integer(position), true);
        }
    }

    @Override
    public void onItemLongClick(View v, int position) {
        // A long press toggles like a tap, but selecting an item also starts the toolbar action
        // mode when none is showing, so this is the only entry into selection mode.
        if (mSelectedMap.get(new Integer(position))) {
            mSelectedCount--;
            mTvTitle.setText("选中" + mSelectedCount + "/" + mSavedPictures.size());
            v.setBackgroundColor(BG_ITEM_NORMAL);
            mSelectedMap.put(new Integer(position), new Boolean(false));
            mAdapter.updateItemSelectSatus(position, false);
        } else {
            if (!mActionModeIsShowing) {
                mActionMode = new ToolbarActionMode(getToolbar(), getStatusBarBgView(), toolbarCallback);
                mActionMode.start();
            }
            mSelectedCount++;
            mTvTitle.setText("选中" + mSelectedCount + "/" + mSavedPictures.size());
            v.setBackgroundColor(BG_ITEM_SELECTED);
            mSelectedMap.put(new Integer(position), new Boolean(true));
            mAdapter.updateItemSelectSatus(position, true);
        }
        // As in onItemClick, clearing the last selection finishes the mode; mActionMode is null
        // when no mode was started.
        if (mActionMode != null) {
            if (!mSelectedMap.containsValue(new Boolean(true))) {
                mActionMode.finish();
            }
        }
        if (getHeaderLayout().getTranslationY() != 0) {
            getToolbar().animate().cancel();
            showToolbar();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees Glide's in-memory image cache, since the grid and pager may have loaded many full
        // pictures.
        Glide.get(getApplication()).clearMemory();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then ends selection mode, then returns from the pager to
        // the grid while the animator reports it is not leaving, and only otherwise leaves the
        // activity.
        if (getDrawerLayout().isDrawerOpen(Gravity.START)) {
            getDrawerLayout().closeDrawer(Gravity.START);
        } else if (mActionModeIsShowing) {
            mActionMode.finish();
        } else if (!mAnimator.isLeaving()) {
            mAnimator.exit(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_saved_pic, menu);

        // Makes the sort group exclusive, so checking one sort item unchecks the others.
        menu.setGroupCheckable(R.id.menu_group_sort, true, true);

        MenuItem itemOrderBy = menu.findItem(R.id.menu_item_saved_pic_order_by);
        if (Utils.isLollipopOrUp()) {
            itemOrderBy.setIcon(R.drawable.ic_sort);
        } else {
            itemOrderBy.setIcon(VectorDrawableUtil.getDrawable(SavedPicActivity.this, R.drawable.ic_sort));
        }
        itemOrderBy.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem orderByName = menu.findItem(R.id.menu_item_order_by_name);
        MenuItem orderByLength = menu.findItem(R.id.menu_item_order_by_length);
        MenuItem orderByDate = menu.findItem(R.id.menu_item_order_by_date);
        MenuItem orderDown = menu.findItem(R.id.menu_item_order_down);
        // Restores the saved sort choice: 0 name, 1 length, 2 date. Any other value leaves all
        // three unchecked.
        if (mOrderBy == 0) {
            orderByName.setChecked(true);
        } else if (mOrderBy == 1) {
            orderByLength.setChecked(true);
        } else if (mOrderBy == 2) {
            orderByDate.setChecked(true);
        }
        orderDown.setChecked(mIsOrderDown);

        new Handler().postDelayed(new NoOpRunnable(), 100);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button opens the navigation drawer.
            case android.R.id.home:
                openDrawer();
                break;

            // The sort parent item is passed to the base class so its submenu opens as usual.
            case R.id.menu_item_saved_pic_order_by:
                return super.onOptionsItemSelected(item);

            // Each sort choice checks itself, stores the key in mOrderBy and in preferences,
            // re-sorts the current list and refreshes both adapters without the intro animation.
            case R.id.menu_item_order_by_name:
                item.setChecked(true);
                mOrderBy = 0;
                SharedPreferencesUtil.saveSavedPicOrderBy(SavedPicActivity.this, 0);
                orderFiles();
                updatePics(false);
                break;

            case R.id.menu_item_order_by_length:
                item.setChecked(true);
                mOrderBy = 1;
                SharedPreferencesUtil.saveSavedPicOrderBy(SavedPicActivity.this, 1);
                orderFiles();
                updatePics(false);
                break;

            case R.id.menu_item_order_by_date:
                item.setChecked(true);
                mOrderBy = 2;
                SharedPreferencesUtil.saveSavedPicOrderBy(SavedPicActivity.this, 2);
                orderFiles();
                updatePics(false);
                break;

            // Toggles the descending flag from the item's current check state, saves it, and
            // re-sorts with the current key.
            case R.id.menu_item_order_down:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    mIsOrderDown = true;
                    SharedPreferencesUtil.saveSavedPicOrderIsDown(SavedPicActivity.this, true);
                } else {
                    item.setChecked(false);
                    mIsOrderDown = false;
                    SharedPreferencesUtil.saveSavedPicOrderIsDown(SavedPicActivity.this, false);
                }
                orderFiles();
                updatePics(false);
                break;

        }
        return true;
    }

    private void orderFiles() {
        // Replaces mSavedPictures with the sorted list that FileUtil returns; callers must call
        // updatePics afterwards so the grid and pager see the new order. For an unknown key, the
        // list is left as it is.
        if (mOrderBy == 0) {
            mSavedPictures = FileUtil.orderByName(mSavedPictures, mIsOrderDown);
        } else if (mOrderBy == 1) {
            mSavedPictures = FileUtil.orderByLength(mSavedPictures, mIsOrderDown);
        } else if (mOrderBy == 2) {
            mSavedPictures = FileUtil.orderByDate(mSavedPictures, mIsOrderDown);
        }
    }

    private void updatePics(boolean withIntroAnimation) {
        // Both adapters get the same list, which keeps grid position n and pager page n on the
        // same file for the transition trackers.
        mAdapter.updateList(mSavedPictures, withIntroAnimation);
        mPagerAdapter.updatePager(mSavedPictures);
    }

    @Override
    public void onCurrentNavItemSelected(int menuItemId) {

    }

    /**
     * Looks up the grid, its layout manager, the pager and the transition backdrop once, when it
     * is constructed in onCreate.
     */
    private class ViewHolder {
        public final RecyclerView recyclerView;
        public final GridLayoutManager gridLayoutManager;
        public final ViewPager pager;
        public final View background;

        public ViewHolder() {
            recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
            // Two columns in portrait, three in landscape.
            int spanCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
            gridLayoutManager = new GridLayoutManager(SavedPicActivity.this, spanCount);
            recyclerView.setLayoutManager(gridLayoutManager);
            pager = (ViewPager) findViewById(R.id.view_pager_gallery);
            background = findViewById(R.id.transition_full_background);
        }
    }

    /**
     * Loads one folder's pictures off the main thread, then refreshes the views on the main thread
     * in onPostExecute. The single parameter is the folder type, 0 or 1.
     */
    private class GetSavedPicsTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            // Each load fills new collections, made here: loads run one at a time, so a type switch
            // while an earlier load runs can't mix the old and new folders or duplicate map keys.
            mSavedPictures = new ArrayList<>();
            mSelectedMap = new HashMap<>();
            // FileUtil maps the folder type to a directory path.
            String savePath = FileUtil.getSavePath(params[0].intValue());
            File savePathDir = new File(savePath);
            // A missing directory leaves both the list and the map empty, so the grid shows
            // nothing.
            if (savePathDir.exists()) {
                int i = 0;
                for (File file : savePathDir.listFiles()) {
                    // Keeps only names ending in .png, .jpg or .gif; the check is case-sensitive,
                    // so a file ending in .PNG is skipped.
                    if (file.toString().endsWith(".png") ||
                            file.toString().endsWith(".jpg") ||
                            file.toString().endsWith(".gif")) {
                        mSavedPictures.add(file);
                        mSelectedMap.put(new Integer(i), new Boolean(false));
                        i++;
                    }
                }
            }

            // All map entries are still false, so sorting the list here keeps the map consistent
            // with it.
            orderFiles();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The first load after a fresh create plays the intro animation; later loads and
            // reloads do not.
            if (pendingIntroAnimation) {
                updatePics(true);
                pendingIntroAnimation = false;
            } else {
                updatePics(false);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Returns the image view of a pager page, or null when that page's view holder has not been
     * created yet.
     */
    private class PagerViewsTracker extends SimpleViewsTracker {
        @Override
        public View getViewForPosition(int position) {
            GalleryPagerAdapter.ViewHolder holder = mPagerAdapter.getViewHolder(position);
            return holder == null ? null : GalleryPagerAdapter.getImage(holder);
        }
    }

    /**
     * Returns a grid image view only for positions currently on screen, and null for others.
     */
    private class ListViewsTracker extends SimpleViewsTracker {
        @Override
        public View getViewForPosition(int position) {
            final int first = mViews.gridLayoutManager.findFirstVisibleItemPosition();
            final int last = mViews.gridLayoutManager.findLastVisibleItemPosition();

            View view = null;
            // Positions outside the first and last visible items have no attached view holder to
            // read.
            if (position >= first && position <= last) {
                SavedPicAdapter.PicViewHolder holder = (SavedPicAdapter.PicViewHolder) mViews.recyclerView
                        .findViewHolderForAdapterPosition(position);
                view = holder.ivSavedPic;
            }

            return view;
        }
    }

    class NoOpRunnable implements Runnable {

        @Override
        public void run() {

        }
    }

    /**
     * Applies the grid padding on KitKat and below once the toolbar has a measured height.
     */
    class InitPaddingRunnable implements Runnable {

        private final int padding;
        private final SystemBarTintManager.SystemBarConfig config;

        InitPaddingRunnable(int padding, SystemBarTintManager.SystemBarConfig config) {
            this.padding = padding;
            this.config = config;
        }

        @Override
        public void run() {
            // Top padding is the status bar inset plus toolbar height plus margin; bottom padding
            // is the navigation bar inset plus margin.
            mViews.recyclerView.setPadding(padding,
                    config.getPixelInsetTop(false) + getToolbar().getHeight() + padding,
                    padding,
                    config.getPixelInsetBottom() + padding);
        }
    }

    /**
     * Spinner positions 0 and 1 select the two folder types; any other position does nothing.
     */
    class PicTypeSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    // When the permission is still needed, the type is stored and the load waits
                    // for onRequestPermissionsResult; otherwise the folder is loaded at once.
                    if (Utils.checkNeedsPermission(SavedPicActivity.this)) {
                        mLoadPicType = 0;
                        Utils.requestStoragePermission(SavedPicActivity.this);
                    } else {
                        new GetSavedPicsTask().execute(new Integer(0));
                    }
                    break;

                case 1:
                    if (Utils.checkNeedsPermission(SavedPicActivity.this)) {
                        mLoadPicType = 1;
                        Utils.requestStoragePermission(SavedPicActivity.this);
                    } else {
                        new GetSavedPicsTask().execute(new Integer(1));
                    }
                    break;

            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }


    /**
     * Drives the toolbar-based action mode that onItemLongClick starts: it swaps the spinner for
     * the selection title, handles delete and select-all, and restores the toolbar when the mode
     * finishes.
     */
    class ToolbarActionModeCallback extends ToolbarActionMode.Callback {

        @Override
        public void onInflateMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            MenuItem delete = menu.findItem(R.id.action_action_mode_delete);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (Utils.isLollipopOrUp()) {
                delete.setIcon(R.drawable.ic_delete_light);
            } else {
                delete.setIcon(VectorDrawableUtil.getDrawable(SavedPicActivity.this, R.drawable.ic_delete_light));
            }
            MenuItem selectAll = menu.findItem(R.id.action_action_mode_select_all);
            selectAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            mActionModeIsShowing = true;
        }

        @Override
        public void onActionModeStart() {
            mActionModeIsShowing = true;
            // The toolbar is kept from hiding on scroll while items are being selected.
            setToolbarCanHide(false);

            mSpinnerPicType.setVisibility(View.GONE);
            mTvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onActionItemClicked(ToolbarActionMode actionMode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_action_mode_delete:
                    showDeleteDialog(actionMode);
                    break;

                case R.id.action_action_mode_select_all:
                    // Marks every index from 0 to size minus 1 as selected, so the count becomes
                    // the list size; 5 files give the title 选中5/5.
                    int sumCount = mSavedPictures.size();
                    for (int i = 0; i < sumCount; i++) {
                        mSelectedMap.put(new Integer(i), new Boolean(true));
                        mAdapter.updateItemSelectSatus(i, true);
                    }
                    mSelectedCount = sumCount;
                    mTvTitle.setText("选中" + mSelectedCount + "/" + mSavedPictures.size());
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }

        private void showDeleteDialog(ToolbarActionMode actionMode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SavedPicActivity.this);
            builder.setTitle("确认删除");
            builder.setMessage("要删除这" + mSelectedCount + "张图片吗？这个操作不可撤销和恢复。");
            builder.setPositiveButton("确认", new ToolbarDeleteConfirmListener(actionMode));
            builder.setNegativeButton("取消", new ToolbarCancelListener());
            builder.show();
        }

        @Override
        public void onActionModeFinish(Menu menu) {
            mTvTitle.setVisibility(View.GONE);
            mSpinnerPicType.setVisibility(View.VISIBLE);

            // Rebuilds the normal options menu into the toolbar's menu and restores the toolbar
            // color, click listeners and drawer listener that the mode replaced.
            onCreateOptionsMenu(menu);
            setToolbarCanHide(true);
            getToolbar().setBackgroundColor(getResources().getColor(R.color.primary));
            if (Utils.isKitKat()) {
                getStatusBarBgView().setBackgroundColor(getResources().getColor(R.color.primary));
            }

            getToolbar().setOnMenuItemClickListener(new ToolbarMenuItemClickListener());
            getToolbar().setNavigationOnClickListener(new ToolbarNavigationClickListener());
            getDrawerLayout().setDrawerListener(null);

            // Resets each map key from 0 to size minus 1 to false and clears the adapter's
            // selection, so the next mode starts with nothing selected.
            int sumCount = mSelectedMap.size();
            for (int i = 0; i < sumCount; i++) {
                mSelectedMap.put(new Integer(i), new Boolean(false));
            }
            mSelectedCount = 0;
            mAdapter.clearSelect();

            mActionMode = null;
            mActionModeIsShowing = false;
        }

        class ToolbarDeleteConfirmListener implements DialogInterface.OnClickListener {

            /**
             * The mode that is finished once the deletion has run.
             */
            private final ToolbarActionMode mode;

            ToolbarDeleteConfirmListener(ToolbarActionMode actionMode) {
                this.mode = actionMode;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int sumCount = mSelectedMap.size();
                boolean allDeleted = true;
                long start_time = System.currentTimeMillis();
                // Walks the indices from high to low, so removing a file does not shift the lower
                // indices still to be checked. For example, with indices 1 and 3 selected, index 3
                // is removed first, and index 1 still refers to the same file.
                for (int i = sumCount - 1; i >= 0; i--) {
                    if (mSelectedMap.get(new Integer(i))) {
                        File toDelete = mSavedPictures.get(i);
                        // A file that cannot be deleted stays in the list.
                        if (toDelete.delete()) {
                            mSavedPictures.remove(toDelete);
                        } else {
                            allDeleted = false;
                        }
                    }
                }
                // Logs how long the deletions took in milliseconds.
                long end_time = System.currentTimeMillis();
                Log.d("", "delete_time:" + (end_time - start_time) + "ms");
                // Finishing the mode resets every map entry to false before the grid and the pager
                // are refreshed with the shortened list.
                mode.finish();
                Toast.makeText(SavedPicActivity.this, allDeleted ? "删除成功" : "删除失败", Toast.LENGTH_LONG).show();
                updatePics(false);
            }
        }

        class ToolbarCancelListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }

        class ToolbarMenuItemClickListener implements Toolbar.OnMenuItemClickListener {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        }

        class ToolbarNavigationClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                openDrawer();
            }
        }
    }

    /**
     * The same selection, select-all and delete flow as ToolbarActionModeCallback, but for the
     * support library ActionMode, where the mode itself holds the title and menu.
     */
    class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            MenuItem delete = menu.findItem(R.id.action_action_mode_delete);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (Utils.isLollipopOrUp()) {
                delete.setIcon(R.drawable.ic_delete_light);
            } else {
                delete.setIcon(VectorDrawableUtil.getDrawable(SavedPicActivity.this, R.drawable.ic_delete_light));
            }
            MenuItem selectAll = menu.findItem(R.id.action_action_mode_select_all);
            selectAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            mActionModeIsShowing = true;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Nothing changes in the menu after creation, so false is returned.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_action_mode_delete:
                    showDeleteDialog(actionMode);
                    break;

                case R.id.action_action_mode_select_all:
                    int sumCount = mSavedPictures.size();
                    for (int i = 0; i < sumCount; i++) {
                        mSelectedMap.put(new Integer(i), new Boolean(true));
                        mAdapter.updateItemSelectSatus(i, true);
                    }
                    mSelectedCount = sumCount;
                    // The title here shows only count/total, without the prefix used by the
                    // toolbar mode.
                    actionMode.setTitle(mSelectedCount + "/" + mSavedPictures.size());
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }

        private void showDeleteDialog(ActionMode mode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SavedPicActivity.this);
            builder.setTitle("确认删除");
            builder.setMessage("要删除这" + mSelectedCount + "张图片吗？这个操作不可撤销和恢复。");
            builder.setPositiveButton("确认", new ActionModeDeleteConfirmListener(mode));
            builder.setNegativeButton("取消", new ActionModeCancelListener());
            builder.show();
        }

        /**
         * Clears every selection, the count and the mode references when the system destroys the
         * mode, whether through back, the close button or mode.finish.
         */
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            int sumCount = mSelectedMap.size();

            for (int i = 0; i < sumCount; i++) {
                mSelectedMap.put(new Integer(i), new Boolean(false));
            }
            mSelectedCount = 0;
            mAdapter.clearSelect();

            mActionMode = null;
            mActionModeIsShowing = false;
        }

        class ActionModeDeleteConfirmListener implements DialogInterface.OnClickListener {

            private final ActionMode mode;

            ActionModeDeleteConfirmListener(ActionMode mode) {
                this.mode = mode;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int sumCount = mSelectedMap.size();
                boolean allDeleted = true;
                long start_time = System.currentTimeMillis();
                // High-to-low order keeps each remaining selected index pointing at its file after
                // earlier removals; a file whose delete fails stays and makes the toast report
                // failure.
                for (int i = sumCount - 1; i >= 0; i--) {
                    if (mSelectedMap.get(new Integer(i))) {
                        File toDelete = mSavedPictures.get(i);
                        // A file that cannot be deleted stays in the list.
                        if (toDelete.delete()) {
                            mSavedPictures.remove(toDelete);
                        } else {
                            allDeleted = false;
                        }
                    }
                }
                long end_time = System.currentTimeMillis();
                Log.d("", "delete_time:" + (end_time - start_time) + "ms");
                // Finishing the mode first resets every map entry to false; the grid and pager are
                // then refreshed with the shortened list.
                mode.finish();
                Toast.makeText(SavedPicActivity.this, allDeleted ? "删除成功" : "删除失败", Toast.LENGTH_LONG).show();
                updatePics(false);
            }
        }

        class ActionModeCancelListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }
    }
}
