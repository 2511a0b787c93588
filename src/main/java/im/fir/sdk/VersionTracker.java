/*
 * Compares the version code and name that SignedPayload saved in preferences with the current ones
 * the caller sets, to decide whether an upgrade should be reported. Saved values are read only in
 * the constructor.
 */
package im.fir.sdk;

import android.content.Context;

final class VersionTracker {

    private Context context;

    private int savedVersionCode;

    private int currentVersionCode;

    private String currentVersionName;

    private String savedVersionName;

    VersionTracker(Context context) {
        this.context = context;
        // -1 and "NULL" stand for "nothing saved yet".
        this.savedVersionCode = (Integer) Prefs.get(this.context, "VersionCode", -1);
        this.savedVersionName = (String) Prefs.get(this.context, "VersionName", "NULL");
    }

    public final int getSavedVersionCode() {
        return savedVersionCode;
    }

    public final int getCurrentVersionCode() {
        return currentVersionCode;
    }

    public final void setCurrentVersionCode(int currentVersionCode) {
        this.currentVersionCode = currentVersionCode;
    }

    public final String getSavedVersionName() {
        return savedVersionName;
    }

    public final String getCurrentVersionName() {
        return currentVersionName;
    }

    public final void setCurrentVersionName(String currentVersionName) {
        this.currentVersionName = currentVersionName;
    }

    public final boolean hasVersionChanged() {
        boolean versionChanged = false;
        // Without a saved baseline the result is false. Otherwise a higher current code or any
        // name change counts: saved 3/"1.2" against current 4/"1.2" gives true, while saved
        // 5/"1.2" against current 4/"1.2" gives false.
        if (savedVersionCode != -1
                && savedVersionName != null
                && !savedVersionName.equals("NULL")) {
            versionChanged = savedVersionCode < currentVersionCode
                    || !savedVersionName.equals(currentVersionName);
        }

        return versionChanged;
    }
}
