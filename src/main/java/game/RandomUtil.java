package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: random numbers, boxes (short[4] = left, top, right, bottom), angles in 256 steps
 * a turn, jar resources and images, the save-data arrays, translucent fills, text wrapping and
 * number drawing.
 */
public class RandomUtil {
    private static final Random random = new Random();

    // sin of step i (256 steps a turn) times 1024
    private static final int[] sinTable = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Rounded to the nearest value. Step 64 gives 1024 and step 32 gives 724.
            sinTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 1024 + 0.5);
        }
    }

    /**
     * 0 to n-1; 0 when n is 0 or less, so a bound of 0 never throws.
     */
    public static int nextInt(int n) {
        if (n <= 0) {
            return 0;
        }
        // The >>> 1 clears the sign bit, so the remainder is never negative. This holds even when
        // nextInt returns Integer.MIN_VALUE.
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * True with a chance of percent in 100.
     */
    public static boolean percentChance(int percent) {
        return nextInt(100) < percent;
    }

    /**
     * True with a chance of a in b. A b of 0 or less gives true for any positive a.
     */
    public static boolean chanceIn(int a, int b) {
        return nextInt(b) < a;
    }

    /**
     * lo to hi, both included.
     */
    public static int between(int lo, int hi) {
        // When hi is below lo the bound is 0 or less, so lo comes back: between(5, 3) is 5.
        return lo + nextInt(hi - lo + 1);
    }

    public static int vary(int base, int spread) {
        // Gives base up to base + spread - 1. vary(10, 3) gives 10 to 12, and a spread of 0 gives
        // base.
        return base + nextInt(spread);
    }

    public static boolean intersects(short[] a, short[] b) {
        // Edges count, so {0,0,10,10} and {10,0,20,10}, which only share an edge, intersect.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static boolean contains(int x, int y, short[] box) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    public static boolean containsPoint(int px, int py, int left, int top, int right, int bottom) {
        return px >= left && px <= right && py >= top && py <= bottom;
    }

    /**
     * Moves the box in place.
     */
    public static void translate(short[] box, int dx, int dy) {
        // The short cast wraps coordinates that leave the short range.
        box[0] = (short) (box[0] + dx);
        box[1] = (short) (box[1] + dy);
        box[2] = (short) (box[2] + dx);
        box[3] = (short) (box[3] + dy);
    }

    /**
     * Direction of (dx, dy) in 256 steps a turn: 0 is +x, 64 is +y (down the screen), 128 is -x
     * and 192 is -y. The step within the quarter is the one whose sin/cos ratio is closest.
     */
    public static int angle(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int best = 0;
        int bestError = Integer.MAX_VALUE;
        for (int i = 0; i <= 64; i++) {
            // Cross-multiplied form of tan(i) = ay/ax, with no division, so dx 0 works. (0, 5)
            // gives 64 and (3, 3) gives 32. ax and ay must stay below 2097152 or the products
            // overflow.
            int error = Math.abs(ay * sinTable[(i + 64) & 0xFF] - ax * sinTable[i]);
            // Strict < keeps the lower step on a tie. (0, 0) ties everywhere and gives 0.
            if (error < bestError) {
                bestError = error;
                best = i;
            }
        }
        // Mirrors the angle into the right quadrant. (-1, 0) gives 128 and (0, -5) gives 192.
        if (dx < 0) {
            best = 128 - best;
        }
        if (dy < 0) {
            best = 256 - best;
        }
        // Folds 256 to 0. (1000, -1) has a best of 0, which becomes 256 here.
        return best & 0xFF;
    }

    public static int sqrt(int v) {
        // Truncates. A negative v gives NaN, which casts to 0.
        return (int) Math.sqrt(v);
    }

    public static int sinScaled(int value, int angle) {
        // The >> rounds toward minus infinity: sinScaled(100, 160) is -71, not -70. value must
        // stay below 2097152 in size.
        return value * sinTable[angle & 0xFF] >> 10;
    }

    public static int cosScaled(int value, int angle) {
        // cos is sin a quarter turn (64 steps) ahead.
        return value * sinTable[(angle + 64) & 0xFF] >> 10;
    }

    /**
     * A jar resource by absolute path, or null when there is none.
     */
    public static InputStream openStream(String path) {
        return RandomUtil.class.getResourceAsStream(path);
    }

    /**
     * Every image is /name.png at the jar root. A missing or broken file is reported and gives null.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            System.out.println("loadImage failed: " + name);
            return null;
        }
    }

    /**
     * A short count, then the values.
     */
    public static void writeData(short[] a, DataOutputStream out) throws IOException {
        // The count is a short, so arrays longer than 32767 do not read back.
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeShort(a[i]);
        }
    }

    /**
     * Read back by readComboKey.
     */
    public static void writeData(int[] a, DataOutputStream out) throws IOException {
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    /**
     * A count of 0 reads back as null, the value a single short 0 stands for in the save.
     */
    public static short[] readData(DataInputStream in) throws IOException {
        int count = in.readShort();
        // An empty array is written as a count of 0, so it reads back as null, not as an empty
        // array.
        if (count == 0) {
            return null;
        }
        short[] a = new short[count];
        for (int i = 0; i < count; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    public static int[] readComboKey(DataInputStream in) throws IOException {
        // Unlike readData, a count of 0 gives an empty array.
        int[] a = new int[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
        return a;
    }

    /**
     * argb carries the alpha in its top byte.
     */
    public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Allocates w*h ints on every call. A 240x320 fill builds 76800.
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lines no wider than maxWidth in the game's text font; '&' also starts a new line.
     */
    public static String[] wrapText(String text, int maxWidth) {
        return wrapText(text, null, maxWidth);
    }

    public static String[] wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // '&' ends the line even when it is empty, so "a&&b" gives "a", "", "b".
            if (c == '&') {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            line.append(c);
            String s = line.toString();
            int width = font == null ? BitmapFont.getStringWidth(s) : font.stringWidth(s);
            // Breaks at any character, not only at spaces. length > 1 keeps a single over-wide
            // character on its own line.
            if (width > maxWidth && line.length() > 1) {
                lines.addElement(s.substring(0, s.length() - 1));
                line.setLength(0);
                line.append(c);
            }
        }
        // A trailing '&' leaves no empty last line: "ab&" gives just "ab".
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Text with a one-pixel outline; an outline colour of -1 draws none.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        TextRenderer.drawTextWithOutline(g, text, x, y, anchor, color, outlineColor);
    }

    /**
     * box is {unused, x, y, width, height}; the first line is drawn at screen y, clipped to the
     * box. Returns the height of the whole text.
     */
    public static int drawScrollingText(Graphics g, String text, int y, short[] box, int anchor, int color) {
        return TextRenderer.drawWrapped(g, text, y - box[2], box[1], box[2], box[3], box[4], anchor, color, -1);
    }

    /**
     * layout[1], layout[2] is the top-left and layout[4] the cell height; the strip holds the
     * digits 0 to 9 in ten equal cells.
     */
    public static void drawNumber(Graphics g, Image digits, String number, short[] layout) {
        int cellWidth = digits.getWidth() / 10;
        for (int i = 0; i < number.length(); i++) {
            // number must hold digits only. Any other character falls outside cells 0 to 9, and
            // drawRegion then throws.
            int digit = number.charAt(i) - '0';
            // Anchor 20 is TOP | LEFT. Digits sit one cell width apart.
            g.drawRegion(digits, digit * cellWidth, 0, cellWidth, layout[4], 0, layout[1] + i * cellWidth, layout[2], 20);
        }
    }

    /**
     * unit 2 gives the hours, 1 the minutes (0-59) and 0 the seconds (0-59) of ms.
     */
    public static int formatTime(byte unit, int ms) {
        switch (unit) {
            case 2:
                return ms / 3600000;
            case 1:
                // For 3725000 ms, unit 2 gives 1, unit 1 gives 2 and unit 0 gives 5.
                return ms / 60000 % 60;
            default:
                // Any unit other than 1 or 2 gives the seconds.
                return ms / 1000 % 60;
        }
    }
}
