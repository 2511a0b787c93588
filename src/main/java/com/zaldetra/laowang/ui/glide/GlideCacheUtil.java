package com.zaldetra.laowang.ui.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.zaldetra.laowang.ui.util.FileUtil;

import java.io.File;

/**
 * Saves a Glide-fetched image to a given path. Blocks until the download finishes, so call it off
 * the main thread.
 */
public class GlideCacheUtil {

    /**
     * @return  true 成功
     */
    public static boolean saveGlideCacheToImageFile(Context context, String url, String targetFilePath) {
        // Integer.MIN_VALUE for both sizes asks Glide for the original data, not a resized copy.
        FutureTarget<File> target = Glide.with(context).load(url).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
        File result = null;
        File desFile = new File(targetFilePath);
        try {
            result = target.get();
        } catch (Exception e) {
            // The download failed, so there is nothing to copy.
            e.printStackTrace();
            return false;
        }
        // Success means the copy went through.
        return FileUtil.copyFile(result, desFile);
    }
}
