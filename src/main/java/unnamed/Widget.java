/*
 * Provides the base for laid-out UI elements: a kind code, an index, a position and size, and a
 * drawing position that subclasses compute in draw. Static colours and padding are shared by all
 * widgets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public static int paddingLeft;

    public static int paddingTop;

    public static int textColor           = 0xbfdff8;

    public static int focusColor          = 16631433;

    public static int selectedColor       = 8829414;

    public static int dividerColor        = 0xd3558;

    public static int highlightColor      = 0xf7640a;

    public static int shadowColor         = 0xb2d1ed;

    public static int hoverColor          = 7918079;

    public static int backgroundColor     = 0x155183;

    public static int windowColor         = 0x155183;

    public static int borderColor         = 0x8dd4ff;

    public static int whiteColor          = 0xffffff;

    public static int blueColor           = 0xff;

    /**
     * Separator passes kind 8 and TextLabel passes kind 0, which are the positions of "partline"
     * and "a" in this array.
     */
    public static final String[] tagNames = {"a", "input", "button", "cache", "br", "img", "tab", "return", "partline", "blank", "redirect", "struct"};

    public byte kind;

    public int index;

    public int width;

    public int height;

    public int x;

    public int y;

    /**
     * Subclasses recompute these on every draw from x and y plus paddingTop.
     */
    public int drawX;

    public int drawY;

    public boolean selected;

    public int state;

    /**
     * Only selectable widgets keep the given state; others get -1.
     */
    public Widget(byte kind, int index, boolean selectedFlag, int state) {
        this.kind = kind;
        this.index = index;
        this.selected = selectedFlag;
        if (this.selected)
            this.state = state;
        else
            this.state = -1;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public abstract void draw(Graphics g);
}
