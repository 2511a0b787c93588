/*
 * Saves a GIF off the main thread. SaveGifTask gets the image through the Glide download cache and
 * copies it to the target path in doInBackground, then reports on the main thread in
 * onPostExecute. The caller owns the progress dialog and shows it; this task only dismisses it.
 */
package com.zaldetra.laowang.ui.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.zaldetra.laowang.ui.glide.GlideCacheUtil;

public class GifUtil {
    public static class SaveGifTask extends AsyncTask<String, Void, Boolean> {
        private final Context context;
        private ProgressDialog dialog;
        private String imgUrl;
        private String saveFilePath;

        public SaveGifTask(Context context, ProgressDialog dialog, String imgUrl, String saveFilePath) {
            this.context = context;
            this.dialog = dialog;
            this.imgUrl = imgUrl;
            this.saveFilePath = saveFilePath;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Blocks until Glide finishes downloading, which is why it runs on the worker thread.
            boolean success = GlideCacheUtil.saveGlideCacheToImageFile(context, imgUrl, saveFilePath);
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // The Handler binds to the main looper because onPostExecute runs there; success
                // waits 300 ms before dismissing, while failure dismisses at once.
                new Handler().postDelayed(new SaveSuccessRunnable(), 300);
            } else {
                Toast.makeText(context, "gif保存失败", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        }

        class SaveSuccessRunnable implements Runnable {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(context, "gif保存成功", Toast.LENGTH_LONG).show();
            }
        }
    }
}
