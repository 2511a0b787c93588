/*
 * Screen that lists the user's collected users, kept in sync with the stored collection, with
 * pull-to-refresh and an undo offer for removed entries. Each onResume runs CollectionDiffLoader,
 * which loads the stored list, finds users that are shown but no longer stored, swaps the adapter
 * and mCollectedUsers to the loaded list and shows a snack. Tapping undo on that snack puts the
 * snapshot back into mCollectedUsers and the adapter, then SaveCollectionThread rewrites the
 * database from it on a background thread. Pull-to-refresh stops early when there is no network or
 * the list is empty, and otherwise runs CheckNewUsersTask. The inset handlers pad the list and the
 * refresh spinner so content clears the translucent status bar and the action bar.
 */
package com.zaldetra.laowang.ui.activity;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.greendao.UserDao;
import com.zaldetra.laowang.data.model.User;
import com.zaldetra.laowang.task.CheckNewBaoManTask;
import com.zaldetra.laowang.task.LoadCollectionUserTask;
import com.zaldetra.laowang.ui.adapter.CollectionAdapter;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.zaldetra.laowang.util.NetworkUtil;
import com.zaldetra.laowang.util.SharedPreferencesUtil;
import com.zaldetra.laowang.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 用户收集页面
 */
public class CollectionActivity extends BaseDrawerActivity implements CollectionAdapter.OnRVItemClickListener {
    /**
     * The list that shows mCollectedUsers through mAdapter; inset code pads it so rows start below
     * the status and action bars.
     */
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * True only when onCreate ran with no saved state; EnterAnimationRunnable sets it back to
     * false once the animation has played.
     */
    private boolean pendingIntroAnimation;  //是否有列表进入动画
    private boolean mIsNotifyNewArticle;    //是否在有新文章时通知
    private Thread refreshDbTread;            //刷新数据库的线程
    /**
     * Status and navigation bar insets in pixels, set by initTopPadding on KitKat and lower or by
     * onActivityApplyWindowInsets on Lollipop and up; the getters and the undo snack read them.
     */
    private int mWindowInsetsTop;
    private int mWindowInsetsBottom;

    private CollectionAdapter mAdapter;
    /**
     * The users shown now, in display order; CollectionDiffLoader replaces it after each load, and
     * SaveCollectionThread copies it when it is created.
     */
    private ArrayList<User> mCollectedUsers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui"); super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        // A restored activity leaves the flag false, so the list does not play its entry animation
        // again after a rotation.
        if (savedInstanceState == null) {
            pendingIntroAnimation = true;
        }


        getSupportActionBar().setTitle(getString(R.string.collection));
        setNavigationItemChecked(R.id.nav_item_colection);

        // The views must be found before initTopPadding and the setup methods run, because all
        // three use them.
        mSwipeRefreshLayout= (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView= (RecyclerView) findViewById(R.id.recyclerview);
        initTopPadding();
        setupSwipeRefreshLayout();
        setupRecyclerView();


        //清除旧通知
        NotificationManager nm= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, not only those for new articles.
        nm.cancelAll();
    }

    @Override
    protected void onResume() {
        // A fresh empty list each time, so the undo snack from an earlier resume keeps its own
        // snapshot.
        new CollectionDiffLoader(this,new ArrayList<User>()).execute();
        super.onResume();
    }

    private void refreshDb(){
        // A new thread on each call; the field only keeps the latest one.
        refreshDbTread=new SaveCollectionThread();
        refreshDbTread.start();
    }

    @Override
    public void onActivityApplyWindowInsets(int left, int top, int right, int bottom) {
        // Lollipop and up only; initTopPadding covers older releases.
        if (Utils.isLollipopOrUp()) {
            //记录padding
            mWindowInsetsTop=top;
            mWindowInsetsBottom=bottom;
            View statusBarView = findViewById(R.id.view_status_bar_bg);
            ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
            params.height = top;

            //设置
            SystemBarTintManager.SystemBarConfig config = new SystemBarTintManager(this).getConfig();
            // Top padding is the action bar height plus the status bar inset, so the first row
            // starts below both.
            mRecyclerView.setPadding(0, config.getActionBarHeight() + top, 0, bottom);
            // The refresh spinner rests 32 dp below the action bar, under the status bar inset.
            mSwipeRefreshLayout.setProgressViewOffset(false, 0, top +config.getActionBarHeight()+ Utils.dpToPx(32));
        }
    }

    @Override
    public int getWindowInsetsTop() {
        return mWindowInsetsTop;
    }

    @Override
    public int getWindowInsetsBottom() {
        return mWindowInsetsBottom;
    }

    /***
     * 为了状态栏透明,底层布局应该拉伸到状态栏的位置.
     * 并且为了不让按钮紧挨着状态栏,应该设置padding
     */
    private void initTopPadding() {
        // Runs only on KitKat and lower; the status bar background view is resized only on KitKat
        // itself.
        if (Utils.isKitKatOrLow()){
            SystemBarTintManager.SystemBarConfig config = new SystemBarTintManager(this).getConfig();
            mWindowInsetsTop = config.getPixelInsetTop(false);
            mWindowInsetsBottom = config.getPixelInsetBottom();
            if(Utils.isKitKat()){
                View statusBarView = findViewById(R.id.view_status_bar_bg);
                ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
                params.height = config.getPixelInsetTop(false);
            }

            mRecyclerView.setPadding(0, config.getPixelInsetTop(false) + config.getActionBarHeight(), 0, config.getPixelInsetBottom());
            mSwipeRefreshLayout.setProgressViewOffset(false, 0, config.getPixelInsetTop(true) + Utils.dpToPx(32));
        }
    }

    private void setupSwipeRefreshLayout() {
        // 设置刷新颜色
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.black);
        // A pull calls updateUsers, which decides whether a network check runs at all.
        mSwipeRefreshLayout.setOnRefreshListener(new RefreshListener());

    }

    private void setupRecyclerView(){
        LinearLayoutManager lm=new LinearLayoutManager(this);
        // The adapter receives the intro-animation flag, so setupRecyclerView must run after
        // onCreate has set it.
        mAdapter=new CollectionAdapter(this,getApplicationContext(),pendingIntroAnimation);
        mAdapter.setOnClickListener(this);
        mAdapter.updateList(mCollectedUsers);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(lm);
        mRecyclerView.setAdapter(mAdapter);

        // Inherited behaviour tied to scrolling of this list.
        addQuickReturnBehavior(mRecyclerView);
    }

    private void updateUsers(){
        //判断是否有网络
        if(!NetworkUtil.isNetworkAvailable(this)){
            Toast.makeText(this,getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            // With no network the spinner is stopped after 400 ms, so it shows briefly instead of
            // vanishing at once.
            new Handler().postDelayed(new StopRefreshNoNetworkRunnable(),400);
        }else if(mCollectedUsers.size()==0){
            // An empty collection has nothing to check, so the spinner only stops after 400 ms.
            new Handler().postDelayed( new StopRefreshEmptyRunnable(),400 );
        }else {
            // CheckNewUsersTask stops the spinner when it finishes.
            new CheckNewUsersTask(this).execute();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        startingLocation[0] += view.getWidth() / 2;
        // The position indexes mCollectedUsers, which must match the order the adapter shows.
        UserProfileActivity.startActivityWithLocation(this, mCollectedUsers.get(position).getUserId(), mCollectedUsers.get(position).getUsername());

    }



    @Override
    protected void onDestroy() {
        // Drops Glide's in-memory image cache when this screen is destroyed.
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_collection, menu);

        MenuItem aboutItem=menu.findItem(R.id.action_collection_about);
        aboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        aboutItem.setIcon(R.drawable.ic_info);



        // The entry animation is posted 200 ms after the menu exists.
        if(pendingIntroAnimation){
            mRecyclerView.postDelayed(new EnterAnimationRunnable(),200);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home button opens the navigation drawer instead of going back.
            case android.R.id.home:
                openDrawer();
                result = true;
                break;
            case R.id.action_collection_about:
                showAboutDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }



    @Override
    public void onCurrentNavItemSelected(int itemId) {

    }


    private void showAboutDialog(){
        // The preference is read again each time, so the box shows the value currently stored.
        mIsNotifyNewArticle = SharedPreferencesUtil.getIsNotifyNewArticle(this);
        View view= getLayoutInflater().inflate(R.layout.dialog_collection_info, null);
        CheckBox checkBox= (CheckBox) view.findViewById(R.id.check_box_dialog);
        checkBox.setChecked(mIsNotifyNewArticle);
        checkBox.setOnCheckedChangeListener(new NotifyNewArticleCheckListener());

        new AlertDialog.Builder(this).setTitle("收藏与提醒").setView(view).setPositiveButton("知道了", new DismissDialogListener()).create().show();
    }

    @Override
    public void finish() {
        // Trims Glide's memory cache at moderate level as the screen closes.
        Glide.get(getApplicationContext()).trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        super.finish();
    }


    /*-----------INNER CLASS-----------*/
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener{
        private final CollectionActivity activity=CollectionActivity.this;

        @Override
        public void onRefresh() {
            // Runs on the UI thread from the refresh gesture.
            activity.updateUsers();
        }
    }



    class StopRefreshNoNetworkRunnable implements Runnable{
        private final CollectionActivity activity=CollectionActivity.this;

        @Override
        public void run() {
            // Same action as StopRefreshEmptyRunnable; they differ only in which updateUsers
            // branch posts them.
            activity.mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    class StopRefreshEmptyRunnable implements Runnable{
        private final CollectionActivity activity=CollectionActivity.this;

        @Override
        public void run() {
            activity.mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    class CheckNewUsersTask extends CheckNewBaoManTask {
        private final CollectionActivity activity=CollectionActivity.this;

        CheckNewUsersTask(Activity context) {
            super(context);
        }
        @Override
        public void onCheckFinish(List<User> newBaoMans,int newBaoManNum) {
            // When the count is zero or less the adapter keeps its list; the spinner is stopped in
            // both cases.
            if(newBaoManNum>0){
                activity.mAdapter.updateList(newBaoMans);
            }
            activity.mSwipeRefreshLayout.setRefreshing(false);

        }
    }

    /**
     * Started only through refreshDb, which the undo click calls.
     */
    class SaveCollectionThread extends Thread{
        private final CollectionActivity activity=CollectionActivity.this;
        // Copied on the UI thread when the thread is made, so later list changes don't reach it.
        private final ArrayList<User> collectedUsers=new ArrayList<>(activity.mCollectedUsers);

        @Override
        public void run() {
            //更新数据库
            UserDao dao=((MyApplication)activity.getApplication()).getDaoSessionCollection().getUserDao();
            // The stored table is wiped and rewritten in the order of mCollectedUsers when the
            // thread was made. This runs on a background thread, not the UI thread; one rewrite
            // at a time, so two saves never mix their rows.
            synchronized (SaveCollectionThread.class) {
                dao.deleteAll();
                for(int i=0,size=collectedUsers.size();i<size;i++){
                    dao.insert(collectedUsers.get(i));
                }
            }
        }
    }

    /***
     * 加载收藏用户,与当前列表对比,找出被取消收藏的用户并提供撤销
     */
    class CollectionDiffLoader extends LoadCollectionUserTask {
        private final CollectionActivity activity=CollectionActivity.this;
        /**
         * Holds the snapshot used by the snack; the undo listener keeps the same list.
         */
        private final ArrayList undoCollectedUsers;

        CollectionDiffLoader(Activity context, ArrayList undoCollectedUsers) {
            super(context);
            this.undoCollectedUsers = undoCollectedUsers;
        }

        /**
         * Runs with the stored collection; mAdapter is set in onCreate, before the first resume.
         */
        @Override
        public void onLoaded(List<User> collectionUsers) {

            // Union minus the loaded list leaves users that are shown but no longer stored.
            // Example: shown A,B,C and loaded A,C gives the set B.
            Set<User> allCollections=new HashSet<>();
            allCollections.addAll(mCollectedUsers);
            allCollections.addAll(collectionUsers);
            allCollections.removeAll(collectionUsers);

            Object[] deletedCollectionArray=allCollections.toArray();

            if(mAdapter!=null){
                // No removal: the loaded list simply replaces both the adapter's list and
                // mCollectedUsers, which also takes in any additions.
                if(deletedCollectionArray.length<=0){
                    mAdapter.updateList(collectionUsers);
                    mCollectedUsers.clear();
                    mCollectedUsers.addAll(collectionUsers);
                }else if(deletedCollectionArray.length>0){
                    // Only the first removed user gets the remove animation and the undo offer.
                    // Its position is read before the removal, at most the loaded list's size, so
                    // it indexes the snapshot taken next.
                    int deletedUserPos=Math.min(mCollectedUsers.indexOf(deletedCollectionArray[0]),collectionUsers.size());
                    // The snapshot is the loaded list with the removed user put back at
                    // deletedUserPos. The snack text and the undo both rely on that.
                    undoCollectedUsers.clear();
                    undoCollectedUsers.addAll(collectionUsers);
                    undoCollectedUsers.add(deletedUserPos,deletedCollectionArray[0]);
                    // When more changed elsewhere than this one removal, the whole list is redrawn.
                    boolean onlyThisRemoved=undoCollectedUsers.equals(mCollectedUsers);
                    // mCollectedUsers is replaced only after the comparison, which needs its old
                    // contents.
                    mCollectedUsers.clear();
                    mCollectedUsers.addAll(collectionUsers);
                    // Example: shown A,B,C, loaded A,C: B sits at 1, the snapshot A,B,C equals the
                    // shown list, and row 1 is animated out. With shown A,B,C and loaded C, the
                    // set holds A and B in hash order; if A comes first the snapshot A,C differs
                    // from the shown list, so everything is redrawn.
                    if(onlyThisRemoved){
                        mAdapter.notifyItemRemoved(deletedUserPos);
                    }else{
                        mAdapter.notifyDataSetChanged();
                    }
                    // The adapter gets the loaded list after it has been told of the change.
                    mAdapter.updateData(collectionUsers);

                    //make undo-snack
                    Utils.makeSnackNow(CollectionActivity.this, findViewById(R.id.coordinator),
                            "已取消收藏:" + ((User) undoCollectedUsers.get(deletedUserPos)).getUsername(),
                            "撤销",
                            new UndoCollectionClickListener(deletedUserPos, undoCollectedUsers),
                            findViewById(R.id.fuckThatView),
                            mWindowInsetsBottom);

                }
            }
        }

        /**
         * Restores the state shown before the load and stores it again.
         */
        class UndoCollectionClickListener implements View.OnClickListener {
            private final CollectionDiffLoader diffLoader=CollectionDiffLoader.this;
            private final int deletedUserPos;
            private final ArrayList undoCollectedUsers;

            UndoCollectionClickListener(int deletedUserPos, ArrayList undoCollectedUsers) {
                this.deletedUserPos = deletedUserPos;
                this.undoCollectedUsers = undoCollectedUsers;
            }

            @Override
            public void onClick(View v) {
                //将条目重新显示
                diffLoader.activity.mAdapter.notifyItemInserted(this.deletedUserPos);
                //poor update
                diffLoader.activity.mAdapter.updateData(this.undoCollectedUsers);
                // mCollectedUsers must hold the restored list before refreshDb, because
                // SaveCollectionThread copies it when it is made; the restored user goes back to
                // the table in snapshot order.
                diffLoader.activity.mCollectedUsers.clear();
                diffLoader.activity.mCollectedUsers.addAll(this.undoCollectedUsers);
                //将刷新数据库，重新写入
                diffLoader.activity.refreshDb();
            }
        }

    }

    /***
     * 列表进入动画
     */
    class EnterAnimationRunnable implements Runnable{
        private final CollectionActivity activity=CollectionActivity.this;

        @Override
        public void run() {
            // Runs on the UI thread, posted from onCreateOptionsMenu.
            activity.mAdapter.runEnterAnimation();
            // Clearing the flag stops a later menu rebuild from posting the animation again.
            activity.pendingIntroAnimation=false;
        }
    }

    /***
     * 是否有新文章时通知
     */
    class NotifyNewArticleCheckListener implements CompoundButton.OnCheckedChangeListener{
        private final CollectionActivity activity=CollectionActivity.this;
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // The preference is saved as soon as the box changes, not when the dialog closes.
            if(isChecked){
                //保存勾选状态
                SharedPreferencesUtil.saveIsNotifyNewArtcicle(activity,true);
            }else{
                SharedPreferencesUtil.saveIsNotifyNewArtcicle(activity, false);
            }
        }
    }

    class DismissDialogListener implements DialogInterface.OnClickListener{
        private final CollectionActivity activity=CollectionActivity.this;
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only closes the dialog; the check box has already saved its state.
            dialog.dismiss();
        }
    }
}
