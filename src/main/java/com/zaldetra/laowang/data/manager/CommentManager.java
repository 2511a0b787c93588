/*
 * Fetches, posts and upvotes article comments over HTTP through the shared OkHttp client, handing
 * results to subclasses and listeners on the activity's UI thread. Loading goes through
 * loadThreadedComments, which picks a paged article URL or a sub-comment URL and enqueues a
 * CommentLoadCallback. That callback parses the JSON with Gson, wraps each Comment in a
 * ThreadedComment and posts a runnable that calls onLoaded, onLoadedMore or onChildrenLoaded. The
 * page counters and the isLoading flag are shared between the network callbacks and those UI
 * runnables. sendComment and upvoteOrCancel each enqueue a POST whose callback reports back
 * through SendCommentCallback or UpvoteListener.
 */
package com.zaldetra.laowang.data.manager;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.data.api.BaoManApi;
import com.zaldetra.laowang.data.model.Comment;
import com.zaldetra.laowang.data.model.CommentPage;
import com.zaldetra.laowang.data.model.SubCommentPage;
import com.zaldetra.laowang.data.model.ThreadedComment;
import com.zaldetra.laowang.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This class encapsulate the API about comment, so we can easily fetch and send comments.
 */
public abstract class CommentManager {

    /**
     * Used both to post results onto the UI thread and as the context for reading the stored login
     * details.
     */
    private Activity activity;
    /**
     * Last page appended by loadMore; only LoadResultRunnable increments it, so an empty or failed
     * load-more leaves it unchanged and the next loadMore asks for the same page again.
     */
    private int currentPage = 1;
    /**
     * pageCount and commentCount are written on the OkHttp thread from top-level page JSON and
     * read later by LoadResultRunnable; child loads never change them.
     */
    private int pageCount;
    private int commentCount;

    /**
     * Set at the start of every load and cleared by the result runnables or by onFailure; sending
     * and upvoting do not touch it.
     */
    private boolean isLoading = false;

    public CommentManager(Activity activity) {
        this.activity = activity;
    }

    public void load(String bmId){
        // Arguments are id, isLoadMore, isChild, depth, page and the insert position; a first load
        // always requests page 1 at depth 0.
        loadThreadedComments(bmId, false,false,0,1, 0);
    }

    public void loadMore(String bmId) {
        loadThreadedComments(bmId, true,false,0, currentPage + 1, 0);
    }

    /**
     * The page value 0 is never used here, because the sub-comment URL has no page parameter; pos
     * is passed through unchanged to onChildrenLoaded.
     */
    public void loadChildren(int pos, String commentId, int depth) {
        loadThreadedComments(commentId, false,true,depth,0, pos);
    }

    public boolean isLoading() {
        return isLoading;
    }

    private void loadThreadedComments(String id, boolean isLoadMore, boolean isChild, final int depth, final int page, final int loadChildrenFromPos) {
        isLoading = true;
        // A new list is made for each request and filled by the callback, so results from
        // concurrent loads never mix.
        final List<ThreadedComment> tComments = new ArrayList<>();
        // Child loads use the sub_comments endpoint keyed by the comment id; all other loads use
        // the article's new_mobile_comments endpoint with the page as a query parameter.
        String url = isChild
                ? "http://m.baozou.com/api/v1/comments/" + id + "/sub_comments"
                : "http://m.baozoumanhua.com/api/v1/articles/" + id + "/new_mobile_comments?page=" + page;

        Request request = new Request.Builder()
                .url(url)
                .build();
        MyApplication.getOkHttpClientInstance().newCall(request)
        .enqueue(new CommentLoadCallback(isChild, page, tComments, depth, isLoadMore, loadChildrenFromPos));
    }

    public void sendComment(String bmId, String parentCommentId, final String content,final SendCommentCallback sendCallback){
        FormBody formBody = new FormBody.Builder()
                .add("comment[article_id]", bmId)
                .add("comment[parent_id]", parentCommentId != null ? parentCommentId : "")
                .add("from_wap", "1")
                .add("comment[content]", content)
                .build();

        Request request = new Request.Builder()
                .url("http://m.baozoumanhua.com/articles/" + bmId + "/comments.mobile")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Connection", "keep-alive")
                .post(formBody)
                .build();
        // bmId and content travel with the callback, because the posted comment is rebuilt locally
        // instead of being read from the reply.
        MyApplication.getOkHttpClientInstance().newCall(request).enqueue(new SendCommentRequestCallback(sendCallback, bmId, content));
    }

    public void upvoteOrCancel(boolean isUpvote, String bmId, String commentId, final UpvoteListener listener){
        Request request;
        // Upvote and cancel are both POSTs with an empty form body; only the URL chosen by
        // isUpvote differs.
        FormBody formBody = new FormBody.Builder().build();
        request = new Request.Builder()
                .url(isUpvote ? BaoManApi.getUpvoteCommentUrl(bmId, commentId) : BaoManApi.getCancelUpvoteCommentUrl(bmId, commentId))
                .post(formBody)
                .build();
        MyApplication.getOkHttpClientInstance().newCall(request).enqueue(new UpvoteCallback(listener));
    }

    /**
     * onLoadFaliure is invoked directly on the OkHttp callback thread, while the other three are
     * invoked from runnables on the UI thread.
     */
    public abstract void onChildrenLoaded(List<ThreadedComment> tComments, int loadChildrenFromPos);
    public abstract void onLoaded(List<ThreadedComment> tComments, int commentCount, boolean hasMorePage);
    public abstract void onLoadedMore(List<ThreadedComment> tComments, boolean hasMorePage);
    public abstract void onLoadFaliure(String msg);

    /**
     * Both methods are called on the UI thread through runOnUiThread.
     */
    public interface SendCommentCallback {
        void onSendSuccsess(ThreadedComment tComment);
        void onSendFailure(String message);
    }

    public interface UpvoteListener {
        void onUpvoteSuccess();
        void onUpvoteFailure();
    }

    //Inner Class to do the call request
    class SendCommentRequestCallback implements Callback {

        final private SendCommentCallback sendCallback;
        final private String bmId, content;
        public SendCommentRequestCallback(SendCommentCallback sendCallback, String bmId, String content) {
            this.sendCallback = sendCallback;
            this.bmId = bmId;
            this.content = content;
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            activity.runOnUiThread(new SendFailureRunnable(sendCallback, e));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is closed before the status check because its content is never read; on
            // success the comment is built from the values sent.
            response.body().close();
            if (!response.isSuccessful()) {
                // A non-2xx reply becomes an IOException whose message is the code and reason
                // phrase, for example "404 Not Found".
                activity.runOnUiThread(new SendFailureRunnable(sendCallback, new IOException(response.code() + " " + response.message())));
                return;
            }

            // The local copy has id -1 and no children or rating, and it is attributed to the
            // logged-in user from shared preferences.
            final Comment comment = new Comment();
            comment.anonymous = false;
            // bmId and the stored login user id must both be numeric; otherwise
            // NumberFormatException is thrown on the callback thread and neither send callback
            // runs.
            comment.article_id = Integer.parseInt(bmId);
            comment.children_length = 0;
            comment.content = content;
            comment.has_children = false;
            comment.has_rated = false;
            comment.id = -1;
            comment.pos = 0;
            comment.user_avatar = SharedPreferencesUtil.getLoginAvatar(activity);
            comment.user_id = Integer.parseInt(SharedPreferencesUtil.getLoginUserId(activity));
            comment.user_login = SharedPreferencesUtil.getLoginUsername(activity);
            // Wrapped at depth 0 with the own-comment flag set, since the current user is the
            // author.
            final ThreadedComment tComment = new ThreadedComment(0, comment, true);
            activity.runOnUiThread(new SendSuccessRunnable(sendCallback, tComment));
        }
        class SendSuccessRunnable implements Runnable{
            final private SendCommentCallback sendCallback;
            final private ThreadedComment tComment;


            public SendSuccessRunnable(SendCommentCallback sendCallback, ThreadedComment tComment) {
                this.sendCallback = sendCallback;
                this.tComment = tComment;
            }

            @Override
            public void run() {
                sendCallback.onSendSuccsess(tComment);
            }
        }

        class SendFailureRunnable implements Runnable{
            final private SendCommentCallback sendCallback;
            final private IOException exception;

            public SendFailureRunnable(SendCommentCallback sendCallback, IOException exception) {
                this.sendCallback = sendCallback;
                this.exception = exception;
            }

            @Override
            public void run() {
                sendCallback.onSendFailure(exception.getMessage());
            }
        }
    }

    class UpvoteCallback implements Callback{

        final private UpvoteListener listener;

        public UpvoteCallback(UpvoteListener listener){
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
                Log.e("okhttp", "up bao man failure!" + call.request().url().toString() + " " + e.getMessage());
                // A null listener means failures are only logged.
                if (listener != null) activity.runOnUiThread(new UpvoteFailureRunnable(listener));
        }

        @Override
        public void onResponse(final Call call, Response response) throws IOException {
                // Any HTTP response, including error statuses, is reported as success; string()
                // reads the whole body, which also closes it.
                Log.e("okhttp", "up response : " + response.body().string());
                if (listener != null) activity.runOnUiThread(new UpvoteSuccessRunnable(listener));
        }

        class UpvoteSuccessRunnable implements Runnable{
            final private UpvoteListener listener;

            public UpvoteSuccessRunnable(UpvoteListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                listener.onUpvoteSuccess();
            }
        }

        class UpvoteFailureRunnable implements Runnable{
            final private UpvoteListener listener;

            public UpvoteFailureRunnable(UpvoteListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                listener.onUpvoteFailure();
            }
        }
    }

    class CommentLoadCallback implements Callback {
        private final boolean isChild;
        private final int page;
        private final List<ThreadedComment> tComments;
        private final int depth;
        private final boolean isLoadMore;
        private final int loadChildrenFromPos;

        public CommentLoadCallback(boolean isChild, int page, List<ThreadedComment> tComments, int depth, boolean isLoadMore, int loadChildrenFromPos) {
            this.isChild = isChild;
            this.page = page;
            this.tComments = tComments;
            this.depth = depth;
            this.isLoadMore = isLoadMore;
            this.loadChildrenFromPos = loadChildrenFromPos;
        }

        @Override
        public void onFailure(Call call, IOException e) {
                // The failure callback runs before isLoading is cleared and off the UI thread.
                onLoadFaliure(e.getMessage());
                isLoading = false;
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            int userId;
            try{
                // A stored login id that is not a number maps to -1, so no comment is marked as
                // the user's own unless its user_id is also -1.
                userId = Integer.parseInt(SharedPreferencesUtil.getLoginUserId(activity));
            }catch (NumberFormatException e) {
                userId = -1;
            }

            List<Comment> comments = null;
            // A JsonSyntaxException is only logged, leaving comments null, so malformed JSON takes
            // the same path as an empty result.
            try{
                if (isChild) {
                    comments = (new Gson().fromJson(response.body().string(), SubCommentPage.class)).sub_comments;
                } else {
                    CommentPage commentPage = new Gson().fromJson(response.body().string(), CommentPage.class);
                    // Only top-level pages carry totals; these are read later when deciding
                    // whether more pages remain.
                    pageCount = commentPage.total_pages;
                    commentCount = commentPage.total_count;
                    comments = commentPage.comments;
                }
            } catch (JsonSyntaxException e) {
                Log.e("Gson", "gson error when get comment");
            }

            // Null or empty results still go through the UI thread so that isLoading is cleared.
            if(comments == null || comments.size() == 0){
                activity.runOnUiThread(new EmptyResultRunnable());
                return;
            }

            for (Comment comment : comments){
                // The third argument is true when the comment's user_id equals the logged-in user
                // id.
                tComments.add(new ThreadedComment(depth, comment, comment.user_id == userId));

            }

            // Always true at this point, because an empty comment list has already returned.
            if (tComments.size() > 0) {
                activity.runOnUiThread(new LoadResultRunnable(isChild, isLoadMore, tComments, page, loadChildrenFromPos));
            }
        }

        /**
         * An empty child load reports an empty list, and an empty first page reports a count of 0
         * with no more pages; an empty load-more page fires no callback and only clears isLoading.
         */
        class EmptyResultRunnable implements Runnable {

            @Override
            public void run() {
                isLoading = false;
                if (isChild) {
                    onChildrenLoaded(tComments, loadChildrenFromPos);
                } else if (page == 1) {
                    onLoaded(tComments, 0, false);
                }
            }
        }

        /**
         * Holds its own copies of the outer callback's values, so it reads exactly what was
         * captured when it was posted.
         */
        class LoadResultRunnable implements Runnable {

            private final boolean isChild;
            private final boolean isLoadMore;
            private final List<ThreadedComment> tComments;
            private final int page;
            private final int loadChildrenFromPos;

            public LoadResultRunnable(boolean isChild, boolean isLoadMore, List<ThreadedComment> tComments, int page, int loadChildrenFromPos) {
                this.isChild = isChild;
                this.isLoadMore = isLoadMore;
                this.tComments = tComments;
                this.page = page;
                this.loadChildrenFromPos = loadChildrenFromPos;
            }

            @Override
            public void run() {
                isLoading = false;
                if (!isChild) {
                    if (isLoadMore) {
                        // More pages remain while page differs from pageCount; with pageCount 3,
                        // page 2 gives true and page 3 gives false. currentPage advances only
                        // after the callback returns.
                        onLoadedMore(tComments, page != pageCount);
                        currentPage += 1;
                    } else {
                        onLoaded(tComments, commentCount, page != pageCount);
                    }
                } else {
                    onChildrenLoaded(tComments, loadChildrenFromPos);
                }
            }
        }
    }
}
