/*
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry).
 * Only the members the game calls:
 * drawPixels of 16-bit ARGB 4444 pixels and fillPolygon with an ARGB colour, drawn as MIDP RGB images.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws 4444 pixels; with transparency off the alpha nibble is ignored. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        // manipulation and format are ignored here: pixels are always read as 4444 and drawn
        // unflipped. Nokia's DirectGraphics applies the flip or rotation it is given.
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = transparency ? (p >> 12) & 0xF : 0xF;
                argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16
                        | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        drawArgb(argb, x, y, width, height);
    }

    /** Hands the pixels on as an image: the host's drawRGB neither clips nor blends. */
    private void drawArgb(int[] argb, int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Fills a polygon (even-odd rule, pixel centres) with a translucent ARGB colour. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        if (nPoints < 3) {
            return;
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        int w = maxX - minX, h = maxY - minY;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            double py = minY + row + 0.5;
            for (int col = 0; col < w; col++) {
                double px = minX + col + 0.5;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    argb[row * w + col] = argbColor;
                }
            }
        }
        drawArgb(argb, minX, minY, w, h);
    }
}
