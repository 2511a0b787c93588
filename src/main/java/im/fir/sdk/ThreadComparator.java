/*
 * Orders objects by ascending Thread id, comparing the two longs directly; each argument must be a
 * Thread or the cast throws.
 */
package im.fir.sdk;

import java.util.Comparator;

/**
 * Orders threads by id.
 */
final class ThreadComparator implements Comparator<Object> {

    ThreadComparator(AllThreadsWriter writer) {
    }

    @Override
    public final int compare(Object first, Object second) {
        long firstId = ((Thread) first).getId();
        long secondId = ((Thread) second).getId();
        return firstId < secondId ? -1 : (firstId == secondId ? 0 : 1);
    }
}
