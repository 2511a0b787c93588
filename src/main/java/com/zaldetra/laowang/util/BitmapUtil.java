package com.zaldetra.laowang.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {
    /**
     * Saves the image at imgUrl as a PNG at saveFilePath and reports the result with a toast. The
     * caller shows the dialog, and this task dismisses it.
     */
    public static class SaveBitampTask extends AsyncTask<String, Void, Boolean> {
        private final Context context;
        private ProgressDialog dialog;
        private String imgUrl;
        private String saveFilePath;

        public SaveBitampTask(Context context, ProgressDialog dialog, String imgUrl, String saveFilePath) {
            this.context = context;
            this.dialog = dialog;
            this.imgUrl = imgUrl;
            this.saveFilePath = saveFilePath;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Glide's get() blocks until the full-size bitmap is decoded, so it runs here.
            File desFile = new File(saveFilePath);
            FileOutputStream out = null;
            try {
                Bitmap bitmap = Glide.with(context).load(imgUrl).asBitmap()
                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                out = new FileOutputStream(desFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                desFile.delete();
                return false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
            // Success means the target file exists after the write.
            return desFile.exists();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // Like SaveGifTask: success waits 300 ms before dismissing the dialog and showing
                // the toast.
                new Handler().postDelayed(new SaveSuccessRunnable(), 300);
            } else {
                Toast.makeText(context, "图片保存失败", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        }

        class SaveSuccessRunnable implements Runnable {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(context, "图片保存成功", Toast.LENGTH_LONG).show();
            }
        }
    }
}
