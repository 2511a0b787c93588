package com.zaldetra.laowang.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The thread lines in front of a comment: one vertical line per level of depth, each lineWidth
 * wide and followed by gap. Depth 0 (a top-level comment) draws nothing and takes no width.
 */
public class ThreadedCommentDrawable extends Drawable {
    private final int lineWidth;
    private final int gap;
    private final int depth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ThreadedCommentDrawable(int lineWidth, int gap, int depth) {
        this.lineWidth = lineWidth;
        this.gap = gap;
        this.depth = depth;
        paint.setColor(0x33000000);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        for (int i = 0; i < depth; i++) {
            int left = bounds.left + i * (lineWidth + gap);
            canvas.drawRect(left, bounds.top, left + lineWidth, bounds.bottom, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return depth * (lineWidth + gap);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
