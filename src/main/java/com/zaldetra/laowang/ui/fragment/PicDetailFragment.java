/*
 * Shows one picture read from a file path in a zoomable PhotoView hosted by GalleryActivity. The
 * path travels in the arguments and is read in onCreate. onCreateView builds the PhotoView,
 * attaches any tap listener set earlier, and has Glide load the file without the memory cache.
 * When the picture is set, the Glide target tells the hosting GalleryActivity to hide its header.
 */
package com.zaldetra.laowang.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zaldetra.laowang.ui.activity.GalleryActivity;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PicDetailFragment extends Fragment {
    public static final String EXTRA_FILE_PATH = "extra_file_path";
    private PhotoViewAttacher.OnViewTapListener mOnViewTapListener;
    private PhotoView photoView;

    private String mFilePath;

    public PicDetailFragment() {

    }

    public static PicDetailFragment newInstance(String filePath) {
        PicDetailFragment fragment = new PicDetailFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_FILE_PATH, filePath);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required: a fragment not made through newInstance has a null bundle and
        // this line throws.
        mFilePath = getArguments().getString(EXTRA_FILE_PATH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        photoView = new PhotoView(getActivity());
        // The listener is applied only here, so setOnViewTapListener has to be called before the
        // view is created to take effect.
        if (mOnViewTapListener != null) {
            photoView.setOnViewTapListener(mOnViewTapListener);
        }

        File file = new File(mFilePath);
        // The decoded picture is neither taken from nor kept in Glide's memory cache, so each view
        // creation decodes the file again.
        Glide
            .with(getActivity())
            .load(file)
            .skipMemoryCache(true)
            .into(new PicGlideTarget(photoView));

        return photoView;
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener onViewTapListener) {
        mOnViewTapListener = onViewTapListener;
    }

    class PicGlideTarget extends GlideDrawableImageViewTarget {

        public PicGlideTarget(ImageView view) {
            super(view);
        }

        @Override
        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
            super.onResourceReady(resource, animation);
        }

        /**
         * Casts the host to GalleryActivity, so this fragment only works inside that activity;
         * hideHeader runs each time a picture is set.
         */
        @Override
        protected void setResource(GlideDrawable resource) {
            super.setResource(resource);

            ((GalleryActivity) getActivity()).hideHeader();
        }
    }
}
