/*
 * Lists collected users in a RecyclerView, showing each avatar, name, new-article badge, and
 * article and follower counts. Row taps and avatar taps go to an OnRVItemClickListener, and a long
 * press on an avatar opens that user's web page in a custom tab. Enter animation runs in two
 * steps: while hasRanAnimation is false, every bound row is hidden and moved down;
 * runEnterAnimation() then sets isAnimate and rebinds so rows slide up in turn. When the first row
 * finishes animating, hasRanAnimation becomes true and later binds skip the animation.
 */
package com.zaldetra.laowang.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.api.BaoManApi;
import com.zaldetra.laowang.data.model.User;
import com.zaldetra.laowang.util.customtabs.CustomTabsUtil;
import com.zaldetra.laowang.ui.glide.GlideCircleTransform;

import java.util.ArrayList;
import java.util.List;

public class CollectionAdapter extends RecyclerView.Adapter
        implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Shared by reference with the caller once updateData or updateList is used; the adapter does
     * not copy it.
     */
    private List<User> mCollectedUsers = new ArrayList<>();

    private OnRVItemClickListener mListener;
    /**
     * Highest position that has started its enter animation; -1 lets position 0 animate first.
     */
    private int lastAnimatedPosition = -1;
    private boolean animationsLocked = false;
    /**
     * When true, each row's start is delayed by 50 ms times its position so rows enter in turn.
     */
    private boolean delayEnterAnimation = true;
    private Activity mActivity;
    /**
     * Set only by runEnterAnimation(); until then rows are hidden but not animated.
     */
    private boolean isAnimate;


    private Context mContext;

    /**
     * True means no enter animation is wanted or one has already finished.
     */
    private boolean hasRanAnimation;

    /**
     * The activity is used to open custom tabs and the context to load avatars with Glide.
     */
    public CollectionAdapter(Activity activity, Context context, boolean isRunEnterAnimation) {
        mActivity = activity;
        mContext = context;
        if (isRunEnterAnimation) {
            hasRanAnimation = false;
        } else {
            hasRanAnimation = true;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_collection, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);

        // The adapter is the shared click and long-click handler for every avatar; it finds the
        // row through the position tag set in onBindViewHolder.
        viewHolder.ivAvatar.setOnClickListener(this);
        viewHolder.ivAvatar.setOnLongClickListener(this);

        return viewHolder;
    }


    public void onBindViewHolder(ViewHolder holder, int position) {
        // Animation
        runEnterAnimation(holder, position);
        holder.ivAvatar.setTag(R.id.tag_position, new Integer(position));
        //set item click listener
        holder.rootView.setOnClickListener(new PositionClickListener(position));

        //newNum
        int newNum = Integer.parseInt(mCollectedUsers.get(position).getNewArtclesAmount());
        int articlesNum = Integer.parseInt(mCollectedUsers.get(position).getArticlesCount());
        // Both counts are parsed with Integer.parseInt, so non-numeric strings throw; with 3 new
        // and 10 total the badge reads "+3" and the info shows 13.
        if (newNum > 0) {
            holder.tvNewArticlesAmount.setText("+" + newNum);
            articlesNum += newNum;
        } else {
            // Holders are recycled, so the badge must be cleared or a previous user's "+n" would
            // remain.
            holder.tvNewArticlesAmount.setText("");
        }

        holder.tvUsername.setText(mCollectedUsers.get(position).getUsername());

        // Builds the info line as the article total, then the follower count, each followed by its
        // own label.
        String userInfo = "" + articlesNum + " 神作    "
                + mCollectedUsers.get(position).getFollowersCount() + " 粉丝";


        holder.tvUserInfo.setText(userInfo);

        // Shows the placeholder until the avatar loads, cropped to a circle, with Glide's fade-in
        // turned off.
        Glide.with(mContext)
                .load(mCollectedUsers.get(position).getUserAvatar())
                .placeholder(R.drawable.img_circle_placeholder)
                .dontAnimate()
                .transform(new GlideCircleTransform(mContext))
                .into(holder.ivAvatar);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders always come from onCreateViewHolder, so the cast to this adapter's ViewHolder
        // holds.
        onBindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return mCollectedUsers.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public ImageView ivAvatar;
        public TextView tvUsername;
        public TextView tvUserInfo;
        public TextView tvNewArticlesAmount;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            ivAvatar = (ImageView) itemView.findViewById(R.id.ivAvatar);
            tvUsername = (TextView) itemView.findViewById(R.id.tvUsername);
            tvUserInfo = (TextView) itemView.findViewById(R.id.tvUserInfo);
            tvNewArticlesAmount = (TextView) itemView.findViewById(R.id.tvNewArticlesAmount);
        }

    }

    /**
     * Item animation.
     */
    private void runEnterAnimation(ViewHolder viewHolder, int position) {

        // Returns before any view change, so rows keep their normal position and alpha once the
        // animation has run or was turned off.
        if (hasRanAnimation) {
            return;
        }

        // Rows start 100 px lower and fully transparent, and stay that way until animated.
        viewHolder.rootView.setTranslationY(100);
        viewHolder.rootView.setAlpha(0.f);

        // Only positions beyond the last animated one start an animation, so scrolling back does
        // not replay it; with delay on, position 3 starts after 150 ms.
        if (isAnimate && position > lastAnimatedPosition) {
            lastAnimatedPosition = position;

            viewHolder.rootView.animate()
                    .translationY(0)
                    .alpha(1.f)
                    .setStartDelay(delayEnterAnimation ? 50 * (position) : 0)
                    .setInterpolator(new DecelerateInterpolator(2.f))
                    .setDuration(400)
                    .setListener(new EnterAnimationListener(viewHolder))
                    .start();
        }

    }

    /**
     * Enables animation and rebinds every row so the hidden rows can slide in.
     */
    public void runEnterAnimation() {
        isAnimate = true;
        notifyDataSetChanged();
    }


    public interface OnRVItemClickListener {
        /**
         * The recycler view item click callback method.
         *
         * @param view     the click view;
         * @param position the view click position.
         */
        void onItemClick(View view, int position);
    }

    public void setOnClickListener(OnRVItemClickListener listener) {
        mListener =  listener;
    }

    /**
     * Swaps the list without notifying, so the caller must notify the adapter itself.
     */
    public void updateData(List<User> items) {
        mCollectedUsers = items;
    }

    public void updateList(List<User> items) {
        mCollectedUsers = items;
        notifyDataSetChanged();
    }

    /**
     * Leaves the list untouched, so the caller must already have removed the item from the shared
     * list; rebinding from position onward refreshes the stored position tags.
     */
    public void remove(int position) {
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mCollectedUsers.size());
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.ivAvatar) {
            if (mListener != null){
                // The tag holds an Integer set during bind and is unboxed here.
                int position = (int) v.getTag(R.id.tag_position);
                mListener.onItemClick(v, position);
            }
        }
    }


    @Override
    public boolean onLongClick(View v) {

        if (v.getId() == R.id.ivAvatar) {
            int position = (int) v.getTag(R.id.tag_position);
            // The user's id is turned into a web URL, which opens in a custom tab titled with the
            // username.
            String authorId = mCollectedUsers.get(position).getUserId();
            String username = mCollectedUsers.get(position).getUsername();
            String authorWebUrl = BaoManApi.getUserWebUrl(authorId);
            CustomTabsUtil.openCustomTab(mActivity, authorWebUrl, username);
        }

        // Returning false leaves the long press unconsumed, so releasing the finger still delivers
        // onClick and the item listener also fires.
        return false;
    }

    /**
     * Reports the position captured when the row was bound, not the row's current adapter
     * position.
     */
    private class PositionClickListener implements View.OnClickListener {
        private final CollectionAdapter adapter = CollectionAdapter.this;
        private final int position;

        @Override
        public void onClick(View view) {
            if (adapter.mListener != null) {
                adapter.mListener.onItemClick(view, position);
            }
        }

        PositionClickListener(int pos) {
            position = pos;
        }
    }

    /**
     * Uses a hardware layer only while the row animates, and marks the adapter as animated when
     * any row's animation ends.
     */
    private class EnterAnimationListener extends AnimatorListenerAdapter {
        private final ViewHolder holder;
        private final CollectionAdapter adapter = CollectionAdapter.this;

        @Override
        public void onAnimationStart(Animator animation) {
            holder.rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            holder.rootView.setLayerType(View.LAYER_TYPE_NONE, null);
            adapter.hasRanAnimation = true;
        }

        EnterAnimationListener(ViewHolder holder) {
            this.holder = holder;
        }
    }
}
