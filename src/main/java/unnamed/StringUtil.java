/*
 * Provides string helpers for a fixed-width UI: masking, clipping and wrapping text by the pixel
 * width of a given font, and splitting on '&'. The split and wrap results are trimmed to exact
 * length through resizeArray.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class StringUtil {
    public final static String repeatStar(int length) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++)
            buffer.append('*');
        return buffer.toString();
    }

    /**
     * Returns the longest prefix whose summed character widths do not exceed maxWidth; empty text
     * gives an empty string.
     */
    public final static String clipToWidth(String text, int maxWidth, Font font) {
        int width = 0;
        char[] chars = text.toCharArray();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            width += font.charWidth(chars[i]);
            if (width > maxWidth)
                return buffer.toString();
            buffer.append(chars[i]);
        }
        return buffer.toString();
    }

    /**
     * Skips empty parts, so "a&&b&" gives {"a", "b"}, and empty input gives a zero-length array.
     */
    public final static String[] splitAmpersand(String text) {
        int index = 0;
        String[] parts = new String[6];
        char[] chars = text.toCharArray();
        StringBuffer part = new StringBuffer();
        for (int i = 0; i < chars.length; i++)
            if (chars[i] == '&') {
                if (part.length() > 0) {
                    if (index == parts.length)
                        parts = resizeArray(parts, index + 3);
                    parts[index++] = part.toString();
                    part.delete(0, part.length());
                }
            } else
                part.append(chars[i]);
        if (part.length() > 0) {
            if (index == parts.length)
                parts = resizeArray(parts, index + 1);
            parts[index++] = part.toString();
        }
        if (index < parts.length)
            parts = resizeArray(parts, index);
        return parts;
    }

    /**
     * A character stays on the current line only while the running width is strictly below
     * maxWidth. For example, with 6-pixel characters and maxWidth 20, three fit (18), and the
     * fourth (24) starts a new line. Returns null if one character alone is wider than maxWidth;
     * empty text gives a zero-length array.
     */
    public final static String[] wrapText(String text, Font font, int maxWidth) {
        int lineWidth = 0;
        int index = 0;
        String[] lines = new String[3];
        char[] chars = text.toCharArray();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            lineWidth += font.charWidth(chars[i]);
            if (lineWidth < maxWidth)
                line.append(chars[i]);
            else {
                lineWidth = font.charWidth(chars[i]);
                if (lineWidth > maxWidth)
                    return null;
                if (index == lines.length)
                    lines = resizeArray(lines, index + 3);
                lines[index++] = line.toString();
                line.delete(0, line.length());
                line.append(chars[i]);
            }
        }
        if (line.length() > 0) {
            if (index == lines.length)
                lines = resizeArray(lines, index + 1);
            lines[index++] = line.toString();
        }
        if (index < lines.length)
            lines = resizeArray(lines, index);
        return lines;
    }

    /**
     * Returns a new array of the given size that keeps the leading elements and pads with null, or
     * the same array when the size is unchanged.
     */
    private static String[] resizeArray(String[] array, int size) {
        if (size < array.length) {
            String[] copy = new String[size];
            for (int i = 0; i < size; i++)
                copy[i] = array[i];
            array = new String[copy.length];
            for (int i = 0; i < size; i++)
                array[i] = copy[i];
            return array;
        } else if (size > array.length) {
            String[] copy = new String[array.length];
            for (int i = 0; i < array.length; i++)
                copy[i] = array[i];
            array = new String[size];
            for (int i = 0; i < copy.length; i++)
                array[i] = copy[i];
        }
        return array;
    }
}
