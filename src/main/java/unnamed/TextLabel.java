/*
 * A text widget. setStyle measures its size with the chosen font, and draw paints it plain when
 * not selectable. A selectable label is underlined in selectedColor, or in focusColor with an
 * outline when its state equals MainScreen.focusIndex.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Widget {
    private String text;

    private int color;

    private int fontSize;

    private int fontStyle;

    public TextLabel(String text, int index, int data, boolean selectedFlag, int state) {
        super((byte) 0, index, selectedFlag, state);
        this.text = text;
    }

    /**
     * A custom colour overrides the colour set just before this call. The font is only replaced
     * when it is not size 8 (Font.SIZE_SMALL) with style 0 (Font.STYLE_PLAIN); otherwise the
     * Graphics font is left as it is.
     */
    private void applyFont(Graphics g) {
        if (this.color != BaseCanvas.BLACK)
            g.setColor(this.color);

        if (fontSize != 8 || fontStyle != 0)
            g.setFont(Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize));
    }

    /**
     * Must run before draw, because the underline uses the width and height measured here.
     */
    public final void setStyle(int color, int fontStyle, int fontSize) {
        this.color = color;
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;
        Font font = Font.getFont(Font.FACE_SYSTEM, this.fontStyle, fontSize);
        this.width = font.stringWidth(this.text);
        this.height = font.getHeight();
    }

    public final void draw(Graphics g) {
        // Empty or null text draws nothing, including no underline.
        if (this.text == null || this.text.length() == 0)
            return;

        this.drawX = this.x;
        this.drawY = this.y + paddingTop;

        if (this.selected) {
            if (this.state == MainScreen.focusIndex) {
                g.setColor(Widget.focusColor);
                g.drawLine(this.drawX, this.drawY + this.height, this.drawX + this.width, this.drawY + this.height);
                applyFont(g);
                // The outline colour is set after applyFont, so a custom colour never tints the
                // outline, but the later applyFont lets it tint the main text.
                g.setColor(6177536);
                g.drawString(this.text, this.drawX - 1, this.drawY - 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(this.text, this.drawX + 1, this.drawY + 1, Graphics.LEFT | Graphics.TOP);
                g.setColor(focusColor);
                applyFont(g);
                g.drawString(this.text, this.drawX, this.drawY, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setColor(Widget.selectedColor);
                g.drawLine(this.drawX, this.drawY + this.height, this.drawX + this.width, this.drawY + this.height);
                g.setColor(Widget.selectedColor);
                applyFont(g);
                g.drawString(this.text, this.drawX, this.drawY, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            g.setColor(Widget.textColor);
            applyFont(g);
            g.drawString(this.text, this.drawX, this.drawY, Graphics.LEFT | Graphics.TOP);
        }
    }
}
