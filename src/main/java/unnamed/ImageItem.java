/*
 * Draws one image in a row-based screen layout, placed by the alignment codes set through
 * setImageAlign and marked when selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Widget {

    private int imageIndex;
    private int hAlign;
    private int vAlign;

    public ImageItem(int row, int spaceCount, boolean selectable, int state) {
        super((byte) 5, row, selectable, state);
    }

    public final void setImageAlign(int imageIndex, int hAlign, int vAlign) {
        this.imageIndex = imageIndex;
        this.hAlign = hAlign;
        this.vAlign = vAlign;
    }

    @Override
    public final void draw(Graphics g) {
        Image image;

        // imageIndex is 1-based; 0, or an index past the end of BaseCanvas.images, uses
        // MainScreen.placeholderImage.
        if (imageIndex > 0 && imageIndex <= BaseCanvas.images.size()) {
            image = (Image) BaseCanvas.images.elementAt(imageIndex - 1);
        } else {
            image = MainScreen.placeholderImage;
        }

        drawX = x;
        drawY = y;

        switch (hAlign) {
            case 2:
                // Shift binds looser than minus, so this centres the item: screen 240 and width 40
                // give 100. Case 3 right-aligns with a 5-pixel margin, giving 195.
                drawX = BaseCanvas.screenWidth - width >> 1;
                break;
            case 3:
                drawX = BaseCanvas.screenWidth - width - 5;
                break;
        }

        int rowHeight = height;
        // The row height is the gap to the next row offset; the last row falls back to the item's
        // own height.
        if (index < MainScreen.rowOffsets.size() - 1) {
            rowHeight = MainScreen.rowOffsets.get(index + 1) - MainScreen.rowOffsets.get(index);
        }

        switch (vAlign) {
            case 2:
                // Example: a 30-pixel row and a 20-pixel item give an offset of 5 when centred and
                // 10 when bottom-aligned.
                drawY += (rowHeight - height >> 1);
                break;
            case 3:
                drawY += (rowHeight - height);
                break;
        }

        drawX = drawX;
        drawY += Widget.paddingTop;

        if (selected) {
            g.setColor(Widget.blueColor);
            // The focused item gets a filled box one pixel larger on each side; other selected
            // items only get an underline.
            if (state == MainScreen.focusIndex) {
                g.fillRect(drawX - 1, drawY - 1, width + 2, height + 2);
            } else {
                g.drawLine(drawX, drawY + height + 1, drawX + width, drawY + height + 1);
            }
        }

        if (image != null) {
            // Anchor 20 is TOP | LEFT, so drawX and drawY are the image's top-left corner.
            g.drawImage(image, drawX, drawY, 20);
        } else {
            g.drawRect(drawX, drawY, width, height);
        }
    }
}
