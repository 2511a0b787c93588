/*
 * Shows a picture as a full-screen overlay that grows out of a tapped thumbnail and shrinks back
 * when closed. A host calls startScaleAnimation with the thumbnail, URL and GIF flag; the overlay
 * becomes visible and MxxScaleImageView animates. When the grow animation ends, a GIF is loaded
 * with Glide under a progress spinner. goBack or a single tap sets isClose and runs the close
 * animation, after which onScaleEnd clears the image, hides the root and calls
 * hideFragmentInActivity; that hook and showAppBar are empty here and subclasses can override
 * them.
 */
package com.zaldetra.laowang.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.ui.view.MxxScaleImageView;
import com.zaldetra.laowang.util.Utils;

public class ImageFragment extends Fragment {
    private RelativeLayout rootView;
    private MxxScaleImageView mScaleImageView;
    private ProgressBar mProgressBar;
    private String imgUrl;
    /**
     * True from a close request until its animation ends; onScaleEnd uses it to tell a close from
     * an open.
     */
    private boolean isClose;
    private boolean isGif = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_image, null);

        mScaleImageView = (MxxScaleImageView) rootView.findViewById(R.id.fragment_image_scaleimageview);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.pb_load_gif);

        // Overlay and spinner both start hidden, so nothing covers the host until
        // startScaleAnimation.
        rootView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isClose = false;

        // onScaleEnd on this listener drives both the GIF load after opening and the hide after
        // closing.
        mScaleImageView.setImageViewListener(new ImageScaleListener());
    }

    /**
     * Must run after onCreateView, since it uses rootView and mScaleImageView; the URL and flag
     * are stored for onScaleEnd to read once the grow animation finishes.
     */
    public void startScaleAnimation(ImageView start, String src, boolean isGif) {
        imgUrl = src;
        this.isGif = isGif;
        rootView.setVisibility(View.VISIBLE);
        mScaleImageView.startScaleAnimation(start);
        Utils.setFullScreen(getActivity(), mScaleImageView, true);
    }

    /**
     * Visible means an overlay is open, so the host's back handling should call goBack instead of
     * leaving.
     */
    public boolean canBack() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    public void goBack() {
        // The flag keeps repeated back presses from starting the close animation again while one
        // is running.
        if (!isClose) {
            isClose = true;
            showAppBar();
            Utils.setFullScreen(getActivity(), mScaleImageView, false);
            mScaleImageView.startCloseScaleAnimation();
        }
    }

    public void hideFragmentInActivity() {

    }

    public void showAppBar () {

    }

    class ImageScaleListener implements MxxScaleImageView.ImageViewListener {

        @Override
        public void onSingleTap() {
            // Unlike goBack, a tap does not check isClose, so it calls startCloseScaleAnimation
            // even if a close is already running.
            isClose = true;
            showAppBar();
            Utils.setFullScreen(getActivity(), mScaleImageView, false);
            mScaleImageView.startCloseScaleAnimation();
        }

        @Override
        public void onScaleEnd() {
            if (isClose) {
                // Dropping the drawable releases the picture; isClose is reset so the next
                // animation end counts as an open.
                mScaleImageView.setImageDrawable(null);
                rootView.setVisibility(View.GONE);
                hideFragmentInActivity();
                isClose = false;
            } else {
                if (isGif) {
                    // GIFs are fetched only after the open animation, posted on the view with a
                    // 100 ms delay; non-GIF pictures get no load here.
                    mScaleImageView.postDelayed(new GifLoadRunnable(), 100);
                }
            }
        }

        class GifLoadRunnable implements Runnable {

            @Override
            public void run() {
                mProgressBar.setVisibility(View.VISIBLE);

                // The spinner shows from here until onResourceReady or onLoadFailed.
                Glide
                    .with(getActivity())
                    .load(imgUrl)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(new GifGlideTarget(mScaleImageView));
            }

            /**
             * Hides the spinner on either outcome, so it does not stay up after the request ends.
             */
            class GifGlideTarget extends GlideDrawableImageViewTarget {

                public GifGlideTarget(ImageView view) {
                    super(view);
                }

                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                    super.onResourceReady(resource, animation);

                    mProgressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);

                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
