package im.fir.sdk;

import android.content.Context;

/**
 * Tells BugHD that the app was updated: the signed fields with the saved and the current version.
 * Once sent, the current version is saved, so the ping goes once per version change.
 */
final class UpgradeRequest extends Request {

    private Context context;

    private VersionTracker versionTracker;

    UpgradeRequest(Context context, Config config) {
        super(config);
        this.context = context;
        setUrl(config.upgradeUrl);
    }

    @Override
    public final void writeTo(JsonWriter writer) {
        writer.beginObject();
        writer.name("sign").value(config.sign);
        writer.name("ts").value(config.timestamp);
        writer.name("key").value(config.generalKey);
        writer.name("request_id").value(config.requestId);
        writer.name("saved_version_code").value(versionTracker.getSavedVersionCode());
        writer.name("saved_version_name").value(versionTracker.getSavedVersionName());
        writer.name("version_code").value(versionTracker.getCurrentVersionCode());
        writer.name("version_name").value(versionTracker.getCurrentVersionName());
        writer.endObject();
    }

    @Override
    final String send() throws NetworkPostException, BadStatusException {
        String result = super.send();
        Prefs.put(context, "VersionCode", versionTracker.getCurrentVersionCode());
        Prefs.put(context, "VersionName", versionTracker.getCurrentVersionName());
        return result;
    }

    final void setVersionTracker(VersionTracker versionTracker) {
        this.versionTracker = versionTracker;
    }
}
