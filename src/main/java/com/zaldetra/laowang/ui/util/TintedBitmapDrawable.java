package com.zaldetra.laowang.ui.util;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap resource drawn in one colour: its opaque pixels take the colour, transparent ones stay
 * transparent. The resource must be a bitmap (not a vector), because it is decoded here.
 */
public class TintedBitmapDrawable extends BitmapDrawable {

    public TintedBitmapDrawable(Resources res, int resId, int color) {
        super(res, BitmapFactory.decodeResource(res, resId));
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
