/*
 * Wires the crash-reporting parts together. The constructor resolves the general key, builds
 * Config, AppInfo, DeviceInfo and ErrorStorage, optionally registers CrashHandler, retries stored
 * reports, and queues install, opening and upgrade requests on BackgroundExecutor. The public
 * report methods build a ReportBuilder and hand it to a CrashTask. checkVersion queues a version
 * check whose result is posted back to the main thread through a Handler. The static helpers send
 * a request and decide what each kind of failure leads to.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

/**
 * Interface for interacting with BugHD Service.
 */
public final class BugHDClient {

    final Config config;
    final AppInfo appInfo;
    final ErrorStorage errorStorage;
    private final Context context;
    private final DeviceInfo deviceInfo;

    /**
     * Only a NetworkPostException stores the report, where a later sendSaved call can retry it. On
     * a BadStatusException the server did answer, so the report is logged and not stored.
     */
    static void sendCrash(BugHDClient client, Request request, ReportBuilder report) {
        try {
            request.send();
        } catch (NetworkPostException e) {
            Log.w("FIR", "Could not send error(s) to BugHD, saving to disk to send later");
            client.errorStorage.store(report);
        } catch (BadStatusException e) {
            Log.w("FIR", "Bad response when sending data to BugHD");
        } catch (Exception e) {
            ErrorLogger.log("Problem sending error to BugHD", e);
        }
    }

    /**
     * This is a blocking HTTP GET. Success and failure are both posted to the main looper, so
     * callbacks run on the UI thread. A null response triggers no callback at all, and all three
     * catch branches take the same failure path.
     */
    static void requestLatestVersion(BugHDClient client, String apiToken, int type, VersionCheckCallback callback) {
        try {
            String response = HttpRequests.get(
                    new VersionCheckRequest(client.config, client.appInfo.getPackageName(), apiToken, type).getUrl());
            if (response != null && callback != null) {
                new Handler(Looper.getMainLooper()).post(new SuccessCallbackTask(client, callback, response));
            }
        } catch (NetworkPostException e) {
            client.notifyCallbackFailure(e, callback);
        } catch (BadStatusException e) {
            client.notifyCallbackFailure(e, callback);
        } catch (Exception e) {
            client.notifyCallbackFailure(e, callback);
        }
    }

    BugHDClient(Context context) {
        this(context, null);
    }

    BugHDClient(Context context, String generalKey) {
        this(context, generalKey, true);
    }

    /**
     * The context is swapped for its application context, so the client does not keep an Activity
     * alive. Order matters below: Config must exist before AppInfo fills in its version fields,
     * and those fields must be set before VersionTracker compares them.
     */
    BugHDClient(Context context, String generalKey, boolean installExceptionHandler) {
        if (context == null) {
            throw new NullPointerException("You must set a non-null context");
        }
        this.context = context.getApplicationContext();

        if (TextUtils.isEmpty(generalKey)) {
            // no key given, read it from the manifest meta-data
            try {
                ApplicationInfo info = this.context.getPackageManager().getApplicationInfo(
                        this.context.getPackageName(),
                        PackageManager.GET_META_DATA
                );
                // Any failure here, including missing meta-data, is only printed. generalKey then
                // keeps the value passed in, and the check below throws only when that value was
                // null.
                generalKey = info.metaData.getString("BUG_HD_SDK_GENERAL_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (generalKey == null) {
            throw new NullPointerException("You must provide a BugHD General key");
        }

        this.config = new Config(generalKey);

        this.appInfo = new AppInfo(this.context, this.config);

        this.deviceInfo = new DeviceInfo(this.context);

        this.errorStorage = new ErrorStorage(this.config, this.context);

        // When false, CrashHandler.register is skipped and the client does not hook itself into
        // uncaught exceptions.
        if (installExceptionHandler) {
            CrashHandler.register(this);
        }

        // Retries reports that an earlier failed send stored through errorStorage.store.
        this.errorStorage.sendSaved();


        // The install payload and the opening body are built separately, but they share the same
        // DeviceInfo, AppInfo and Config signature values.
        SignedPayload signedPayload = new SignedPayload(this.context, this.config);
        signedPayload.setDeviceInfo(this.deviceInfo);
        signedPayload.setAppInfo(this.appInfo);

        InstallRequest installRequest = new InstallRequest(this.config);
        installRequest.setPayload(signedPayload);
        // The request is queued, not run here, so the constructor returns before any network
        // traffic. InstallRequest.send checks its stored flag and posts nothing once an install
        // has been reported.
        BackgroundExecutor.execute(new InstallTask(this, installRequest));

        SignedRequestBody body = new SignedRequestBody(this.config);
        body.setDevice(this.deviceInfo);
        body.setApp(this.appInfo);

        OpeningRequest openingRequest = new OpeningRequest(this.config);
        openingRequest.setBody(body);
        BackgroundExecutor.execute(new OpeningTask(this, openingRequest));

        VersionTracker versionTracker = new VersionTracker(this.context);
        versionTracker.setCurrentVersionCode(this.config.versionCode);
        versionTracker.setCurrentVersionName(this.config.versionName);
        // On a first launch there is no saved version, so hasVersionChanged returns false and no
        // upgrade request is queued.
        if (versionTracker.hasVersionChanged()) {
            UpgradeRequest upgradeRequest = new UpgradeRequest(this.context, this.config);
            upgradeRequest.setVersionTracker(versionTracker);
            BackgroundExecutor.execute(new UpgradeTask(this, upgradeRequest));
        }
    }

    /**
     * Posts to the main looper so the failure callback runs on the same thread as the success
     * callback; a null callback is skipped.
     */
    private void notifyCallbackFailure(final Exception e, final VersionCheckCallback versionCheckCallback) {
        if (versionCheckCallback != null) {
            new Handler(Looper.getMainLooper()).post(new FailureCallbackTask(this, versionCheckCallback, e));
        }
    }

    /**
     * Get the stored Custom data in use by bughd
     */
    public final DataMap getUserInfo() {
        return config.userInfo;
    }

    /**
     * Set Custom data for sending to bughd
     *
     * @param userInfo custom user data
     */
    public final void setUserInfo(DataMap userInfo) {
        config.userInfo = userInfo;
    }

    /**
     * Report a exception with the {@link ReportCallback}
     *
     * @param exception The exception thrown.
     * @param callback  The {@link ReportCallback} attached to the report
     */
    public final void reportErrorWithCallback(Throwable exception, ReportCallback callback) {
        ReportBuilder builder = new ReportBuilder(config, exception);
        builder.applyCallback(callback);
        submitCrash(builder);
    }

    /**
     * Report a handled exception to BugHD.
     *
     * @param exception The exception thrown.
     */
    public final void reportError(Throwable exception) {
        // Unlike reportErrorWithCallback, this marks the report as a manual commit and applies no
        // callback.
        ReportBuilder builder = new ReportBuilder(config, exception);
        builder.markManualCommit();
        submitCrash(builder);
    }


    /**
     * Device status is read fresh at each submit, while device and app info are the instances
     * built once in the constructor.
     */
    private void submitCrash(ReportBuilder builder) {
        builder.setDeviceInfo(deviceInfo);
        builder.setAppInfo(appInfo);
        builder.setDeviceStatus(new DeviceStatus(context));
        CrashUpload crashUpload = new CrashUpload(config);
        crashUpload.setReport(builder);
        BackgroundExecutor.execute(new CrashTask(this, crashUpload, builder));
    }

    /**
     * Request for version updating.
     *
     * @param apiToken The fir.im API token
     * @param type     The api type
     * @param callback Optional {@link VersionCheckCallback} to run when the request is finish
     */
    public final void checkVersion(String apiToken, int type, VersionCheckCallback callback) {
        // onStart runs synchronously on the calling thread, before the check is handed to
        // BackgroundExecutor.
        if (callback != null) {
            callback.onStart();
        }
        BackgroundExecutor.execute(new VersionCheckTask(this, apiToken, type, callback));
    }

    /**
     * Returns the server response, or null on any failure; unlike sendCrash, nothing is stored for
     * a retry.
     */
    static String sendInstallInfo(Request request) {
        String result = null;
        try {
            result = request.send();
        } catch (NetworkPostException e) {
            Log.w("FIR", "Could not send install info to BugHD, saving to disk to send later");
        } catch (BadStatusException e) {
            Log.w("FIR", "Bad response when sending data to BugHD");
        } catch (Exception e) {
            ErrorLogger.log("Problem sending error to BugHD", e);
        }
        return result;
    }
}
