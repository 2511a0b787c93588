// Stand-in for balysv's material-menu library, which is not served: a drawable of three lines that morph between a burger and a back arrow, with an optional red dot.
package com.balysv.materialmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The transformation value is 0 for the burger and 1 for the arrow. Going to the arrow animates
 * it from 0 to 1; going back to the burger animates it from 1 to 2 (2 draws as the burger too)
 * and then sets it to 0. A listener set with setAnimationUpdateListener hears each frame.
 */
public class MaterialMenuDrawable extends Drawable {

    public enum Stroke {
        /** Lines 2dp thick. */
        THIN(2);

        private final int dp;

        Stroke(int dp) {
            this.dp = dp;
        }
    }

    public enum IconState {
        BURGER, ARROW
    }

    private static final int ICON_DP = 24;
    private static final int RED_POINT_DP = 3;
    private static final long DURATION = 300;

    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint redPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float transformation;
    private IconState iconState = IconState.BURGER;
    private boolean redPointShown;
    private ValueAnimator animator;
    private ValueAnimator.AnimatorUpdateListener animationUpdateListener;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(stroke.dp * density);
        linePaint.setColor(color);
        redPointPaint.setColor(Color.RED);
    }

    public void setColor(int color) {
        linePaint.setColor(color);
        invalidateSelf();
    }

    public void setAnimationUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        animationUpdateListener = listener;
    }

    public void animateIconState(IconState state) {
        if (state == iconState) {
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        iconState = state;
        float from = state == IconState.ARROW ? 0f : 1f;
        animator = ValueAnimator.ofFloat(from, from + 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                transformation = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        if (animationUpdateListener != null) {
            animator.addUpdateListener(animationUpdateListener);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                transformation = iconState == IconState.ARROW ? 1f : 0f;
                invalidateSelf();
            }
        });
        animator.start();
    }

    public void showRedPoint() {
        redPointShown = true;
        invalidateSelf();
    }

    public void hideRedPoint() {
        redPointShown = false;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float unit = density;
        float left = bounds.exactCenterX() - ICON_DP / 2f * unit;
        float top = bounds.exactCenterY() - ICON_DP / 2f * unit;
        // 0 is the burger, 1 the arrow; the way back (1 to 2) retraces the same shapes.
        float p = transformation <= 1f ? transformation : 2f - transformation;
        float mid = top + 12 * unit;

        // Middle line: burger 3..21 dp, arrow shaft 4..20 dp.
        canvas.drawLine(left + lerp(3, 4, p) * unit, mid, left + lerp(21, 20, p) * unit, mid, linePaint);
        // Top and bottom lines: from 6 dp above and below the middle to the arrow head's sides.
        for (int sign = -1; sign <= 1; sign += 2) {
            float startX = left + lerp(3, 4, p) * unit;
            float startY = mid + sign * lerp(6, 0, p) * unit;
            float endX = left + lerp(21, 11, p) * unit;
            float endY = mid + sign * lerp(6, 7, p) * unit;
            canvas.drawLine(startX, startY, endX, endY, linePaint);
        }
        if (redPointShown) {
            float r = RED_POINT_DP * unit;
            canvas.drawCircle(left + ICON_DP * unit - r, top + r, r, redPointPaint);
        }
    }

    private static float lerp(float from, float to, float p) {
        return from + (to - from) * p;
    }

    @Override
    public void setAlpha(int alpha) {
        linePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        linePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(ICON_DP * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(ICON_DP * density);
    }
}
