package im.fir.sdk;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * What does not change while the app runs: the device, its OS, screen and locale. writeTo writes
 * only the pairs; the caller opens and closes the "device" object.
 */
final class DeviceInfo implements JsonWritable {

    private String model = Build.MODEL;

    private String manufacturer = Build.MANUFACTURER;

    private String osVersion = Build.VERSION.RELEASE;

    private int sdkInt = Build.VERSION.SDK_INT;

    private String screen;

    private String locale = Locale.getDefault().toString();

    DeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.screen = metrics.widthPixels + "x" + metrics.heightPixels;
    }

    @Override
    public final void writeTo(JsonWriter writer) {
        writer.name("model").value(model);
        writer.name("manufacturer").value(manufacturer);
        writer.name("os_version").value(osVersion);
        writer.name("sdk_int").value(sdkInt);
        writer.name("screen").value(screen);
        writer.name("locale").value(locale);
    }
}
