/*
 * Shares plain text or images through the system chooser. sendText and sendImage build an
 * ACTION_SEND intent and open the chooser at once. The two "with text" methods fill in the text
 * and MIME type first, then pass the intent to a background task. That task writes the image from
 * the Glide cache into a share-img folder under the app cache path, then returns to the UI thread.
 * There it attaches the file as a stream and, after 300 ms, opens the chooser and dismisses the
 * caller's progress dialog.
 */
package com.zaldetra.laowang.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.zaldetra.laowang.ui.glide.GlideCacheUtil;
import com.zaldetra.laowang.ui.util.FileUtil;

import java.io.File;

public class ShareUtil {
    /**
     * Shares title as plain text; chooser is only the heading of the system picker dialog, not
     * part of the shared content.
     */
    public static void sendText(Context context, String title, String chooser) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        shareIntent.setType("text/plain");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(shareIntent, chooser));
    }

    /**
     * Shares an existing file as a stream, typed image/gif or image/png according to isGif, with
     * no text attached. If the path does not name an existing regular file, nothing happens and no
     * error is reported.
     */
    public static void sendImage(Context context, final String filePath, boolean isGif, final String chooser) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        File file = new File(filePath);
        if (file != null && file.exists() && file.isFile()) {
            if (isGif)
                shareIntent.setType("image/gif");
            else
                shareIntent.setType("image/png");
            Uri uri = Uri.fromFile(file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(shareIntent, chooser));
        }
    }

    /**
     * Returns as soon as the worker thread starts; the chooser opens later on the UI thread. The
     * intent carries the title text and image/png type now, and the stream extra is added only
     * after the image is saved. The dialog passed in is dismissed both after a save failure and
     * after the chooser attempt.
     */
    public static void shareBitmapWithText(Context context, ProgressDialog dialog, String imageUrl,
                                           String title, final String chooserTitle) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        shareIntent.setType("image/png");
        Thread thread = new Thread(new ImageShareTask(context, title, imageUrl, shareIntent, chooserTitle, dialog));
        thread.start();
    }
    /**
     * Same flow as shareBitmapWithText, but the intent type is image/gif and GifShareTask saves
     * the file with a .gif extension.
     */
    public static void shareGifWithText(Context context, ProgressDialog dialog, String imageUrl,
                                           String title, final String chooserTitle){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        shareIntent.setType("image/gif");
        Thread thread = new Thread(new GifShareTask(context,title,imageUrl,shareIntent,chooserTitle,dialog));
        thread.start();
    }
    /**
     * Runs off the UI thread. It saves the cached image to a file named after the article title,
     * then posts ImageShareResult back. context must be an Activity, because the result is
     * delivered through runOnUiThread.
     */
    static class ImageShareTask implements Runnable {
        private final Context context;
        private final String articleTitle;
        private final String imageUrl;
        private final Intent intent;
        private final String chooserTitle;
        private final ProgressDialog dialog;

        @Override
        public void run() {
            String path = FileUtil.getCachePath(context) + "/share-img/";
            File dir = new File(path);
            if (!dir.exists())
                dir.mkdirs();

            // Example: title "Cat" gives <cache path>/share-img/Cat.png; "/" is dropped from the title.
            String imagePath = dir.getAbsolutePath() + "/" + articleTitle.replaceAll("/", "") + ".png";
            // All shares use one folder, so two titles that are equal once '/' is removed map to
            // the same file path. saved is the only success signal passed on.
            boolean saved = GlideCacheUtil.saveGlideCacheToImageFile(context, imageUrl, imagePath);
            File picFile = new File(imagePath);
            // The file is not deleted here; it is only marked for deletion when the VM exits, so
            // the receiving app can still read it after the chooser opens.
            picFile.deleteOnExit();
            ((Activity) context).runOnUiThread(new ImageShareResult(saved, imagePath, intent, context, chooserTitle, dialog));
        }

        /**
         * Runs on the UI thread with the save outcome. On success it completes the intent and
         * schedules the chooser; on failure it shows a long toast and dismisses the dialog.
         */
        class ImageShareResult implements Runnable {
            private final boolean saved;
            private final String imagePath;
            private final Intent intent;
            private final Context context;
            private final String chooserTitle;
            private final ProgressDialog dialog;

            @Override
            public void run() {
                if (saved) {
                    Uri uri;
                    File file = new File(imagePath);
                    // If the saved file has gone missing, the chooser still opens, sharing only
                    // the title text without a stream.
                    if (file != null && file.exists() && file.isFile()) {
                        uri = Uri.fromFile(file);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The Handler is created on the UI thread here, so the chooser runs on the
                    // main looper 300 ms later, and the progress dialog stays up until then.
                    new Handler().postDelayed(new DelayedImageChooser(context, intent, chooserTitle, dialog), 300);
                } else {
                    Toast.makeText(context, "分享失败，临时图片创建失败。。。", Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            }

            /**
             * Final step: opens the chooser, then dismisses the progress dialog.
             */
            class DelayedImageChooser implements Runnable {
                private final Context context;
                private final Intent intent;
                private final String chooserTitle;
                private final ProgressDialog dialog;

                @Override
                public void run() {
                    try {
                        context.startActivity(Intent.createChooser(intent, chooserTitle));
                    } catch (ActivityNotFoundException e) {
                        // A missing target app is only logged; the user sees no message, but the
                        // dialog is still dismissed below.
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }

                DelayedImageChooser(Context context, Intent intent, String chooserTitle, ProgressDialog dialog) {
                    this.context = context;
                    this.intent = intent;
                    this.chooserTitle = chooserTitle;
                    this.dialog = dialog;
                }
            }

            ImageShareResult(boolean saved, String imagePath, Intent intent, Context context, String chooserTitle, ProgressDialog dialog) {
                this.saved = saved;
                this.imagePath = imagePath;
                this.intent = intent;
                this.context = context;
                this.chooserTitle = chooserTitle;
                this.dialog = dialog;
            }
        }

        ImageShareTask(Context context, String articleTitle, String imageUrl, Intent intent, String chooserTitle, ProgressDialog dialog) {
            this.context = context;
            this.articleTitle = articleTitle;
            this.imageUrl = imageUrl;
            this.intent = intent;
            this.chooserTitle = chooserTitle;
            this.dialog = dialog;
        }
    }

    /**
     * GIF counterpart of ImageShareTask: same folder, save call and result flow, differing only in
     * the .gif file extension.
     */
    static class GifShareTask implements Runnable {
        private final Context context;
        private final String articleTitle;
        private final String imageUrl;
        private final Intent intent;
        private final String chooserTitle;
        private final ProgressDialog dialog;

        GifShareTask(Context context, String articleTitle, String imageUrl, Intent intent, String chooserTitle, ProgressDialog dialog) {
            this.context = context;
            this.articleTitle = articleTitle;
            this.imageUrl = imageUrl;
            this.intent = intent;
            this.chooserTitle = chooserTitle;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            String path = FileUtil.getCachePath(context) + "/share-img/";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Example: title "a/b" gives <cache path>/share-img/ab.gif.
            String imagePath = dir.getAbsolutePath() + "/" + articleTitle.replaceAll("/", "") + ".gif";
            boolean saved = GlideCacheUtil.saveGlideCacheToImageFile(context, imageUrl, imagePath);
            File filePic = new File(imagePath);
            filePic.deleteOnExit();
            ((Activity) context).runOnUiThread(new GifShareResult(saved, imagePath, intent, context, chooserTitle, dialog));

        }

        /**
         * Same UI-thread handling as ImageShareResult, including the fallback to text-only sharing
         * when the file is missing.
         */
        class GifShareResult implements Runnable {
            private final boolean saved;
            private final String imagePath;
            private final Intent intent;
            private final Context context;
            private final String chooserTitle;
            private final ProgressDialog dialog;

            GifShareResult(boolean saved, String imagePath, Intent intent, Context context, String chooserTitle, ProgressDialog dialog) {
                this.saved = saved;
                this.imagePath = imagePath;
                this.intent = intent;
                this.context = context;
                this.chooserTitle = chooserTitle;
                this.dialog = dialog;
            }

            @Override
            public void run() {
                if (saved) {
                    Uri uri;
                    File file = new File(imagePath);
                    if (file != null && file.exists() && file.isFile()) {
                        uri = Uri.fromFile(file);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Opens the chooser 300 ms later on the main looper, as in the PNG path.
                    new Handler().postDelayed(new DelayedGifChooser(context, intent, chooserTitle, dialog), 300);
                } else {
                    Toast.makeText(context, "分享失败，临时图片创建失败。。。", Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            }

            /**
             * Opens the chooser and dismisses the dialog afterwards, including when
             * ActivityNotFoundException is caught.
             */
            class DelayedGifChooser implements Runnable {
                private final Context context;
                private final Intent intent;
                private final String chooserTitle;
                private final ProgressDialog dialog;

                DelayedGifChooser(Context context, Intent intent, String chooserTitle, ProgressDialog dialog) {
                    this.context = context;
                    this.intent = intent;
                    this.chooserTitle = chooserTitle;
                    this.dialog = dialog;
                }

                @Override
                public void run() {
                    try {
                        context.startActivity(Intent.createChooser(intent, chooserTitle));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            }
        }
    }
}
