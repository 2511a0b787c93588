/*
 * Exercises UserProfileActivity against a StandInServer that is started before each test and
 * stopped after it, so the server is running before any activity is built. One test reaches the
 * profile from a feed avatar tap. It then checks the header, the paged article list with its
 * footer, the email copy to the clipboard and the long click that opens the author's web page. The
 * other test checks collecting and uncollecting the author in the collection database. The profile
 * helper builds the activity from an intent carrying a user id and a username, and returns only
 * once the email line is filled in, so callers can read header fields straight away.
 */
package com.zaldetra.laowang.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.StandIn;
import com.zaldetra.laowang.data.api.BaoManApi;
import com.zaldetra.laowang.data.greendao.UserDao;
import com.zaldetra.laowang.ui.activity.BaoManActivity;
import com.zaldetra.laowang.ui.activity.UserProfileActivity;
import com.zaldetra.laowang.ui.activity.WebViewActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The author profile: header, articles, email, the author's page, collecting. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
    private StandInServer server;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // The application gives the collect test access to the collection DAO session.
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits until the email text gains its Email: prefix, which shows the profile data has been
     * bound, before returning the activity.
     */
    static UserProfileActivity profile(String userId, String username) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra(UserProfileActivity.INTENT_USER_ID, userId)
                .putExtra(UserProfileActivity.INTENT_USERNAME, username);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        TextView email = (TextView) profile.findViewById(R.id.tvUserEmail);
        StandIn.await(() -> email.getText().toString().startsWith("Email:"));
        return profile;
    }

    @Test
    public void aFeedAvatarOpensTheAuthorsHeaderAndPagedArticlesEmailCopyAndWebPage() throws Exception {
        StandInServer.User author = server.addUser("dahuang", "pw");
        for (int i = 0; i < 10; i++) {
            // The pos values 10000 to 10009 are set so that the feed's first item belongs to this
            // author; the avatar click at position 0 and the id check rely on that.
            server.addArticle(author.id, "dahuang" + i, 300, 200, false).pos = 10000 + i;
        }
        BaoManActivity feed = Robolectric.buildActivity(BaoManActivity.class).setup().get();
        RecyclerView feedList = (RecyclerView) feed.findViewById(R.id.recyclerview);
        // Both conditions are needed: the adapter must have items and position 0 must be laid out,
        // otherwise the view holder lookup on the next line would return null.
        StandIn.await(() -> feedList.getAdapter().getItemCount() > 0 && feedList.findViewHolderForAdapterPosition(0) != null);
        feedList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_item_avatar).performClick();
        Intent started = shadowOf(feed).getNextStartedActivity();
        // Under Robolectric the click only records the intent, so the test builds the profile
        // itself from that intent's extras.
        assertEquals(String.valueOf(author.id), started.getStringExtra(UserProfileActivity.INTENT_USER_ID));

        UserProfileActivity profile = profile(started.getStringExtra(UserProfileActivity.INTENT_USER_ID),
                started.getStringExtra(UserProfileActivity.INTENT_USERNAME));
        TextView email = (TextView) profile.findViewById(R.id.tvUserEmail);
        assertEquals("Email:dahuang@stand-in.local", email.getText().toString());
        // The count reads 10 because ten articles were added for this author.
        assertEquals("10\n神作", ((TextView) profile.findViewById(R.id.tvUserArticlesCount)).getText().toString());
        ImageView avatar = (ImageView) profile.findViewById(R.id.ivUserProfilePhoto);
        // Glide cross-fades from the placeholder to the loaded avatar.
        StandIn.await(() -> avatar.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) avatar.getDrawable()).getDrawable(1) instanceof GlideDrawable);

        RecyclerView articles = (RecyclerView) profile.findViewById(R.id.rvUserProfile);
        StandIn.await(() -> articles.getAdapter().getItemCount() > 0);
        // Scrolling to the last item makes the list ask for the next page. The list ends with ten
        // articles plus one footer row, 11 items in all.
        articles.scrollToPosition(articles.getAdapter().getItemCount() - 1);
        StandIn.await(() -> articles.getAdapter().getItemCount() == 10 + 1);
        // The last page asks for no further one: the footer says there is no more.
        articles.scrollToPosition(10);
        StandIn.await(() -> articles.findViewHolderForAdapterPosition(10) != null && articles
                .findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.tv_no_more).getVisibility() == View.VISIBLE);

        // Clicking the email copies the address without its Email: prefix, as the clipboard check
        // shows.
        email.performClick();
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("dahuang@stand-in.local", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A long click on the avatar starts WebViewActivity with the author's BaoManApi web URL in
        // the extra.url extra.
        avatar.performLongClick();
        Intent page = shadowOf(profile).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(BaoManApi.getUserWebUrl(String.valueOf(author.id)), page.getStringExtra("extra.url"));
    }

    @Test
    public void theCollectButtonCollectsAndAConfirmedSecondTapUncollects() throws Exception {
        // Reads the collection database's UserDao directly to see what collecting stored.
        UserDao dao = app.getDaoSessionCollection().getUserDao();
        UserProfileActivity profile = profile("2", "baozou");
        // The first tap stores user 2 with the name baozou. unique() expects at most one matching
        // row.
        profile.findViewById(R.id.btnCollect).performClick();
        assertEquals("baozou", dao.queryBuilder().where(UserDao.Properties.UserId.eq("2")).unique().getUsername());

        TextView bubble = (TextView) profile.findViewById(R.id.tvDone);
        assertEquals(Color.BLACK, bubble.getCurrentTextColor());
        // Idles the main looper one second after the first tap, before the second tap is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The second tap does not uncollect: the row stays, and the bubble asks for confirmation
        // in red. Only the third tap removes the row, and the bubble returns to black.
        profile.findViewById(R.id.btnCollect).performClick();
        assertEquals(1, dao.count());
        assertEquals("要取消收藏吗", bubble.getText().toString());
        assertEquals(Color.RED, bubble.getCurrentTextColor());
        profile.findViewById(R.id.btnCollect).performClick();
        assertEquals(0, dao.count());
        assertEquals(Color.BLACK, bubble.getCurrentTextColor());
    }
}
