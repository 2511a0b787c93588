/*
 * Loads the stored users on a background thread, resets each one's new-article count to "0", then,
 * if new-article notification is on, fetches each user's info over HTTP and compares article
 * counts with the stored row. Results reach the abstract onCheckFinish, which a subclass supplies,
 * as the user list plus the summed count of new articles. mOldUsers and mNewBaoManCount are shared
 * by the background step and the OkHttp callbacks, each callback tied to one list position. If the
 * table cannot be read, it is dropped and recreated and zero is reported.
 */
package com.zaldetra.laowang.task;

import android.app.Activity;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.data.api.BaoManApi;
import com.zaldetra.laowang.data.greendao.UserDao;
import com.zaldetra.laowang.data.manager.UserManager;
import com.zaldetra.laowang.data.model.User;
import com.zaldetra.laowang.ui.activity.BaseDrawerActivity;
import com.zaldetra.laowang.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class CheckNewBaoManTask extends AsyncTask<String, Void, Integer> {


    private UserDao mUserDao;
    private MyApplication mMyApplication;
    /**
     * Snapshot of the table taken in doInBackground; callbacks replace entries by position with
     * refreshed rows, and the whole list is passed to onCheckFinish.
     */
    private List<User> mOldUsers = new ArrayList<>();
    private List<User> mUpdatedUsers = new ArrayList<>();
    private int mUpdatedUsersCount = 0;
    /**
     * Running sum of positive article-count differences, added to by each response callback.
     */
    private int mNewBaoManCount = 0;
    private Activity mActivity;

    /**
     * The cast requires the activity's Application to be MyApplication, or construction throws
     * ClassCastException.
     */
    public CheckNewBaoManTask(Activity activity) {
        mActivity = activity;
        mMyApplication = (MyApplication) mActivity.getApplication();
        mUserDao = mMyApplication.getDaoSessionCollection().getUserDao();
    }

    @Override
    protected Integer doInBackground(String... params) {

        try {
            mOldUsers.addAll(mUserDao.loadAll());
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e("greenDao", "数据库可能表格不完整或没有对应表格，(删除)创建新表格......");
            // A failed read leaves the task with an empty list, so the table is rebuilt and the
            // task ends with zero.
            UserDao.dropTable(mMyApplication.getDbCollection(), true);
            UserDao.createTable(mMyApplication.getDbCollection(), true);
            return 0;
        }


        if (mOldUsers.size() == 0) {
            return 0;
        }

        int count = mOldUsers.size();

        // Each row is looked up again by id, its new-article amount set to "0" and written back;
        // the loop stops at the first id that no longer resolves to a row.
        for (int i = 0; i < count; i++) {
            User user;
            User oldUserFromDb = mOldUsers.get(i);
            try {
                user = mUserDao.queryBuilder().where(UserDao.Properties.Id.eq(oldUserFromDb.getId())).unique();
            } catch (Exception e) {
                e.printStackTrace();
                user = null;
            }
            if (user != null) {
                user.setNewArticlesAmount("0");
                mUserDao.insertOrReplace(user);
            } else {
                break;
            }
        }
        // Returning 0 when notification is off makes onPostExecute skip the network check and
        // report 0 at once.
        if (SharedPreferencesUtil.getIsNotifyNewArticle(mMyApplication.getApplicationContext())) {
            return count;
        } else {
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer userCount) {
        // userCount is positive only when rows were loaded and notification is enabled.
        if (userCount > 0) {
            doNetUpdateCheck(userCount);
        } else {
            onCheckFinish(mOldUsers, 0);
        }
        super.onPostExecute(userCount);
    }

    private void doNetUpdateCheck(int count) {
        OkHttpClient okHttpClient = new OkHttpClient();
        // One request at a time, in list order, so the last position's callback is the last one.
        okHttpClient.dispatcher().setMaxRequests(1);
        for (int i = 0; i < mOldUsers.size(); i++) {
            // The loop index is given to the callback so its response can be matched to, and
            // written back into, the same list entry.
            okHttpClient.newCall(new Request.Builder().url(BaoManApi.getUserInfoJsonUrl(mOldUsers.get(i).getUserId())).build()).enqueue(new UserCheckCallback(i));
        }
    }

    private void notifyHasNew() {
        mMyApplication.setHasNewBaoMan(true);
        mMyApplication.setNewBaoManCount(mNewBaoManCount);
        ((BaseDrawerActivity) mActivity).showNewBaoManNotify();
    }

    public abstract void onCheckFinish(List<User> users, int totalNewCount);

    class UserCheckCallback implements Callback {
        private final int position;

        UserCheckCallback(int position) {
            this.position = position;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            Log.e("okhttp", "failure when check new baoman");
            // Only the last position's callback reports completion, with what was counted so far.
            if (position == mOldUsers.size() - 1) {
                // OkHttp callbacks run off the main thread, so completion is posted to the UI
                // thread before onCheckFinish runs.
                mActivity.runOnUiThread(new FailureFinishRunnable());
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A response that yields no user changes nothing; the last position reports completion
            // either way.
            User newUser = UserManager.jsonToUser(response.body().string());
            if (newUser != null) {
                User oldUserFromDb;
                try {
                    // The row is matched by UserId here, not by the database id used in
                    // doInBackground.
                    oldUserFromDb = mUserDao.queryBuilder().where(UserDao.Properties.UserId.eq(mOldUsers.get(position).getUserId())).unique();
                } catch (Exception e) {
                    e.printStackTrace();
                    oldUserFromDb = null;
                }
                if (oldUserFromDb != null) {
                    // Integer.parseInt throws NumberFormatException if either stored or fetched
                    // count is not a plain integer.
                    int oldArticleCount = Integer.parseInt(oldUserFromDb.getArticlesCount());
                    int newArticleCount = Integer.parseInt(newUser.getArticlesCount());
                    // Counts are stored as strings; e.g. stored 10 and fetched 13 give 3, written
                    // to the row that replaces the list entry, and added to the total.
                    int newCount = newArticleCount - oldArticleCount;
                    // A difference of zero or less leaves the row, the list entry and the total
                    // unchanged.
                    if (newCount > 0) {
                        oldUserFromDb.setNewArticlesAmount(String.valueOf(newCount));
                        mUserDao.insertOrReplace(oldUserFromDb);

                        mOldUsers.set(position, oldUserFromDb);
                        mNewBaoManCount += newCount;
                    }
                }
            }

            if (position == mOldUsers.size() - 1) {
                mActivity.runOnUiThread(new ResponseFinishRunnable());
            }
        }

        class ResponseFinishRunnable implements Runnable {

            @Override
            public void run() {
                onCheckFinish(mOldUsers, mNewBaoManCount);
            }
        }

        class FailureFinishRunnable implements Runnable {

            @Override
            public void run() {
                onCheckFinish(mOldUsers, mNewBaoManCount);
            }
        }
    }
}
