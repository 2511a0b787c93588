/*
 * Parses a FIR response string on a background thread, then reports to the caller's callback in
 * onPostExecute. The parsed code is compared with the installed code read from the Bundle returned
 * by m.b.
 */
package im.fir.sdk.version;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import im.fir.sdk.utils.m;

class FirParseTask extends AsyncTask {
    final FirCheckCallback outer;
    final String successStr;

    FirParseTask(FirCheckCallback outer, String successStr) {
        this.outer = outer;
        this.successStr = successStr;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return AppVersion.buildFIRJson(outer.context, successStr);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            AppVersion latestVersion;
            Bundle data = m.b(outer.context);
            String versionName = data.getString("version_Name");
            // The installed code is stored as a string under "version_Code". For example, "12"
            // against a remote code of 13 reports an update.
            int versionCode = Integer.parseInt(data.getString("version_Code"));

            latestVersion = (AppVersion) result;

            // An update is reported only when the remote code is higher; a lower or missing code
            // is no update, whatever the name.
            if (latestVersion.getVersionCode() > versionCode) {
                outer.callback.onSuccess(latestVersion, true);
            } else {
                outer.callback.onSuccess(latestVersion, false);
            }
        } else {
            // Reached only when buildFIRJson caught a JSONException and returned null.
            outer.callback.onError(new Exception("parse data error"));
        }
    }
}
