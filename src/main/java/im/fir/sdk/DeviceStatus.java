/*
 * Takes a snapshot of memory, storage, connectivity, orientation and battery in the constructor,
 * and writeTo only streams the stored values, so the report shows the moment the object was built.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

/**
 * What the device was doing when the report was made: memory, free storage, network, orientation
 * and battery. writeTo writes the whole "status" object.
 */
final class DeviceStatus implements JsonWritable {

    private long usedMemory;

    private long maxMemory;

    private long freeDisk;

    private String network = "none";

    private String orientation;

    private int battery = -1;

    DeviceStatus(Context context) {
        Runtime runtime = Runtime.getRuntime();
        // Heap this process is using: the memory allocated so far minus the free part of it, in
        // bytes.
        usedMemory = runtime.totalMemory() - runtime.freeMemory();
        maxMemory = runtime.maxMemory();
        // Bytes this app can use on the volume that holds its files directory.
        freeDisk = context.getFilesDir().getUsableSpace();

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // A connected network's type name; otherwise the field stays "none".
            network = networkInfo.getTypeName();
        }

        // Any orientation other than landscape, undefined included, is written as portrait.
        orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";

        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                // Percentage from level and scale, e.g. level 45 of scale 50 gives 90; missing
                // extras or a zero scale leave -1.
                battery = level * 100 / scale;
            }
        }
    }

    @Override
    public final void writeTo(JsonWriter writer) {
        writer.beginObject();
        writer.name("used_memory").value(usedMemory);
        writer.name("max_memory").value(maxMemory);
        writer.name("free_disk").value(freeDisk);
        writer.name("network").value(network);
        writer.name("orientation").value(orientation);
        writer.name("battery").value(battery);
        writer.endObject();
    }
}
