/*
 * Manages the user's account and a local store of followed users for the app. Login posts the web
 * session form through the shared cookie-keeping OkHttp client, then requests an OAuth access
 * token and records the returned id, name and avatar in preferences, which hasLogin later reads.
 * Cookie checking loads the user's edit page and decides from the HTML whether the session still
 * holds, clearing the stored login when it does not. Profile lookups fetch JSON, refresh any
 * matching stored row through greenDAO, and post results to the activity's UI thread. Static
 * helpers convert profile JSON to a User and group digits with commas.
 */
package com.zaldetra.laowang.data.manager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.data.api.BaoManApi;
import com.zaldetra.laowang.data.greendao.UserDao;
import com.zaldetra.laowang.data.model.LoginUser;
import com.zaldetra.laowang.data.model.User;
import com.zaldetra.laowang.data.model.bean.UserBean;
import com.zaldetra.laowang.util.SharedPreferencesUtil;
import com.zaldetra.laowang.util.okhttp.PersistentCookieJar;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UserManager {
    /**
     * Used by the inner callbacks to post results onto the UI thread.
     */
    private Activity mActivity;
    private MyApplication mMyApplication;
    /**
     * DAO taken from the application's collection session; all store methods below read or write
     * through it.
     */
    private UserDao mUserDao;

    public UserManager(Activity activity, MyApplication myApplication) {
        mActivity = activity;
        mMyApplication = myApplication;
        mUserDao = mMyApplication.getDaoSessionCollection().getUserDao();
    }

    /**
     * Uses a fresh OkHttpClient, not the shared one, so no cookies from the persistent jar go with
     * this request; the listener is always called on the activity's UI thread.
     */
    public void getUser(String userId, GetUserListener listener) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(BaoManApi.getUserInfoJsonUrl(userId)).build();
        okHttpClient.newCall(request).enqueue(new UserInfoResponseCallback(listener));
    }

    public interface GetUserListener {
        void onGetFailure(String msg);

        void onUserGot(User user);
    }

    /**
     * Runs in two steps on the shared client: this POST creates the web session and its cookies,
     * and LoginResponseCallback then requests the access token. The callback is invoked on
     * OkHttp's worker thread, not the UI thread, so callers must switch threads before touching
     * views.
     */
    public static void login(final Context context, String username, String password, final LoginCallback callback) {
        final OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();

        RequestBody loginFormBody = new FormBody.Builder()
                .add("utf8", "✓")
                .add("authenticity_token", "YOUR_AUTHENTICITY_TOKEN")
                .add("login", username)
                .add("password", password)
                .add("remember_me", "1")
                .add("client_id", "")
                .add("timestamp", "")
                .add("sign", "")
                .build();
        Request request = new Request.Builder()
                .url("https://m.baozoumanhua.com/session")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Connection", "keep-alive")
                .post(loginFormBody)
                .build();

        okHttpClient.newCall(request).enqueue(new LoginResponseCallback(callback, username, password, okHttpClient, context));
    }

    /**
     * Counts rows whose UserId equals the given id; any count above zero means the user is stored.
     */
    public boolean userHasCollected(String userId) {
        final QueryBuilder<User> qb = mUserDao.queryBuilder();
        qb.where(UserDao.Properties.UserId.eq(userId));
        qb.buildCount().count();
        return qb.buildCount().count() > 0;
    }

    /**
     * Deletes every row with this id directly in the database; entities already loaded in
     * greenDAO's session cache are not detached by this call.
     */
    public void removeCollectUser(String userId) {
        mUserDao.queryBuilder()
                .where(UserDao.Properties.UserId.eq(userId))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Plain insert of a new row; userHasCollected and removeCollectUser locate it again by its
     * UserId.
     */
    public void collectUser(User user) {
        mUserDao.insert(user);
    }

    /**
     * Copies the fresh profile fields onto the stored row so its own key is kept, then writes it
     * back. If the lookup throws, the error is logged and oldUser stays null, so nothing is
     * written; the new-articles counter is reset to "0" on every refresh.
     */
    public void updateCollectedUser(User newUser) {
        User oldUser = null;
        try {
            oldUser = mUserDao.queryBuilder().where(UserDao.Properties.UserId.eq(newUser.getUserId())).unique();
        } catch (Exception e) {
            Log.e("greendao", e.toString());
        }
        if (newUser != null && oldUser != null) {
            oldUser.setUserAvatar(newUser.getUserAvatar());
            oldUser.setEmail(newUser.getEmail());
            oldUser.setFollowersCount(newUser.getFollowersCount());
            oldUser.setFriendsCount(newUser.getFriendsCount());
            oldUser.setNimabiCount(newUser.getNimabiCount());
            oldUser.setUsername(newUser.getUsername());
            oldUser.setArticlesCount(newUser.getArticlesCount());
            oldUser.setNewArticlesAmount("0");
            mUserDao.insertOrReplace(oldUser);
        }
    }

    /**
     * Does nothing, and never calls the callback, unless hasLogin is true, because the check URL
     * is built from the stored login id.
     */
    public static void checkCookieEffectiveness(final Activity activity, final CheckCookieEffectivenessCallback callback) {
        if (hasLogin(activity)) {
            String userId = SharedPreferencesUtil.getLoginUserId(activity);
            String userEditUrl = BaoManApi.getUserEditUrl(userId);
            OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
            okHttpClient.newCall(new Request.Builder().url(userEditUrl).build())
                    .enqueue(new CookieCheckResponseCallback(activity, callback));
        }
    }

    /**
     * The login counts only when all three preference values are present; deleteLoginUser nulls
     * all three, so this is false afterwards.
     */
    public static boolean hasLogin(Context context) {
        return SharedPreferencesUtil.getLoginUserId(context) != null
                && SharedPreferencesUtil.getLoginUsername(context) != null
                && SharedPreferencesUtil.getLoginAvatar(context) != null;
    }

    /**
     * Besides clearing the stored identity, re-arms the lost-cookie dialog flag and empties the
     * shared client's cookie jar, so later requests carry no session.
     */
    public static void deleteLoginUser(Context context) {
        SharedPreferencesUtil.saveLoginUserId(context, null);
        SharedPreferencesUtil.saveLoginUsername(context, null);
        SharedPreferencesUtil.saveLoginAvatar(context, null);
        SharedPreferencesUtil.saveShowDialogIfCookieLoseEfficacy(context, true);
        ((PersistentCookieJar) MyApplication.getOkHttpClientInstance().cookieJar()).clear();
    }

    /**
     * Maps the JSON fields onto a User the same way UserInfoResponseCallback does, but returns
     * null when the id is the empty string.
     */
    public static User jsonToUser(String jsonStr) {
        Gson gson = new Gson();
        UserBean userBean = gson.fromJson(jsonStr, UserBean.class);
        User user = new User();
        user.setUserId(userBean.id);
        user.setUsername(userBean.login);
        user.setUserAvatar(userBean.avatar);
        user.setEmail(userBean.email);
        user.setArticlesCount(userBean.public_articles_count);
        user.setFollowersCount(userBean.followers_count);
        user.setFriendsCount(userBean.friends_count);
        user.setNimabiCount(userBean.salary);
        if (user.getUserId().equals("")) {
            user = null;
        }
        return user;
    }

    // Inserts a comma after every three digits, counted from the right
    public static String addComma(String s) {
        // Works on the reversed string so groups of three can be cut from the left. Example
        // "1234567": reversed "7654321" gives "765," then "432,", then at i=2 the remaining "1" is
        // appended; reversing "765,432,1" yields "1,234,567". For "123456" the loop leaves a
        // trailing comma ("654,321,"), removed below, giving "123,456"; an empty input returns "".
        String sFormat = "";
        StringBuilder stringBuilder = new StringBuilder(s);
        stringBuilder = stringBuilder.reverse();
        s = stringBuilder.toString();
        for (int i = 0; i < s.length(); i++) {
            if ((i * 3) + 3 > s.length()) {
                sFormat += s.substring(i * 3, s.length());
                break;
            }
            sFormat += s.substring(i * 3, (i * 3) + 3) + ",";
        }
        if (sFormat.endsWith(",")) {
            sFormat = sFormat.substring(0,
                    sFormat.length() - 1);
        }
        stringBuilder = new StringBuilder(sFormat);
        stringBuilder = stringBuilder.reverse();
        return stringBuilder.toString();
    }

    /**
     * failure's first argument is true only when the login page itself reported an error, as
     * opposed to network or token failures.
     */
    public interface LoginCallback {
        void success(LoginUser loginUser);

        void failure(boolean isPasswordWrong, String msg);
    }

    /**
     * Holds the credentials so the second, token request can reuse them once the session POST has
     * succeeded.
     */
    static class LoginResponseCallback implements Callback {
        private final LoginCallback callback;
        private final String username;
        private final String password;
        private final OkHttpClient client;
        private final Context context;

        LoginResponseCallback(LoginCallback callback, String username, String password, OkHttpClient client, Context context) {
            this.callback = callback;
            this.username = username;
            this.password = password;
            this.client = client;
            this.context = context;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            callback.failure(false, e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The session response is HTML; any text in the login form's warning box marks
            // rejected credentials. Spaces and the "×" character are stripped so only the message
            // text is left.
            Document document = Jsoup.parse(response.body().string());
            String errorString = document.body().select("div.row.login-form")
                    .select("div.alert-box.warning").text().replaceAll(" ", "").replaceAll("×", "");
            if (errorString != null && !errorString.equals("")) {
                callback.failure(true, errorString);
            } else {
                // No warning means the session was accepted, so the same credentials are exchanged
                // for an access token.
                RequestBody requestBody = new FormBody.Builder()
                        .add("x_auth_mode", "client_auth")
                        .add("username", username)
                        .add("password", password)
                        .add("client_id", "YOUR_CLIENT_ID")
                        .build();
                Request tokenRequest = new Request.Builder()
                        .url("https://api.ibaozou.com/oauth2/server/accesstoken")
                        .post(requestBody)
                        .build();
                final Response tokenResponse;
                try {
                    // A synchronous call is acceptable here because this method already runs on
                    // OkHttp's background thread.
                    tokenResponse = client.newCall(tokenRequest).execute();
                } catch (IOException e) {
                    callback.failure(false, e.toString());
                    return;
                }

                if (tokenResponse.isSuccessful()) {
                    Gson gson = new Gson();
                    LoginUser loginUser = gson.fromJson(tokenResponse.body().string(), LoginUser.class);
                    if (loginUser != null) {
                        // The numeric user_id is turned into a String; these three saved values
                        // are exactly what hasLogin checks.
                        SharedPreferencesUtil.saveLoginUserId(context, loginUser.user_id + "");
                        SharedPreferencesUtil.saveLoginUsername(context, loginUser.user_name);
                        SharedPreferencesUtil.saveLoginAvatar(context, loginUser.user_avatar);
                        callback.success(loginUser);
                    } else {
                        callback.failure(false, "获取用户信息失败");
                    }
                } else {
                    // The body is not read on this path, so the response is closed explicitly to
                    // release its connection.
                    tokenResponse.close();
                    callback.failure(false, "获取用户信息失败");
                }
            }
        }
    }

    public interface CheckCookieEffectivenessCallback {
        /**
         * Arguments are (false, null) when the request failed or the page was inconclusive, (true,
         * true) for a valid cookie and (true, false) for an invalid one.
         */
        void onCheckFinish(boolean isCheckSucceed, Boolean IsCookieEffective);
    }

    /**
     * Interprets the user edit page fetched with the stored cookies; every outcome is delivered
     * through a Runnable posted to the activity's UI thread.
     */
    static class CookieCheckResponseCallback implements Callback {

        private final Activity activity;
        private final CheckCookieEffectivenessCallback callback;

        CookieCheckResponseCallback(Activity activity, CheckCookieEffectivenessCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            activity.runOnUiThread(new CheckFailedRunnable(callback));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String userUrl = call.request().url().toString();
            Log.e("", "check cookie url:" + userUrl);
            Document document = Jsoup.parse(response.body().string());
            // Each ".clearfix" element inside "div.super-list" may hold a link; attr returns the
            // href of the first anchor found in it.
            Elements collections = document.select("div.super-list").select(".clearfix");
            for (Element collection : collections) {
                Elements as = collection.getElementsByTag("a");
                String href = as.attr("href");
                Log.e("", href);
                // The empty check matters because every string contains "", which would otherwise
                // mark any page as valid.
                if (!href.isEmpty() && userUrl.contains(href)) {
                    activity.runOnUiThread(new CookieValidRunnable(callback));
                    return;
                }
            }
            // A form on the page means the server asked for a new login
            Elements forms = document.select("form");
            // Getting here means no link matched the requested URL; a form means the session was
            // rejected, so the stored login is wiped before reporting.
            if (forms.size() > 0) {
                UserManager.deleteLoginUser(activity);
                activity.runOnUiThread(new CookieInvalidRunnable(callback));
            } else {
                activity.runOnUiThread(new CheckInconclusiveRunnable(callback));
            }
        }

        /**
         * Network failure: the check could not run.
         */
        class CheckFailedRunnable implements Runnable {
            private final CheckCookieEffectivenessCallback callback;

            CheckFailedRunnable(CheckCookieEffectivenessCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.onCheckFinish(false, null);
            }
        }

        /**
         * A link matching the requested URL was found, so the session still works.
         */
        class CookieValidRunnable implements Runnable {
            private final CheckCookieEffectivenessCallback callback;

            CookieValidRunnable(CheckCookieEffectivenessCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.onCheckFinish(true, true);
            }
        }

        /**
         * Posted after deleteLoginUser has already cleared preferences and cookies.
         */
        class CookieInvalidRunnable implements Runnable {
            private final CheckCookieEffectivenessCallback callback;

            CookieInvalidRunnable(CheckCookieEffectivenessCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.onCheckFinish(true, false);
            }
        }

        /**
         * Neither a matching link nor a form was found, so validity is unknown and reported like a
         * failed check.
         */
        class CheckInconclusiveRunnable implements Runnable {
            private final CheckCookieEffectivenessCallback callback;

            CheckInconclusiveRunnable(CheckCookieEffectivenessCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.onCheckFinish(false, null);
            }
        }
    }

    /**
     * Non-static so it can reach mActivity and the DAO helpers of the owning UserManager.
     */
    class UserInfoResponseCallback implements Callback {
        private final GetUserListener listener;

        UserInfoResponseCallback(GetUserListener listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            mActivity.runOnUiThread(new GetUserFailureRunnable(listener, e));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Log.e("", call.request().url().toString());
            String body = response.body().string();
            Log.e("", body);
            // Parse errors are only logged; a null result then takes the failure path below with a
            // fixed message.
            UserBean userResult = null;
            try {
                Gson gson = new Gson();
                userResult = gson.fromJson(body, UserBean.class);
            } catch (Exception e) {
                Log.e("", e.getMessage());
            }
            if (userResult == null) {
                mActivity.runOnUiThread(new GetUserFailureRunnable(listener, new IOException("无法解析的数据")));
                return;
            }
            User user = new User();
            user.setUserId(userResult.id);
            user.setUsername(userResult.login);
            user.setUserAvatar(userResult.avatar);
            user.setEmail(userResult.email);
            user.setArticlesCount(userResult.public_articles_count);
            user.setFollowersCount(userResult.followers_count);
            user.setFriendsCount(userResult.friends_count);
            user.setNimabiCount(userResult.salary);

            // The database refresh runs on the network thread before the UI is notified, so a
            // stored row is already current when onUserGot fires.
            if (userHasCollected(user.getUserId()))
                updateCollectedUser(user);
            mActivity.runOnUiThread(new GetUserSuccessRunnable(listener, user));
        }
        /**
         * Hands the built User to the listener on the UI thread.
         */
        class GetUserSuccessRunnable implements Runnable {
            private final GetUserListener listener;
            private final User user;

            GetUserSuccessRunnable(GetUserListener listener, User user) {
                this.listener = listener;
                this.user = user;
            }

            @Override
            public void run() {
                listener.onUserGot(user);
            }
        }

        /**
         * Passes the exception's toString text, so the listener's message includes the exception
         * class name.
         */
        class GetUserFailureRunnable implements Runnable {
            private final GetUserListener listener;
            private final IOException exception;

            GetUserFailureRunnable(GetUserListener listener, IOException exception) {
                this.listener = listener;
                this.exception = exception;
            }

            @Override
            public void run() {
                listener.onGetFailure(exception.toString());
            }
        }
    }

    /**
     * Receives a list of stored users in one call.
     */
    public interface LoadCollectionUserListener {
        void onLoaded(List<User> users);
    }
}
