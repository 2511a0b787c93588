package com.alexvasilkov.gestures.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.utils.GravityUtils;

public class CropUtils {

    /**
     * Crops current area of the drawable based on its current state.
     * Avoids OutOfMemoryError and returns null in case of error.
     */
    public static Bitmap crop(Drawable drawable, State state, Settings settings) {
        if (drawable == null) {
            return null;
        }

        // First we're calculating final output bitmap size
        // Current controller's zoom shows how much original drawable is scaled
        float zoom = state.getZoom();

        int targetWidth = Math.round(settings.getMovementAreaW() / zoom);
        int targetHeight = Math.round(settings.getMovementAreaH() / zoom);

        // Gravity area shows the part of image we're interested in
        final Rect gravityArea = new Rect();
        GravityUtils.getMovementAreaPosition(settings, gravityArea);

        // Now we will move and scale current matrix to fit gravity area
        // as it will be area of target image
        Matrix matrix = new Matrix();
        state.get(matrix);
        matrix.postScale(1f / zoom, 1f / zoom, gravityArea.left, gravityArea.top);
        matrix.postTranslate(-gravityArea.left, -gravityArea.top);

        Bitmap bitmap = null;

        try {
            bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.concat(matrix);

            drawable.draw(canvas);
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }

        return bitmap;
    }

}
