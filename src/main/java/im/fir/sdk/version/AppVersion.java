/*
 * Holds one remote version record (name, integer code, change log and download URL) and builds it
 * from two JSON shapes. checkFIRVersion and checkStoreVersion wrap this object, the context and
 * the caller's callback in a check callback, then hand it to a.a().a with the matching type
 * constant. buildFIRJson reads a flat object, while buildWandoujiaJson reads fields nested under
 * "latestApk". The setters are private, so only these two builders fill in a record.
 */
package im.fir.sdk.version;

import android.content.Context;

import im.fir.sdk.callback.VersionCheckCallback;
import im.fir.sdk.data.a;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersion {
    /**
     * Each check method passes one of these constants as the last argument to a.a().a: FIR_VERSION
     * for the FIR check and APP_STORE_VERSION for the store check.
     */
    public static final int FIR_VERSION = 0;
    public static final int APP_STORE_VERSION = 1;
    private String mVersionName;
    private int mVersionCode;
    private String mUpdateUrl;
    private String mChangeLog;

    /**
     * 获取Fir版
     */
    public void checkFIRVersion(Context context, String bundleId, String apiToken, VersionCheckCallback callback) {
        // The caller's apiToken is forwarded only on this path; checkStoreVersion passes null in
        // its place.
        a.a().a(new FirCheckCallback(this, context, callback), bundleId, apiToken, FIR_VERSION);
    }

    public void checkStoreVersion(Context context, String bundleId, VersionCheckCallback callback) {
        a.a().a(new StoreCheckCallback(this, context, callback), bundleId, null, APP_STORE_VERSION);
    }

    public String getVersionName() {
        return mVersionName;
    }

    private void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    public String getUpdateUrl() {
        return mUpdateUrl;
    }

    private void setUpdateUrl(String updateUrl) {
        mUpdateUrl = updateUrl;
    }

    public String getChangeLog() {
        return mChangeLog;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    private void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    private void setChangeLog(String changeLog) {
        mChangeLog = changeLog;
    }

    @Override
    public String toString() {
        return "versionName: " + mVersionName +
                "\n  versionCode:" + mVersionCode +
                "\n changeLog: " + mChangeLog +
                "\n updateUrl: " + mUpdateUrl + " \n";
    }

    /**
     * Maps the top-level keys changelog, versionShort, installUrl and version onto the four
     * fields. A key that is absent or JSON null becomes the literal string "NULL" (never a Java
     * null), or 0 for the code. Returns null only when a JSONException is caught, for example when
     * inStr is not a JSON object.
     */
    static AppVersion buildFIRJson(Context context, String inStr) {
        try {
            JSONObject jsonResp = new JSONObject(inStr);
            String mChangelogFromJson;
            String mVersionNameFromJson;
            String mUapdateurlFromJson;
            int mVersionCodeFromJson;
            if (!jsonResp.has("changelog") || jsonResp.isNull("changelog")) {
                mChangelogFromJson = "NULL";
            } else {
                mChangelogFromJson = jsonResp.getString("changelog");
            }

            if (!jsonResp.has("versionShort") || jsonResp.isNull("versionShort")) {
                mVersionNameFromJson = "NULL";
            } else {
                mVersionNameFromJson = jsonResp.getString("versionShort");
            }


            if (!jsonResp.has("installUrl") || jsonResp.isNull("installUrl")) {
                mUapdateurlFromJson = "NULL";
            } else {
                mUapdateurlFromJson = jsonResp.getString("installUrl");
            }


            if (!jsonResp.has("version") || jsonResp.isNull("version")) {
                mVersionCodeFromJson = 0;
            } else {
                // Reading the value as text first means a JSON number 42 and a string "42" both
                // give 42.
                mVersionCodeFromJson = Integer.parseInt(jsonResp.getString("version"));
            }


            AppVersion version = new AppVersion();
            version.setChangeLog(mChangelogFromJson);
            version.setUpdateUrl(mUapdateurlFromJson);
            version.setVersionCode(mVersionCodeFromJson);
            version.setVersionName(mVersionNameFromJson);
            return version;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With no usable "latestApk", all four fields take their defaults and the top-level changelog
     * is not read. Otherwise versionName, downloadUrl.url and versionCode come from latestApk,
     * while changelog still comes from the top-level object.
     */
    static AppVersion buildWandoujiaJson(Context context, String inStr) {
        String mChangelogFromJson;
        String mVersionNameFromJson;
        String mUapdateurlFromJson;
        int mVersionCodeFromJson;
        AppVersion version;
        try {
            JSONObject jsonResp = new JSONObject(inStr);
            if (!jsonResp.has("latestApk") || jsonResp.isNull("latestApk")) {
                mChangelogFromJson = "NULL";
                mUapdateurlFromJson = "NULL";
                mVersionNameFromJson = "NULL";
                mVersionCodeFromJson = 0;
            } else {
                JSONObject latestApk = jsonResp.getJSONObject("latestApk");
                if (!latestApk.has("versionName") || latestApk.isNull("versionName")) {
                    mVersionNameFromJson = "NULL";
                } else {
                    mVersionNameFromJson = latestApk.getString("versionName");
                }

                if (!latestApk.has("downloadUrl") || latestApk.isNull("downloadUrl")) {
                    mUapdateurlFromJson = "NULL";
                } else {
                    // downloadUrl must be an object that holds "url". Any other shape throws a
                    // JSONException, so the whole parse returns null.
                    mUapdateurlFromJson = latestApk.getJSONObject("downloadUrl").getString("url");
                }

                if (!latestApk.has("versionCode") || latestApk.isNull("versionCode")) {
                    mVersionCodeFromJson = 0;
                } else {
                    // getInt accepts either a number or a numeric string, so "312" gives 312.
                    mVersionCodeFromJson = latestApk.getInt("versionCode");
                }

                if (!jsonResp.has("changelog") || jsonResp.isNull("changelog")) {
                    mChangelogFromJson = "NULL";
                } else {
                    mChangelogFromJson = jsonResp.getString("changelog");
                }
            }


            version = new AppVersion();
            version.setChangeLog(mChangelogFromJson);
            version.setUpdateUrl(mUapdateurlFromJson);
            version.setVersionCode(mVersionCodeFromJson);
            version.setVersionName(mVersionNameFromJson);
            return version;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
