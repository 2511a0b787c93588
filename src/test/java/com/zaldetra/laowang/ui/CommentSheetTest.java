package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.ui.activity.BaoManActivity;
import com.zaldetra.laowang.ui.view.CommentSheetView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The comment sheet that a feed item's comment button opens. */
@RunWith(RobolectricTestRunner.class)
public class CommentSheetTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the fresh feed (1020 first) and taps the first item's comment button once its image is in. */
    private RecyclerView openSheet() throws Exception {
        RecyclerView feed = BaoManActivityTest.open(new Intent().putExtra(BaoManActivity.EXTRA_FEED_TYPE, 1));
        final ImageView image = (ImageView) BaoManActivityTest.row(feed, 0).findViewById(R.id.iv_item_bm);
        StandIn.await(() -> image.getDrawable() != null);
        BaoManActivityTest.row(feed, 0).findViewById(R.id.btn_item_comment).performClick();
        BaoManActivityTest.frames();
        BaoManActivity activity = (BaoManActivity) feed.getContext();
        return (RecyclerView) activity.getBottomSheetLayout().findViewById(R.id.recyclerview_comment);
    }

    /** The comment texts of the sheet, read row by row as the user scrolls it to the end. */
    static List<String> comments(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = (TextView) BaoManActivityTest.row(list, i).findViewById(R.id.tv_comment_text);
            if (text != null) {
                rows.add(text.getText().toString());
            }
        }
        return rows;
    }

    @Test
    public void sheetPagesFollowEachOtherFromPageOneToTheEnd() throws Exception {
        for (int i = 1; i <= 10; i++) {
            server.addComment(1020, 2, 0, "评论" + i);
        }
        final RecyclerView sheet = openSheet();
        StandIn.await(() -> sheet.getAdapter().getItemCount() > 1);
        assertEquals(9, sheet.getAdapter().getItemCount());
        // A tap on 评论10 asks for its replies, of which it has none; reading down to the footer
        // then still brings page 2, the last one: newest first, none skipped or twice.
        BaoManActivityTest.row(sheet, 0).performClick();
        StandIn.await(() -> {
            comments(sheet);
            return sheet.getAdapter().getItemCount() > 9;
        });
        assertEquals(Arrays.asList("评论10", "评论9", "评论8", "评论7", "评论6", "评论5", "评论4", "评论3",
                "评论2", "评论1", "沙发", "哈哈哈，太真实了"), comments(sheet));
        View footer = BaoManActivityTest.row(sheet, 12);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.tv_no_more).getVisibility());
    }

    /** Whether the stand-in holds a comment on 1020 by laowang under that parent with that text. */
    private boolean posted(long parentId, String content) {
        for (StandInServer.Comment c : server.comments(1020)) {
            if (c.user_id == 1 && c.parent_id == parentId && c.content.equals(content)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the input with the button under the list, types the text and taps send. */
    private static void sendComment(RecyclerView sheet, String text) {
        CommentSheetView view = (CommentSheetView) sheet.getParent().getParent();
        view.findViewById(R.id.fab_comment).performClick();
        View input = view.findViewById(R.id.comment_input);
        ((EditText) input.findViewById(R.id.et_comment_input)).setText(text);
        input.findViewById(R.id.btn_send_comment).performClick();
    }

    @Test
    public void sheetShowsCommentsExpandsRepliesPostsRepliesAndUpvotes() throws Exception {
        StandIn.login(RuntimeEnvironment.getApplication(), "laowang", "laowang123");
        final RecyclerView sheet = openSheet();
        StandIn.await(() -> sheet.getAdapter().getItemCount() > 1);
        assertEquals(Arrays.asList("沙发", "哈哈哈，太真实了"), comments(sheet));

        // A tap on a comment opens its reply row and brings its sub-comments under it.
        BaoManActivityTest.row(sheet, 1).performClick();
        StandIn.await(() -> {
            BaoManActivityTest.frames();
            return sheet.getAdapter().getItemCount() == 6;
        });
        assertEquals(Arrays.asList("沙发", "哈哈哈，太真实了", "谢谢支持", "我也是这样"), comments(sheet));

        // laowang has upvoted comment 1: the reply row's button cancels, then upvotes again.
        final TextView upvote = (TextView) BaoManActivityTest.row(sheet, 2).findViewById(R.id.btn_comment_upvote);
        assertEquals("2", upvote.getText().toString());
        upvote.performClick();
        StandIn.await(() -> upvote.getText().toString().equals("1"));
        assertEquals(Collections.singleton(2), server.comments(1020).get(0).voters);
        upvote.performClick();
        StandIn.await(() -> upvote.getText().toString().equals("2"));
        assertTrue(server.comments(1020).get(0).voters.contains(1));

        // A reply reaches the stand-in under comment 1 and takes the reply row's place.
        View reply = BaoManActivityTest.row(sheet, 2);
        final EditText replyText = (EditText) reply.findViewById(R.id.et_reply_comment);
        replyText.setText("回复一下");
        reply.findViewById(R.id.btn_send_comment).performClick();
        StandIn.await(() -> {
            BaoManActivityTest.frames();
            return posted(1, "回复一下") && replyText.getText().length() == 0;
        });
        assertEquals(Arrays.asList("沙发", "哈哈哈，太真实了", "回复一下", "谢谢支持", "我也是这样"), comments(sheet));

        // The button under the list opens the input; send posts a top-level comment, shown first.
        // The reply row open under 沙发 stays under it.
        BaoManActivityTest.row(sheet, 0).performClick();
        BaoManActivityTest.frames();
        sendComment(sheet, "老王来了");
        StandIn.await(() -> {
            BaoManActivityTest.frames();
            return posted(0, "老王来了") && comments(sheet).get(0).equals("老王来了");
        });
        assertNotNull(BaoManActivityTest.row(sheet, 2).findViewById(R.id.et_reply_comment));

        // A tap on the expanded 哈哈哈 closes that reply row and hides its replies.
        BaoManActivityTest.row(sheet, 3).performClick();
        BaoManActivityTest.frames();
        assertEquals(Arrays.asList("老王来了", "沙发", "哈哈哈，太真实了"), comments(sheet));
    }

    @Test
    public void aReplyThatFailsToSendLeavesTheSendButtonToTryAgain() throws Exception {
        StandIn.login(RuntimeEnvironment.getApplication(), "laowang", "laowang123");
        final RecyclerView sheet = openSheet();
        StandIn.await(() -> sheet.getAdapter().getItemCount() > 1);
        BaoManActivityTest.row(sheet, 0).performClick();
        BaoManActivityTest.frames();
        View reply = BaoManActivityTest.row(sheet, 1);
        ((EditText) reply.findViewById(R.id.et_reply_comment)).setText("回复一下");
        server.stop();
        reply.findViewById(R.id.btn_send_comment).performClick();
        final View spinner = reply.findViewById(R.id.progress_bar_sending_comment);
        StandIn.await(() -> {
            BaoManActivityTest.frames();
            return spinner.getVisibility() == View.GONE;
        });
        BaoManActivityTest.frames();
        assertEquals(View.VISIBLE, reply.findViewById(R.id.btn_send_comment).getVisibility());
    }

    @Test
    public void aCommentTheServerRefusesIsReportedAndNotShown() throws Exception {
        StandIn.login(RuntimeEnvironment.getApplication(), "laowang", "laowang123");
        final RecyclerView sheet = openSheet();
        StandIn.await(() -> sheet.getAdapter().getItemCount() > 1);
        server.expireSessions();

        sendComment(sheet, "老王来了");
        StandIn.await(() -> {
            BaoManActivityTest.frames();
            return "评论失败".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(Arrays.asList("沙发", "哈哈哈，太真实了"), comments(sheet));
    }
}
