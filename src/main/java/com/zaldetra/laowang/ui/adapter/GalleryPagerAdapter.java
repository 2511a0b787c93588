/*
 * Pages a list of picture files as zoomable GestureImageView pages inside a ViewPager, reusing
 * page holders through RecyclePagerAdapter. onCreateViewHolder builds a gesture view and hooks its
 * scrolling to the pager. onBindViewHolder applies the gesture settings again on every bind and
 * loads the file with Glide. updatePager swaps in a new list and tells the pager to refresh.
 */
package com.zaldetra.laowang.ui.adapter;

import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.commons.RecyclePagerAdapter;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class GalleryPagerAdapter extends RecyclePagerAdapter<GalleryPagerAdapter.ViewHolder> {

    private List<File> mPics;
    private final ViewPager mViewPager;

    public GalleryPagerAdapter(ViewPager viewPager, List<File> pics) {
        mViewPager = viewPager;
        mPics = pics;
    }

    @Override
    public int getCount() {
        return mPics.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup container) {
        ViewHolder holder = new ViewHolder(container);
        // Lets the image's gestures cooperate with the ViewPager's paging
        holder.image.getController().enableScrollInViewPager(mViewPager);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Settings are reset on every bind because recycled holders keep whatever the previous
        // page used: pan, zoom and double tap on, rotation off, and an OUTSIDE fit anchored to the
        // top.
        Settings settings = holder.image.getController().getSettings();
        settings.setPanEnabled(true);
        settings.setZoomEnabled(true);
        settings.setDoubleTapEnabled(true);
        settings.setRotationEnabled(false);
        settings.setRestrictRotation(false);
        settings.setFillViewport(true);
        settings.setFitMethod(Settings.Fit.OUTSIDE);
        settings.setGravity(Gravity.TOP);

        Glide.with(holder.image.getContext()).load(mPics.get(position)).into(holder.image);
    }

    public void updatePager(List<File> pics) {
        // Takes the caller's list by reference rather than copying it.
        mPics = pics;
        notifyDataSetChanged();
    }


    public static class ViewHolder extends RecyclePagerAdapter.ViewHolder {
        public final GestureImageView image;

        public ViewHolder(ViewGroup container) {
            super(new GestureImageView(container.getContext()));
            image = (GestureImageView) itemView;
        }
    }

    /**
     * Only holders created by this adapter can be passed, or the cast throws ClassCastException.
     */
    public static GestureImageView getImage(RecyclePagerAdapter.ViewHolder holder) {
        return ((ViewHolder) holder).image;
    }
}
