package game;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public static boolean useNativeFont = true;

    /**
     * With useNativeFont set, drawing goes to BitmapFont with no outline (-1, mode 0).
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        if (useNativeFont) {
            BitmapFont.drawText(graphics, text, x, y, anchor, color, -1, (byte) 0);
        } else {
            graphics.setColor(color);
            // MIDP drawString does not accept VCENTER, so vertically centred anchors are changed
            // to TOP and y is moved up by 11. That assumes a line about 22 pixels high. For
            // example, 3 (HCENTER|VCENTER) becomes 17 (HCENTER|TOP).
            switch (anchor) {
                case 3: {
                    y -= 11;
                    anchor = 17;
                    break;
                }
                case 6: {
                    y -= 11;
                    anchor = 20;
                    break;
                }
                case 10: {
                    y -= 11;
                    anchor = 24;
                    break;
                }
            }
            graphics.drawString(text, x, y, anchor);
        }
    }

    /**
     * An outline colour of -1 means no outline, both for BitmapFont mode 0 and for the system-font
     * path below.
     */
    public static void drawTextWithOutline(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
        if (useNativeFont) {
            BitmapFont.drawText(graphics, text, x, y, anchor, color, outlineColor, outlineColor == -1 ? (byte) 0 : (byte) 1);
        } else {
            // The outline is the text drawn four times, offset one pixel in each direction, before
            // the fill colour is drawn on top. A vertically centred anchor is changed as in drawText.
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= 11;
                anchor += Graphics.TOP - Graphics.VCENTER;
            }
            if (outlineColor >= 0) {
                graphics.setColor(outlineColor);
                graphics.drawString(text, x + 1, y, anchor);
                graphics.drawString(text, x - 1, y, anchor);
                graphics.drawString(text, x, y + 1, anchor);
                graphics.drawString(text, x, y - 1, anchor);
            }
            graphics.setColor(color);
            graphics.drawString(text, x, y, anchor);
        }
    }

    /**
     * Wraps text to the box width ('&' also breaks a line) and draws it from y + scrollY, clipped
     * to the box; HCENTER or RIGHT in anchor place the lines at the box centre or right edge.
     * Returns the height of the whole text.
     */
    public static int drawWrapped(Graphics graphics, String text, int scrollY, int x, int y, int w, int h, int anchor, int color, int outlineColor) {
        String[] lines = RandomUtil.wrapText(text, w);
        // 22 pixels a line with the bitmap font, the step ButtonArea.drawMessage uses.
        int lineHeight = useNativeFont ? 22 : FontPalette.smallFont.getHeight();
        int lineX = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            lineX = x + w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + w;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.setClip(x, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            drawTextWithOutline(graphics, lines[i], lineX, y + scrollY + i * lineHeight, (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) | Graphics.TOP, color, outlineColor);
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
        return lines.length * lineHeight;
    }
}
