/*
 * Shows one article picture in a top-cropped image view, with pinch and pan handled by a
 * PhotoViewAttacher. The picture comes first from a drawable held by the application object. Only
 * when that is null is it fetched with Glide from the URL passed in the arguments. The Glide
 * target refreshes the attacher once the loaded picture is set, so zoom bounds match the real
 * image.
 */
package com.zaldetra.laowang.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.ui.view.TopCropImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ArticlePicFragment extends Fragment {
    public static final String EXTRA_INTENT_DRAWABLE = "extra_intent_drawable";
    public static final String EXTRA_IMAGE_URL = "extra_image_url";
    private Drawable mDrawable;
    private String mImageUrl;
    private TopCropImageView mImageView;

    public ArticlePicFragment() {

    }

    /**
     * Only the URL goes into the arguments; a ready drawable travels separately through the
     * application object.
     */
    public static ArticlePicFragment getInstance(String imageUrl) {
        ArticlePicFragment fragment = new ArticlePicFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_IMAGE_URL, imageUrl);

        fragment.setArguments(bundle);

        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The drawable comes through the application object, not the arguments. It is cleared
        // right after use, so a second onCreateView (for example after a configuration change)
        // gets null and loads the picture from the image URL instead.
        mDrawable = ((MyApplication) getActivity().getApplication()).getIntentDrawable();
        // A missing argument bundle yields a null URL, which reaches Glide only when no drawable
        // was handed over.
        mImageUrl = getArguments() != null ? getArguments().getString(EXTRA_IMAGE_URL) : null;

        View view = inflater.inflate(R.layout.fragment_article_pic, container, false);

        mImageView = (TopCropImageView) view.findViewById(R.id.top_crop_imageview);

        // The attacher is built before any image is set, so the update calls below and in
        // PicTarget are what fit it to the picture.
        PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(mImageView);
        mImageView.setImageDrawable(mDrawable);
        if (mDrawable == null) {
            Glide.with(this).load(mImageUrl).into(new PicTarget(mImageView, photoViewAttacher));
        }

        ((MyApplication) getActivity().getApplication()).setIntentDrawable(null);
        // Recomputes the attacher for the drawable set above; on the Glide path this runs before
        // the picture arrives, which PicTarget covers.
        photoViewAttacher.update();

        return view;
    }

    /**
     * Glide target that holds the attacher so it can refresh it after the loaded picture is
     * placed.
     */
    private class PicTarget extends GlideDrawableImageViewTarget {
        private final PhotoViewAttacher attacher;

        PicTarget(ImageView view, PhotoViewAttacher attacher) {
            super(view);
            this.attacher = attacher;
        }

        @Override
        protected void setResource(GlideDrawable resource) {
            super.setResource(resource);
            // Runs after the picture is set so the attacher recomputes its matrix for its size.
            attacher.update();
        }
    }

}
