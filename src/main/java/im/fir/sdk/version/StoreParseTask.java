/*
 * Same flow as the FIR task, but the background step parses the nested "latestApk" response with
 * buildWandoujiaJson before the result is compared with the installed code from m.b.
 */
package im.fir.sdk.version;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import im.fir.sdk.utils.m;

class StoreParseTask extends AsyncTask {
    final StoreCheckCallback outer;
    final String successStr;

    StoreParseTask(StoreCheckCallback outer, String successStr) {
        this.outer = outer;
        this.successStr = successStr;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return AppVersion.buildWandoujiaJson(outer.context, successStr);
    }

    @Override
    protected void onPostExecute(Object result) {

        if (result != null) {
            AppVersion latestVersion;
            Bundle data = m.b(outer.context);
            String versionName = data.getString("version_Name");
            // The installed code is parsed from the "version_Code" string. For example, "20"
            // against a remote code of 20 gives onSuccess with false.
            int versionCode = Integer.parseInt(data.getString("version_Code"));

            latestVersion = (AppVersion) result;

            // An update is reported only when the remote code is higher. A missing "latestApk"
            // gives code 0, which never counts as an update.
            if (latestVersion.getVersionCode() > versionCode) {
                outer.callback.onSuccess(latestVersion, true);
            } else {
                outer.callback.onSuccess(latestVersion, false);
            }
        } else {
            // A response with no "latestApk" still arrives here as a non-null record, so only a
            // caught JSONException leads to this error.
            outer.callback.onError(new Exception("parse data error"));
        }
    }
}
