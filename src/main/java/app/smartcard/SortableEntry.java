/*
 * Pairs an index with a timestamp and orders entries by ascending timestamp, so sorting entries
 * yields their indices in time order.
 */
package app.smartcard;

public class SortableEntry implements Comparable {
    private int index;
    private long timestamp;

    public SortableEntry(int pIndex, long pTimestamp) {
        index = pIndex;
        timestamp = pTimestamp;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int compareTo(Object obj) {
        SortableEntry other = (SortableEntry) obj;
        // Long.compare cannot overflow, unlike subtracting two longs and narrowing the result to
        // int.
        return Long.compare(timestamp, other.timestamp);
    }
}
