package im.fir.sdk;

/**
 * Receives the answer of {@link FIR#checkForUpdateInFIR}. onStart runs on the calling thread,
 * onSuccess (with the version API's JSON) or onFail on the main thread.
 */
public abstract class VersionCheckCallback {

    public void onStart() {
    }

    public abstract void onSuccess(String json);

    public abstract void onFail(Exception e);
}
