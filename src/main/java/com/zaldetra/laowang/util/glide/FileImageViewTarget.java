package com.zaldetra.laowang.util.glide;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zaldetra.laowang.util.ImageCache;

/**
 * Shows the bitmap decoded from a file and puts it into ImageCache under the file's path, so the
 * next bind of the same file needs no decode.
 */
public class FileImageViewTarget extends BitmapImageViewTarget {
    private final String filePath;
    private final ImageCache imageCache = new ImageCache();

    public FileImageViewTarget(ImageView view, String path) {
        super(view);
        this.filePath = path;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    protected void setResource(Bitmap resource) {
        imageCache.putBitmapToCache(filePath, resource);
        super.setResource(resource);
    }
}
