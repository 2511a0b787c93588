/*
 * Writes small PNG files into the save folders and opens GalleryActivity and PicBrowserActivity on
 * them under Robolectric, with no server. picture is the shared helper: it returns the absolute
 * path that both activities take as an intent extra. The gallery test pages through three paths
 * and checks the title and three menu actions against the page shown; the browser test compares
 * the image matrix before and after a double tap.
 */
package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.ui.activity.GalleryActivity;
import com.zaldetra.laowang.ui.activity.PicBrowserActivity;
import com.zaldetra.laowang.ui.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** GalleryActivity over saved picture paths, and PicBrowserActivity's one zoomable picture. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Compresses a 40×30 ARGB bitmap as PNG into getSavePath(type) under the given name, whatever
     * extension the name has, and returns its absolute path; a file of the same name is
     * overwritten.
     */
    static String picture(int type, String name) throws Exception {
        File file = new File(FileUtil.getSavePath(type), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    @Test
    public void pagesShowTheirNamesAndTheMenuSharesDetailsAndOpensThePicture() throws Exception {
        // The middle path has a .gif name but PNG content; the gallery is given index 1, so its
        // first title is "b.gif".
        String[] paths = {picture(0, "a.png"), picture(1, "b.gif"), picture(0, "c.png")};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra(GalleryActivity.EXTRA_SAVED_PIC_PATH, paths)
                .putExtra(GalleryActivity.EXTRA_CURRENT_POSITION, 1);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        assertEquals("b.gif", activity.getSupportActionBar().getTitle());

        ((ViewPager) activity.findViewById(R.id.gallery_viewpager)).setCurrentItem(2);
        assertEquals("c.png", activity.getSupportActionBar().getTitle());

        shadowOf(activity).clickMenuItem(R.id.item_pic_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The type is image/png for c.png, and the stream is a file Uri of that same path.
        assertEquals("image/png", share.getType());
        assertEquals(Uri.fromFile(new File(paths[2])), share.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(activity).clickMenuItem(R.id.item_pic_detail);
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        // The details title counts from 1: page index 2 of 3 paths reads "3/3".
        assertEquals("3/3", ((TextView) details.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("c.png", ((TextView) details.findViewById(R.id.tv_saved_pic_name)).getText().toString());

        // Opening in the gallery sends ACTION_VIEW with the same file Uri the share used.
        shadowOf(activity).clickMenuItem(R.id.item_pic_open_in_gallery);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(paths[2])), open.getData());
    }

    @Test
    public void browserShowsThePictureAndADoubleTapZoomsIn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicBrowserActivity.class)
                .putExtra(PicBrowserActivity.EXTRA_PIC_PATH, picture(0, "zoom.png"));
        PicBrowserActivity activity = Robolectric.buildActivity(PicBrowserActivity.class, intent).setup().get();
        final ImageView image = (ImageView) activity.findViewById(R.id.top_crop_imageview);
        // The picture loads asynchronously, so the fitted matrix is read only once a drawable is
        // set; it is copied into a new Matrix before reading.
        StandIn.await(() -> image.getDrawable() != null);
        float[] fitted = new float[9];
        new Matrix(image.getImageMatrix()).getValues(fitted);

        long time = SystemClock.uptimeMillis();
        // Arguments are evaluated left to right, so each event's down time is the previous event
        // time and its event time is 100 ms later: the four events land at +100, +200, +300 and
        // +400 ms at (100, 100), close enough to form one double tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            image.dispatchTouchEvent(MotionEvent.obtain(time, time += 100, action, 100, 100, 0));
        }
        // One second of looper time lets any delayed zoom step run before the matrix is read
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float[] zoomed = new float[9];
        image.getImageMatrix().getValues(zoomed);
        assertNotNull(image.getDrawable());
        // Compares the x scale; a change larger than 0.01 shows the double tap changed the zoom.
        assertNotEquals(fitted[Matrix.MSCALE_X], zoomed[Matrix.MSCALE_X], 0.01f);
    }
}
