/*
 * Drives a RecyclerView that shows threaded comments as one flat list, with a trailing row for
 * loading or "no more", plus at most one reply row placed directly under a tapped comment. The
 * shared field expandedCommentPosition decides the layout: -1 means there is no reply row, and any
 * other value is the adapter position of the comment that owns it. Row count, view types and every
 * conversion between adapter position and list index depend on that field. Tapping a comment opens
 * the reply row and asks CommentManager to load its children, which addSubComments inserts below
 * it; tapping an expanded parent removes its deeper descendants. From the reply row the user can
 * send a reply or toggle an upvote through CommentManager, and a sent reply is added locally in
 * place of that row.
 */
package com.zaldetra.laowang.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.manager.CommentManager;
import com.zaldetra.laowang.data.manager.UserManager;
import com.zaldetra.laowang.data.model.Comment;
import com.zaldetra.laowang.data.model.ThreadedComment;
import com.zaldetra.laowang.ui.activity.UserProfileActivity;
import com.zaldetra.laowang.ui.drawable.ThreadedCommentDrawable;
import com.zaldetra.laowang.util.NetworkUtil;
import com.zaldetra.laowang.util.SharedPreferencesUtil;
import com.zaldetra.laowang.util.Utils;
import com.zaldetra.laowang.util.VectorDrawableUtil;
import com.zaldetra.laowang.ui.glide.GlideCircleTransform;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract only because of hideImm. Subclasses supply it, and it is called before the reply row
 * closes and before a reply is sent.
 */
public abstract class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view type values are also used as change payloads. A payload of 1 or 2 tells
     * bindComment to leave the row's content as it is.
     */
    private static final int ITEM_COMMENT = 0;
    private static final int ITEM_COMMENT_REPLY = 1;
    private static final int ITEM_LOADING = 2;

    /**
     * This translucent colour is for other users' names. The opaque colour below is used when
     * ThreadedComment.isMyComment is set.
     */
    private static int authorTextColorNotMe = Color.argb(0xaa, 0x00, 0x00, 0x00);
    private static int authorTextColorMe = Color.argb(0xff, 0x00, 0x96, 0x88);

    private Context context;
    private Activity activity;
    /**
     * Holds only real comments, in display order, each with its own depth. The reply row and the
     * loading row are never stored here, so adapter positions must be mapped before indexing.
     */
    private List<ThreadedComment> comments = new ArrayList<>();
    /**
     * Read by bindLoadingItem to choose between the spinner and the "no more" text.
     */
    private boolean hasMore = true;

    /**
     * Holds -1 when no reply row is shown. Otherwise it is the adapter position of the comment
     * whose reply row sits at the next position.
     */
    private int expandedCommentPosition = -1;
    private CommentManager commentManager;
    /**
     * Written by ReplyFocusChangeListener on every focus change of the reply box.
     */
    private boolean replyToCommentFocused;
    /**
     * Set when a child load is posted, and cleared by addSubComments when the children arrive.
     */
    private boolean isLoadingSunComments = false;

    /**
     * context is used for Glide, drawables and preferences; activity is used only to open the
     * profile screen.
     */
    public CommentAdapter(Activity activity,Context context) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // One extra row for the loading item, and one more when a reply row is open. For example,
        // 10 comments with a reply row give 12 rows.
        return isCommentExpanded() ? comments.size() + 1 + 1 : comments.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 10 comments and expandedCommentPosition 3: position 4 is the reply row,
        // position 11 is the loading row, and the rest are comments.
        if (isCommentExpanded()) {
            if (position == comments.size() + 1) {
                return ITEM_LOADING;
            } else if (position == expandedCommentPosition + 1) {
                return ITEM_COMMENT_REPLY;
            }
            return ITEM_COMMENT;
        } else {
            if (position == comments.size()) {
                return ITEM_LOADING;
            }
            return ITEM_COMMENT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_COMMENT:
                return createCommentHolder(parent);
            case ITEM_COMMENT_REPLY:
                return createCommentReply(parent);
            case ITEM_LOADING:
                // The loading row is built inline; only comment and reply rows get click
                // listeners.
                return new ProgressHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progressbar, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is worked out again from the position, so the holder casts below depend on
        // getItemViewType and onCreateViewHolder agreeing.
        switch (getItemViewType(position)) {
            case ITEM_COMMENT:
                bindComment((CommentHolder) holder, null);
                break;
            case ITEM_COMMENT_REPLY:
                bindCommentReply((CommentReplyHolder) holder);
                break;
            case ITEM_LOADING:
                bindLoadingItem((ProgressHolder) holder);
                break;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Only comment rows look at payloads. The other rows always do a full bind.
        switch (getItemViewType(position)) {
            case ITEM_COMMENT:
                bindComment((CommentHolder) holder, payloads);
                break;
            case ITEM_COMMENT_REPLY:
            case ITEM_LOADING:
            default:
                onBindViewHolder(holder, position);
                break;

        }
    }

    private CommentHolder createCommentHolder(ViewGroup parent) {
        CommentHolder commentHolder =
                new CommentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false));


        // Each listener keeps the holder and reads its adapter position at click time, so a
        // recycled holder still acts on the row it currently shows.
        commentHolder.ivAvatar.setOnClickListener(new AvatarClickListener(commentHolder));

        commentHolder.itemView.setOnClickListener(new CommentClickListener(commentHolder));
        return commentHolder;
    }

    private CommentReplyHolder createCommentReply(ViewGroup parent){
        CommentReplyHolder holder = new CommentReplyHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reply_comment, parent, false));
        // The reply row's buttons act on the comment above it, which they find through the
        // position mapping rather than by keeping it.
        holder.btnUpvote.setOnClickListener(new UpvoteClickListener(holder));
        holder.btnSendComment.setOnClickListener(new SendClickListener(holder));
        holder.etComment.setOnFocusChangeListener(new ReplyFocusChangeListener(holder));
        return holder;
    }

    private void bindComment(final CommentHolder holder, List<Object> payloads) {

        long now = System.currentTimeMillis();
        // A full bind happens unless the payloads include 1 or 2, which mark changes that concern
        // only the reply row. The timing log below runs either way.
        if (payloads == null || payloads.isEmpty() || !payloads.contains(new Integer(2)) && !payloads.contains(new Integer(1))) {
            ThreadedComment comment = getComment(holder.getAdapterPosition());

            // The count text is the upvote count, a one-character label, the reply count and a
            // second label. For example, pos 12 and children_length 3 give four characters of
            // digits and labels with the labels at index 2 and 4.
            String commentUp = comment.comment.pos + "\u8D5E" + comment.comment.children_length + "\u56DE";
            SpannableString span = new SpannableString(commentUp);

            // These digit lengths give the span bounds. For pos 12 and children_length 3, upLength
            // is 2 and commentLength is 1, so the spans cover [0,2) and [3,4).
            int upLength = (comment.comment.pos + "").length();
            int commentLength = (comment.comment.children_length + "").length();

            int color1 = Color.parseColor("#99000000");
            span.setSpan(new ForegroundColorSpan(color1), 0, upLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            int color2 = Color.parseColor("#99000000");
            // The +1 skips the first label, so only the second number is coloured.
            span.setSpan(new ForegroundColorSpan(color2), upLength + 1, upLength + 1 + commentLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            span.setSpan(new RelativeSizeSpan(1.2f), 0, upLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            span.setSpan(new RelativeSizeSpan(1.2f), upLength + 1, upLength + 1 + commentLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            holder.tvAuthor.setTextColor(comment.isMyComment ? authorTextColorMe : authorTextColorNotMe);
            holder.tvAuthor.setText(comment.comment.user_login);
            holder.tvUp.setText(span);
            holder.tvComment.setText(comment.comment.content);
            // The drawable is built from the comment's depth and two 4 dp measures, so deeper
            // replies are drawn with more nesting.
            holder.threadDepth.setImageDrawable(new ThreadedCommentDrawable(Utils.dpToPx(4), Utils.dpToPx(4), comment.depth));

            // The avatar is cropped to a circle and shows a placeholder while loading. Its source
            // image is cached on disk.
            Glide.with(context).load(comment.comment.user_avatar)
                    .dontAnimate()
                    .placeholder(R.drawable.img_circle_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .transform(new GlideCircleTransform(context)).into(holder.ivAvatar);
            if (!TextUtils.isEmpty(comment.comment.attachment)) {
                holder.ivCommentPic.setVisibility(View.VISIBLE);

                // The picture first takes a square of half the screen width. CommentPicTarget then
                // corrects the height to the image's aspect ratio once it loads.
                final int width = Utils.getScreenWidth(context) / 2;
                ViewGroup.LayoutParams layoutParams = holder.ivCommentPic.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = width;
                holder.ivCommentPic.setLayoutParams(layoutParams);
                // Attachments are not cached on disk.
                Glide.with(context).load(comment.comment.attachment).diskCacheStrategy(DiskCacheStrategy.NONE).into(new CommentPicTarget(holder.ivCommentPic, width, holder));
            } else {
                holder.ivCommentPic.setVisibility(View.GONE);
            }
        }
        long then = System.currentTimeMillis();
        // Logs how long each bind took, including skipped ones.
        Log.e("","bind comment 耗时:" + (then - now) + "ms");
    }

    private void bindCommentReply(CommentReplyHolder holder) {
        // The reply row sits one past its comment. Position-1 equals expandedCommentPosition,
        // which maps to the same list index.
        ThreadedComment comment = getComment(holder.getAdapterPosition() - 1);
        // The red icon and the activated state both follow has_rated. Icons go on top so the count
        // text sits under the icon.
        holder.btnUpvote.setCompoundDrawablesWithIntrinsicBounds(null, comment.comment.has_rated ?
                VectorDrawableUtil.getDrawable(context, R.drawable.ic_upvote_red) : VectorDrawableUtil.getDrawable(context, R.drawable.ic_upvote), null, null);
        holder.btnUpvote.setText(String.valueOf(comment.comment.pos));
        holder.btnUpvote.setActivated(comment.comment.has_rated);
        holder.btnSendComment.setImageDrawable(VectorDrawableUtil.getDrawable(context, R.drawable.ic_send));
    }

    private void bindLoadingItem(ProgressHolder holder) {
        // hasMore true shows the spinner; false shows the "no more" text instead.
        if (hasMore) {
            holder.progressBr.setVisibility(View.VISIBLE);
            holder.tvNoMore.setVisibility(View.GONE);
        } else {
            holder.progressBr.setVisibility(View.GONE);
            holder.tvNoMore.setVisibility(View.VISIBLE);
        }
    }

    public abstract void hideImm();

    /**
     * The reply row is notified at its current position before the field resets. After the reset,
     * getItemCount and the mapping already act as if the row were gone.
     */
    private void collapseExpandedComment() {
        if (isCommentExpanded()) {
            hideImm();
            // Payload 2 goes to the reply row just before it is removed. If the position maps to a
            // comment row, bindComment skips rebinding it.
            notifyItemChanged(expandedCommentPosition + 1, new Integer(2));
            notifyItemRemoved(expandedCommentPosition + 1);
            expandedCommentPosition = -1;
        }
    }

    private boolean isCommentExpanded() {
        return expandedCommentPosition != -1;
    }

    /**
     * 通过adapter的位置获取对应的评论
     */
    private ThreadedComment getComment(int adapterPosition) {
        return comments.get(adapterPositionToCommentIndex(adapterPosition));
    }

    private int adapterPositionToCommentIndex(int adapterPosition) {
        // Rows past the expanded comment are shifted by the reply row. With
        // expandedCommentPosition 3, position 5 maps to index 4 and 3 stays 3. Position 4, the
        // reply row, maps to index 3, its parent comment.
        return isCommentReplyExpanded() && adapterPosition > expandedCommentPosition ? adapterPosition - 1 : adapterPosition;
    }

    private int commentIndexToAdapterPosition(int commentIndex) {
        // Inverse of the mapping above. With the reply row under index 3, index 4 becomes adapter
        // position 5.
        return isCommentReplyExpanded() && commentIndex > adapterPositionToCommentIndex(expandedCommentPosition) ? commentIndex + 1 : commentIndex;
    }

    private boolean isCommentReplyExpanded() {
        return expandedCommentPosition != -1;
    }

    public void setCommentManager(CommentManager commentManager) {
        this.commentManager = commentManager;
    }

    public void updateList(List<ThreadedComment> comments, boolean hasMore) {
        // hasMore is stored first so the rebind of the loading row reads the new value.
        this.hasMore = hasMore;
        // An empty list keeps the current comments and only refreshes position 0. A new list
        // closes the reply row, whose comment may no longer be there.
        if (comments.size() > 0) {
            this.comments.clear();
            this.comments.addAll(comments);
            expandedCommentPosition = -1;
            notifyDataSetChanged();
        } else {
            notifyItemChanged(0);
        }
    }

    public void addComments(List<ThreadedComment> comments, boolean hasMore) {
        this.hasMore = hasMore;
        int originalSize = this.comments.size();
        this.comments.addAll(comments);
        // New rows go after the current comments, and one further on if a reply row is open. For
        // example, 10 comments with a reply row start the insert at position 11.
        notifyItemRangeInserted(isCommentExpanded() ? originalSize + 1 : originalSize, comments.size());
        if (!hasMore) {
            // The loading row is the last row.
            notifyItemChanged(getItemCount() - 1);
        }
    }

    public void addSubComments(List<ThreadedComment> subComments, int index) {
        // Clearing this flag marks the child load started by LoadChildrenRunnable as done.
        isLoadingSunComments = false;
        ThreadedComment parent= comments.get(index);
        // Marking the parent expanded makes the next tap on it hide these children instead of
        // loading them again.
        parent.hasExpanded=true;
        // Children go directly after the parent in the list. Their depth comes from the load
        // request.
        comments.addAll((index + 1), subComments);
        // With a reply row open under the parent, the children start past it. For parent index 4,
        // the reply row is at 5 and the children start at adapter position 6.
        notifyItemRangeInserted(isCommentExpanded() ? index + 2 : index + 1, subComments.size());
    }

    public void addMyComment(ThreadedComment myComment) {
        comments.add(0, myComment);
        // A new top-level comment goes to the top of the list, and an open reply row moves down
        // with its comment.
        if (isCommentExpanded()) {
            expandedCommentPosition++;
        }
        notifyItemInserted(0);
    }

    public void addMySubComment(int adapterPosition,ThreadedComment comment){
        // The position is used as a list index, so it only lines up when no reply row is counted.
        // AddReplyRunnable resets expandedCommentPosition before calling this.
        comments.add(adapterPosition, comment);
        // A change is signalled instead of an insert. The reply row at that position left the
        // count as the new comment entered it, so the total stays the same.
        notifyItemChanged(adapterPosition);
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * position is used both as a list index and through getComment. The two only agree when no
     * reply row is open, which the caller ensures by collapsing first.
     */
    private void hideChildren(int position) {
        int depth = comments.get(position).depth;
        int changedPosition = 0;
        int i=position+1;
        // Each following entry with a greater depth belongs to this subtree. For depths
        // [0,1,2,1,0] and position 0, entries 1 to 3 are marked and counted, and the walk stops at
        // the next depth-0 entry.
        while (i < comments.size() && getComment(i).depth > depth) {
            getComment(i).visiable = false;
            getComment(i).hasExpanded=false;
            changedPosition++;
            i++;
        }
        // The removal walks backwards so that removing an entry does not shift those not yet
        // checked. Every entry after position whose visiable is false is dropped.
        for (int j = comments.size()-1; j > position; j--) {
            if(!comments.get(j).visiable){
                comments.remove(j);
            }
        }
        // The removed range starts right after the parent and spans the counted descendants, so 3
        // rows in the example above.
        notifyItemRangeRemoved(position + 1, changedPosition);
        comments.get(position).hasExpanded=false;
    }

    public static class ProgressHolder extends RecyclerView.ViewHolder {
        public TextView tvNoMore;

        public ProgressBar progressBr;

        public ProgressHolder(View view) {
            super(view);
            // 24 dp of vertical padding. The "no more" text starts hidden until bindLoadingItem
            // shows it.
            view.setPadding(0, Utils.dpToPx(24), 0, Utils.dpToPx(24));
            tvNoMore = (TextView) view.findViewById(R.id.tv_no_more);
            progressBr = (ProgressBar) view.findViewById(R.id.progress_bar_loading);
            tvNoMore.setVisibility(View.GONE);
        }
    }

    public static class CommentHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView threadDepth;
        public ImageView ivAvatar;
        public ImageView ivCommentPic;
        public TextView tvAuthor;
        public TextView tvComment;
        public TextView tvUp;

        public CommentHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.comment_root_view);
            threadDepth = (ImageView) view.findViewById(R.id.depth);
            ivAvatar = (ImageView) view.findViewById(R.id.iv_comment_avatar);
            ivCommentPic = (ImageView) view.findViewById(R.id.iv_comment_pic);
            tvAuthor = (TextView) view.findViewById(R.id.tv_comment_author);
            tvUp = (TextView) view.findViewById(R.id.tv_comment_up);
            tvComment = (TextView) view.findViewById(R.id.tv_comment_text);
        }
    }

    public static class CommentReplyHolder extends RecyclerView.ViewHolder {
        TextInputLayout replyLabel;
        EditText etComment;
        Button btnUpvote;
        ImageButton btnSendComment;
        ProgressBar pbSending;

        public CommentReplyHolder(View view) {
            super(view);
            replyLabel = (TextInputLayout) view.findViewById(R.id.comment_reply_label);
            etComment = (EditText) view.findViewById(R.id.et_reply_comment);
            btnUpvote = (Button) view.findViewById(R.id.btn_comment_upvote);
            btnSendComment = (ImageButton) view.findViewById(R.id.btn_send_comment);
            pbSending = (ProgressBar) view.findViewById(R.id.progress_bar_sending_comment);
        }
    }

    /**
     * Resizes the comment picture to the bound width and the image's own aspect ratio before
     * handing the drawable to Glide's image view target.
     */
    class CommentPicTarget extends GlideDrawableImageViewTarget {
        private int ivWidth;
        private CommentHolder holder;

        public CommentPicTarget(ImageView view, int ivWidth, CommentHolder holder) {
            super(view);
            this.ivWidth = ivWidth;
            this.holder = holder;
        }

        @Override
        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> anim) {
            int height = resource.getIntrinsicHeight();
            int width = resource.getIntrinsicWidth();
            Log.e("","bitmap height:" + height + " width" + width);

            // bili is the ratio of intrinsic width to view width. An 800x600 image in a 540 px
            // view gives about 1.48, so the height becomes 405 px.
            float bili = (float) width / ivWidth;
            Log.e("","bili" + bili);
            holder.ivCommentPic.getLayoutParams().width=ivWidth;
            holder.ivCommentPic.getLayoutParams().height = (int) (height / bili);
            super.onResourceReady(resource, anim);
        }

        @Override
        protected void setResource(GlideDrawable resource) {
            super.setResource(resource);
        }
    }

    /**
     * Animates the reply row between two layouts. Focused, the upvote button slides out and the
     * send button fades in; unfocused, the steps run in reverse.
     */
    class ReplyFocusChangeListener implements View.OnFocusChangeListener {
        private CommentReplyHolder holder;

        public ReplyFocusChangeListener(CommentReplyHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            replyToCommentFocused = hasFocus;
            FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();
            if (hasFocus) {
                // The button and the input label both move left by the button's width, so the
                // label takes its place.
                holder.btnUpvote.animate()
                        .translationX(-holder.btnUpvote.getWidth())
                        .alpha(0)
                        .setDuration(200)
                        .setInterpolator(interpolator);
                holder.replyLabel.animate()
                        .translationX(-holder.btnUpvote.getWidth())
                        .setDuration(200)
                        .setInterpolator(interpolator);
                // The send button must be visible with zero alpha before the fade, or the fade-in
                // would not show.
                holder.btnSendComment.setVisibility(View.VISIBLE);
                holder.btnSendComment.setAlpha(0f);
                holder.btnSendComment.animate()
                        .alpha(1)
                        .setDuration(200)
                        .setInterpolator(interpolator)
                        .setListener(new FocusInAnimationListener(holder));
            } else {
                holder.btnUpvote.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(200)
                        .setInterpolator(interpolator);
                holder.replyLabel.animate()
                        .translationX(0)
                        .setDuration(200)
                        .setInterpolator(interpolator);
                holder.btnSendComment.animate()
                        .alpha(0)
                        .setDuration(200)
                        .setInterpolator(interpolator)
                        .setListener(new FocusOutAnimationListener(holder));
            }
            // Activated follows focus so the send button's state matches the layout.
            holder.btnSendComment.setActivated(hasFocus);
        }

        /**
         * Transient state is set for the whole fade, so RecyclerView keeps this view and does not
         * recycle it while it is still moving.
         */
        class FocusInAnimationListener extends AnimatorListenerAdapter {
            private CommentReplyHolder holder;

            public FocusInAnimationListener(CommentReplyHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                this.holder.itemView.setHasTransientState(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                this.holder.itemView.setHasTransientState(false);
            }
        }

        class FocusOutAnimationListener extends AnimatorListenerAdapter {
            private CommentReplyHolder holder;

            public FocusOutAnimationListener(CommentReplyHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                this.holder.itemView.setHasTransientState(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The button becomes INVISIBLE only after the fade-out ends, and it keeps its
                // layout space.
                this.holder.btnSendComment.setVisibility(View.INVISIBLE);
                this.holder.itemView.setHasTransientState(false);
            }
        }
    }

    class SendClickListener implements View.OnClickListener {
        private CommentReplyHolder holder;

        public SendClickListener(CommentReplyHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Empty text sends nothing. With no network the tap is also ignored silently, and the
            // keyboard and animations stay as they are.
            String comment = holder.replyLabel.getEditText().getText().toString();
            if (TextUtils.isEmpty(comment)) {
                return;
            }
            if (!NetworkUtil.isNetworkAvailable(context)) {
                return;
            }

            hideImm();

            // The send button slides right by its width and is set to GONE at the end by
            // SendButtonHideListener.
            holder.btnSendComment.animate()
                    .translationX(holder.btnSendComment.getWidth())
                    .setDuration(300)
                    .setListener(new SendButtonHideListener(holder))
                    .start();
            holder.pbSending.setVisibility(View.VISIBLE);
            holder.pbSending.setScaleX(0f);
            holder.pbSending.setScaleY(0f);
            // The listener is cleared because the progress bar's animator keeps the listener from
            // an earlier send. A leftover hide listener would hide the bar once this scale-in
            // ends.
            holder.pbSending.animate()
                    .setListener(null)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(300)
                    .setStartDelay(100)
                    .start();

            // The reply row's position maps to the comment above it, so the reply goes to that
            // comment.
            ThreadedComment threadedComment = getComment(holder.getAdapterPosition());
            // Sends the article id, the parent comment id and the current text. The callback keeps
            // the holder and the parent comment for the result.
            commentManager.sendComment(String.valueOf(threadedComment.comment.article_id),
                    String.valueOf(threadedComment.comment.id)
            , holder.replyLabel.getEditText().getText().toString(), new SendCommentCallback(holder, threadedComment));
        }

        class SendButtonHideListener extends AnimatorListenerAdapter {
            private CommentReplyHolder holder;

            public SendButtonHideListener(CommentReplyHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                holder.btnSendComment.setVisibility(View.GONE);
            }
        }

        class SendCommentCallback implements CommentManager.SendCommentCallback {
            private CommentReplyHolder holder;
            private ThreadedComment threadedComment;

            public SendCommentCallback(CommentReplyHolder holder, ThreadedComment threadedComment) {
                this.holder = holder;
                this.threadedComment = threadedComment;
            }

            @Override
            public void onSendSuccsess(ThreadedComment response) {
                // On success the progress bar slides up by the row height. ProgressResetListener
                // then puts it back and hides it.
                holder.pbSending.animate()
                        .translationY(-holder.itemView.getHeight())
                        .setDuration(300)
                        .setListener(new ProgressResetListener(holder))
                        .start();

                // A slide-out still running would end under the listener set below and add the
                // reply twice.
                holder.btnSendComment.animate().cancel();
                holder.btnSendComment.setVisibility(View.VISIBLE);
                // The send button comes back showing the done icon. It starts one height below and
                // slides up, with its sideways offset from sending cleared.
                holder.btnSendComment.setImageDrawable(VectorDrawableUtil.getDrawable(context, R.drawable.ic_done));
                holder.btnSendComment.setTranslationX(0);
                holder.btnSendComment.setTranslationY(holder.btnSendComment.getHeight());
                holder.btnSendComment.animate()
                        .translationY(0)
                        .setDuration(300)
                        .setStartDelay(100)
                        .setListener(new PostSendAnimationListener(threadedComment, holder))
                        .start();
            }

            @Override
            public void onSendFailure(String message) {
                // On failure the progress bar shrinks away and the typed text is kept for another
                // try.
                holder.pbSending.animate()
                        .scaleX(0)
                        .scaleY(0)
                        .setDuration(300)
                        .setListener(new ProgressHideListener(holder))
                        .start();

                holder.btnSendComment.setVisibility(View.VISIBLE);
                // The listener is cleared first: translationX ends a slide-out still running, and
                // its hide listener, or a later end under it, would hide the button again.
                holder.btnSendComment.animate()
                        .setListener(null)
                        .translationX(0)
                        .setDuration(300)
                        .setStartDelay(100)
                        .start();
            }

            class ProgressResetListener extends AnimatorListenerAdapter {
                private CommentReplyHolder holder;

                public ProgressResetListener(CommentReplyHolder holder) {
                    this.holder = holder;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // translationY is reset so the next send starts the progress bar from its
                    // normal place.
                    holder.pbSending.setTranslationY(0);
                    holder.pbSending.setVisibility(View.GONE);
                }
            }

            class PostSendAnimationListener extends AnimatorListenerAdapter {
                ThreadedComment threadedComment;
                CommentReplyHolder holder;

                public PostSendAnimationListener(ThreadedComment threadedComment, CommentReplyHolder holder) {
                    this.threadedComment = threadedComment;
                    this.holder = holder;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The local reply is added 1000 ms after the done icon settles. The Handler
                    // posts to the looper of the thread running this animation callback.
                    new Handler().postDelayed(new AddReplyRunnable(threadedComment, holder), 1000);
                }

                class AddReplyRunnable implements Runnable {
                    ThreadedComment parent;
                    CommentReplyHolder holder;

                    public AddReplyRunnable(ThreadedComment parent, CommentReplyHolder holder) {
                        this.parent = parent;
                        this.holder = holder;
                    }

                    @Override
                    public void run() {
                        // Marks the parent as expanded and raises its reply count, so its row
                        // shows the new count and a later tap hides its children.
                        parent.hasExpanded=true;
                        parent.comment.children_length++;
                        // Resetting the field first removes the reply row from the count. The
                        // holder's position then equals the list index right under the parent.
                        expandedCommentPosition = -1;
                        Comment comment = new Comment();
                        comment.article_id = parent.comment.article_id;
                        comment.children_length = 0;
                        // The reply text is read before the box is cleared below. id and pos are 0
                        // because this comment is built locally from the sent text.
                        comment.content = holder.replyLabel.getEditText().getText().toString();
                        comment.has_children = false;
                        comment.has_rated = false;
                        comment.id = 0;
                        comment.pos = 0;
                        // The author fields come from the stored login. The user id must parse as
                        // a decimal integer, or this throws.
                        comment.user_id = Integer.parseInt(SharedPreferencesUtil.getLoginUserId(context));
                        comment.user_avatar = SharedPreferencesUtil.getLoginAvatar(context);
                        comment.user_login = SharedPreferencesUtil.getLoginUsername(context);
                        ThreadedComment myComment = new ThreadedComment(parent.depth+1, comment, true);
                        // Position-1 is the parent. Rebinding it shows the raised reply count.
                        notifyItemChanged(holder.getAdapterPosition() - 1);
                        // The new comment takes the slot of the reply row, at depth parent+1.
                        addMySubComment(holder.getAdapterPosition(), myComment);
                        holder.replyLabel.getEditText().setText("");
                        // Clearing focus runs the focus-out animation on this holder.
                        holder.replyLabel.getEditText().clearFocus();
                    }
                }
            }

            class ProgressHideListener extends AnimatorListenerAdapter {
                private CommentReplyHolder holder;

                public ProgressHideListener(CommentReplyHolder holder) {
                    this.holder = holder;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    holder.pbSending.setVisibility(View.GONE);
                }
            }
        }
    }

    class CommentClickListener implements View.OnClickListener {
        private CommentHolder holder;

        public CommentClickListener(CommentHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // pos is read before any collapse, so it indexes the tapped comment under the current
            // layout.
            int pos = holder.getAdapterPosition();

            Log.e("pos","pos" + pos);
            ThreadedComment threadedComment = getComment(pos);
            // Without a manager, a tap on an unexpanded comment does nothing.
            if (commentManager != null && !threadedComment.hasExpanded) {
                if (UserManager.hasLogin(context)) {
                    // The check happens before collapsing, because collapsing resets
                    // expandedCommentPosition. A second tap on the same comment just closes its
                    // reply row and loads nothing.
                    boolean isCollapsingCurrentlyExpandedComment = expandedCommentPosition == holder.getAdapterPosition();
                    collapseExpandedComment();
                    if (isCollapsingCurrentlyExpandedComment) {
                        return;
                    }
                    // The position is read from the holder again, so it reflects a reply row just
                    // removed above this comment.
                    expandedCommentPosition = holder.getAdapterPosition();
                    // The reply row is inserted under the comment, then given payload 1 so any
                    // bind of it goes through the plain path.
                    notifyItemInserted(expandedCommentPosition + 1);
                    notifyItemChanged(expandedCommentPosition + 1, new Integer(ITEM_COMMENT_REPLY));
                }
                // Children load 250 ms later even when the user is not logged in. In that case no
                // reply row opens.
                new Handler().postDelayed(new LoadChildrenRunnable(holder, threadedComment), 250);
            } else if (threadedComment.hasExpanded) {
                // An expanded comment is collapsed instead: its reply row closes, its descendants
                // are removed and its flag is cleared.
                collapseExpandedComment();
                // Read again: a reply row closed above this comment moved it up one.
                hideChildren(holder.getAdapterPosition());
                threadedComment.hasExpanded=false;
            }
        }

        class LoadChildrenRunnable implements Runnable {
            CommentHolder holder;
            ThreadedComment comment;

            public LoadChildrenRunnable(CommentHolder holder, ThreadedComment comment) {
                this.holder = holder;
                this.comment = comment;
            }

            @Override
            public void run() {
                isLoadingSunComments=true;
                // The position is read when the runnable runs, so rows added during the delay are
                // taken into account. It is mapped to a list index and requests children one level
                // deeper.
                commentManager.loadChildren(adapterPositionToCommentIndex(holder.getAdapterPosition()), String.valueOf(comment.comment.id), comment.depth + 1);
            }
        }
    }

    class AvatarClickListener implements View.OnClickListener {

        private CommentHolder holder;

        public AvatarClickListener(CommentHolder commentHolder) {
            this.holder = commentHolder;
        }

        @Override
        public void onClick(View v) {
            // Opens the author's profile using the user id and login name from the comment at this
            // row.
            Comment comment=getComment(holder.getAdapterPosition()).comment;
            int[] location = new int[2];
            v.getLocationInWindow(location);
            UserProfileActivity.startActivityWithLocation(activity,String.valueOf(comment.user_id),comment.user_login);
        }
    }

    class UpvoteClickListener implements View.OnClickListener {
        private CommentReplyHolder holder;

        public UpvoteClickListener(CommentReplyHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // The reply row's position maps to its parent comment, so the vote goes to that
            // comment.
            ThreadedComment parentComment = getComment(holder.getAdapterPosition());
            Comment comment=parentComment.comment;
            if (commentManager != null){
                // Asks to upvote when not yet rated and to cancel when already rated, so each tap
                // toggles the vote.
                commentManager.upvoteOrCancel(!comment.has_rated,String.valueOf(parentComment.comment.article_id),  String.valueOf(comment.id),
                        new UpvoteResultListener(comment, holder));
            }
        }

        class UpvoteResultListener implements CommentManager.UpvoteListener {
            private Comment comment;
            private CommentReplyHolder holder;

            public UpvoteResultListener(Comment comment, CommentReplyHolder holder) {
                this.comment = comment;
                this.holder = holder;
            }

            @Override
            public void onUpvoteSuccess() {
                // The new count comes from the old flag. If not yet rated, 5 becomes 6 with the
                // red icon; if already rated, it drops by one with the plain icon.
                int pos=comment.has_rated?(comment.pos-1):(comment.pos+1);
                holder.btnUpvote.setText(""+pos);
                holder.btnUpvote.setCompoundDrawablesWithIntrinsicBounds(null, comment.has_rated ?
                        VectorDrawableUtil.getDrawable(context, R.drawable.ic_upvote) : VectorDrawableUtil.getDrawable(context, R.drawable.ic_upvote_red), null, null);
                comment.pos=pos;
                comment.has_rated=!comment.has_rated;
                // The model changes before the parent row, at position-1, is rebound, so its count
                // text shows the new value.
                notifyItemChanged(holder.getAdapterPosition() - 1);
            }

            @Override
            public void onUpvoteFailure() {

            }
        }
    }
}
