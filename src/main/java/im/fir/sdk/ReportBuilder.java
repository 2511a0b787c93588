package im.fir.sdk;

/**
 * The body of a crash report: the signed fields, "device", "app" and "status", the exception
 * ("message" and the "exception" stack trace), the other "threads", the "custom" user data and
 * whether it was reported by hand ("manual").
 */
final class ReportBuilder implements JsonWritable {

    private Config config;

    private Throwable exception;

    private DataMap custom = new DataMap();

    private boolean manual;

    private DeviceInfo deviceInfo;

    private AppInfo appInfo;

    private DeviceStatus deviceStatus;

    ReportBuilder(Config config, Throwable exception) {
        this.config = config;
        this.exception = exception;
        if (config.userInfo != null) {
            custom.putAll(config.userInfo);
        }
    }

    @Override
    public final void writeTo(JsonWriter writer) {
        writer.beginObject();
        writer.name("sign").value(config.sign);
        writer.name("ts").value(config.timestamp);
        writer.name("key").value(config.generalKey);
        writer.name("request_id").value(config.requestId);
        if (deviceInfo != null) {
            JsonWriter sub = writer.name("device");
            sub.beginObject();
            deviceInfo.writeTo(sub);
            sub.endObject();
        }
        if (appInfo != null) {
            appInfo.writeTo(writer.name("app"));
        }
        if (deviceStatus != null) {
            deviceStatus.writeTo(writer.name("status"));
        }
        writer.name("message").value(exception.toString());
        new StackTraceWriter(config, exception.getStackTrace()).writeTo(writer.name("exception"));
        new AllThreadsWriter(config).writeTo(writer.name("threads"));
        custom.writeTo(writer.name("custom"));
        writer.name("manual").value(manual);
        writer.endObject();
    }

    /**
     * Runs the callback at once, so that it can add to this report's custom data.
     */
    final void applyCallback(ReportCallback callback) {
        if (callback != null) {
            callback.onReport(exception, custom);
        }
    }

    final void markManualCommit() {
        manual = true;
    }

    final void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    final void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    final void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }
}
