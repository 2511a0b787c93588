package com.zaldetra.laowang.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zaldetra.laowang.util.Size;

/**
 * The feed item's image. Its height is set from the article's image size before the bitmap
 * arrives (FeedAdapter), so long images keep their row height while loading.
 */
public class LongImageView extends ImageView {

    public LongImageView(Context context) {
        super(context);
    }

    public LongImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Told the measured size of the image stored under key.
     */
    public interface MeasureCallback {
        void onMeasure(String key, Size size);
    }
}
