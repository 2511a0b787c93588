/*
 * Reports whether the device has an active network that is connected, using ConnectivityManager.
 */
package com.zaldetra.laowang.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    // 判断当前是否有可用的网络连接
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable, as does a network that is not
        // yet connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
