/*
 * Gives bound clients a binder that downloads hot articles page by page into the offline database,
 * while a separate thread drives a progress notification. The counts come from the extras of the
 * bind Intent. startOffline shows the notification and then enqueues page 1. Each response stores
 * its articles, and the callback re-enqueues itself for the next page, so paging state lives in
 * one callback object. The progress thread runs on a timer, not on download results, and reads the
 * shared failed flag only at the end to pick its title.
 */
package com.zaldetra.laowang.service;

import adrt.ADRTLogCatReader;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import com.google.gson.Gson;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.api.BaoManApi;
import com.zaldetra.laowang.data.manager.FeedManager;
import com.zaldetra.laowang.data.model.BaoMan;
import com.zaldetra.laowang.data.model.BaoMansPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OfflineService extends Service {
	/**
	 * Extra keys read by OfflineBinder; an absent key counts as 0.
	 */
	public static final String EXTRA_HOT_OFFLINE_COUNT = "extra.hot.offline.count";
	public static final String EXTRA_FRESH_OFFLINE_COUNT = "extra.fresh.offline.count";
	public static final String EXTRA_COLLECTION_OFFLINE_COUNT = "extra.collection.offline.count";

	@Override
	public IBinder onBind(Intent intent) {
		return new OfflineBinder(intent);
	}

	@Override
	public void onCreate() {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate();
    }
	
	public class OfflineBinder extends Binder {
		/**
		 * Requested counts per source. hotCount limits the download, while freshCount and
		 * collectionCount feed only the progress total.
		 */
		private int hotCount;
		private int freshCount;
		private int collectionCount;
		/** Set when a page request fails, so the finished notification says so. */
		private volatile boolean failed;
		
		public OfflineBinder(Intent intent) {
			this.hotCount = intent.getIntExtra(EXTRA_HOT_OFFLINE_COUNT, 0);
			this.freshCount = intent.getIntExtra(EXTRA_FRESH_OFFLINE_COUNT, 0);
			this.collectionCount = intent.getIntExtra(EXTRA_COLLECTION_OFFLINE_COUNT, 0);
		}
		
		public void startOffline(MyApplication application, Context context) {
			// The notification comes first, so the progress thread is already running before any
			// page arrives.
			showProgressBar(application);
			OkHttpClient client = new OkHttpClient();
			Request hotBaoMansRequest = new Request.Builder()
					.url(BaoManApi.getHotBaoMansJsonUrl(1))
					.build();
			client.newCall(hotBaoMansRequest).enqueue(new HotBaoManPageCallback());
		}
		
		private void showProgressBar (MyApplication application) {
			final NotificationManager manager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);			
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(application);
			builder
				.setLargeIcon(BitmapFactory.decodeResource(application.getResources(), android.R.drawable.stat_sys_download_done))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
            	.setTicker("开始离线暴漫")
		    	.setContentInfo("老王")
            	.setOngoing(true)
            	.setContentTitle("正在离线暴漫");
			new Thread(new OfflineProgressTask(builder, manager)).start();
		}		
		
		class HotBaoManPageCallback implements Callback {
			/**
			 * The same instance is re-enqueued for each page, so page and itemsGet carry over
			 * between responses.
			 */
			int page = 1;
			ArrayList<BaoMan> itemsGet = new ArrayList<>();
			BaoMansPage baoMansPage = new BaoMansPage();
			
			@Override
			 public void onFailure(final Call call, IOException e) {
				// Written on the OkHttp callback thread and read by the progress thread, hence
				// volatile. Nothing is re-enqueued after a failure, so paging stops here.
				failed = true;
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException{
				// string() reads and closes the body. total_pages is parsed as an int below, so a
				// missing value throws there.
				baoMansPage = new Gson().fromJson(response.body().string(), BaoMansPage.class);
				ArrayList<BaoMan> baoMans = FeedManager.getArticles(baoMansPage);
				// Only as many as are still wanted are kept, so the last page may be cut short.
				List<BaoMan> wanted = baoMans.subList(0, Math.min(baoMans.size(), hotCount - itemsGet.size()));
				// Example: with hotCount 25 and 20 articles per page, page 1 adds 20 and page 2
				// adds min(20, 25 - 20) = 5, reaching 25.
				itemsGet.addAll(wanted);
				// Clearing only on page 1 keeps the earlier pages of this run. With hotCount 0 the
				// table is still cleared and nothing is inserted.
				if (page == 1) {
					// A new download replaces what an earlier one stored.
					((MyApplication) getApplication()).getDaoSessionOffline().getArticleDao().deleteAll();
				}
				((MyApplication) getApplication()).getDaoSessionOffline().getArticleDao().insertInTx(wanted);
				// Stops once enough items are held or the last page is reached; if the feed runs
				// out first, fewer than hotCount are stored.
				if (itemsGet.size() < hotCount && page < Integer.parseInt(baoMansPage.total_pages)) {
					page++;
					new OkHttpClient().newCall(new Request.Builder()
							.url(BaoManApi.getHotBaoMansJsonUrl(page))
							.build()).enqueue(this);
				}
			}
		}

		/**
		 * Steps the progress notification once per item, every 1.5 seconds, then marks it done.
		 */
		class OfflineProgressTask implements Runnable {
			/**
			 * A fixed id makes each notify call replace the same notification instead of adding a
			 * new one.
			 */
			private static final int NOTIFICATION_ID = 520;
			
			private final NotificationCompat.Builder builder;
			private final NotificationManager manager;
		
			OfflineProgressTask(NotificationCompat.Builder builder, NotificationManager manager) {
				this.builder = builder;
				this.manager = manager;
			}

			@Override
			public void run() {
				// Example: counts 25, 10 and 0 give 35 steps, about 52.5 seconds, whatever the
				// download does. A total of 0 skips the loop and goes straight to the finished
				// state.
				int total = hotCount + freshCount + collectionCount;
				
				for (int progress = 1; progress <= total; progress ++) {
					builder.setProgress(total, progress, false);
					builder.setContentText("进度：" + progress + "/" + total);
					manager.notify(NOTIFICATION_ID, builder.build());
					
					// An interrupt only cuts that one wait short; the loop keeps going.
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						System.out.println("sleep failure");
					}
				}
				// Reuses the builder so earlier settings stay, then sets progress full and clears
				// ongoing so the user can dismiss it. A failed page request makes it a failure.
				builder.setContentTitle(failed ? "离线失败!" : "离线已完成!")
						.setSmallIcon(R.drawable.ic_done)
						.setProgress(total, total, false)
						.setOngoing(false);
				manager.notify(NOTIFICATION_ID, builder.build());
			}
		}
	}
}
