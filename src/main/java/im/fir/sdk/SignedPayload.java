/*
 * Builds the JSON body for the install post: sign, timestamp, key and request id from Config, then
 * optional device and app objects. It also owns the preference entries that InstallRequest handles
 * around the post: a per-key installed flag, plus the saved version code and name that
 * VersionTracker later compares against.
 */
package im.fir.sdk;

import android.content.Context;

final class SignedPayload implements JsonWritable {

    private Config config;

    private DeviceInfo deviceInfo;

    private AppInfo appInfo;

    private Context context;

    SignedPayload(Context context, Config config) {
        this.config = config;
        this.context = context;
    }

    @Override
    public final void writeTo(JsonWriter writer) {
        writer.beginObject();
        writer.name("sign").value(config.sign);
        writer.name("ts").value(config.timestamp);
        writer.name("key").value(config.generalKey);
        writer.name("request_id").value(config.requestId);

        if (deviceInfo != null) {
            // The device object is opened and closed here around deviceInfo.writeTo, whereas
            // AppInfo.writeTo opens and closes its own object.
            JsonWriter sub = writer.name("device");
            sub.beginObject();
            deviceInfo.writeTo(sub);
            sub.endObject();
        }

        if (appInfo != null) {
            appInfo.writeTo(writer.name("app"));
        }
        writer.endObject();
    }

    public final void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public final void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    protected final void markInstalled() {
        // The key is the general key itself; false means the install has been reported for that
        // key.
        Prefs.put(context, config.generalKey, false);
    }

    protected final void saveVersionCode() {
        Prefs.put(context, "VersionCode", config.versionCode);
    }

    protected final void saveVersionName() {
        Prefs.put(context, "VersionName", config.versionName);
    }

    protected final boolean shouldSendInstall() {
        return (Boolean) Prefs.get(context, config.generalKey, true);
    }
}
