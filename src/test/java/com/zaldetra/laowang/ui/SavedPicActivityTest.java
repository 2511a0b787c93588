/*
 * Checks the saved-pictures screen under Robolectric, using files written into FileUtil's save
 * folders. The first test calls the FileUtil sort helpers directly on three files that differ in
 * name, size and modification time. The second test writes one PNG and three GIFs and holds
 * AsyncTask loads in a list, so that a spinner switch to GIFs lands before any load runs. It then
 * drives the SavedPicActivity grid through the sort menu, the pager, multi-select, select all and
 * a confirmed delete. The helpers save, names and shown turn files and grid rows into name lists
 * that can be compared.
 */
package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.ui.activity.SavedPicActivity;
import com.zaldetra.laowang.ui.util.FileUtil;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Saved pictures (保存): type, sort, tap into the pager, select, select all, delete. */
@RunWith(RobolectricTestRunner.class)
public class SavedPicActivityTest {

    /**
     * Writes length zero bytes into the save folder for the given type and then sets the
     * modification time, so the test fixes each file's size and date exactly. In these tests type
     * 0 holds the .png files and type 1 the .gif files.
     */
    static File save(int type, String name, int length, long modified) throws Exception {
        File file = new File(FileUtil.getSavePath(type), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[length]);
        out.close();
        file.setLastModified(modified);
        return file;
    }

    /**
     * Keeps the order of the input, so comparing the result with a list checks the sort order as
     * well as which files are present.
     */
    static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    /** The titles the grid shows, top to bottom. */
    static List<String> shown(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        // Reads only the children that are currently attached to the grid, so it lists the rows
        // that are laid out, not every adapter item.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void sortOrdersByNameLengthAndDateEitherWay() throws Exception {
        // Each key gives a different order. By name the order is a, b, c. By size it is c (10), a
        // (20), b (30). By date it is a (1000000), b (2000000), c (3000000).
        List<File> files = Arrays.asList(save(0, "b.png", 30, 2000000L), save(0, "c.png", 10, 3000000L),
                save(0, "a.png", 20, 1000000L));
        assertEquals(Arrays.asList("a.png", "b.png", "c.png"), names(FileUtil.orderByName(files, false)));
        assertEquals(Arrays.asList("c.png", "b.png", "a.png"), names(FileUtil.orderByName(files, true)));
        // The boolean reverses the order: false gives ascending size c, a, b and true gives
        // descending size b, a, c.
        assertEquals(Arrays.asList("c.png", "a.png", "b.png"), names(FileUtil.orderByLength(files, false)));
        assertEquals(Arrays.asList("b.png", "a.png", "c.png"), names(FileUtil.orderByLength(files, true)));
        assertEquals(Arrays.asList("a.png", "b.png", "c.png"), names(FileUtil.orderByDate(files, false)));
        assertEquals(Arrays.asList("c.png", "b.png", "a.png"), names(FileUtil.orderByDate(files, true)));
    }

    @Test
    public void gifsSortedBySizeOpenInThePagerAndSelectedOnesAreDeleted() throws Exception {
        save(0, "picture.png", 10, 1000000L);
        File small = save(1, "small.gif", 10, 1000000L);
        File big = save(1, "big.gif", 30, 1000000L);
        File middle = save(1, "middle.gif", 20, 1000000L);
        // The permission is granted before the activity is built, so it is already in place when
        // the activity's first load starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The user switches to GIFs before the first load (PNGs) has begun; then both loads run.
        List<Runnable> loads = new ArrayList<>();
        // From here on, every AsyncTask that is executed is stored as a Runnable instead of
        // running, so the spinner change happens while the first load is still pending.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        SavedPicActivity activity = Robolectric.buildActivity(SavedPicActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerview);

        ((AppCompatSpinner) activity.findViewById(R.id.spinner_saved_pic_type)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Restores the default executor before the stored loads run, so tasks started after this
        // point are no longer captured.
        ShadowPausedAsyncTask.reset();
        // Runs the stored loads in the order they were queued. The grid must end up with the three
        // GIFs and not the single PNG, so the result of the later load has to win.
        for (Runnable load : loads) {
            load.run();
        }
        StandIn.await(() -> grid.getChildCount() == 3);
        shadowOf(activity).clickMenuItem(R.id.menu_item_order_by_length);
        shadowOf(activity).clickMenuItem(R.id.menu_item_order_down);
        shadowOf(Looper.getMainLooper()).idle();
        // Descending size order: big (30), middle (20), small (10).
        assertEquals(Arrays.asList("big.gif", "middle.gif", "small.gif"), shown(grid));

        // Tapping the second row opens the pager at the same index, 1. Idling one second lets the
        // opening settle before the background visibility is checked.
        grid.getChildAt(1).findViewById(R.id.item_clickable_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager_gallery);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.transition_full_background).getVisibility());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.transition_full_background).getVisibility());

        // A long click starts selection with this row selected. The toolbar title then counts the
        // selected rows out of three, and the tap on row 2 raises the count to 2.
        grid.getChildAt(0).findViewById(R.id.item_clickable_view).performLongClick();
        TextView title = (TextView) activity.findViewById(R.id.tv_toolbar_title);
        assertEquals("选中1/3", title.getText().toString());
        grid.getChildAt(2).findViewById(R.id.item_clickable_view).performClick();
        assertEquals("选中2/3", title.getText().toString());
        Toolbar toolbar = activity.getToolbar();
        toolbar.getMenu().performIdentifierAction(R.id.action_action_mode_select_all, 0);
        assertEquals("选中3/3", title.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Select all made the count 3/3. This tap on row 1 deselects middle.gif, so the delete
        // covers only big.gif and small.gif.
        grid.getChildAt(1).findViewById(R.id.item_clickable_view).performClick();
        toolbar.getMenu().performIdentifierAction(R.id.action_action_mode_delete, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog deletes the selected files. The grid drops to a single row, which
        // the next line polls for.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> grid.getChildCount() == 1);

        assertFalse(big.exists());
        assertFalse(small.exists());
        assertTrue(middle.exists());
        assertEquals(Arrays.asList("middle.gif"), shown(grid));

        // The pager shows the shortened list too.
        grid.getChildAt(0).findViewById(R.id.item_clickable_view).performClick();
        // Reopening from the only remaining row: the pager adapter now holds one page and opens at
        // index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
    }
}
