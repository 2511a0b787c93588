/*
 * Binds a list of BaoMan records to RecyclerView cards, followed by one footer row that shows
 * either a spinner or a no-more message and starts paging when it is bound. The adapter is the
 * shared click and long-click listener for every card, and each clickable view carries its holder
 * or row position as a tag so onClick can find the row's data. Data arrives through updateData,
 * onlyUpdateData or addData, together with a map from item id to liked state that drives the heart
 * icon and the shown count. Images load through Glide, and GIFs are paused once ready so they play
 * only after a tap. Toggling a like updates the count in place and reports to a registered
 * listener, while the more menu offers save or delete, copy link, open in browser and share.
 */
package com.zaldetra.laowang.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.api.BaoManApi;
import com.zaldetra.laowang.data.manager.UserManager;
import com.zaldetra.laowang.data.model.BaoMan;
import com.zaldetra.laowang.ui.activity.LoginActivity;
import com.zaldetra.laowang.ui.activity.UserProfileActivity;
import com.zaldetra.laowang.ui.widget.LongImageView;
import com.zaldetra.laowang.util.BitmapUtil;
import com.zaldetra.laowang.ui.util.FileUtil;
import com.zaldetra.laowang.ui.util.GifUtil;
import com.zaldetra.laowang.util.NetworkUtil;
import com.zaldetra.laowang.util.ShareUtil;
import com.zaldetra.laowang.util.Size;
import com.zaldetra.laowang.util.Utils;
import com.zaldetra.laowang.util.VectorDrawableUtil;
import com.zaldetra.laowang.util.customtabs.CustomTabsUtil;
import com.zaldetra.laowang.ui.glide.GlideCircleTransform;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {
    private MyApplication myApplication;
    private Activity activity;
    /**
     * Application context taken from the app in the constructor, used for Glide requests, vector
     * drawables, toasts and the clipboard; the activity field is used wherever a window is needed,
     * such as dialogs, popup menus and starting screens.
     */
    private Context context;

    // 判断是否已到最后一页
    private boolean hasMore = true;

    // 触发进入播放动画的Item位置
    private int animatePosition = -1;

    // 最后播放动画播放的Item位置
    private int lastAnimatedPosition = -1;

    // 刷新数据时是否播放进入动画
    private boolean animateItems = false;

    // 是否有初始化播放动画
    private boolean hasAnimateItems = false;

    /**
     * Only positions 0, 1 and 2 (below this count) can get the staggered entry animation in
     * runEnterAnimation.
     */
    private static final int ANIMATED_ITEMS_COUNT = 3;

    //加载更多监听
    private OnLoadMoreListener onLoadMoreListener;

    /**
     * 判断是否显示用户信息，若显示则有用户头像、用户名，否则显示 “xx 赞”
     */
    private boolean isShowUser = true;

    //是否正在加载
    private boolean loading;

    //点赞按钮监听
    private OnUpButtonClickListener onUpButtonClickListener;

    //评论按钮监听
    private OnCommentButtonClickListener mOnCommentButtonClickListener;

    // 更多按钮的监听
    private OnMoreButtonClickListener onMoreButtonClickListener;

    //数据集合
    private List<BaoMan> baoMans = new ArrayList<>();

    //判断某条数据是否已被点过赞
    private Map<String, Boolean> uppedBaoMan = new HashMap<>();

    /**
     * Card rows use VIEW_ITEM; VIEW_PROG is returned only for the position equal to the data size,
     * which is the footer after the last card.
     */
    public static final int VIEW_ITEM = 0;
    public static final int VIEW_PROG = 1;


    /**
     * isAnimation is stored inverted in hasAnimateItems, and showUser picks between a card with
     * avatar and username or one with only the like count; it also decides whether avatar clicks
     * are wired and how bitmaps are disk-cached.
     */
    public FeedAdapter(MyApplication app, Activity activity, boolean isAnimation, boolean showUser) {
        myApplication = app;
        context = app.getApplicationContext();
        this.activity = activity;
        this.isShowUser = showUser;
        if (isAnimation) {
            hasAnimateItems = false;
        } else {
            hasAnimateItems = true;
        }
    }


    /**
     * 返回显示的Item条数
     */
    @Override
    public int getItemCount() {
        // An empty list shows no rows at all, not even the footer; otherwise one extra row is
        // reserved for the footer, so 10 items give 11 rows with the footer at position 10.
        return baoMans.size() == 0 ? 0 : baoMans.size() + 1;
    }

    /**
     * 根据位置返回不同的type
     * 当数据加载到最后一条时，返回 VIEW_PROG
     * 否则统一返回 VIEW_ITEM
     */
    @Override
    public int getItemViewType(int position) {
        // With 10 items, positions 0 to 9 are cards and position 10 is the footer.
        return position == baoMans.size() ? VIEW_PROG : VIEW_ITEM;
    }

    /**
     * 控制每条Item显示内容对应的holder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // vh stays null for any view type other than the two constants.
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_ITEM) {
            // Listeners are attached once per created holder rather than on every bind; the
            // adapter handles all of them and tells them apart by view id in onClick and
            // onLongClick.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed, parent, false);
            vh = new FeedViewHolder(v);
            ((FeedViewHolder) vh).ivBM.setOnClickListener(this);
            // Avatar taps are only wired when user info is shown, because the holder hides the
            // avatar otherwise.
            if (isShowUser) {
                ((FeedViewHolder) vh).ivAvatar.setOnClickListener(this);
            }
            ((FeedViewHolder) vh).btnCommemt.setImageDrawable(VectorDrawableUtil.getDrawable(context, R.drawable.ic_comment));
            ((FeedViewHolder) vh).btnMore.setImageDrawable(VectorDrawableUtil.getDrawable(context, R.drawable.ic_more));
            ((FeedViewHolder) vh).ivBM.setOnLongClickListener(this);
            ((FeedViewHolder) vh).btnUp.setOnClickListener(this);
            ((FeedViewHolder) vh).btnMore.setOnClickListener(this);
            ((FeedViewHolder) vh).btnCommemt.setOnClickListener(this);
            ((FeedViewHolder) vh).ivAvatar.setOnLongClickListener(this);
        } else if (viewType == VIEW_PROG) {
            // The footer holder holds the spinner and the no-more text that onBindViewHolder
            // switches between.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progressbar, parent, false);
            vh = new ProgressViewHolder(v);
        }

        return vh;
    }

    /**
     * 首次显示的卡片动画
     * 当RecyclerView加载完成时，这些卡片默认全部移到屏幕下方，按顺序移动到初始位置
     */
    private void runEnterAnimation(View view, int position) {
        //下拉动画
        if (position == animatePosition) {
            // For the first row of a page appended by addData, the card starts one screen height
            // below and slides up over 700 ms; resetting animatePosition to -1 afterwards keeps a
            // later rebind of the same position from replaying it.
            view.setTranslationY(Utils.getScreenHeight(context));
            view.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator(3.f))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }
                    })
                    .setDuration(700)
                    .start();
            animatePosition = -1;
        }

        if (!hasAnimateItems && position <= (baoMans.size() - 1)) {
        }

        //前3条进场动画
        if (animateItems) {
            // The staggered entry applies to positions 0 to 2 only, and only when the position is
            // past lastAnimatedPosition, which the pre-draw listener advances; binding 0, 1 and 2
            // in one layout pass animates all three, but rebinding 1 after 2 has animated does
            // nothing because 1 is not greater than 2.
            if (position <= ANIMATED_ITEMS_COUNT - 1) {
                if (position > lastAnimatedPosition) {
                    // The offset is applied at bind time so the card is not drawn in its final
                    // place for a frame before the animator starts in the pre-draw callback.
                    view.setTranslationY(Utils.getScreenHeight(context));
                    view.getViewTreeObserver()
                            .addOnPreDrawListener(new EnterAnimationPreDrawListener(view, position));
                }
            }
        }

    }

    /**
     * 用于记录卡片动画播放时的位置和对Item的移动距离
     */
    class EnterAnimationPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        /**
         * The card to animate and its adapter position, which sets both the start delay and the
         * new lastAnimatedPosition.
         */
        private final View view;
        private final int position;

        EnterAnimationPreDrawListener(View view, int position) {
            this.view = view;
            this.position = position;
        }

        @Override
        public boolean onPreDraw() {
            // Removing itself first makes the listener fire only once per card, as the next frames
            // would otherwise restart the animation.
            view.getViewTreeObserver().removeOnPreDrawListener(this);

            lastAnimatedPosition = position;

            // Animates from the current offset, one screen height as set in runEnterAnimation,
            // back to zero.
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), 0);
            animator.setDuration(700);
            animator.setInterpolator(new DecelerateInterpolator(3.f));
            // The delay grows by 50 ms per position, giving 0, 50 and 100 ms for positions 0, 1
            // and 2 so the cards arrive one after another.
            animator.setStartDelay(position * 50);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
            animator.start();

            // Only positions 0 to 2 reach this listener, so this sets hasAnimateItems only when
            // the list holds at most three items.
            if (position == (baoMans.size() - 1)) {
                hasAnimateItems = true;
            }
            // Returning true lets the current frame draw with the animation already started.
            return true;

        }
    }

    /**
     * 绑定数据监听
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Card rows get their data, tags, images and like state here; the footer row reports
        // paging state and may request the next page.
        if (getItemViewType(position) == VIEW_ITEM) {
            final FeedViewHolder viewHolder = (FeedViewHolder) holder;

            // Here the position is always below the list size, since the position equal to the
            // size is the footer.
            BaoMan baoMan = baoMans.get(position);

            // Width and height arrive as strings and are parsed, so a non-numeric value throws
            // NumberFormatException during binding.
            int imgWidth = Integer.parseInt(baoMan.getImageWidth());
            int imgHeight = Integer.parseInt(baoMan.getImageHeight());

            // The image view's height is set before the image loads, so the row reserves space
            // from the image's size; note the helper takes height before width.
            viewHolder.ivBM.getLayoutParams().height = Utils.getImageViewHeight(
                    activity, imgHeight, imgWidth
            );

            // The animation is applied to the whole card view, not just the image.
            runEnterAnimation(viewHolder.itemView, position);

            final LongImageView ivBaoMan = viewHolder.ivBM;
            final String baoManTitle = baoMan.getBaoManTitle();
            final String baoManUser = baoMan.getUsername();
            final String baoManUp = baoMan.getBaoManUp();
            // A row counts as a GIF when its type code is "2" or its image URL ends with ".gif".
            final boolean isGif = baoMan.getImageType().equals("2") || baoMan.getImageUrl().endsWith(".gif");

            // 绑定数据到控件
            viewHolder.ivAvatar.setTag(R.id.tag_position, new Integer(position));

            // Tags let the shared onClick get back from a clicked view to its row; the up button,
            // comment button and image use the tag_viewholder key while the more button uses the
            // plain tag.
            viewHolder.btnUp.setTag(R.id.tag_viewholder, viewHolder);

            // The heart icon reflects the liked state kept in uppedBaoMan for this item's id,
            // which onClick flips when the user toggles a like.
            if (uppedBaoMan.get(baoMan.getBaoManId())) {
                viewHolder.btnUp.setImageDrawable(VectorDrawableUtil.getDrawable(context, R.drawable.ic_heart_red));
            } else {
                viewHolder.btnUp.setImageDrawable(VectorDrawableUtil.getDrawable(context, R.drawable.ic_heart_outline));
            }

            // The more button's holder is read back with getTag() without a key in onClick.
            viewHolder.btnMore.setTag(viewHolder);

            ivBaoMan.setTag(R.id.tag_viewholder, viewHolder);

            viewHolder.btnCommemt.setTag(R.id.tag_viewholder, viewHolder);

            viewHolder.tvTitle.setText(baoManTitle);

            // Glide caches the source data on disk by default; disk caching is turned off only for
            // non-GIF images when user info is hidden.
            DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.SOURCE;
            if (!isShowUser && !isGif) {
                diskCacheStrategy = DiskCacheStrategy.NONE;
            }

            // A recycled holder drops its earlier row's GIF; this row's is set once it has loaded.
            viewHolder.glideDrawable = null;
            // The holder's GIF marker is shown by GifImageViewTarget once a GIF is ready, while
            // the bitmap branch hides it so a recycled row does not keep a marker from an earlier
            // GIF.
            if (isGif) {
                // Glide 加载 Gif 图片
                loadGif(baoMan.getImageUrl(), diskCacheStrategy, viewHolder);
            } else {
                // Glide 加载 Bitmap
                viewHolder.isGifViewStub.setVisibility(View.GONE);
                // Static images go through loadBitmap, which caps the decoded size.
                loadBitmap(baoMan.getImageUrl(), diskCacheStrategy, viewHolder);
            }

            //是否显示用户信息
            if (isShowUser) {
                // 显示用户头像、用户名字
                StringBuffer sb = new StringBuffer();
                // Builds text of the form username, two spaces, like count and the like suffix.
                sb.append(baoManUser);
                sb.append("  ");
                sb.append(baoManUp);
                sb.append(" 赞");
                SpannableString userSS = new SpannableString(sb.toString());
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#8A000000"));
                // The span starts at the end of the username, so only the two spaces, count and
                // suffix take this color; for "bob  12 赞" it starts at index 3 and the username
                // keeps the view's own color.
                userSS.setSpan(fcs, baoManUser.length(), userSS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.tvAuthor.setText(userSS);

                viewHolder.ivAvatar.setTag(R.id.tag_position, new Integer(position));

                // The avatar is cropped to a circle, and the placeholder shows while loading,
                // which also covers a recycled row's old avatar.
                Glide.with(context)
                        .load(baoMan.getUserAvatar())
                        .fitCenter()
                        .placeholder(R.drawable.img_circle_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .transform(new GlideCircleTransform(context))
                        .into(viewHolder.ivAvatar);

            } else {
                // 显示 xx 赞
                SpannableString upSS = new SpannableString(baoManUp + " 赞");
                // Without a username the whole "N 赞" text takes the color, so the span starts at
                // 0.
                ForegroundColorSpan upfcs = new ForegroundColorSpan(Color.parseColor("#8A000000"));
                upSS.setSpan(upfcs, 0, upSS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.tvAuthor.setText(upSS);
            }

        } else if (getItemViewType(position) == VIEW_PROG) {
            // The footer shows the spinner while more pages exist and the no-more text once
            // setHasMore(false) was called; INVISIBLE keeps the row's layout space.
            ProgressViewHolder progressHolder = (ProgressViewHolder) holder;
            if (hasMore) {
                progressHolder.tvNoMore.setVisibility(View.INVISIBLE);
                progressHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                progressHolder.tvNoMore.setVisibility(View.VISIBLE);
                progressHolder.progressBar.setVisibility(View.INVISIBLE);
            }
            progressHolder.progressBar.setIndeterminate(true);
            // Binding the footer is what requests the next page; loading is set first so later
            // binds of the footer do not call onLoadMore again until setLoaded clears it.
            if (onLoadMoreListener != null && hasMore && !loading) {
                loading = true;
                onLoadMoreListener.onLoadMore();
            }
        }
    }

    private void loadBitmap(String url, DiskCacheStrategy diskCacheStrategy, FeedViewHolder viewHolder) {
        // Decodes the image as a bitmap with no fade and no transformation, and atMost with
        // override downsamples only when a side exceeds 4096 px, leaving smaller images at their
        // own size.
        Glide.with(context)
                .load(url)
                .asBitmap()
                .diskCacheStrategy(diskCacheStrategy)
                .dontAnimate()
                .dontTransform()
                //最大处理尺寸
                .atMost()
                .override(4096, 4096)
                .into(viewHolder.ivBM);
    }

    private void loadGif(String url, DiskCacheStrategy diskCacheStrategy, FeedViewHolder viewHolder) {
        // Loads as a GlideDrawable into GifImageViewTarget, which pauses an animated result and
        // keeps it on the holder for tap-to-play.
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(diskCacheStrategy)
                .dontAnimate()
                .dontTransform()
                .into(new GifImageViewTarget(viewHolder.ivBM, viewHolder));
    }

    /**
     * 加载完成
     */
    public void setLoaded() {
        // The owner must call this once a page request ends, or the footer never asks for another
        // page.
        loading = false;
    }

    /**
     * 加载更多监听
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * 点赞按钮监听
     */
    public void setOnUpButtonClickListener(OnUpButtonClickListener listener) {
        this.onUpButtonClickListener = listener;
    }

    /**
     * 评论按钮监听事件
     */
    public void setOnCommentButtonClickListener(OnCommentButtonClickListener listener) {
        this.mOnCommentButtonClickListener = listener;
    }

    /**
     * 更多按钮监听事件
     */
    public void setOnMoreButtonClickListener(OnMoreButtonClickListener listener) {
        this.onMoreButtonClickListener = listener;
    }

    /**
     * 判断是否全部加载完成
     */
    public void setHasMore(boolean hasMore) {
        // The footer sits at index equal to the list size, so notifying that position rebinds it
        // and switches between spinner and no-more text.
        this.hasMore = hasMore;
        notifyItemChanged(baoMans.size());
    }

    /**
     * 只更新adapter中的数据
     */
    public void onlyUpdateData(List<BaoMan> baoMans, Map<String, Boolean> map) {
        // Replaces the list without notifying the RecyclerView, so the caller must notify itself;
        // a null map leaves the current liked-state map in place.
        this.baoMans = baoMans;
        if (map != null) {
            uppedBaoMan = map; //避免出错
        }
    }

    /**
     * 刷新页面
     */
    public void updateData(List<BaoMan> baoMans, Map<String, Boolean> map) {
        // Same replacement as onlyUpdateData, then a full rebind of every row including the
        // footer.
        this.baoMans = baoMans;
        if (map != null) { //避免出错
            uppedBaoMan = map;
        }
        notifyDataSetChanged();
    }

    /**
     * 加载更多时添加数据
     */
    public void addData(List<BaoMan> newBaoMans, Map<String, Boolean> newUppedBaoMan) {
        // This is computed from the count before the new items are appended. For example, with 10
        // items it becomes 11, and the range notified as inserted starts one before it, at 10.
        animatePosition = baoMans.size() + 1;
        // Appends into the list object currently held, which is the one last passed to updateData
        // or onlyUpdateData, or the adapter's initial empty list.
        baoMans.addAll(newBaoMans);
        if (newUppedBaoMan != null) {
            // putAll merges the new liked states; an id already present is overwritten by the new
            // value.
            uppedBaoMan.putAll(newUppedBaoMan);
        }
        // Turns on the staggered entry so rows 0 to 2 can animate when bound again.
        animateItems = true;
        notifyItemRangeInserted(animatePosition - 1, newBaoMans.size());
    }

    /**
     * 初次加载时是否进行动画
     */
    public void runEnterAnimation(boolean isAnimate) {
        // Sets whether the staggered entry plays for rows 0 to 2 and rebinds every row so the
        // choice takes effect.
        animateItems = isAnimate;
        notifyDataSetChanged();
    }

    /**
     * 监听
     */
    @Override
    public void onClick(View v) {
        // Every card view shares this adapter as listener, so the view id picks the action.
        switch (v.getId()) {
            case R.id.iv_item_bm: {
                // The tag is checked before the cast since only views tagged in onBindViewHolder
                // carry a holder.
                if (v.getTag(R.id.tag_viewholder) != null) {
                    FeedViewHolder vh = (FeedViewHolder) v.getTag(R.id.tag_viewholder);
                    //若已下载完成，点击开始播放
                    if (vh.glideDrawable != null) {
                        // A tap only has an effect once a GIF has loaded; it hides the marker and
                        // starts playback, while for static images glideDrawable stays null and
                        // taps do nothing.
                        vh.isGifViewStub.setVisibility(View.GONE);
                        vh.glideDrawable.start();
                    }
                }
                break;
            }
            case R.id.iv_item_avatar: {
                // The row position was stored as a tag during binding.
                int index = (Integer) v.getTag(R.id.tag_position);
                int location[] = new int[2];
                v.getLocationOnScreen(location);
                location[0] += v.getWidth() / 2;

                // Opens the profile screen with the user id and name taken from the tapped row.
                UserProfileActivity.startActivityWithLocation(
                        activity,
                        baoMans.get(index).getUserId(), baoMans.get(index).getUsername()
                );
                break;
            }
            case R.id.btn_item_up: {
                // Without a login the tap only opens the login screen and the like state is left
                // unchanged.
                if (!UserManager.hasLogin(context)) {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                } else {
                    // With no network the tap is ignored and nothing is shown to the user.
                    if (NetworkUtil.isNetworkAvailable(context)) {
                        FeedViewHolder vh = (FeedViewHolder) v.getTag(R.id.tag_viewholder);
                        // getAdapterPosition gives the holder's current position in the adapter,
                        // which is used to read the row's data.
                        int pos = vh.getAdapterPosition();
                        String bid = baoMans.get(pos).getBaoManId();

                        //已点赞->取消点赞
                        if (uppedBaoMan.get(baoMans.get(pos).getBaoManId())) {
                            // The state is changed only when a listener is registered; without
                            // one, tapping a liked heart does nothing.
                            if (onUpButtonClickListener != null) {
                                onUpButtonClickListener.onUpButtonClick(bid, false);

                                //修改显示的赞数
                                uppedBaoMan.put(baoMans.get(pos).getBaoManId(), new Boolean(false));

                                doCancelUpAnim(vh);

                                // The count is stored as a string, so it is parsed, lowered by one
                                // and written back to the model, so "12" becomes "11" and later
                                // binds show it.
                                int upSrc = Integer.parseInt(baoMans.get(pos).getBaoManUp());

                                baoMans.get(pos).setBaoManUp(((upSrc - 1) + ""));

                                StringBuffer sb = new StringBuffer();
                                if (isShowUser) {
                                    sb.append(baoMans.get(pos).getUsername());
                                    sb.append("  ");
                                }
                                sb.append((upSrc - 1));
                                sb.append(" 赞");
                                SpannableString ss = new SpannableString(sb.toString());
                                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#8A000000"));

                                // The span start matches onBindViewHolder: after the username when
                                // it is shown, otherwise at 0.
                                ss.setSpan(fcs,
                                        isShowUser ? baoMans.get(pos).getUsername().length() : 0,
                                        ss.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                vh.tvAuthor.setText(ss);
                            }
                        } else if (!uppedBaoMan.get(baoMans.get(pos).getBaoManId())) {
                            // The like path mirrors the unlike path: it reports true, marks the id
                            // as liked, animates to the red heart and raises the count, so "12"
                            // becomes "13".
                            if (onUpButtonClickListener != null) {
                                onUpButtonClickListener.onUpButtonClick(bid, true);

                                uppedBaoMan.put(baoMans.get(pos).getBaoManId(), new Boolean(true));

                                doUpAnim(vh);

                                int upSrc = Integer.parseInt(baoMans.get(pos).getBaoManUp());

                                baoMans.get(pos).setBaoManUp(((upSrc + 1) + ""));

                                StringBuffer sb = new StringBuffer();
                                if (isShowUser) {
                                    sb.append(baoMans.get(pos).getUsername());
                                    sb.append("  ");
                                }
                                sb.append((upSrc + 1));
                                sb.append(" 赞");
                                SpannableString ss = new SpannableString(sb.toString());
                                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#8A000000"));

                                ss.setSpan(fcs,
                                        isShowUser ? baoMans.get(pos).getUsername().length() : 0,
                                        ss.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                vh.tvAuthor.setText(ss);
                            }
                        }
                    }
                }
                break;
            }
            case R.id.btn_item_comment: {
                FeedViewHolder vh = (FeedViewHolder) v.getTag(R.id.tag_viewholder);
                // The comment listener is called only once the image has a drawable and a listener
                // is set; otherwise the tap does nothing.
                int pos = vh.getPosition();
                if (vh.ivBM.getDrawable() != null && mOnCommentButtonClickListener != null) {
                    mOnCommentButtonClickListener.onCommentButtonClick(
                            baoMans.get(pos).getBaoManTitle(),
                            baoMans.get(pos).getBaoManId()
                    );
                }
                break;
            }
            case R.id.btn_item_more: {
                // This button's holder is stored under the plain tag, not tag_viewholder.
                FeedViewHolder vh = (FeedViewHolder) v.getTag();
                int pos = vh.getPosition();

                //首先检查存储权限
                boolean needsPermission = Utils.checkNeedsPermission(activity);

                final PopupMenu popupMenu = new PopupMenu(activity, v);

                popupMenu.getMenuInflater().inflate(R.menu.menu_feed, popupMenu.getMenu());

                MenuItem menuSave = popupMenu.getMenu().findItem(R.id.action_feed_save);
                MenuItem menuShare = popupMenu.getMenu().findItem(R.id.action_feed_share);

                if (vh.ivBM.getDrawable() == null || needsPermission) {
                    menuSave.setEnabled(false);
                    menuShare.setEnabled(false);
                }

                if (needsPermission) {
                    Utils.requestStoragePermission(activity);
                }

                // The saved file extension is ".gif" for type code "2" and ".png" otherwise.
                boolean isGif = baoMans.get(pos).getImageType().equals("2");

                String imageExt = isGif ? ".gif" : ".png";

                String imgUrl = baoMans.get(pos).getImageUrl();
                String bid = baoMans.get(pos).getBaoManId();
                String title = baoMans.get(pos).getBaoManTitle();

                //要保存的文件名称
                String imgName = FileUtil.getSavePath(isGif ? 1 : 0)
                        + "/" + baoMans.get(pos).getBaoManTitle().replaceAll("/", "") + "_"
                        + baoMans.get(pos).getUsername().replaceAll("/", "") + "_"
                        + baoMans.get(pos).getBaoManId().replaceAll("/", "") + imageExt;

                // The save path is the save directory plus title, username and id joined by
                // underscores with slashes stripped, so title "a/b", user "u" and id "9" give
                // "ab_u_9.png"; if that file exists and saving is enabled, the save item is
                // relabeled in red to offer deletion.
                if (menuSave.isEnabled() && new File(imgName).exists()) {
                    SpannableString s = new SpannableString("删除图片");
                    s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    menuSave.setTitle(s);
                }

                //设置点击监听
                popupMenu.setOnMenuItemClickListener(new MoreMenuItemClickListener(imgName, isGif, imgUrl, pos, bid, title));

                // The listener created above holds the path, type, URL, position, id and title,
                // all taken when the menu opens.
                popupMenu.show();
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the avatar has a long-press action, opening the user's web page in a custom tab;
        // returning true consumes long presses on the image as well.
        switch (v.getId()) {
            case R.id.iv_item_avatar: {
                int index = (Integer) v.getTag(R.id.tag_position);
                String userId = baoMans.get(index).getUserId();
                String userName = baoMans.get(index).getUsername();
                String url = BaoManApi.getUserWebUrl(userId);
                CustomTabsUtil.openCustomTab(activity, url, userName);
                break;
            }
        }
        return true;
    }


    /**
     * 更多按钮点击监听
     */
    class MoreMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        /**
         * Values captured when the menu opens; copy link instead reads the list at position when
         * the item is tapped.
         */
        private final String saveFilePath;
        private final boolean isGif;
        private final String imageUrl;
        private final int position;
        private final String articleId;
        private final String articleTitle;

        MoreMenuItemClickListener(String saveFilePath, boolean isGif, String
                imageUrl, int position, String articleId, String articleTitle) {
            this.saveFilePath = saveFilePath;
            this.isGif = isGif;
            this.imageUrl = imageUrl;
            this.position = position;
            this.articleId = articleId;
            this.articleTitle = articleTitle;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every menu item returns true, so each tap is consumed here.
            switch (item.getItemId()) {
                case R.id.action_feed_save: {
                    //要保存的文件
                    final File file = new File(saveFilePath);
                    // The same menu item saves or deletes, depending on whether the file exists at
                    // the moment it is tapped, and a toast reports whether deletion worked.
                    if (file.exists()) {
                        if (file.delete()) {
                            Toast.makeText(context, "保存的图片已删除", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The dialog cannot be cancelled by the user and is handed, with the URL
                        // and path, to the save task.
                        final ProgressDialog saveDialog = ProgressDialog.show(
                                activity, null, "图片保存中...", false, false
                        );

                        // 保存图片，弹出等待对话框
                        new SaveImageThread(isGif, saveDialog, imageUrl, saveFilePath).start();
                    }
                    break;
                }
                case R.id.action_feed_copy_link: {
                    // Uses the text-only clipboard service to copy the row's image URL.
                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(baoMans.get(position).getImageUrl());
                    Toast.makeText(context, "图片链接已复制", Toast.LENGTH_SHORT).show();
                    break;
                }
                case R.id.action_open_in_browser: {
                    // Opens the item's web page in a custom tab titled with the item's title.
                    String url = BaoManApi.getBaoManWebUrl(articleId);
                    CustomTabsUtil.openCustomTab(activity, url, articleTitle);
                    break;
                }
                case R.id.action_feed_share: {
                    // The dialog is passed to ShareUtil along with the image URL and the title
                    // used as share text.
                    final ProgressDialog pd = ProgressDialog.show(
                            activity, null, "请稍候...", false, false
                    );

                    if (isGif) {
                        ShareUtil.shareGifWithText(
                                activity,
                                pd,
                                imageUrl,
                                articleTitle,
                                "分享到"
                        );
                    } else {
                        ShareUtil.shareBitmapWithText(
                                activity,
                                pd,
                                imageUrl,
                                articleTitle,
                                "分享到"
                        );
                    }
                    break;
                }
            }
            return true;
        }

        /**
         * Starts a new thread whose only work is to create and execute the GIF or bitmap save
         * task.
         */
        class SaveImageThread extends Thread {
            private final boolean isGif;
            private final ProgressDialog saveDialog;
            private final String imageUrl;
            private final String saveFilePath;

            SaveImageThread(boolean isGif, ProgressDialog saveDialog, String imageUrl, String saveFilePath) {
                this.isGif = isGif;
                this.saveDialog = saveDialog;
                this.imageUrl = imageUrl;
                this.saveFilePath = saveFilePath;
            }

            @Override
            public void run() {
                // The same isGif flag that chose the file extension picks the GIF or bitmap save
                // task.
                if (isGif) {
                    new GifUtil.SaveGifTask(activity, saveDialog, imageUrl, saveFilePath).execute();
                } else {
                    new BitmapUtil.SaveBitampTask(activity, saveDialog, imageUrl, saveFilePath).execute();
                }
            }
        }
    }


    /**
     * Gif图片加载监听
     */
    class GifImageViewTarget extends GlideDrawableImageViewTarget {
        /**
         * The holder whose glideDrawable and GIF marker are set once the drawable is ready.
         */
        private final FeedViewHolder holder;

        GifImageViewTarget(ImageView view, FeedViewHolder holder) {
            super(view);
            this.holder = holder;
        }

        @Override
        protected void setResource(GlideDrawable resource) {
            super.setResource(resource);
        }

        @Override
        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
            // The parent shows the drawable in the image view first; it is then stopped so the GIF
            // waits for a tap.
            super.onResourceReady(resource, animation);

            //加载完成后先停止播放，点击图片时再播放
            resource.stop();

            // Only an actual GifDrawable is kept and marked, so a static image that comes back
            // through this target cannot be started by a tap.
            if (resource instanceof GifDrawable) {
                holder.glideDrawable = resource;
                holder.isGifViewStub.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * 点赞动画
     */
    private void doUpAnim(final FeedViewHolder holder) {

        // The heart shrinks to zero over 200 ms, then UpAnimationListener swaps in the red heart
        // and grows it back.
        holder.btnUp.animate().scaleX(0.f).scaleY(0.f).setDuration(200).setListener(new
                                                                                             UpAnimationListener(holder)).start();
    }

    /**
     * 取消点赞动画
     */
    private void doCancelUpAnim(final FeedViewHolder holder) {
        // The heart fades out and shrinks to 0.8 over 300 ms, then CancelUpAnimationListener swaps
        // in the outline and restores size and alpha.
        holder.btnUp.animate().alpha(0.f).scaleX(0.8f).scaleY(0.8f).setDuration(300)
                .setListener(new CancelUpAnimationListener(holder)).start();
    }

    class CancelUpAnimationListener extends AnimatorListenerAdapter {
        private final FeedViewHolder holder;

        CancelUpAnimationListener(FeedViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // The icon is swapped while the button is faded and shrunk, so the change is hidden.
            holder.btnUp.setImageDrawable(VectorDrawableUtil.getDrawable(context, R.drawable.ic_heart_outline));
            holder.btnUp.animate().scaleX(1.f).scaleY(1.f).alpha(1.f).setDuration(300).start();
            // Clearing the listener keeps the restore animation and later animations on this
            // button from running this end handler again.
            holder.btnUp.animate().setListener(null);
        }
    }

    class UpAnimationListener extends AnimatorListenerAdapter {
        private final FeedViewHolder holder;

        UpAnimationListener(FeedViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // The red heart is set while the button is scaled to zero, then it grows back to full
            // size over 300 ms.
            holder.btnUp.setImageDrawable(VectorDrawableUtil.getDrawable(context, R.drawable.ic_heart_red));
            holder.btnUp.animate().scaleX(1.f).scaleY(1.f).setDuration(300).start();
            // Cleared for the same reason as in CancelUpAnimationListener, so the grow-back does
            // not call this handler.
            holder.btnUp.animate().setListener(null);
        }
    }

    /**
     * 点赞按钮点击监听事件
     */
    public interface OnUpButtonClickListener {
        /**
         * setUp is true when the user likes the item and false when the like is taken back.
         */
        void onUpButtonClick(String bid, boolean setUp);
    }

    /**
     * 评论按钮点击监听
     */
    public interface OnCommentButtonClickListener {
        /**
         * Called with the title and id of the tapped row.
         */
        void onCommentButtonClick(String baoManTitle, String baoManId);
    }

    /**
     * 更多按钮监听事件
     */
    public interface OnMoreButtonClickListener {
        void onMoreButtonClick(BaoMan tempBaoMan, boolean willFav, View view);
    }

    /**
     * RecyclerView加载更多监听
     */
    public interface OnLoadMoreListener {
        /**
         * Called from binding the footer while more pages exist and no load is running.
         */
        void onLoadMore();
    }

    /**
     * 每条卡片的ViewHolder
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder {
        /**
         * The main image, the click target for GIF playback and the long-press target.
         */
        public LongImageView ivBM;
        public ImageView ivAvatar;
        public ViewStub isGifViewStub;

        public TextView tvTitle;
        public TextView tvAuthor;

        public ImageButton btnUp;

        public ImageButton btnCommemt;

        public ImageButton btnMore;

        //Gif 加载完成后保存的 Drawable，点击图片时播放
        public GlideDrawable glideDrawable;

        public View rootView;
        public View itemHeader;

        public FeedViewHolder(View v) {
            super(v);

            rootView = v;
            // Making the ViewStub visible inflates its layout the first time; GONE hides it again.
            isGifViewStub = (ViewStub) v.findViewById(R.id.viewstub_is_gif);
            itemHeader = v.findViewById(R.id.item_header);
            ivBM = (LongImageView) v.findViewById(R.id.iv_item_bm);
            ivAvatar = (ImageView) v.findViewById(R.id.iv_item_avatar);
            tvTitle = (TextView) v.findViewById(R.id.tv_item_title);
            tvAuthor = (TextView) v.findViewById(R.id.tv_item_username);
            btnUp = (ImageButton) v.findViewById(R.id.btn_item_up);
            btnCommemt = (ImageButton) v.findViewById(R.id.btn_item_comment);
            btnMore = (ImageButton) v.findViewById(R.id.btn_item_more);

            // The holder is an inner class so it can read the adapter's isShowUser and hide the
            // avatar when user info is off.
            if (!isShowUser) {
                ivAvatar.setVisibility(View.GONE);
            }
        }
    }


    private LongImageView.MeasureCallback imageMeasureCallback = new ImageMeasureCallback();

    class ImageMeasureCallback implements LongImageView.MeasureCallback {

        @Override
        public void onMeasure(String key, Size size) {

        }
    }


    /**
     * ProgressViewHolder
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        /**
         * The footer spinner, switched with tvNoMore by onBindViewHolder according to hasMore.
         */
        public ProgressBar progressBar;
        public TextView tvNoMore;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar_loading);
            tvNoMore = (TextView) v.findViewById(R.id.tv_no_more);
        }
    }

    public static class PaddingViewHolder extends RecyclerView.ViewHolder {
        public PaddingViewHolder(View v) {
            super(v);
        }
    }

}
