package com.zaldetra.laowang.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can crop from the top: with top crop on, the image is scaled to fill the view
 * (as CENTER_CROP does) but anchored at its top edge, so a tall picture shows its beginning. With
 * top crop off it uses the given scale type.
 */
public class TopCropImageView extends ImageView {
    private boolean topCrop;

    public TopCropImageView(Context context) {
        super(context);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopCrop(boolean topCrop, ScaleType scaleType) {
        this.topCrop = topCrop;
        if (topCrop) {
            setScaleType(ScaleType.MATRIX);
            updateTopCropMatrix();
        } else {
            setScaleType(scaleType);
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (topCrop) {
            updateTopCropMatrix();
        }
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (topCrop) {
            updateTopCropMatrix();
        }
    }

    private void updateTopCropMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        // The larger scale fills both sides; the width overflow is split evenly, the height
        // overflow is all cut at the bottom.
        float scale = Math.max((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, 0);
        setImageMatrix(matrix);
    }
}
