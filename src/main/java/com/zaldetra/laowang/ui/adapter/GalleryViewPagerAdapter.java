package com.zaldetra.laowang.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.zaldetra.laowang.ui.fragment.PicDetailFragment;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One PicDetailFragment per saved picture path, with the file name as page title.
 */
public class GalleryViewPagerAdapter extends FragmentPagerAdapter {
    private List<String> mSavedPicPath;
    private PhotoViewAttacher.OnViewTapListener mOnViewTapListener;

    public GalleryViewPagerAdapter(FragmentManager fm, List<String> picAbsPath,PhotoViewAttacher.OnViewTapListener onViewTapListener) {
        super(fm);
        mSavedPicPath=picAbsPath;
        mOnViewTapListener=onViewTapListener;

    }

    @Override
    public int getCount() {
        Log.e("","getCount");
        return mSavedPicPath.size();
    }

    @Override
    public Fragment getItem(int position) {
        Log.e("","getItem");
        PicDetailFragment fragment= PicDetailFragment.newInstance(mSavedPicPath.get(position));
        // The tap listener is attached only when one was supplied.
        if (mOnViewTapListener!=null) {
            fragment.setOnViewTapListener(mOnViewTapListener);
        }
        return fragment;
    }

    /**
     * Every page is looked up again after a change, so a removed picture's page goes and the
     * pages after it move up.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Pages are kept by this id, so it follows the picture rather than its position.
     */
    @Override
    public long getItemId(int position) {
        return mSavedPicPath.get(position).hashCode();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is the last path segment, for example "a.jpg" for "/x/a.jpg".
        return new File(mSavedPicPath.get(position)).getName();
    }

    public void remove(int position) {
        Log.e("","size" + mSavedPicPath.size());
        // Removes from the same list passed to the constructor, so the caller's list shrinks too.
        // An out-of-range position throws IndexOutOfBoundsException.
        mSavedPicPath.remove(position);
        Log.e("","size" + mSavedPicPath.size());
        notifyDataSetChanged();

    }
}
