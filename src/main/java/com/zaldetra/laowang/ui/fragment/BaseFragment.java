/*
 * Shows one feed of BaoMan articles, hot or latest, picked by the type stored in the fragment
 * arguments. onCreate fills items from that type's greenDAO table, and onCreateView hands the list
 * to a FeedAdapter and sets up a swipe-refresh layout that starts disabled. Refresh asks for page
 * 1 and load-more asks for the next page, both through loadFromNet. Its NetCallback posts an
 * ApplyResultTask that parses the page, saves it through the same DAO, and replaces or appends the
 * adapter data. mCurrentPage and mRefreshBarDelay carry state between these steps.
 */
package com.zaldetra.laowang.ui.fragment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zaldetra.laowang.data.api.BaoManApi;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.util.Utils;
import com.zaldetra.laowang.data.model.BaoMan;
import com.zaldetra.laowang.data.greendao.BaoManDao;
import com.zaldetra.laowang.data.manager.FeedManager;
import com.zaldetra.laowang.data.manager.bean.PageBean;
import com.zaldetra.laowang.ui.activity.MainActivity;
import com.zaldetra.laowang.ui.adapter.FeedAdapter;
import com.zaldetra.laowang.util.NetworkUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class BaseFragment extends Fragment {

    /**
     * Argument key read in onCreate; mType is compared only against TYPE_HOT, so any other value
     * is treated as the latest feed.
     */
    public static final String EXTRA_FEED_TYPE = "extra.feed.type";
    public static final String TYPE_HOT="recenthot";
    public static final String TYPE_FRESH="latest";
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The list given to the adapter at setup and after a refresh; loadFromDb and setToItems
     * replace the reference rather than filling the old list.
     */
    private ArrayList<BaoMan> items = new ArrayList<BaoMan>();//recyclerView数据源

    /**
     * Must be non-null: loadFromDb, getDb and loadFromNet all call equals on it, so the fragment
     * should be built through newInstance.
     */
    private String mType;
    private FeedAdapter mFeedAdapter;
    private MyApplication myApplication;
    /**
     * Chosen in loadFromDb and used again by ApplyResultTask to save downloaded pages into the
     * same table the cache came from.
     */
    private BaoManDao mArticleDao;


    /**
     * Refresh always requests page 1 and sets this to it. Load-more requests mCurrentPage + 1 and
     * advances this only after that page returns articles.
     */
    private int mCurrentPage=1;
    /**
     * Added to the 400 ms stop delay when offline, so an offline first load stops the spinner
     * after 1100 ms and a later manual refresh after 400 ms.
     */
    private long mRefreshBarDelay=0;//只有当执行初始化的时候会设置该值=700

    /**
     * The type goes into the arguments so it is read back in onCreate, including after the system
     * recreates the fragment.
     */
    public static BaseFragment newInstance(String type){
        BaseFragment fragment=new BaseFragment();
        Bundle args=new Bundle();
        args.putString(EXTRA_FEED_TYPE,type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mType=(getArguments()!=null?getArguments().getString(EXTRA_FEED_TYPE):null);
        // The cast requires the application class to be MyApplication; it supplies the DAO
        // sessions and databases.
        myApplication = ((MyApplication) getActivity().getApplication());


        // Times the cache load and logs how many rows it returned.
        long start = System.currentTimeMillis();
        loadFromDb();
        long end = System.currentTimeMillis();
        Log.d("GreenDao_test", "使用GreenDao加载数据库，共 " + items.size() + " 条，耗时 " + (end - start) + " ms");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate ( R.layout.fragment_base, container, false );
        mRecyclerView = (RecyclerView) fragmentView.findViewById ( R.id.recyclerview );
        mSwipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById ( R.id.swipeRefreshLayout );

        initTopPadding ();//RecyclerView底部留出导航栏高度的padding
        setUpRecyclerView ();//设置RecyclerView，包括加载更多监听
        // On recreation the adapter's enter animation is run with false here, instead of waiting
        // for the external runEnterAnimation call, which passes true.
        if (savedInstanceState != null) {//从保存的状态恢复时
            mFeedAdapter.runEnterAnimation( false );
        }


        setupSwipeRefreshLayout(); //设置下拉更新，如果数据库为空就展示刷新圈
        // The thread only times building a list and logs it; it changes no fragment state.
        new LoadFinalDbThread ().start ();//FinalDb加载耗时测试
        return fragmentView;
    }

//=====数据库加载============================数据库加载====================数据库加载============================数据库加载===========================

    /**
     * 使用GreenDao加载到items数据集
     * @return 数据库中是否有数据
     */
    private boolean loadFromDb() {
        // The hot type uses the hot session's DAO; every other type uses the fresh one.
        mArticleDao=mType.equals(TYPE_HOT)?myApplication.getDaoSessionHot ().getArticleDao():myApplication.getDaoSessionFresh ().getArticleDao();
        try{
            items = new ArrayList<BaoMan> ( mArticleDao.loadAll () );
        }catch (SQLiteException e){
            e.printStackTrace();
            Log.e ( "greenDao","数据库可能没有对应表格，创建新表格......" );
            BaoManDao.createTable ( mType.equals ( TYPE_HOT )?myApplication.getDbHot ():myApplication.getDbFresh (), true );
        }
        return items.size()>0;
    }

    private void loadFromDbByFinalDb() {
        long start = System.currentTimeMillis();
        ArrayList<BaoMan> itemsFinalDb = new ArrayList<BaoMan> ();
        long end = System.currentTimeMillis();
        Log.d("FinalDb_test", "使用FinalDb加载数据库，共 " + itemsFinalDb.size() + " 条，耗时 " + (end - start) + " ms");
    }

    /**
     * 获取数据库
     * @return 根据Fragment类型(最新or最热)返回对应数据库
     */
    private SQLiteDatabase getDb(){
        return mType.equals ( TYPE_HOT )?myApplication.getDbHot():myApplication.getDbFresh();
    }
//=================RecyclerView初始化=============================RecyclerView初始化============================RecyclerView初始化==============
    /**
     * 先修改RecyclerView的padding
     */

    private void initTopPadding() {
        SystemBarTintManager tintManager = new SystemBarTintManager(getActivity ());
        SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
        // Keeps the top padding, zeroes the sides, and sets the bottom to the navigation bar inset
        // reported by SystemBarTintManager.
        mRecyclerView.setPadding(0,mRecyclerView.getPaddingTop(),0,config.getPixelInsetBottom());

        if (Utils.isKitKat()){
        }
    }

    /**
     * 设置RecyclerView，包括监听器
     */
    private void setUpRecyclerView() {
        FeedLayoutManager layoutManager = new FeedLayoutManager(getActivity ());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        // The host activity must be a MainActivity, because the pending intro animation flag is
        // read from it.
        mFeedAdapter = new FeedAdapter(myApplication,getActivity (), ((MainActivity) getActivity ()).getPendingIntroAnimarion(), true);
        // Every item starts with a false "upped" flag; see unUpped.
        mFeedAdapter.updateData(items, unUpped(items));
        mRecyclerView.setAdapter(mFeedAdapter);

        mFeedAdapter.setOnLoadMoreListener(new LoadMoreListener ());
    }

    private void initScrollListener() {
        ((MainActivity) getActivity ()).getAppBar();
        ((MainActivity) getActivity ()).getViewPager();
        ((MainActivity) getActivity ()).getSupportActionBar().getHeight();

        mRecyclerView.setOnScrollListener(new ScrollListener ());

    }

    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    }

    private class LoadMoreListener implements FeedAdapter.OnLoadMoreListener{

        @Override
        public void onLoadMore() {
            loadFromNet(mCurrentPage + 1,true);
        }
    }


    private class FeedLayoutManager extends LinearLayoutManager {

        FeedLayoutManager(Context context) {
            super(context);
        }

        /**
         * Lays out 300 extra pixels beyond the visible area, so items just off screen are prepared
         * before they scroll in.
         */
        @Override protected int getExtraLayoutSpace(RecyclerView.State state) {
            return 300;
        }
    }



//==========SwipeRefresh==============SwipeRefresh================SwipeRefresh=========================SwipeRefresh=======================
    /**
     * ①黑色刷新动画 ②OnRefreshListener实现刷新加载数据 ③调用初始化刷新任务
     */
    private void setupSwipeRefreshLayout() {
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.black);
        mSwipeRefreshLayout.setOnRefreshListener(new RefreshListener ());
        // Pull-to-refresh stays off until setSwipeToRefreshEnabled(true) is called from outside.
        mSwipeRefreshLayout.setEnabled( false );
        // The 300 ms delay lets the layout attach before the spinner is shown.
        mSwipeRefreshLayout.postDelayed(new InitialRefreshTask (), 300);
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener{

        @Override
        public void onRefresh() {
            loadFromNet(1,false);
        }
    }

    class InitialRefreshTask implements Runnable{

        @Override
        public void run() {
            // A network load starts here only when the cache was empty; otherwise the cached rows
            // stay on screen with no automatic refresh.
            if(items.size()==0){
                mRefreshBarDelay=700;//第一次动画依然要延迟
                mSwipeRefreshLayout.setRefreshing(true);
                loadFromNet(1,false);
            }
        }
    }

    class StopRefreshTask implements Runnable{

        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            mRefreshBarDelay=0;//延迟已经是多余的了，设置为无
        }
    }
    /**
     * 外部调用该方法播放进入动画
     */
    public void runEnterAnimation() {
        if (mFeedAdapter != null){
            mFeedAdapter.runEnterAnimation (true);
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override public void onPause() {
        super.onPause();

        // The layout exists only after onCreateView; pausing stops the spinner and disables
        // pulling until it is enabled again from outside.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    public void hideFeedMenu() {
    }

    /**
     * Needs the view to exist; called before onCreateView, mSwipeRefreshLayout is still null.
     */
    public void setSwipeToRefreshEnabled(boolean isEnabled) {
        mSwipeRefreshLayout.setEnabled( isEnabled );
    }
    /**
     * 网络请求加载
     */
    private void loadFromNet(int pageToFetch,boolean isLoadMore) {
        // Only a refresh is blocked when offline; a load-more still sends the request and relies
        // on onFailure to reset the adapter's loading flag.
        if(!NetworkUtil.isNetworkAvailable (getActivity ())&&!isLoadMore){
            Toast.makeText ( getActivity (),"无网络连接",Toast.LENGTH_LONG ).show ();
            new Handler().postDelayed(new StopRefreshTask (),400+mRefreshBarDelay);//根据情况停止刷新动画
            return;
        }
        String url=mType.equals(TYPE_HOT)?BaoManApi.getHotBaoMansJsonUrl(pageToFetch):BaoManApi.getFreshBaoMansJsonUrl(pageToFetch);//获取对应Url
        FinalHttp http=new FinalHttp ();
        // FinalHttp performs the GET asynchronously and reports back through NetCallback, which
        // carries the page number and mode.
        http.get( url,new NetCallback (pageToFetch,isLoadMore));
    }

    private class NetCallback extends AjaxCallBack{
        ArrayList<BaoMan> itemsGet;//点击刷新或加载更多后获取到的数据
        PageBean bean;//将返回的Json数据转换成的对象
        private final int toLoadPage;
        private final boolean isLoadMore;

        @Override
        public void onStart() {

        }

        @Override
        public void onLoading(long count, long current) {

        }

        @Override
        public void onSuccess(Object body) {
            // The body is cast to String, so a non-string body would throw here.
            onSuccess((String) body);
        }

        public void onSuccess(String strPage) {
            // The spinner stops at once; parsing, saving and the list update run afterwards in a
            // posted ApplyResultTask.
            mSwipeRefreshLayout.setRefreshing(false);
            new Handler().post(new ApplyResultTask (toLoadPage,strPage,isLoadMore));
        }

        @Override
        public void onFailure(Throwable t, String strMsg) {
            // After a failed refresh only the spinner stops; after a failed load-more the adapter
            // is also reset so reaching the bottom tries again.
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText ( myApplication, "刷新失败:"+strMsg,Toast.LENGTH_SHORT ).show ();
            if(isLoadMore){
                mFeedAdapter.setLoaded();//加载更多失败，下次滑到底部时重新加载
            }
        }

        NetCallback(int toLoadPage, boolean isLoadMore) {
            this.toLoadPage = toLoadPage;
            this.isLoadMore = isLoadMore;
            itemsGet=new ArrayList<BaoMan> ();
            bean=new PageBean ();
        }

        class ApplyResultTask implements Runnable{
            private final String result;
            private final int toLoadPage;
            private final boolean isLoadMore;

            ApplyResultTask(int toLoadPage, String result, boolean isLoadMore) {
                this.toLoadPage = toLoadPage;
                this.result = result;
                this.isLoadMore = isLoadMore;
            }

            @Override
            public void run() {
                // Parses the JSON into a PageBean, then FeedManager saves the page's articles
                // through mArticleDao and returns them.
                bean = FeedManager.getPageBean(toLoadPage, result);//得到对象
                itemsGet = FeedManager.getArticlesAndSave(toLoadPage, bean, mArticleDao);//将获取到的数据添加到数据库并返回数据集
                // When the page has no articles, neither branch runs, so the list and mCurrentPage
                // stay unchanged.
                if(itemsGet.size()!=0&&(!isLoadMore)){//刷新情况下
                    setToItems(itemsGet);//用刷新获得的更新items
                    mFeedAdapter.updateData(items, unUpped(items));//刷新recycler view
                    // A refresh always requested page 1, so this resets paging; the next load-more
                    // then asks for page 2.
                    mCurrentPage = toLoadPage;
                    Toast.makeText (myApplication, "刷新成功",Toast.LENGTH_SHORT ).show();
                }else if(itemsGet.size()!=0&&isLoadMore){//加载更多情况下
                    mFeedAdapter.addData( itemsGet, unUpped(itemsGet) );//刷新recycler view
                    mFeedAdapter.setLoaded();//回调刷新完成，以便进入下一次加载更多
                    // Advances by one, which matches toLoadPage since the request was mCurrentPage
                    // + 1; for example, 2 becomes 3.
                    mCurrentPage++;//更新当前页码
                }

            }
        }
    }


    /**
     * 这里没有点赞状态，每条都记为未赞
     */
    private Map<String, Boolean> unUpped(ArrayList<BaoMan> baoMans) {
        // Keyed by article id, so duplicate ids collapse: items with ids a, b, a give two entries.
        Map<String, Boolean> upped = new HashMap<String, Boolean>();
        for (BaoMan baoMan : baoMans) {
            upped.put(baoMan.getBaoManId(), new Boolean(false));
        }
        return upped;
    }

    /**
     * 更新items数据集
     * @param itemsGet
     */
    private void setToItems(ArrayList<BaoMan> itemsGet) {
        // Only the reference changes; the adapter sees the new list through the updateData call
        // that follows.
        this.items=itemsGet;
    }

    /**
     * 将itemsGet添加到items中
     * @param itemsGet
     */
    private void addToItems(ArrayList<BaoMan> itemsGet) {
        for (int i=0;i<itemsGet.size();i++){
            items.add ( itemsGet.get ( i ) );
        }
    }

    class LoadFinalDbThread extends Thread{

        @Override
        public void run() {
            loadFromDbByFinalDb ();//FinalDb加载耗时测试
        }
    }



}
