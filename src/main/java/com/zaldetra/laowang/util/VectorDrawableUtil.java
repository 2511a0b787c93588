/*
 * Inflates a vector drawable resource through VectorDrawableCompat, passing the context's
 * resources and theme so themed attributes resolve.
 */
package com.zaldetra.laowang.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;

public class VectorDrawableUtil {
    public static Drawable getDrawable(Context context, int id) {
        return VectorDrawableCompat.create(context.getResources(), id, context.getTheme());
    }
}
