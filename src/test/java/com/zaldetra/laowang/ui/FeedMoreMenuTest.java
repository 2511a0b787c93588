/*
 * Exercises the "more" popup menu on feed rows: saving a picture and a GIF to disk, sharing,
 * copying the image address and opening the article. Each test starts a local server and grants
 * WRITE_EXTERNAL_STORAGE before any activity runs. pick finds rows through BaoManActivityTest's
 * helper, waits for the image, and fires the menu item through Robolectric's ShadowPopupMenu. The
 * failure test clears Glide's disk cache and stops the server after the image is shown, so the
 * share's own fetch cannot succeed.
 */
package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.ui.activity.BaoManActivity;
import com.zaldetra.laowang.ui.activity.UserProfileActivity;
import com.zaldetra.laowang.ui.activity.WebViewActivity;
import com.zaldetra.laowang.ui.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The "more" menu of a feed item: save, share, copy the image link, open in the browser. */
@RunWith(RobolectricTestRunner.class)
public class FeedMoreMenuTest {
    /**
     * Stopped in tearDown, and stopped earlier inside the failure test so the share's fetch fails.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // Granted before any activity starts, so the save and share actions can write files
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the row's more button once its image is in and picks the menu item. */
    private static void pick(RecyclerView feed, int position, int itemId) throws Exception {
        final ImageView image = (ImageView) BaoManActivityTest.row(feed, position).findViewById(R.id.iv_item_bm);
        StandIn.await(() -> image.getDrawable() != null);
        BaoManActivityTest.row(feed, position).findViewById(R.id.btn_item_more).performClick();
        // getLatestPopupMenu returns the menu the click just showed; the item must be enabled, so
        // an action disabled for this row fails here rather than doing nothing.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(itemId).isEnabled());
        // Calls the menu's click listener directly with the item, the same handler a tap on that
        // item would reach.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    /**
     * Reads up to length bytes as ISO-8859-1, which maps each byte to one char, so a file
     * signature compares as a String; one read may return fewer bytes, leaving zero chars at the
     * end.
     */
    private static String head(File file, int length) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[length];
            in.read(bytes);
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void moreMenuSavesPngAndGifSharesCopiesTheLinkAndOpensTheArticle() throws Exception {
        // The fresh feed starts with 1020 (a picture) and 1019 (a GIF); "/" leaves the file names.
        server.article(1020).title = "早起/失败";
        // Opens BaoManActivity with feed type 1, the fresh feed whose first two rows are 1020 and
        // 1019 as the comment above states.
        RecyclerView feed = BaoManActivityTest.open(new Intent().putExtra(BaoManActivity.EXTRA_FEED_TYPE, 1));
        Activity activity = (Activity) feed.getContext();

        pick(feed, 0, R.id.action_feed_save);
        // The saved name joins the title with its slash removed, the author's username and the
        // article id; the PNG goes under getSavePath(0) and the GIF under getSavePath(1).
        final File png = new File(FileUtil.getSavePath(0), "早起失败_wangnima_1020.png");
        // The save finishes off the main thread, so the test waits until the file has bytes, then
        // checks the first four against the PNG signature; the GIF below is checked against
        // "GIF8".
        StandIn.await(() -> png.length() > 0);
        assertEquals("\u0089PNG", head(png, 4));
        pick(feed, 1, R.id.action_feed_save);
        final File gif = new File(FileUtil.getSavePath(1), "同学聚会_baozou_1019.gif");
        StandIn.await(() -> gif.length() > 0);
        assertEquals("GIF8", head(gif, 4));

        pick(feed, 0, R.id.action_feed_share);
        // peekNextStartedActivity checks without removing the intent, so getNextStartedActivity
        // below still finds it; BaoManActivityTest.frames() is called on every check of the wait.
        StandIn.await(() -> {
            BaoManActivityTest.frames();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, so the send is read out
        // of it.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text keeps the slash in the title, while the temporary file name below drops
        // it.
        assertEquals("早起/失败", send.getStringExtra(Intent.EXTRA_TEXT));
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("早起失败.png", shared.getName());
        assertTrue(shared.length() > 0);

        pick(feed, 0, R.id.action_feed_copy_link);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the picture's address on the server, not the article page, which the
        // browser item opens instead.
        assertEquals("http://img.stand-in.local/articles/1020.png", clipboard.getText().toString());

        // No Custom Tabs browser here: the article opens in WebViewActivity.
        pick(feed, 0, R.id.action_open_in_browser);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://m.baozou.com/articles/1020", web.getStringExtra("extra.url"));
    }

    @Test
    public void aShareWhosePictureCannotBeFetchedSaysItFailed() throws Exception {
        // An author's profile keeps no copy of a picture on disk, so a share fetches it again
        // (earlier tests' feeds may have kept one of the same address).
        Thread clear = new Thread(() -> Glide.get(RuntimeEnvironment.getApplication()).clearDiskCache());
        // Glide refuses to clear its disk cache on the main thread, so it runs on its own thread
        // and join waits for it before any picture is requested.
        clear.start();
        clear.join();
        // A new article by the seeded user gives the profile one row whose picture no earlier feed
        // has cached.
        server.addArticle(server.user("laowang").id, "分享", 300, 200, false);
        UserProfileActivity profile = UserProfileActivityTest.profile(String.valueOf(server.user("laowang").id), "laowang");
        final RecyclerView articles = (RecyclerView) profile.findViewById(R.id.rvUserProfile);
        StandIn.await(() -> articles.getAdapter().getItemCount() > 0);
        final ImageView image = (ImageView) BaoManActivityTest.row(articles, 0).findViewById(R.id.iv_item_bm);
        // The image is shown before the server stops, so only the share's later fetch meets the
        // stopped server.
        StandIn.await(() -> image.getDrawable() != null);

        server.stop();
        pick(articles, 0, R.id.action_feed_share);
        StandIn.await(() -> {
            BaoManActivityTest.frames();
            // Matches the exact failure toast text, so no other toast ends the wait.
            return "分享失败，临时图片创建失败。。。".equals(ShadowToast.getTextOfLatestToast());
        });
    }
}
