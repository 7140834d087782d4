package unnamed;

import javax.microedition.lcdui.Font;

public final class StringUtil {
    /**
     * Returns length asterisks. Zero or a negative length gives an empty string.
     */
    public final static String repeatStar(int length) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < length; i++)
            b.append('*');
        return b.toString();
    }

    /**
     * Keeps the longest prefix whose summed character widths stay within maxWidth. With widths of
     * 5 and maxWidth 12, two characters are kept.
     */
    public final static String clipToWidth(String text, int maxWidth, Font font) {
        int tmp = 0;
        char[] cs = text.toCharArray();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < cs.length; i++) {
            tmp += font.charWidth(cs[i]);
            if (tmp > maxWidth)
                return b.toString();
            b.append(cs[i]);
        }
        return b.toString();
    }

    /**
     * Splits on '&' and drops empty pieces, so "a&&b&" gives {"a","b"}. The array starts with 6
     * slots, grows by 3 and is trimmed to the exact count, so empty input gives a zero-length
     * array.
     */
    public final static String[] splitAmpersand(String text) {
        int index = 0;
        String[] s = new String[6];
        char[] cs = text.toCharArray();
        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < cs.length; i++)
            if (cs[i] == '&') {
                if (tmp.length() > 0) {
                    if (index == s.length)
                        s = resizeArray(s, index + 3);
                    s[index++] = tmp.toString();
                    tmp.delete(0, tmp.length());
                }
            } else
                tmp.append(cs[i]);
        if (tmp.length() > 0) {
            if (index == s.length)
                s = resizeArray(s, index + 1);
            s[index++] = tmp.toString();
        }
        if (index < s.length)
            s = resizeArray(s, index);
        return s;
    }

    /**
     * Breaks text into lines whose width stays strictly below maxWidth. A single character wider
     * than maxWidth makes the whole result null.
     */
    public final static String[] wrapText(String text, Font font, int maxWidth) {
        int tmp_b = 0;
        int index = 0;
        String[] s = new String[3];
        char[] cs = text.toCharArray();
        StringBuffer tmp_a = new StringBuffer();
        for (int i = 0; i < cs.length; i++) {
            tmp_b += font.charWidth(cs[i]);
            if (tmp_b < maxWidth)
                tmp_a.append(cs[i]);
            else {
                // The running width restarts at the character that overflowed, and that character
                // opens the next line.
                tmp_b = font.charWidth(cs[i]);
                if (tmp_b > maxWidth)
                    return null;
                if (index == s.length)
                    s = resizeArray(s, index + 3);
                s[index++] = tmp_a.toString();
                tmp_a.delete(0, tmp_a.length());
                tmp_a.append(cs[i]);
            }
        }
        if (tmp_a.length() > 0) {
            if (index == s.length)
                s = resizeArray(s, index + 1);
            s[index++] = tmp_a.toString();
        }
        if (index < s.length)
            s = resizeArray(s, index);
        return s;
    }

    /**
     * Returns a new array of the given size holding the entries that fit. An equal size returns
     * the same array.
     */
    private static String[] resizeArray(String[] array, int size) {
        if (size < array.length) {
            String[] t1 = new String[size];
            for (int i = 0; i < size; i++)
                t1[i] = array[i];
            array = new String[t1.length];
            for (int i = 0; i < size; i++)
                array[i] = t1[i];
            return array;
        } else if (size > array.length) {
            String[] t1 = new String[array.length];
            for (int i = 0; i < array.length; i++)
                t1[i] = array[i];
            array = new String[size];
            for (int i = 0; i < t1.length; i++)
                array[i] = t1[i];
        }
        return array;
    }
}
