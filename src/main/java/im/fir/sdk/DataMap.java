package im.fir.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom key/value data sent with every crash report as the "custom" object; values are written
 * as strings.
 */
public final class DataMap extends HashMap<String, Object> implements JsonWritable {

    @Override
    public final void writeTo(JsonWriter writer) {
        writer.beginObject();
        for (Map.Entry<String, Object> entry : entrySet()) {
            writer.name(entry.getKey()).value(String.valueOf(entry.getValue()));
        }
        writer.endObject();
    }
}
