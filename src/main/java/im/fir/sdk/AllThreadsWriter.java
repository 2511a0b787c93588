/*
 * Serializes a snapshot of every live thread except the calling one into a JSON array, each entry
 * holding the thread id, the thread name and its stack trace written by StackTraceWriter as one
 * string. Threads are sorted with ThreadComparator before writing.
 */
package im.fir.sdk;

import java.util.Arrays;
import java.util.Map;

final class AllThreadsWriter implements JsonWritable {

    Config config;

    AllThreadsWriter(Config config) {
        this.config = config;
    }

    @Override
    public final void writeTo(JsonWriter writer) {
        // Captured up front so that the loop below skips the thread doing the writing.
        long currentThreadId = Thread.currentThread().getId();
        Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces();
        Object[] keys = threadMap.keySet().toArray();
        Arrays.sort(keys, new ThreadComparator(this));

        writer.beginArray();

        for (int i = 0; i < keys.length; i++) {
            Thread key = (Thread) keys[i];
            if (key.getId() != currentThreadId) {
                StackTraceElement[] stackTraceElements = threadMap.get(key);
                writer.beginObject();
                writer.name("id").value(key.getId());
                writer.name("name").value(key.getName());
                new StackTraceWriter(config, stackTraceElements).writeTo(writer.name("stacktrace"));
                writer.endObject();
            }

        }

        writer.endArray();
    }


}
