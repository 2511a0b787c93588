/*
 * Posts the signed install payload to the activation URL until one post succeeds for the current
 * general key, using a preference flag that SignedPayload keeps.
 */
package im.fir.sdk;

import android.util.Log;

final class InstallRequest extends Request {

    private SignedPayload payload;

    InstallRequest(Config config) {
        super(config);
        setUrl(config.activedUrl);
    }

    @Override
    public final void writeTo(JsonWriter writer) {
        if (payload != null) {
            Log.i("FIR", "send install info.");
            payload.writeTo(writer);
        }
    }

    public final void setPayload(SignedPayload payload) {
        this.payload = payload;
    }

    @Override
    final String send() {
        String result = null;
        // The flag defaults to true, so a fresh install sends. The version code and name are saved
        // before the post, giving VersionTracker a baseline even if the post fails. markInstalled
        // runs only when the post did not throw.
        if (payload.shouldSendInstall()) {
            try {
                payload.saveVersionCode();
                payload.saveVersionName();
                result = HttpRequests.post(getUrl(), this);
                Log.i("FIR", "first install");
                payload.markInstalled();
            } catch (NetworkPostException e) {
                e.printStackTrace();
            } catch (BadStatusException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
