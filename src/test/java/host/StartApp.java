package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zaldetra.laowang.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * The host's part of starting the app, as Android does it: the stand-in server with its proxy
 * setting, then Robolectric creates MyApplication (from the manifest) and the LAUNCHER activity
 * resolved from the manifest, lets the first feed load and prints what the screen shows.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static StandInServer server;

    /** Before Robolectric creates the application, so that the app's start already reaches the stand-in. */
    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();

        RecyclerView feed = (RecyclerView) activity.findViewById(R.id.recyclerview);
        for (int i = 0; i < 100 && (feed.getAdapter() == null || feed.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + launcher.activityInfo.name);
        System.out.println("Toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        print("Feed", feed, R.id.tv_item_title, R.id.tv_item_username);
        print("Drawer", (RecyclerView) activity.findViewById(R.id.recycler_view_navigation),
                R.id.tv_drawer_header_username, R.id.tv_navigation_item_title);
    }

    /** Binds each row of the list as the screen would show it and prints the texts of the given views. */
    private static void print(String name, RecyclerView list, int... textIds) {
        System.out.println(name + ":");
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            StringBuilder row = new StringBuilder();
            for (int id : textIds) {
                View v = holder.itemView.findViewById(id);
                if (v instanceof TextView) {
                    row.append(row.length() > 0 ? " | " : "").append(((TextView) v).getText());
                }
            }
            if (row.length() > 0) {
                System.out.println("  " + row);
            }
        }
    }
}
