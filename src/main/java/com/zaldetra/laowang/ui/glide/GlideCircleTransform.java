package com.zaldetra.laowang.ui.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Crops a bitmap to a centred square and draws it as an anti-aliased circle.
 */
public class GlideCircleTransform extends BitmapTransformation {

    /**
     * Costruttori
     *
     * @param context
     */
    public GlideCircleTransform(Context context) {
        super(context);
    }

    /**
     * Trasforma l'immagine in rotonda
     *
     * @param pool BitmapPool
     * @param toTransform Bitmap da trasfomrare
     * @param outWidth larghezza immagine trasformata
     * @param outHeight altezza immagine trasformata
     * @return immagine rotonda
     */
    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return circleCrop(pool, toTransform);
    }

    /**
     * Elaborazione immagine
     *
     * @param pool BitmapPool
     * @param source immagine sorgente
     * @return immagine elaborata
     */
    private static Bitmap circleCrop(BitmapPool pool, Bitmap source) {
        if (source == null) {
            return null;
        }

        // A 300x200 source gives size 200, x 50 and y 0, so the square is taken from the middle.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        // TODO this could be acquired from the pool too
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        // The pool may have no bitmap of this size and config, so a new one is created.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);

        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // The circle fills the square: size 200 gives centre and radius 100. CLAMP keeps the
        // shader inside the square's edges.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return result;
    }

    /**
     * Glide uses this id in its cache key. The transform has no parameters, so every instance
     * shares one id.
     */
    @Override
    public String getId() {
        return getClass().getName();
    }
}
