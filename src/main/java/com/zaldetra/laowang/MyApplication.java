/*
 * Application subclass that, when the process starts, prepares image loading, four local databases
 * and the screen size, then hands them to the rest of the app through getters. onCreate stores the
 * application context in a static field before anything else, and the lazily built shared HTTP
 * client later reads that field for its cookie jar. The hot, fresh and offline databases use one
 * schema helper and the collection database uses another. It also holds a few in-memory values
 * shared between screens: a drawable to pass on, plus the new-item check flags and count.
 */
package com.zaldetra.laowang;

import adrt.ADRTLogCatReader;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.zaldetra.laowang.data.greendao.BaoManDaoSession;
import com.zaldetra.laowang.data.greendao.BaoManMaster;
import com.zaldetra.laowang.data.greendao.UserDaoMaster;
import com.zaldetra.laowang.data.greendao.UserDaoSession;
import com.zaldetra.laowang.ui.util.FileUtil;
import com.zaldetra.laowang.util.okhttp.PersistentCookieJar;

import im.fir.sdk.FIR;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/*
    hot数据库主要用于“最热”,fresh数据库主要用于“最新”,offline数据库用于离线下载，collection数据库用于收藏
 */
public class MyApplication extends Application {

    /**
     * Each name is opened by its own helper in the setup methods below, so changing one points
     * that store at a different file.
     */
    public static final String DB_NAME_COLLECTION = "collection.db";
    public static final String DB_NAME_FRESH = "bm_fresh.db";
    public static final String DB_NAME_HOT = "bm_hot.db";
    public static final String DB_NAME_OFFLINE = "bm_offline.db";

    /**
     * Null until onCreate runs; getOkHttpClientInstance passes it to the cookie jar, so the client
     * must not be built before the application is created.
     */
    private static Context context;

    private BaoManMaster.DevOpenHelper helperHot;
    private BaoManMaster.DevOpenHelper helperFresh;
    private BaoManMaster.DevOpenHelper helperOffline;
    public UserDaoMaster.DevOpenHelper helperCollection;

    private SQLiteDatabase dbHot;
    private SQLiteDatabase dbFresh;
    private SQLiteDatabase dbOffline;

    public SQLiteDatabase dbCollection;

    private BaoManMaster daoMasterHot;
    private BaoManMaster daoMasterFresh;
    private BaoManMaster daoMasterOffline;

    public UserDaoMaster daoMasterCollection;

    private BaoManDaoSession daoSessionHot;
    private BaoManDaoSession daoSessionFresh;
    private BaoManDaoSession daoSessionOffline;

    public UserDaoSession daoSessionCollection;

    private static OkHttpClient okHttpClient;

    //屏幕描述
    public static DisplayMetrics displayMetrics;

    //全局保存需要传递的Drawable
    private Drawable mIntentDrawable;

    //是否已经检查过新的爆漫
    private boolean hasCheckNewBaoMan;

    //是否有新的爆漫
    private boolean hasNewBaoMan;

    //有新的爆漫的数量
    private int newBaoManCount;

    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this,"com.aide.ui");
        super.onCreate();
        // Assigned first so any later step that builds the HTTP client finds a context.
        context = this;

        FIR.init(this);//FIR init

        // Kept static so other code can read the full screen size, navigation bar included where
        // the platform allows it.
        displayMetrics = getDisplayMetrics();

        setupGlide();

        setupHotDatabase();

        setupFreshDatabase();

        setupOfflineDatabase();

        setupCollectionDatabase();

        //初始化变量
        hasCheckNewBaoMan = false;//没检查过
        // These live only in this object, so they go back to false and zero every time the process
        // starts.
        hasNewBaoMan = false;//没新的爆漫
        newBaoManCount = 0;//新的爆漫数量
    }

    private void setupGlide() {
        // Glide can be configured only once and before its first use, so the builder is applied
        // only when no setup has happened yet.
        if (!Glide.isSetup()) {
            GlideBuilder builder = new GlideBuilder(this);

            // Disk cache sits in a glide subfolder of the app cache path, limited to 1024 * 1024 *
            // 30 = 31,457,280 bytes.
            String cacheDir = FileUtil.getCachePath(this) + "/glide/";
            //缓存图片30MB
            builder.setDiskCache(DiskLruCacheWrapper.get(new File(cacheDir), 1024 * 1024 * 30));

            //最大内存的八分之一，内存缓存
            int memoryCacheSize = (int) Runtime.getRuntime().maxMemory() / 8; //获取该程序的最大可用内存
            // Example: a 256 MB heap limit gives 268,435,456 / 8 = 33,554,432 bytes of memory
            // cache.
            builder.setMemoryCache(new LruResourceCache(memoryCacheSize));

            Glide.setup(builder);
        }
    }

    private void setupHotDatabase() {
        // Each step needs the one before it: the helper opens the file, the master wraps the open
        // database, and the session comes from the master.
        helperHot = new BaoManMaster.DevOpenHelper(this, DB_NAME_HOT, null);
        dbHot = helperHot.getWritableDatabase();
        daoMasterHot = new BaoManMaster(dbHot);
        daoSessionHot = daoMasterHot.newSession();
    }

    private void setupFreshDatabase() {
        helperFresh = new BaoManMaster.DevOpenHelper(this, DB_NAME_FRESH, null);
        dbFresh = helperFresh.getWritableDatabase();
        daoMasterFresh = new BaoManMaster(dbFresh);
        daoSessionFresh = daoMasterFresh.newSession();
    }

    private void setupOfflineDatabase() {
        helperOffline = new BaoManMaster.DevOpenHelper(this, DB_NAME_OFFLINE, null);
        dbOffline = helperOffline.getWritableDatabase();
        daoMasterOffline = new BaoManMaster(dbOffline);
        daoSessionOffline = daoMasterOffline.newSession();
    }

    private void setupCollectionDatabase() {
        // The other schema helper, so the collection store has different tables from the hot,
        // fresh and offline stores.
        helperCollection = new UserDaoMaster.DevOpenHelper(this, DB_NAME_COLLECTION, null);
        dbCollection = helperCollection.getWritableDatabase();
        daoMasterCollection = new UserDaoMaster(dbCollection);
        daoSessionCollection = daoMasterCollection.newSession();
    }

    public BaoManDaoSession getDaoSessionHot() {
        return daoSessionHot;
    }

    public BaoManDaoSession getDaoSessionFresh() {
        return daoSessionFresh;
    }

    public BaoManDaoSession getDaoSessionOffline() {
        return daoSessionOffline;
    }

    public UserDaoSession getDaoSessionCollection() {
        return daoSessionCollection;
    }

    public SQLiteDatabase getDbHot() {
        return dbHot;
    }

    public SQLiteDatabase getDbFresh() {
        return dbFresh;
    }

    public SQLiteDatabase getDbOffline() {
        return dbOffline;
    }

    public SQLiteDatabase getDbCollection() {
        return dbCollection;
    }

    /**
     * One shared client with 10-second read and write timeouts; the second null check under the
     * class lock stops two threads that both saw null from each building a client.
     */
    public static OkHttpClient getOkHttpClientInstance() {
        if (okHttpClient == null ) {
            synchronized (MyApplication.class) {
                if (okHttpClient == null ) {
                    okHttpClient = new OkHttpClient.Builder()
                            .cookieJar(new PersistentCookieJar(context))
                            .readTimeout(10000, TimeUnit.MILLISECONDS)
                            .writeTimeout(10000, TimeUnit.MILLISECONDS)
                            .build();
                }
            }
        }
        return okHttpClient;
    }

    /*
        获取包含NavigationBar的屏幕尺寸。
        API 17及以上通过realMetrics获取，之前的版本通过反射调用getRawWidth/getRawHeight获取。
     */
    private DisplayMetrics getDisplayMetrics(){
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // On API 17 and above getRealMetrics reports the whole display, navigation bar included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            defaultDisplay.getRealMetrics(metrics);
        } else {
            // Older versions start from getMetrics, which leaves the bar out.
            defaultDisplay.getMetrics(metrics);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // On API 14 to 16 the raw size methods are called by reflection to overwrite width
                // and height; if that fails, the getMetrics values stay.
                try {
                    metrics.widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(defaultDisplay);
                    metrics.heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(defaultDisplay);
                } catch (Exception e) { // Ignore
                }
            }
        }
        return metrics;
    }

    /**
     * @return max length for loading bitmap. Depends on available app memory
     */
    public static long getBitmapMaxLength() {
        // Computed in long arithmetic; for example a 128 MB heap limit gives 134,217,728 / 8 =
        // 16,777,216.
        return Runtime.getRuntime().maxMemory() / 8;
    }

    public void setIntentDrawable(Drawable drawable) {
        // Holds one drawable by reference for the next screen to read; each call replaces the
        // previous one, and nothing here clears it.
        mIntentDrawable = drawable;
    }

    public Drawable getIntentDrawable() {
        return mIntentDrawable;
    }

    public void setHasCheckNewBaoMan(boolean hasCheckNewBaoMan) {
        this.hasCheckNewBaoMan = hasCheckNewBaoMan;
    }

    public boolean hasCheckNewBaoMan() {
        return hasCheckNewBaoMan;
    }

    public void setHasNewBaoMan(boolean hasNewBaoMan) {
        this.hasNewBaoMan = hasNewBaoMan;
    }

    public boolean hasNewBaoMan() {
        return hasNewBaoMan;
    }

    public void setNewBaoManCount(int newBaoManCount) {
        this.newBaoManCount = newBaoManCount;
    }

    public int getNewBaoManCount() {
        return newBaoManCount;
    }
}
