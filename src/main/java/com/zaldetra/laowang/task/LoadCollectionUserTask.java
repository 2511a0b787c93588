/*
 * Reads every stored user on a background thread and passes the list to the abstract onLoaded on
 * the UI thread. A subclass supplies onLoaded.
 */
package com.zaldetra.laowang.task;

import android.app.Activity;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.data.greendao.UserDao;
import com.zaldetra.laowang.data.model.User;

import java.util.ArrayList;
import java.util.List;

public abstract class LoadCollectionUserTask extends AsyncTask<Void, Void, Void> {
    private UserDao mUserDao;
    private MyApplication mMyApplication;
    private List<User> collectionUsers = new ArrayList<>();

    public LoadCollectionUserTask(Activity activity) {

        mMyApplication = (MyApplication) activity.getApplication();
        mUserDao = mMyApplication.getDaoSessionCollection().getUserDao();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // If the read throws SQLiteException the table is dropped and recreated, and onLoaded
            // receives an empty list.
            collectionUsers.addAll(mUserDao.loadAll());
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e("greenDao", "数据库可能表格不完整或没有对应表格，(删除)创建新表格......");
            UserDao.dropTable(mMyApplication.getDbCollection(), true);
            UserDao.createTable(mMyApplication.getDbCollection(), true);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the UI thread after doInBackground finishes, so the subclass can update views
        // directly.
        onLoaded(collectionUsers);
        super.onPostExecute(aVoid);
    }

    public abstract void onLoaded(List<User> users);

}
