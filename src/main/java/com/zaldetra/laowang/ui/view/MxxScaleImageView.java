package com.zaldetra.laowang.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * The full-screen image of ImageFragment. startScaleAnimation takes a thumbnail's picture and
 * zooms it from the thumbnail's place on screen until it fits this view; startCloseScaleAnimation
 * zooms it back. onScaleEnd follows the end of both; a single tap reports onSingleTap.
 */
public class MxxScaleImageView extends ImageView {
    private static final int SCALE_DURATION = 300;

    private ImageViewListener imageViewListener;
    private final GestureDetector gestureDetector;
    /**
     * The thumbnail's rect in screen coordinates, where the opening starts and the closing ends.
     */
    private final RectF fromScreenRect = new RectF();
    private final RectF currentRect = new RectF();
    private ValueAnimator scaleAnimator;

    public MxxScaleImageView(Context context) {
        this(context, null);
    }

    public MxxScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new SingleTapListener());
    }

    public void setImageViewListener(ImageViewListener imageViewListener) {
        this.imageViewListener = imageViewListener;
    }

    /**
     * Shows from's picture in from's place, then zooms it to fit this view once this view is laid
     * out (it may just have been made visible).
     */
    public void startScaleAnimation(ImageView from) {
        Drawable drawable = from.getDrawable();
        // A copy, so the thumbnail keeps its own drawable (and its callback) when this view's
        // drawable is released on close.
        if (drawable != null && drawable.getConstantState() != null) {
            drawable = drawable.getConstantState().newDrawable(getResources());
        }
        int[] location = new int[2];
        from.getLocationOnScreen(location);
        fromScreenRect.set(location[0], location[1],
                location[0] + from.getWidth(), location[1] + from.getHeight());
        setImageDrawable(drawable);
        getViewTreeObserver().addOnPreDrawListener(new OpenPreDrawListener());
        invalidate();
    }

    public void startCloseScaleAnimation() {
        animateRect(new RectF(currentRect), getFromRect());
    }

    /**
     * fromScreenRect in this view's coordinates.
     */
    private RectF getFromRect() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        RectF rect = new RectF(fromScreenRect);
        rect.offset(-location[0], -location[1]);
        return rect;
    }

    /**
     * The drawable's rect when it is fitted and centred in this view.
     */
    private RectF getFitRect() {
        Drawable drawable = getDrawable();
        RectF fit = new RectF();
        if (drawable == null) {
            return fit;
        }
        RectF drawableRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF viewRect = new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        Matrix matrix = new Matrix();
        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        matrix.mapRect(fit, drawableRect);
        return fit;
    }

    /**
     * Draws the drawable stretched into rect.
     */
    private void applyRect(RectF rect) {
        currentRect.set(rect);
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF drawableRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setRectToRect(drawableRect, rect, Matrix.ScaleToFit.FILL);
        setImageMatrix(matrix);
    }

    private void animateRect(RectF from, RectF to) {
        if (scaleAnimator != null && scaleAnimator.isRunning()) {
            scaleAnimator.cancel();
        }
        scaleAnimator = ValueAnimator.ofFloat(0f, 1f);
        scaleAnimator.setDuration(SCALE_DURATION);
        scaleAnimator.setInterpolator(new DecelerateInterpolator());
        scaleAnimator.addUpdateListener(new RectUpdateListener(from, to));
        scaleAnimator.addListener(new ScaleEndListener());
        scaleAnimator.start();
    }

    private boolean isScaling() {
        return scaleAnimator != null && scaleAnimator.isRunning();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (!isScaling()) {
            applyRect(getFitRect());
        }
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A picture set outside the animations (the full GIF) is fitted to the view.
        if (!isScaling() && currentRect != null) {
            applyRect(getFitRect());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public interface ImageViewListener {
        void onSingleTap();

        void onScaleEnd();
    }

    class OpenPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        @Override
        public boolean onPreDraw() {
            // The fragment that holds this view may be shown a moment later: wait for a size.
            if (getWidth() == 0 || getHeight() == 0) {
                return true;
            }
            getViewTreeObserver().removeOnPreDrawListener(this);
            RectF from = getFromRect();
            applyRect(from);
            animateRect(from, getFitRect());
            return true;
        }
    }

    class RectUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private final RectF from;
        private final RectF to;
        private final RectF rect = new RectF();

        RectUpdateListener(RectF from, RectF to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float fraction = (Float) animation.getAnimatedValue();
            rect.set(from.left + (to.left - from.left) * fraction,
                    from.top + (to.top - from.top) * fraction,
                    from.right + (to.right - from.right) * fraction,
                    from.bottom + (to.bottom - from.bottom) * fraction);
            applyRect(rect);
        }
    }

    class ScaleEndListener extends AnimatorListenerAdapter {
        private boolean canceled;

        @Override
        public void onAnimationCancel(Animator animation) {
            canceled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // A run replaced by a newer one does not report; the newer one will.
            if (!canceled && imageViewListener != null) {
                imageViewListener.onScaleEnd();
            }
        }
    }

    class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (imageViewListener != null) {
                imageViewListener.onSingleTap();
            }
            return true;
        }
    }
}
