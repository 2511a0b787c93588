/*
 * Writes one JSON object carrying the signature, timestamp, key and request id from Config, plus
 * device and app entries when they were set before writeTo.
 */
package im.fir.sdk;

final class SignedRequestBody implements JsonWritable {
  private Config config;

  private DeviceInfo device;
  private AppInfo app;

  SignedRequestBody(Config config) {
    this.config = config;
  }

  @Override
  public final void writeTo(JsonWriter writer) {
    writer.beginObject();
    writer.name("sign")
        .value(config.sign);
    writer.name("ts")
        .value(config.timestamp);
    writer.name("key")
        .value(config.generalKey);
    writer.name("request_id")
        .value(config.requestId);
    if (null != device) {
      // Device fields are wrapped in their own object here; app below gets the writer right after
      // its name with no object opened around it.
      JsonWriter deviceWriter = writer.name("device");
      deviceWriter.beginObject();
      device.writeTo(deviceWriter);
      deviceWriter.endObject();
    }
    if (null != app) {
      JsonWriter appWriter = writer.name("app");
      app.writeTo(appWriter);
    }
    writer.endObject();
  }

  public final void setApp(AppInfo app) {
    this.app = app;
  }

  public final void setDevice(DeviceInfo device) {
    this.device = device;
  }
}
