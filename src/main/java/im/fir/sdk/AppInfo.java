/*
 * Reads the package name, version code, version name and label from the PackageManager once, in
 * the constructor, and writes build, version, package name and a flag as a JSON object. The
 * version values are stored in the shared Config rather than in this object, so writeTo and every
 * other reader of Config see the same numbers.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

final class AppInfo implements JsonWritable {

    /**
     * Sent as had_opening_calc; every instance starts with "1" and nothing in this class changes
     * it.
     */
    String hadOpeningCalc = "1";

    private Context context;

    private Config config;

    private String packageName;

    private String appName;

    AppInfo(Context context, Config config) {
        this.context = context;
        this.config = config;
        this.packageName = this.context.getPackageName();

        // Writes into the shared Config, so this constructor must run before anything reads
        // config.versionCode or config.versionName.
        config.versionCode = loadVersionCode();

        config.versionName = loadVersionName();

        this.packageName = this.context.getPackageName();

        this.appName = loadAppName();
    }

    final String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Falls back to 0 when the package cannot be found; the failure is only logged.
     */
    private int loadVersionCode() {
        int result = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            result = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("FIR", "Could not get versionCode");
        }
        return result;
    }

    /**
     * Returns null when the package lookup fails, so the version field is then written as null.
     */
    private String loadVersionName() {
        String result = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            result = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("FIR", "Could not get versionName");
        }
        return result;
    }

    @Override
    public final void writeTo(JsonWriter writer) {

        writer.beginObject();
        writer.name("build").value(config.versionCode);
        writer.name("version").value(config.versionName);
        writer.name("app_id").value(packageName);
        writer.name("had_opening_calc").value(hadOpeningCalc);
        writer.endObject();
    }

    private String loadAppName() {
        String result = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            result = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("FIR", "Could not get app name");
        }

        return result;
    }
}
