/*
 * Checks every saved author for new articles and posts one summary notification. doUpdateCheck
 * loads the authors from the collection database into mOldUsers and zeroes each one's new-article
 * count. When the setting allows, it then sends one request per author. Each UserArticlesCallBack
 * compares the returned article count with the stored one and records the authors whose count
 * grew. The callbacks share mOldUsers, mUpdatedUsers and the reply counter of the enclosing
 * instance, and only the reply that brings the counter up to the author total sums the new
 * articles and notifies.
 */
package com.zaldetra.laowang.ui.other;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.model.User;
import com.zaldetra.laowang.data.greendao.UserDao;
import com.zaldetra.laowang.data.manager.UserManager;
import com.zaldetra.laowang.ui.activity.CollectionActivity;
import com.zaldetra.laowang.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class CollectedUser {
    private MyApplication mMyApplication;
    private UserDao mUserDao;
    private Context mContext;
    /**
     * Authors as loaded from the database; each callback reaches its author by position in this
     * list.
     */
    private List<User> mOldUsers = new ArrayList<>();
    private List<User> mUpdatedUsers = new ArrayList<>();
    /**
     * Totals filled in by the final reply and read by notifyHasNew.
     */
    private int mUpdatedUsersCount = 0;
    private int mUpdatedArticlesCount = 0;
    /**
     * Replies counted so far, successes and failures alike, compared with the author total to find
     * the last one.
     */
    private int mRepliedCount = 0;

    public CollectedUser(Context context) {
        mContext = context;
        // The cast requires an Activity as the context; any other Context throws
        // ClassCastException here.
        mMyApplication = (MyApplication) ((Activity) context).getApplication();
        mUserDao = mMyApplication.getDaoSessionCollection().getUserDao();
    }

    // 更新检查作者新文章
    public void doUpdateCheck() {
        // A missing or broken user table raises SQLiteException; the table is dropped and
        // recreated empty and the check ends without sending any request.
        try {
            mOldUsers.addAll(mUserDao.loadAll());
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            // 用户数据库中可能没表格导致异常
            Log.e("greenDao", "数据库可能表格不完整或没有对应表格，(删除)创建新表格......");
            UserDao.dropTable(mMyApplication.getDbCollection(), true);
            UserDao.createTable(mMyApplication.getDbCollection(), true);
            return;
        }

        // With no saved authors nothing is requested and no notification can follow.
        if (mOldUsers.size() == 0) {
            return;
        }

        // 清空新文章数记录
        int count = mOldUsers.size();
        for (int i = 0; i < count; i++) {
            User oldUser = mOldUsers.get(i);
            User storedUser = null;
            try {
                // Each author is read again by primary key so the reset is written over the
                // current row.
                storedUser = mUserDao.queryBuilder().where(UserDao.Properties.Id.eq(oldUser.getId())).unique();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The reset stops at the first author whose row cannot be read, so the authors after
            // it keep their old new-article counts, while requests below still go out for every
            // author in the list.
            if (storedUser == null) {
                break;
            }

            storedUser.setNewArticlesAmount("0");
            // 从所有收藏的Collection库更新
            mUserDao.insertOrReplace(storedUser);
        }

        // 设置中关闭了新作品通知
        if (!SharedPreferencesUtil.getIsNotifyNewArticle(mMyApplication.getApplicationContext())) {
            return;
        }

        // One request goes out per author. Each callback carries its index and the total so the
        // last reply to arrive can report.
        FinalHttp finalHttp = new FinalHttp();
        for (int i = 0; i < count; i++) {
            String sourcePath = mOldUsers.get(i).getUserId();
            StringBuffer url = new StringBuffer("http://api.ibaozou.com/users/");
            url = url.append(sourcePath);
            url = url.append(".app/");
            // The index lets the callback replace the right entry in mOldUsers, and the author id
            // is used to find the stored row.
            finalHttp.get(url.toString(), new UserArticlesCallBack(i, sourcePath, count));
        } // i for

    } // doUpdateCheck() method

    private void notifyHasNew() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(mContext, CollectionActivity.class);
        // FLAG_ONE_SHOT lets this pending intent open the collection screen only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // The title names the first author added to mUpdatedUsers, meaning the first to reply with
        // growth, not the first in the list; two authors with 3 and 2 new articles give a text of
        // 2 authors and 5 works.
        Notification notification = new Notification.Builder(mContext)
                .setAutoCancel(true)
                .setContentTitle(mUpdatedUsers.get(0).getUsername() + "等有新作了")
                .setContentText(mUpdatedUsers.size() + "位作者,共计" + mUpdatedArticlesCount + "篇新的作品!")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_logo)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(false)
                .getNotification();
        // The fixed id 1 makes a later check replace the earlier notification instead of adding a
        // second one.
        notificationManager.notify(1, notification);

    }

    /**
     * Handles one author's reply; pos, the author id and the author total are fixed when the
     * request is sent.
     */
    class UserArticlesCallBack extends AjaxCallBack<String> {
        private final int pos;
        private final String currentUserId;
        private final int oldUserCount;

        UserArticlesCallBack(int pos, String currentUserId, int oldUserCount) {
            this.pos = pos;
            this.currentUserId = currentUserId;
            this.oldUserCount = oldUserCount;
        }

        @Override
        public void onSuccess(String json) {
            User oldUser = mOldUsers.get(pos);
            User fetchedUser = UserManager.jsonToUser(json);
            // A reply that cannot be turned into a User still counts toward the total, otherwise
            // the last reply would never be reached.
            if (fetchedUser == null) {
                onReplied();
                return;
            }

            // 获取原来库的那个
            User currentUser = null;
            try {
                // The stored row is found by author id, the same value used to build the request
                // URL.
                currentUser = mUserDao.queryBuilder().where(UserDao.Properties.UserId.eq(currentUserId)).unique();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (currentUser != null) {
                // Counts are stored as strings: a stored 12 and a fetched 15 give 3, which is
                // saved as the new-article amount. A count that is not a number throws
                // NumberFormatException out of this callback.
                int oldArticles = Integer.parseInt(currentUser.getArticlesCount());
                int newArticles = Integer.parseInt(fetchedUser.getArticlesCount());
                int addedArticles = newArticles - oldArticles;
                // An equal or smaller count leaves the author out of the notification and the
                // database unchanged.
                if (addedArticles > 0) {
                    currentUser.setNewArticlesAmount(addedArticles + "");
                    mOldUsers.set(pos, currentUser);
                    // 添加到需要通知
                    mUpdatedUsers.add(currentUser);
                    // 更新该位作者article情况
                    mUserDao.insertOrReplace(currentUser);
                }
            }

            onReplied();
        }

        @Override
        public void onFailure(Throwable t, String strMsg) {
            // A failed request counts as a reply so the final summary still runs.
            onReplied();
        }

        /**
         * Replies arrive on the main thread in any order; the last of them, success or failure,
         * sums the counts and posts the notification when any author has new articles.
         */
        private void onReplied() {
            // The counter is raised before the comparison; with 3 authors the third reply makes it
            // 3 and carries on.
            if (++mRepliedCount < oldUserCount) {
                return;
            }
            mUpdatedUsersCount = mUpdatedUsers.size();
            for (int i = 0; i < mUpdatedUsersCount; i++) {
                User updatedUser = mUpdatedUsers.get(i);
                // For example two updated authors holding 3 and 2 add up to 5 new articles.
                int newAmount = Integer.parseInt(updatedUser.getNewArtclesAmount());
                mUpdatedArticlesCount += newAmount;
            }
            // No notification is posted when no author grew.
            if (mUpdatedUsers.size() > 0) {
                notifyHasNew();
            }
        }
    }// UserArticlesCallBack class
}// CollectedUser class
