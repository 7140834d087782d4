/*
 * Draws a horizontal divider row, either as a caption made of a string repeated to fit the screen
 * width or as a two-pixel double line. The row is centred vertically in a box of the configured
 * height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Separator extends Widget {
    private int lineHeight;

    private String text;

    private int color;

    private int boxHeight;

    public Separator(int row, int data, boolean selectable, int state) {
        super((byte) 8, row, selectable, state);
    }

    /**
     * The repeat count is the padded screen width divided by the string width. For example, with
     * screenWidth 240, paddingLeft 10 and repeat width 8, it is 220/8 = 27 copies. With a null
     * repeat, text stays null, so draw uses the double line.
     */
    public final void configure(String repeat, int paddingLeft, int boxHeight, int color) {
        if (repeat != null) {
            StringBuffer buffer = null;
            this.text = "";
            this.lineHeight = BaseCanvas.lineHeight;
            int repeatWidth = BaseCanvas.defaultFont.stringWidth(repeat);
            int repeatTimes = (BaseCanvas.screenWidth - (paddingLeft << 1)) / repeatWidth;
            for (int i = 0; i < repeatTimes; i++) {
                buffer = new StringBuffer(this.text);
                buffer.append(repeat);
                this.text = buffer.toString();
            }
        } else {
            this.lineHeight = 2;
        }

        this.x = paddingLeft;

        this.boxHeight = boxHeight;

        this.color = color;
    }

    public final void draw(Graphics g) {
        this.drawX = this.x;
        this.drawY = this.y + paddingTop;
        // Centres the row in the box: (boxHeight - lineHeight) >> 1, so a box of 20 with a line of
        // 2 gives an offset of 9.
        this.drawY += this.boxHeight - this.lineHeight >> 1;
        if (this.text != null) {
            // A colour equal to BaseCanvas.BLACK falls back to Widget.textColor.
            if (this.color != BaseCanvas.BLACK)
                g.setColor(this.color);
            else
                g.setColor(textColor);
            g.drawString(this.text, this.drawX, this.drawY, 20);
        } else {
            g.setColor(0);
            // The line runs from drawX to screenWidth - drawX, giving equal margins on both sides.
            g.drawLine(this.drawX, this.drawY, BaseCanvas.screenWidth - this.drawX, this.drawY);
            g.setColor(3568808);
            g.drawLine(this.drawX, this.drawY + 1, BaseCanvas.screenWidth - this.drawX, this.drawY + 1);
        }

    }
}
