/*
 * Shows one picture file full screen with pinch zoom, below a toolbar and a spacer sized to the
 * status bar. onCreate reads the file path from the launching intent, wires a PhotoViewAttacher to
 * the image view, sets the toolbar as action bar and sizes the spacer, then posts a PicLoader to
 * the image view. PicLoader asks Glide for the unscaled bitmap and hands it to an ImageTarget,
 * which places it in the view and then makes the attacher recompute its zoom for the new picture.
 */
package com.zaldetra.laowang.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zaldetra.laowang.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.zaldetra.laowang.ui.view.TopCropImageView;
import com.zaldetra.laowang.util.Utils;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PicBrowserActivity extends AppCompatActivity {
    /**
     * Intent extra key for the absolute path of the picture to show; the caller must set it, since
     * a null path makes new File throw NullPointerException.
     */
    public static final String EXTRA_PIC_PATH = "extra.pic.path";
    private Toolbar mToolbar;
    private TopCropImageView mImageView;
    /**
     * Owns the zoom and pan state of mImageView; it must be refreshed through update() whenever
     * the view's bitmap changes.
     */
    private PhotoViewAttacher mPhotoViewAttacher;
    private String mPicPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPicPath = getIntent().getStringExtra(EXTRA_PIC_PATH);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_browser);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mImageView = (TopCropImageView) findViewById(R.id.top_crop_imageview);
        mPhotoViewAttacher = new PhotoViewAttacher(mImageView);
        mPhotoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setSupportActionBar(mToolbar);
        initPadding();

        File file = new File(mPicPath);
        // Posting defers the Glide call to a later pass of the main thread's queue, after onCreate
        // has returned and the views are set up.
        mImageView.post(new PicLoader(file));
    }

    private void initPadding() {
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
        // Only when Utils.isKitKatOrUp() is true does the spacer view get the status bar's height
        // in pixels; the false argument leaves the action bar height out of the inset.
        if (Utils.isKitKatOrUp()) {
            View topPadding = findViewById(R.id.top_padding_view);
            topPadding.getLayoutParams().height = config.getPixelInsetTop(false);
        }
    }

    private class PicLoader implements Runnable {
        private final File picFile;
        private final PicBrowserActivity activity = PicBrowserActivity.this;

        @Override
        public void run() {
            ImageTarget target = new ImageTarget(activity.mImageView);
            // The activity ties the request to this activity's lifetime, so closing the screen
            // cancels it. dontTransform leaves the bitmap unscaled, so PhotoViewAttacher handles
            // fitting.
            Glide.with(activity)
                    .load(picFile)
                    .asBitmap()
                    .dontTransform()
                    .into(target);
        }

        PicLoader(File file) {
            this.picFile = file;
        }

        private class ImageTarget extends BitmapImageViewTarget {
            private final PicLoader loader = PicLoader.this;

            public ImageTarget(ImageView view) {
                super(view);
            }

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                super.onResourceReady(resource, glideAnimation);
            }

            @Override
            protected void setResource(Bitmap resource) {
                super.setResource(resource);
                // Without this refresh the attacher keeps the matrix it built for the view's
                // earlier, empty content, so the new bitmap would not be fitted or zoomable
                // correctly.
                loader.activity.mPhotoViewAttacher.update();
            }

        }
    }
}
