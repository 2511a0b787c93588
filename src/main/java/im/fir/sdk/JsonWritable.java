package im.fir.sdk;

/**
 * A part of a request body that streams itself into a {@link JsonWriter}.
 */
interface JsonWritable {

    void writeTo(JsonWriter writer);
}
