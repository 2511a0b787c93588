package com.zaldetra.laowang.util.customtabs.receiver;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * The Custom Tab's copy-link menu item: the tab sends its page URL as the intent's data.
 */
public class CopyLinkBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("link", url));
			Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show();
		}
	}
}
