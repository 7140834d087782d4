/*
 * Stores ints in an array that doubles when full, starting at 16 slots; clear only resets the
 * count and keeps the array.
 */
package unnamed;

/**
 * A growing list of ints.
 */
public final class IntList {
    private int[] values = new int[16];

    private int count;

    public final int size() {
        return count;
    }

    public final int get(int i) {
        return values[i];
    }

    public final void add(int value) {
        if (count == values.length) {
            // A full array of 16 grows to 32, then 64, copying the first count values across.
            int[] grown = new int[count * 2];
            System.arraycopy(values, 0, grown, 0, count);
            values = grown;
        }
        values[count++] = value;
    }

    public final void clear() {
        count = 0;
    }
}
