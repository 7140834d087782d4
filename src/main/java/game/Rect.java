/*
 * Stores a box's four edges as shorts; the constructor narrows int arguments, wrapping
 * out-of-range values.
 */
package game;

public final class Rect {
    short left;
    short top;
    short right;
    short bottom;

    public Rect(int left, int top, int right, int bottom) {
        this.left = (short)left;
        this.top = (short)top;
        this.right = (short)right;
        this.bottom = (short)bottom;
    }
}
