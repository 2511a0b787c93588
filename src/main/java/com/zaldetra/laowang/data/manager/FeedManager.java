/*
 * Loads one feed of BaoMan items (hot, fresh or one user's) page by page for a screen that
 * subclasses this class and implements its abstract callbacks. The first load() reads a cached
 * copy from a greenDAO table through LoadDbTask and falls back to the network when that table is
 * empty; later calls and loadMore go straight to loadFromNet. Network pages arrive on an OkHttp
 * worker thread and are mapped to BaoMan objects. When a page is page 1 and a cache DAO is set, it
 * is also written to the table. A second, synchronous request then marks which items are upvoted,
 * and results or failures are posted back to the main thread through the activity, where isLoading
 * is cleared. The static helpers repeat the JSON-to-BaoMan mapping without touching the manager's
 * page state.
 */
package com.zaldetra.laowang.data.manager;

import android.app.Activity;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.data.api.BaoManApi;
import com.zaldetra.laowang.data.greendao.BaoManDao;
import com.zaldetra.laowang.data.manager.bean.PageBean;
import com.zaldetra.laowang.data.model.BaoMan;
import com.zaldetra.laowang.data.model.BaoMansPage;
import com.zaldetra.laowang.data.model.UppedBaoMan;
import com.zaldetra.laowang.data.model.bean.BaoManBean;
import com.zaldetra.laowang.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Feed流数据获取器
 */

public abstract class FeedManager {
    /**
     * 热榜爆照
     */
    public static final int FEED_TYPE_HOT = 0;
    /**
     * 最新爆照
     */
    public static final int FEED_TYPE_FRESH = 1;
    /**
     * 用户爆照
     */
    public static final int FEED_TYPE_USER = 2;

    /**
     * Supplies the network-availability context, the hot and fresh DAO sessions and the raw
     * databases used to create missing tables.
     */
    private MyApplication mMyApplication;

    /**
     * One of the FEED_TYPE_ constants; it picks the request URL and which cache table is used.
     */
    private int mFeedType;

    /**
     * Starts at 1 and is then overwritten with the page number the server reports, so loadMore
     * asks for that value plus one. For example, after page 3 is parsed it requests page 4.
     */
    private int mCurrentPage;
    /**
     * Copied from the server's total_pages; it stays 0 until the first network page has been
     * parsed.
     */
    private int mPageCount;
    private String mUserId;
    /**
     * Makes the cache read happen at most once per manager; every later load() refreshes page 1
     * from the network.
     */
    private boolean hasLoadDb;
    /**
     * Stays null until LoadDbTask runs. User feeds never start that task, so their pages are never
     * written to a cache table.
     */
    private BaoManDao mBaoManDao;
    /**
     * Set before a network request and cleared on the main thread by the success and failure
     * runnables or the no-network path.
     */
    private boolean isLoading;
    /**
     * Used only to post results from OkHttp worker threads back to the main thread.
     */
    private Activity mActivity;

    public FeedManager(final Activity activity, MyApplication application, final int feedType, String userId) {
        hasLoadDb = false;
        mCurrentPage = 1;
        mBaoManDao = null;
        isLoading = false;

        mActivity = activity;
        mMyApplication = application;
        mFeedType = feedType;
        mUserId = userId;
    }

    public abstract void onLoadFailure(String info);

    /**
     * 在去网络请求之前，在主线程里需要做什么
     */
    public abstract void onLoadFromNet(boolean isLoadMore);

    /**
     * 在本地数据库获取前，在主线程里需要做什么
     */
    public abstract void onLoadFromDb();

    /**
     * 网络请求加载完成/本地数据加载完成后的回调
     *
     * @param baoMans        包曼数组
     * @param upvotedBaoMans 包曼点赞情况
     */
    public abstract void onDataLoaded(boolean ifLoadMore, List<BaoMan> baoMans, Map<String, Boolean> upvotedBaoMans);

    /**
     * 加载Feed流内容，先选择本地数据库加载，然后请求网络
     */
    public void load() {
        // User feeds have no cache table, so they always go to the network. Other feeds do so once
        // the cache has been read.
        if (hasLoadDb || mFeedType == FEED_TYPE_USER) {
            isLoading = true;
            loadFromNet(1, false);
        } else {
            onLoadFromDb();
            new LoadDbTask().execute();
            // Set right after the task starts, so a second load() during the read goes to the
            // network instead of starting another read.
            hasLoadDb = true;
        }
    }

    /**
     * 加载更多
     */
    public void loadMore() {
        isLoading = true;
        // Relies on mCurrentPage having been updated from the last parsed server page.
        loadFromNet(mCurrentPage + 1, true);
    }

    /**
     * 判断是否正在加载数据
     */
    public boolean isLoadding() {
        return isLoading;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getPageCount() {
        return mPageCount;
    }

    /**
     * 从网络上获取Feed流
     *
     * @param page   第几页
     * @param append true:添加（加载更多） false:直接addAll
     */
    private void loadFromNet(final int page, final boolean append) {

        // Runs on the calling thread before the connectivity check, so the subclass sees this call
        // even when onLoadFailure follows at once.
        onLoadFromNet(append);

        if (!NetworkUtil.isNetworkAvailable(mMyApplication.getApplicationContext())) {
            // Unlike a failed request, this path reports the failure for load-more calls too.
            onLoadFailure("没有网络连接");
            isLoading = false;
            return;
        }


        // Only the three FEED_TYPE_ constants map to a URL.
        String url = null;
        if (mFeedType == FEED_TYPE_HOT) {
            url = BaoManApi.getHotBaoMansJsonUrl(page);
        } else if (mFeedType == FEED_TYPE_FRESH) {
            url = BaoManApi.getFreshBaoMansJsonUrl(page);
        } else if (mFeedType == FEED_TYPE_USER) {
            url = BaoManApi.getUserBaoMansJsonUrl(mUserId, page);
        }
        Log.d("okhttp", "---requst url:" + url);

        OkHttpClient okHttpClientInstance = MyApplication.getOkHttpClientInstance();
        // enqueue returns at once; the callback runs later on an OkHttp worker thread.
        okHttpClientInstance.newCall(new Request.Builder()
                .url(url)
                .build())
                .enqueue(new FeedLoadCallback(append, okHttpClientInstance));
    }

    /**
     * Holds one request's results between the worker thread that fills them and the main-thread
     * runnable that delivers them.
     */
    class FeedLoadCallback implements Callback{

        /**
         * True when the page is appended by loadMore rather than replacing the list.
         */
        private  final  boolean isLoadMore;
        List<BaoMan> mBaoMans;
        /**
         * Maps each loaded item's id to whether the user has upvoted it.
         */
        Map<String, Boolean> mUppedBaoMansId;
        /**
         * Reused for the follow-up upvote query so that both requests share one client.
         */
        private final OkHttpClient client;

        FeedLoadCallback(boolean isLoadMore, OkHttpClient client){
            this.isLoadMore = isLoadMore;

            this.client = client;

            mBaoMans = new ArrayList<>();
            mUppedBaoMansId = new HashMap<>();
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Called off the main thread, so the UI callback is posted through the activity.
            mActivity.runOnUiThread(new LoadFailureRunnable(isLoadMore, e));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            //解析json数据，获取Feed
            String json = response.body().string();
            // jsonToArticlesAndSave returns null only when Gson rejects the JSON. In that case the load
            // ends as a failure.
            mBaoMans = jsonToArticlesAndSave(json, mBaoManDao);
            // Parsing also updates mCurrentPage and mPageCount and may rewrite the cache table
            // before this point.
            if (mBaoMans != null) {
                List<String> baoManIds = new ArrayList<>();
                for (BaoMan baoMan : mBaoMans) {
                    baoManIds.add(baoMan.getBaoManId());
                    // Every item starts as not upvoted, so each one has an entry even if the
                    // upvote query fails or omits it.
                    mUppedBaoMansId.put(baoMan.getBaoManId(), new Boolean(false));

                }

                Request request = new Request.Builder().url(BaoManApi.getUpvotedBaoManUrl(baoManIds)).build();
                Log.e("请求链接", BaoManApi.getUpvotedBaoManUrl(baoManIds));
                // This call is synchronous, which is allowed because onResponse runs on an OkHttp
                // worker thread, not the main thread. The UI callback is posted only after this
                // call; if it fails, the feed is shown with nothing marked as upvoted.
                Response upvotedResponse;
                try {
                    upvotedResponse = client.newCall(request).execute();
                } catch (IOException e) {
                    mActivity.runOnUiThread(new LoadSuccessRunnable(isLoadMore));
                    return;
                }
                if (upvotedResponse.isSuccessful()){
                    String upvotedJson = upvotedResponse.body().string();
                    Log.e("请求json","请求成功:"+upvotedJson);
                    UppedBaoMan uppedBaoMan = new Gson().fromJson(upvotedJson, UppedBaoMan.class);
                    if (uppedBaoMan.articles != null) {
                        for (int i = 0; i < uppedBaoMan.articles.length; i++) {
                            // Adding an empty string turns the id into a String key that matches
                            // getBaoManId, so the true value overwrites the earlier false for that
                            // item.
                            mUppedBaoMansId.put(uppedBaoMan.articles[i] + "", new Boolean(true));
                        }
                    }
                }else{
                    Log.e("","请求失败:"+upvotedResponse.body().string());
                }

                //将结果反馈到主线程
                mActivity.runOnUiThread(new LoadSuccessRunnable(isLoadMore));
            } else {
                // Reached only when Gson rejected the page JSON.
                mActivity.runOnUiThread(new LoadFailureRunnable(isLoadMore, new IOException("无法解析的数据")));
            }
        }

        class LoadSuccessRunnable implements Runnable {

            private final boolean isLoadMore;

            LoadSuccessRunnable(boolean isLoadMore) {
                this.isLoadMore = isLoadMore;
            }

            @Override
            public void run() {
                isLoading = false;
                // Delivers the list and upvote map that onResponse filled on the worker thread.
                onDataLoaded(isLoadMore, mBaoMans, mUppedBaoMansId);
            }
        }
        class LoadFailureRunnable implements Runnable{

            private final boolean isLoadMore;
            private final IOException exception;
            LoadFailureRunnable(boolean isLoadMore, IOException exception){

                this.isLoadMore = isLoadMore;
                this.exception = exception;
            }
            @Override
            public void run() {
                isLoading = false;
                // A failed load-more only clears isLoading; the subclass is told about failures
                // only for refreshes.
                if (!isLoadMore) {
                    onLoadFailure("刷新失败：" + exception.toString());
                }
            }
        }
    }

    /**
     * Reads the cached feed off the main thread and decides in onPostExecute whether a network
     * fetch is still needed.
     */
    private class LoadDbTask extends AsyncTask<String, Integer, Boolean> {
        List<BaoMan> mBaoMans = new ArrayList<>();
        Map<String, Boolean> mUppedBaoMansId = new HashMap<>();

        @Override
        protected Boolean doInBackground(String... params) {
            // Any feed type other than HOT uses the fresh session. The chosen DAO is kept in the
            // outer field, so later page-1 results are written to the same table.
            mBaoManDao = (mFeedType == FEED_TYPE_HOT) ? mMyApplication.getDaoSessionHot().getArticleDao() : mMyApplication.getDaoSessionFresh().getArticleDao();
            try {
                // If this throws, mBaoMans keeps its empty initial list, so the task reports no
                // cache and a network fetch follows.
                mBaoMans = mBaoManDao.loadAll();
            } catch (SQLiteException e) {
                //对应表格不存在时，创建新表格
                e.printStackTrace();
                Log.e("greenDao", "数据库可能没有对应表格，创建新表格......");
                // The true flag asks greenDAO to create the table only if it does not exist.
                BaoManDao.createTable((mFeedType == FEED_TYPE_HOT) ?
                        mMyApplication.getDbHot() : mMyApplication.getDbFresh(), true);
            }
            if (mBaoMans != null && mBaoMans.size() > 0) {
                for (BaoMan baoMan : mBaoMans) {
                    // Cached items carry no upvote state, so all are delivered as not upvoted.
                    mUppedBaoMansId.put(baoMan.getBaoManId(), new Boolean(false));
                }
                return new Boolean(true);
            }
            return new Boolean(false);
        }


        @Override
        protected void onPostExecute(Boolean cacheLoaded) {
            if (cacheLoaded) {
                // Cached items are shown as a fresh, non-appended list; no network request follows
                // here, so the next load() refreshes them.
                onDataLoaded(false, mBaoMans, mUppedBaoMansId);
            } else {
                // Runs on the main thread, and mCurrentPage is still 1 here unless a network page
                // was parsed in the meantime.
                loadFromNet(mCurrentPage, false);
            }
            super.onPostExecute(cacheLoaded);
        }
    }


    /**
     * 解析json数据，获取Feed
     */
    private ArrayList<BaoMan> jsonToArticlesAndSave(String json, BaoManDao baoManDao) {
        BaoMansPage baoMansPage = new BaoMansPage();
        try {
            // Gson throws JsonSyntaxException on malformed JSON, which this method turns into a
            // null result for the caller.
            baoMansPage = new Gson().fromJson(json, BaoMansPage.class);

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Log.e("Gson", "Gson转换出了问题。。。class:FeedManager,method:jsonToArticlesAndSave()");
            return null;
        }

        // Both values are numeric strings in the page JSON; these writes happen on the worker
        // thread before the result reaches the main thread.
        mCurrentPage = Integer.parseInt(baoMansPage.page);
        mPageCount = Integer.parseInt(baoMansPage.total_pages);
        ArrayList<BaoMan> baoManArrayList = new ArrayList<>();
        ArrayList<BaoManBean> articles = baoMansPage.articles;

        //如果是第一页的内容，删除旧的数据，同步最新数据库
        if (baoManDao != null && mCurrentPage == 1 && articles.size() > 0) {
            // The old rows are cleared only when page 1 has at least one article, so an empty
            // first page leaves the existing cache in place.
            baoManDao.deleteAll();
        }

        for (int i = 0; i < articles.size(); i++) {
            // Articles whose pictures string is empty are dropped from both the returned list and
            // the cache.
            if (!articles.get(i).pictures.equals("")) {
                BaoMan baoMan = new BaoMan();
                baoMan.setBaoManId(articles.get(i).id);
                baoMan.setBaoManTitle(articles.get(i).title);
                baoMan.setBaoManCreateTime(articles.get(i).created_at);
                baoMan.setBaoManUp(articles.get(i).pos);
                baoMan.setBaoManDown(articles.get(i).neg);
                baoMan.setBaoManRewardCount(articles.get(i).reward_count);
                baoMan.setBaoManCommentCount(articles.get(i).public_comments_count);
                baoMan.setBaoManWatchedCount(articles.get(i).watched_count);
                baoMan.setImageType(articles.get(i).picture_type);
                baoMan.setImageUrl(articles.get(i).pictures);
                baoMan.setImageHeight(articles.get(i).height);
                baoMan.setImageWidth(articles.get(i).width);
                baoMan.setUserId(articles.get(i).user_id);
                baoMan.setUsername(articles.get(i).user.login);
                baoMan.setUserAvatar(articles.get(i).user.avatar);
                baoManArrayList.add(baoMan);

                //如果加载第一页，则同步更新后台数据库
                if (baoManDao != null && mCurrentPage == 1) {
                    // Rows are inserted one at a time as they are mapped, right after the
                    // deleteAll above.
                    baoManDao.insert(baoMan);
                }
            }
        }


        return baoManArrayList;
    }

    public void upvoteBaoMan(String baoManId){

        // Fire-and-forget request; the result is only logged and the caller's upvote map is not
        // updated.
        MyApplication.getOkHttpClientInstance().newCall(new Request.Builder().url(BaoManApi.getUpvoteBaoManUrl(baoManId)).build())
                .enqueue(new UpvoteCallback());
    }
    public void cancelUpBaoMan(String baoManId){
        MyApplication.getOkHttpClientInstance().newCall(new Request.Builder().url(BaoManApi.getCancelUpUrl(baoManId)).build())
                .enqueue(new CancelUpvoteCallback());
    }
    class UpvoteCallback implements Callback{

        @Override
        public void onFailure(Call call, IOException e) {
            Log.e("okhttp", "up bao man failure!" + call.request().url().toString() + " " + e.getMessage());

        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Reading the body with string() also closes the response.
            Log.e("okhttp", "up response : " + response.body().string());
        }
    }

    class CancelUpvoteCallback implements  Callback{

        @Override
        public void onFailure(Call call, IOException e) {
            Log.e("okhttp", "cancel up bao man failure!" + call.request().url().toString() + " " + e.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Log.e("okhttp", "cancel up response : " + response.body().string());
        }
    }


    /**
     * 解析json数据，获取一页（PageBean）
     */
    public static PageBean getPageBean(int page, String json) {
        // Returns an empty PageBean instead of null when the JSON is malformed or parses to null,
        // so callers need no null check.
        PageBean pageBean = null;
        try {
            pageBean = new Gson().fromJson(json, PageBean.class);
        } catch (JsonSyntaxException e) {
            Log.e("Gson", "Gson转换出了问题。。。class:FeedManager,method:getPageBean()");
        }
        return pageBean != null ? pageBean : new PageBean();
    }

    /**
     * 从PageBean中获取包曼，第一页时替换数据库中的旧数据
     */
    public static ArrayList<BaoMan> getArticlesAndSave(int page, PageBean pageBean, BaoManDao baoManDao) {
        // PageBean has BaoMansPage's fields, so it converts through Gson.
        Gson gson = new Gson();
        // The JSON round trip copies PageBean's fields into a BaoMansPage so that getArticles can
        // map them.
        ArrayList<BaoMan> baoMans = getArticles(gson.fromJson(gson.toJson(pageBean), BaoMansPage.class));
        // The check uses the unfiltered article count, so the table is cleared even if every
        // article is dropped for having no picture. insertInTx then writes the kept items in one
        // transaction.
        if (baoManDao != null && page == 1 && pageBean.articles.size() > 0) {
            baoManDao.deleteAll();
            baoManDao.insertInTx(baoMans);
        }
        return baoMans;
    }

    /**
     * 从一个BaoMansPage对象中获取包曼
     */
    public  static ArrayList<BaoMan> getArticles(BaoMansPage baoMansPage){
        // Uses the same mapping and empty-picture filter as jsonToArticlesAndSave but changes no
        // page counters and writes nothing to the database.
        ArrayList<BaoMan> baoMans = new ArrayList<>();
        ArrayList<BaoManBean> articles = baoMansPage.articles;

        for(int i=0;i<articles.size();i++){
            if (!articles.get(i).pictures.equals("")) {
                BaoMan baoMan = new BaoMan();
                baoMan.setBaoManId(articles.get(i).id);
                baoMan.setBaoManTitle(articles.get(i).title);
                baoMan.setBaoManCreateTime(articles.get(i).created_at);
                baoMan.setBaoManUp(articles.get(i).pos);
                baoMan.setBaoManDown(articles.get(i).neg);
                baoMan.setBaoManRewardCount(articles.get(i).reward_count);
                baoMan.setBaoManCommentCount(articles.get(i).public_comments_count);
                baoMan.setBaoManWatchedCount(articles.get(i).watched_count);
                baoMan.setImageType(articles.get(i).picture_type);
                baoMan.setImageUrl(articles.get(i).pictures);
                baoMan.setImageHeight(articles.get(i).height);
                baoMan.setImageWidth(articles.get(i).width);
                baoMan.setUserId(articles.get(i).user_id);
                baoMan.setUsername(articles.get(i).user.login);
                baoMan.setUserAvatar(articles.get(i).user.avatar);
                baoMans.add(baoMan);
            }
        }
        return baoMans;
    }
}
