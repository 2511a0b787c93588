/*
 * Writes a stack trace as one JSON string value, with each frame's toString followed by a newline;
 * an empty array gives an empty string.
 */
package im.fir.sdk;

final class StackTraceWriter implements JsonWritable {

    Config config;

    StackTraceElement[] stackTrace;

    StackTraceWriter(Config config, StackTraceElement[] stackTrace) {
        this.config = config;
        this.stackTrace = stackTrace;
    }

    @Override
    public final void writeTo(JsonWriter writer) {
        StringBuilder buffer = new StringBuilder();

        for (StackTraceElement element : stackTrace) {
            buffer.append(element).append("\n");
        }
        writer.value(buffer.toString());
    }
}
