/*
 * Wraps android.util.JsonWriter so that each call returns this writer for chaining and rethrows
 * the wrapped writer's IOException through sneakyThrow; only close declares it.
 */
package im.fir.sdk;

import java.io.IOException;
import java.io.Writer;

/**
 * Streaming JSON writer whose IOExceptions escape undeclared (so the writeTo methods need no throws
 * clause) and reach the sender's catch as they are. name() returns this writer, ready for the value.
 */
final class JsonWriter {

    private final android.util.JsonWriter writer;

    JsonWriter(Writer out) {
        this.writer = new android.util.JsonWriter(out);
    }

    final JsonWriter beginObject() {
        try {
            writer.beginObject();
        } catch (IOException e) {
            // The throw keyword only satisfies the compiler; sneakyThrow throws by itself, so it
            // never returns a RuntimeException.
            throw sneakyThrow(e);
        }
        return this;
    }

    final JsonWriter endObject() {
        try {
            writer.endObject();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return this;
    }

    final JsonWriter beginArray() {
        try {
            writer.beginArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return this;
    }

    final JsonWriter endArray() {
        try {
            writer.endArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return this;
    }

    final JsonWriter name(String name) {
        try {
            writer.name(name);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return this;
    }

    final JsonWriter value(String value) {
        try {
            writer.value(value);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return this;
    }

    /**
     * Also takes the int fields, such as sdk_int and battery, by widening them to long.
     */
    final JsonWriter value(long value) {
        try {
            writer.value(value);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return this;
    }

    final JsonWriter value(boolean value) {
        try {
            writer.value(value);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return this;
    }

    /**
     * The one method that declares IOException, so callers such as ErrorStorage.store must catch
     * it; closing also closes the underlying Writer.
     */
    final void close() throws IOException {
        writer.close();
    }

    // Rethrows a checked exception without declaring it on the caller.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased to Throwable, so this unchecked cast lets any exception, a checked one
        // included, be thrown as it is without a throws clause at the call site.
        throw (T) thrown;
    }
}
