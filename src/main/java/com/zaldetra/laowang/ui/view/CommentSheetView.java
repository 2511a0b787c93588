/*
 * Shows a comment thread in a sheet whose top bar fades between light and dark. Below the list is
 * a floating button, which trades places with a text input for writing a comment. The Builder
 * collects the activity, id, title, bottom inset and close listener, and the constructor finds the
 * child views and sets their starting states. The adapter and comment manager are created only in
 * onAttachedToWindow, so loading and paging need the view to be attached first. Expand and
 * collapse calls, the scroll listener and the animator end callbacks share a set of boolean flags
 * so that overlapping slide and fade animations don't undo each other. Sending hides the keyboard,
 * then animates a progress bar while the manager posts the text, and on success adds the new
 * comment to the adapter and resets the input.
 */
package com.zaldetra.laowang.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.CheckResult;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.manager.CommentManager;
import com.zaldetra.laowang.data.manager.UserManager;
import com.zaldetra.laowang.data.model.Comment;
import com.zaldetra.laowang.data.model.ThreadedComment;
import com.zaldetra.laowang.ui.activity.LoginActivity;
import com.zaldetra.laowang.ui.adapter.CommentAdapter;
import com.zaldetra.laowang.ui.adapter.animation.CommentAnimator;
import com.zaldetra.laowang.util.ImmUtil;
import com.zaldetra.laowang.util.Utils;
import com.zaldetra.laowang.util.VectorDrawableUtil;

import java.util.List;

/**
 * 动画说明：
 * 1.展开时：动画实现ToolBar变深色
 * 文字放大+右移
 * 关闭按钮放大
 * 2.关闭时：动画实现ToolBar变回浅色
 * 文字缩小+左移
 * 关闭按钮消失
 */
@SuppressLint("ViewConstructor")
public class CommentSheetView extends FrameLayout {

    /**
     * Used as the adapter and manager context, to start the login screen and to show the failure
     * toast.
     */
    protected Activity activity;
    /**
     * Passed unchanged to load, loadMore and sendComment.
     */
    protected String bmId;
    protected final RecyclerView rvComment;
    protected final FloatingActionButton fabComment;
    protected final View topBar;
    protected final TextView titleView;
    protected final ImageView btnClose;
    protected final View commentInput;
    protected final EditText etComment;
    protected final ProgressBar pbSendingComment;
    protected final ImageButton btnSendComment;
    protected String title;
    protected View.OnClickListener onCloseButtonClickListener;
    protected CommentAdapter adapter;
    protected CommentManager commentManager;
    /**
     * Kept so that a new expand or collapse can cancel the bar animation that is still running
     * before starting its own.
     */
    protected ValueAnimator topBarAnimator;
    protected float titleTextViewSp = 16;
    protected float toolbarTextViewSp = 18;
    /**
     * Set only by loadComments; the scroll listener won't page until it is true.
     */
    private boolean isStartLoadComments;
    /**
     * Added to the list's bottom padding, to the bottom margins of the FAB and the input, and to
     * the input's hidden offset, so that none of them sit under a bottom system bar.
     */
    private int windowInsetsBottom;
    /**
     * True from animateToLightTopBar until the top bar animator ends; while it is set,
     * hideCommentInput leaves the FAB hidden.
     */
    private boolean sheetViewIsCollapsing;
    private int lastVisibleItem;
    private int totalItemCount;
    /**
     * True only while the input's slide-down runs, so repeated downward scroll events don't
     * restart the hide.
     */
    private boolean commentInputIsHiding;
    /**
     * True only while the input's slide-up runs, so upward scroll events don't restart the show.
     */
    private boolean commentInputIsShowing;
    /**
     * Held false from a send click until the result arrives, so that scrolling down can't slide
     * the input away during a send.
     */
    private boolean commentInputCanHide = true;

    /**
     * Current top bar alpha from 0 to 255, written on every animator frame. It is the start value
     * of the next animateTopBar, so a reversal halfway through, say at 128, runs from 128 to 0
     * instead of jumping back to 255.
     */
    int animatedValue = 0;

    /**
     * Every child view is looked up before setTitle and the setup methods run, because those
     * methods use the views.
     */
    protected CommentSheetView(Builder builder) {
        super(builder.activity);
        View.inflate(getContext(), R.layout.comment_sheet_view, this);
        activity = builder.activity;
        bmId = builder.baoManId;
        windowInsetsBottom = builder.windowInsetBottom;
        onCloseButtonClickListener = builder.onCloseButtonClickListener;
        topBar = findViewById(R.id.comment_sheet_view_top_bar);
        btnClose = (ImageView) findViewById(R.id.btn_sheet_close);
        rvComment = (RecyclerView) findViewById(R.id.recyclerview_comment);
        // Bottom padding by the inset lets the last comment scroll clear of the system bar.
        rvComment.setPadding(0, 0, 0, builder.windowInsetBottom);
        titleView = (TextView) findViewById(R.id.title);
        fabComment = (FloatingActionButton) findViewById(R.id.fab_comment);
        commentInput = findViewById(R.id.comment_input);
        etComment = (EditText) findViewById(R.id.et_comment_input);
        btnSendComment = (ImageButton) findViewById(R.id.btn_send_comment);
        pbSendingComment = (ProgressBar) findViewById(R.id.progress_bar_sending_comment);

        setTitle(builder.title);
        setupCloseButton();
        setupFab();
        setupCommentInput();


        ViewCompat.setElevation(this, Utils.dpToPx(2));
    }

    /**
     * Resolves the string resource and hands it to the String overload.
     */
    public void setTitle(int title) {
        setTitle(getResources().getString(title));
    }

    /**
     * A null or empty title sets the TextView to GONE, so it takes no room; any other text shows
     * it.
     */
    public void setTitle(String title) {
        this.title = title;
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * The close button starts GONE at scale 0; animateTopBar makes it visible and scales it from
     * there.
     */
    private void setupCloseButton() {
        btnClose.setImageDrawable(VectorDrawableUtil.getDrawable(getContext(), R.drawable.ic_close));
        btnClose.setScaleX(0);
        btnClose.setScaleY(0);
        btnClose.setVisibility(GONE);
        btnClose.setOnClickListener(new CloseButtonClickListener());
    }

    /**
     * The bottom margin is raised by the inset. Scale 0 keeps the FAB unseen until showFab grows
     * it.
     */
    private void setupFab() {
        fabComment.setImageDrawable(VectorDrawableUtil.getDrawable(getContext(), R.drawable.ic_comment_light));
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fabComment.getLayoutParams();
        layoutParams.bottomMargin += windowInsetsBottom;
        fabComment.setLayoutParams(layoutParams);
        fabComment.setScaleX(0);
        fabComment.setScaleY(0);
        fabComment.post(new FabPostRunnable());
        fabComment.setOnClickListener(new FabClickListener());
    }

    /**
     * The input starts INVISIBLE. Its offset below the screen is set in a posted runnable because
     * its height is still 0 before layout.
     */
    private void setupCommentInput() {
        btnSendComment.setImageDrawable(VectorDrawableUtil.getDrawable(getContext(), R.drawable.ic_send));
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) commentInput.getLayoutParams();
        layoutParams.bottomMargin += windowInsetsBottom;
        commentInput.setLayoutParams(layoutParams);
        commentInput.setVisibility(View.INVISIBLE);
        commentInput.post(new CommentInputPostRunnable());
        btnSendComment.setOnClickListener(new SendClickListener());
    }

    /**
     * A new adapter and manager are made on each attach, and the manager is linked to the adapter
     * before the list uses it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        adapter = new SheetCommentAdapter(activity, getContext());
        commentManager = new SheetCommentManager(activity);
        adapter.setCommentManager(commentManager);
        rvComment.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvComment.setLayoutManager(layoutManager);
        rvComment.setAdapter(adapter);
        rvComment.setItemAnimator(new CommentAnimator());
        // setOnScrollListener replaces any listener set before, so only this paging and
        // input-toggling listener stays active.
        rvComment.setOnScrollListener(new CommentScrollListener(layoutManager));
    }


    /**
     * 是否开始加载评论
     */
    public boolean isStartLoadComments() {
        return isStartLoadComments;
    }

    /**
     * 开始加载
     */
    public void loadComments() {
        // Before attach, commentManager is null, so the call does nothing and isStartLoadComments
        // stays false.
        if (commentManager != null) {
            isStartLoadComments = true;
            commentManager.load(bmId);
        }
    }

    /**
     * Toolbar显示变成深色
     * 文字变大+右移 关闭按钮放大
     */
    public void animateToDarkTopBar() {
        // Goes to full alpha. With no draft text the FAB comes back; with a draft, the input
        // slides back up if it is hidden.
        animateTopBar(animatedValue, 255);
        if (TextUtils.isEmpty(etComment.getText().toString())) {
            showFab();
        } else {
            if (!TextUtils.isEmpty(etComment.getText().toString()) && commentInput.getVisibility() == View.INVISIBLE) {
                showCommentInput();
            }
        }
    }

    /**
     * Toolbar颜色退回浅色
     * 文字变小+左移，关闭按钮退回初始
     */
    public void animateToLightTopBar() {
        // While collapsing, hideCommentInput must not bring the FAB back. The top bar animator's
        // end callback clears this flag, so it is set after animateTopBar, whose cancel of a
        // running expand runs that callback.
        animateTopBar(animatedValue, 0);
        sheetViewIsCollapsing = true;
        if (commentInput.getVisibility() == View.INVISIBLE) {
            hideFab();
        } else {
            hideCommentInput();
        }
        // Dismisses the keyboard so it doesn't stay over a collapsed sheet.
        ImmUtil.hideInput(etComment);
    }

    /**
     * 变换color
     */
    private void animateTopBar(int oldValue, int newValue) {
        // Cancelling stops two animators from writing animatedValue and the bar colour at once.
        if (topBarAnimator != null && topBarAnimator.isRunning()) {
            topBarAnimator.cancel();
        }
        // The hardware layer lasts only during the fade; TopBarAnimatorListener sets
        // LAYER_TYPE_NONE when the animation ends.
        topBar.setLayerType(LAYER_TYPE_HARDWARE, null);//硬件加速
        int color = getResources().getColor(R.color.primary);
        final int textColor = Color.parseColor("#555555");
        // Ints from old to new over 400 ms; each frame sets the alpha of the bar colour and the
        // title colour.
        topBarAnimator = ValueAnimator.ofInt(oldValue, newValue);
        topBarAnimator.setDuration(400);
        topBarAnimator.addUpdateListener(new TopBarColorUpdateListener(color, textColor));
        topBarAnimator.addListener(new TopBarAnimatorListener());
        topBarAnimator.start();

        //title文字出场动画
        float titleScale = 1 + animatedValue / 255 * 0.5f;
        // End scale is 1.2 when expanding (255) and 1.0 when collapsing (0); the title also moves
        // right by 32 dp when expanding and back to 0 when collapsing.
        float titleEndScale = 1 + (float) newValue / 255f * 0.2f;
        float tranlationX = newValue != 0 ? Utils.dpToPx(32) : 0;
        titleView.animate().scaleXBy(titleScale).scaleYBy(titleScale)
                .scaleX(titleEndScale).scaleY(titleEndScale).translationX(tranlationX)
                .setDuration(400).start();

        //关闭按钮出场动画
        if (btnClose.getVisibility() == GONE) {
            btnClose.setVisibility(VISIBLE);
        }
        // Close button scale follows alpha: 255 gives 1, 0 gives 0.
        float closeScale = (float) animatedValue / 255;
        float closeEndScale = (float) newValue / 255;
        btnClose.animate().scaleXBy(closeScale).scaleYBy(closeScale)
                .scaleX(closeEndScale).scaleY(closeEndScale)
                .setDuration(400).start();
    }

    /**
     * FAB显示的动画
     */
    private void showFab() {
        // Cancelling a pending hide and clearing its listener stops FabHideListener from setting
        // the FAB to GONE after it has been shown again.
        fabComment.animate().cancel();
        fabComment.setVisibility(VISIBLE);
        fabComment.animate().scaleX(1).scaleY(1).setDuration(400).setListener(null).start();
    }

    /**
     * FAB消失的动画
     */
    private void hideFab() {
        // FabHideListener sets the FAB to GONE once the scale reaches 0, which removes it from
        // clicks.
        fabComment.animate().scaleX(0).scaleY(0).setDuration(400).setListener(new FabHideListener()).start();
    }

    /**
     * 结合着Fab，Fab消失的时候出现，Fab出场的时候消失
     */
    private void showCommentInput() {
        // The flag is set before the slide starts and cleared by CommentInputShowListener when it
        // ends.
        commentInputIsShowing = true;
        commentInput.setVisibility(View.VISIBLE);
        // Translation 0 is the resting place; the hidden offset was height plus inset.
        commentInput.animate().translationY(0).setDuration(300).setListener(new CommentInputShowListener()).start();
    }

    private void hideCommentInput() {
        // Slides down by height plus inset, the same offset the posted runnable uses. The end
        // listener makes the input INVISIBLE, which the other checks in this view compare against.
        commentInputIsHiding = true;
        commentInput.animate().
                translationY(commentInput.getHeight() + windowInsetsBottom)
                .setDuration(300).setListener(new CommentInputHideListener()).start();
        // The FAB comes back only when no draft remains and the sheet isn't collapsing.
        if (TextUtils.isEmpty(etComment.getText().toString())) {
            if (!sheetViewIsCollapsing) {
                showFab();
            }
        }
    }

    /**
     * 发表按钮进度条+动画
     */
    private void runSendCommentAnim() {
        // The send button slides right by its own width while the progress bar fades in at its
        // place.
        btnSendComment.animate().translationX(btnSendComment.getWidth()).setDuration(300).setListener(new SendAnimListener()).start();
        pbSendingComment.setVisibility(View.VISIBLE);
        pbSendingComment.setAlpha(0);
        pbSendingComment.animate().alpha(1).setDuration(300).start();
    }

    /**
     * 发表成功动画
     */
    private void runSendCommentSuccessAnim() {
        // The button takes the done icon, starts one height lower and slides up into place.
        btnSendComment.setImageDrawable(VectorDrawableUtil.getDrawable(getContext(), R.drawable.ic_done));
        btnSendComment.setTranslationX(0);
        btnSendComment.setTranslationY(btnSendComment.getHeight());
        pbSendingComment.setVisibility(View.GONE);
        btnSendComment.animate().translationY(0).setDuration(400).setListener(new SendSuccessAnimListener()).start();
    }

    /**
     * 发表失败动画
     */
    private void runSendCommentFailureAnim() {
        // Clearing the listener keeps an earlier send animation listener from running again when
        // the button slides back.
        pbSendingComment.setVisibility(View.GONE);
        btnSendComment.animate().translationX(0).setDuration(400).setListener(null).start();
    }

    private void addComments(List<Comment> comments, int page, List<ThreadedComment> threadedComments) {
        for (Comment cs : comments) {

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float density = getResources().getDisplayMetrics().density;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    //Toolbar关闭按钮
    class CloseButtonClickListener implements OnClickListener {
        @Override
        public void onClick(final View v) {
            // Dismisses the keyboard before passing the click to the listener given to the
            // Builder.
            ImmUtil.hideInput(etComment);
            onCloseButtonClickListener.onClick(v);
        }
    }

    class FabPostRunnable implements Runnable {
        @Override
        public void run() {

        }
    }

    class FabClickListener implements OnClickListener {
        @Override
        public void onClick(final View v) {
            // A user who is not logged in is sent to the login screen and the FAB stays. Otherwise
            // the FAB shrinks and the input slides up.
            if (!UserManager.hasLogin(activity)) {
                activity.startActivity(new Intent(activity, LoginActivity.class));
            } else {
                hideFab();
                showCommentInput();
            }
        }
    }

    //CommentInput初始化
    class CommentInputPostRunnable implements Runnable {

        @Override
        public void run() {
            // Height is known only after layout; moving by height plus inset puts the input fully
            // off screen.
            commentInput.setTranslationY(commentInput.getHeight() + windowInsetsBottom);
        }
    }

    //发表按钮
    class SendClickListener implements OnClickListener {
        @Override
        public void onClick(final View v) {
            // Empty text is ignored. A non-empty text stops scroll-hiding, closes the keyboard,
            // then waits 200 ms before the animation and request start.
            if (!TextUtils.isEmpty(etComment.getText().toString())) {
                commentInputCanHide = false;
                ImmUtil.hideInput(etComment);
                new Handler().postDelayed(new SendCommentRunnable(), 200);
            }
        }

        class SendCommentRunnable implements Runnable {
            @Override
            public void run() {
                runSendCommentAnim();
                // The text is read when the delayed runnable runs, not at the click; the null
                // argument is sent in place of a parent comment.
                commentManager.sendComment(bmId, null, etComment.getText().toString(), new SendCommentResultCallback());
            }

            class SendCommentResultCallback implements CommentManager.SendCommentCallback {

                @Override
                public void onSendSuccsess(ThreadedComment comment) {
                    // Restores scroll-hiding, then waits 300 ms before the success animation and
                    // the list update.
                    commentInputCanHide = true;
                    ImmUtil.hideInput(etComment);
                    new Handler().postDelayed(new SendSuccessRunnable(comment), 300);

                }

                @Override
                public void onSendFailure(String msg) {
                    // On failure the button slides back and the draft text stays in the field.
                    commentInputCanHide = true;
                    runSendCommentFailureAnim();
                    Toast.makeText(activity, "评论失败", Toast.LENGTH_SHORT).show();
                }

                class SendSuccessRunnable implements Runnable {
                    private final ThreadedComment threadedComment;

                    SendSuccessRunnable(ThreadedComment threadedComment) {
                        this.threadedComment = threadedComment;
                    }

                    @Override
                    public void run() {
                        runSendCommentSuccessAnim();
                        adapter.addMyComment(threadedComment);
                        // Scrolls the list to the first position once the new comment has been
                        // handed to the adapter.
                        rvComment.scrollToPosition(0);
                    }
                }
            }
        }
    }

    //adapter

    class SheetCommentAdapter extends CommentAdapter {

        /**
         * Overrides hideImm so that the adapter can dismiss the keyboard of this sheet's input
         * field.
         */
        SheetCommentAdapter(Activity activity, Context context) {
            super(activity, context);
        }

        @Override
        public void hideImm() {
            ImmUtil.hideInput(etComment);
        }
    }

    //commentmanager
    class SheetCommentManager extends CommentManager {


        SheetCommentManager(Activity activity) {
            super(activity);
        }

        /**
         * A first page replaces the adapter list; the later callbacks append pages, insert
         * replies, or stop paging on failure.
         */
        @Override
        public void onLoaded(List<ThreadedComment> comments, int total, boolean hasMore) {
            adapter.updateList(comments, hasMore);
        }

        @Override
        public void onLoadedMore(List<ThreadedComment> comments, boolean hasMore) {
            adapter.addComments(comments, hasMore);
        }

        @Override
        public void onChildrenLoaded(List<ThreadedComment> comments, int total) {
            adapter.addSubComments(comments, total);
        }

        @Override
        public void onLoadFaliure(String msg) {
            // Marks no further pages, so the adapter stops offering more after a failed load.
            adapter.setHasMore(false);
        }
    }

    //recyclerView的滚动监听器
    class CommentScrollListener extends RecyclerView.OnScrollListener {
        private final LinearLayoutManager linearLayoutManager;

        CommentScrollListener(LinearLayoutManager linearLayoutManager) {
            this.linearLayoutManager = linearLayoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // A negative dy scrolls toward the top. The input comes back only when a draft exists,
            // the input isn't visible, and a show isn't already running.
            if (dy < 0) {
                if (!CommentSheetView.this.commentInputIsShowing
                        && CommentSheetView.this.commentInput.getVisibility() != View.VISIBLE
                        && !TextUtils.isEmpty(CommentSheetView.this.etComment.getText().toString())) {
                    showCommentInput();
                }
            } else if (CommentSheetView.this.commentInputCanHide) {
                // A positive dy hides the input when hiding is allowed, the input is showing, and
                // no hide is running.
                if (dy > 0) {
                    if (CommentSheetView.this.commentInput.getVisibility() != View.INVISIBLE
                            && !CommentSheetView.this.commentInputIsHiding) {
                        hideCommentInput();
                    }
                }
            }

            //加载更多
            totalItemCount = linearLayoutManager.getItemCount();
            lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            // onScrolled fires many times per gesture. The isLoading check keeps loadMore from
            // being requested more than once per page, and no page follows before the first load.
            if (isStartLoadComments && !CommentSheetView.this.commentManager.isLoading() && totalItemCount - 1 == lastVisibleItem) {

                commentManager.loadMore(bmId);
            }
        }
    }

    //top bar color变化的监听器
    class TopBarColorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private final int color;
        private final int textColor;

        public TopBarColorUpdateListener(int color, int textColor) {
            this.color = color;
            this.textColor = textColor;
        }

        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            // The bar alpha follows the animated value, while the title alpha never drops below
            // 200, so at value 100 the title is still drawn at 200.
            animatedValue = (int) animation.getAnimatedValue();
            CommentSheetView.this.topBar.setBackgroundColor(ColorUtils.setAlphaComponent(color, animatedValue));
            CommentSheetView.this.titleView.setTextColor(ColorUtils.setAlphaComponent(textColor,
                    animatedValue < 200 ? 200 : animatedValue));
        }
    }

    class TopBarAnimatorListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(final Animator animation) {
            // Android also calls onAnimationEnd after a cancel, so the collapsing flag and the
            // layer are reset even when the bar animation is cut short.
            CommentSheetView.this.sheetViewIsCollapsing = false;
            CommentSheetView.this.topBar.setLayerType(LAYER_TYPE_NONE, null);
            if (animatedValue == 0) {
            }
        }
    }

    class FabHideListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(final Animator animation) {
            // GONE comes only after the shrink ends, so the button is seen scaling out first.
            CommentSheetView.this.fabComment.setVisibility(View.GONE);
        }
    }

    class CommentInputShowListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(final Animator animation) {
            CommentSheetView.this.commentInputIsShowing = false;
        }
    }

    class CommentInputHideListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(final Animator animation) {
            // INVISIBLE rather than GONE, because animateToDarkTopBar, animateToLightTopBar and
            // the scroll listener test for INVISIBLE.
            CommentSheetView.this.commentInput.setVisibility(View.INVISIBLE);
            CommentSheetView.this.commentInputIsHiding = false;
        }
    }

    class SendAnimListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(final Animator animation) {


        }
    }

    class SendSuccessAnimListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(final Animator animation) {
            // Clears the draft once the done icon is in place, then after 400 ms brings back the
            // send icon and hides the input; with the text now empty, the FAB returns unless the
            // sheet is collapsing.
            etComment.setText("");
            btnSendComment.postDelayed(new ResetSendButtonRunnable(), 400);
        }

        //发送按钮初始化
        class ResetSendButtonRunnable implements Runnable {
            @Override
            public void run() {
                btnSendComment.setImageDrawable(VectorDrawableUtil.getDrawable(getContext(), R.drawable.ic_send));
                hideCommentInput();
            }
        }
    }

    /**
     * Fields are package-private and read directly by the constructor. The defaults are a null
     * title, which hides the title view, and an inset of 0.
     */
    public static class Builder {
        String title = null;
        String baoManId;
        View.OnClickListener onCloseButtonClickListener;
        Activity activity;
        int windowInsetBottom;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Resolves the string through the activity because no view exists yet.
         */
        public Builder setTitle(int title) {
            return setTitle(activity.getString(title));
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setWindowInsetBottom(int inset) {
            this.windowInsetBottom = inset;
            return this;
        }

        public Builder setBaoManId(String baoManId) {
            this.baoManId = baoManId;
            return this;
        }

        public Builder setOnCloseButtonListener(View.OnClickListener closeButtonClickListener) {
            this.onCloseButtonClickListener = closeButtonClickListener;
            return this;
        }


        /**
         * Each call inflates and returns a new view, which the caller must add to a parent.
         */
        @CheckResult
        public CommentSheetView create() {
            return new CommentSheetView(this);
        }
    }

}
