/*
 * Item animator for the feed list that slides newly added FeedAdapter.VIEW_ITEM rows up from one
 * screen height below their place. Other view types finish their add at once without animating.
 * For changed items, recordPreLayoutInformation turns the first String payload into a
 * FeedItemHolderInfo, which RecyclerView later passes to animateChange as preInfo. Because
 * canReuseUpdatedViewHolder always returns true, a change keeps the same holder instead of
 * creating a copy for a cross-fade.
 */
package com.zaldetra.laowang.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.zaldetra.laowang.util.Utils;

import java.util.List;

public class FeedItemAnimator extends DefaultItemAnimator {

    private static final DecelerateInterpolator DECCELERATE_INTERPOLATOR = new DecelerateInterpolator();
    private static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
    private static final OvershootInterpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator(4);


    /**
     * Counts up by one per animated add rather than jumping to the added position; starting at -2,
     * adds at positions 0, 1 and 2 leave it at -1, 0 and 1.
     */
    private int lastAddAnimatedItem = -2;

    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
        // Keeping the same holder for changes lets a payload-driven change be applied to the
        // existing view.
        return true;
    }

    @NonNull
    @Override
    public ItemHolderInfo recordPreLayoutInformation(RecyclerView.State state, RecyclerView.ViewHolder viewHolder,
                                                     int changeFlags, List<Object> payloads) {
        // 这里获取 payloads 传递过来的值
        if (changeFlags == FLAG_CHANGED) {
            // Only the first String payload is used; other payload types are ignored, and with
            // none the default info is recorded.
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    return new FeedItemHolderInfo((String) payload);
                }
            }
        }
        return super.recordPreLayoutInformation(state, viewHolder, changeFlags, payloads);
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // Only item rows whose layout position is above the counter animate; every other add is
        // reported finished at once so RecyclerView does not wait for it.
        if (holder.getItemViewType() == FeedAdapter.VIEW_ITEM && holder.getLayoutPosition() > lastAddAnimatedItem) {
            lastAddAnimatedItem++;
            runEnterAnimation((FeedAdapter.FeedViewHolder) holder);
        } else {
            dispatchAddFinished(holder);
        }
        // False means nothing was queued for runPendingAnimations, since the animation, if any,
        // has already started here.
        return false;
    }



    private void runEnterAnimation(final FeedAdapter.FeedViewHolder holder) {
        int animDuration = 700;
        int decelerateFactor = 3;

        // The row starts a full screen height below its place and decelerates into it over 700 ms.
        int screenHeight = Utils.getScreenHeight(holder.itemView.getContext());
        holder.itemView.setTranslationY(screenHeight);

        holder.itemView.animate()
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator(decelerateFactor))
                .setDuration(animDuration)
                .setListener(new DispatchAddListener(holder))
                .start();
    }

    /**
     * Reports the add as finished when the slide ends, so RecyclerView can release the holder.
     */
    class DispatchAddListener extends AnimatorListenerAdapter {
        private final FeedAdapter.FeedViewHolder holder;
        private final FeedItemAnimator itemAnimator = FeedItemAnimator.this;
        @Override
        public void onAnimationEnd(Animator animation) {
            itemAnimator.dispatchAddFinished(holder);
        }

        public DispatchAddListener(FeedAdapter.FeedViewHolder holder) {
            this.holder = holder;
        }
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        if (preInfo instanceof FeedItemHolderInfo) {
            FeedItemHolderInfo feedInfo = (FeedItemHolderInfo) preInfo;
        }
        return false;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        super.endAnimations();
    }

    /**
     * Holds the update action passed in as a change payload.
     */
    public static class FeedItemHolderInfo extends RecyclerView.ItemAnimator.ItemHolderInfo {
        /**
         * The String payload taken from the change notification.
         */
        public String updateAction;

        public FeedItemHolderInfo(String updateAction) {
            this.updateAction = updateAction;
        }
    }
}
