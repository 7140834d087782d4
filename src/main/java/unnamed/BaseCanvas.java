/*
 * Provides an abstract full-screen canvas with a repaint loop, soft-key input, a footer, a sync
 * progress bar and a message overlay. run calls repaint every 100 ms, and keyPressed and
 * pointerPressed only record input. paint consumes that input first through handleKeyAction, then
 * draws the background, the body gradient, the subclass content, the footer, the soft-key labels
 * and any message. initLayout fills the shared static screen metrics and builds the gradients, so
 * it must run before the first paint; release clears them and ends the loop.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public abstract class BaseCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Separator and TextLabel treat a colour equal to this value as "no colour of its own" and
     * fall back to another colour.
     */
    public static final int         BLACK                   = 0xff000000;

    public static final Font        defaultFont             = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * While syncManager.state is 1, paint draws this text on the right in place of the right
     * soft-key label.
     */
    private static String           cancelText              = "取消";

    /**
     * screenWidth, screenHeight and lineHeight are static, so every canvas shares them; initLayout
     * copies the first two from app and sets lineHeight to the font height plus 2.
     */
    public static int               screenWidth;

    public static int               screenHeight;

    public static int               lineHeight;

    /**
     * leftLabel and rightLabel index into this array; showMessage uses entries 0 and 1, and
     * handleKeyAction reacts to left labels 0 and 6 and right label 1.
     */
    public static String[]          labels                  = new String[] {"是", "否", "登录", "验证", "返回", "菜单", "确定", "加入专区", "更换QQ", "返回", "", ""};

    /**
     * -1 means no label is drawn for that key.
     */
    protected byte                  leftLabel               = -1;

    protected byte                  rightLabel              = -1;

    public byte                     savedLeftLabel;

    public byte                     savedRightLabel;

    /**
     * Both hold -9999 when no key is pending; keyPressed sets them and handleKeyAction consumes
     * and resets them.
     */
    protected int                   gameAction;

    protected int                   keyCode;

    public Command                  menuCommand;

    public Command                  backCommand;

    /**
     * Holds one colour per 4-pixel band of the body area between contentTop and the footer.
     */
    private int[]                   bodyGradient;

    public TextBox                  inputBox;

    /**
     * Decides whether confirming the exit message returns to app.initialScreen or saves the
     * settings and destroys the midlet.
     */
    public boolean                  hasParent;

    /**
     * Keeps run looping and gates all drawing in paint; release clears it.
     */
    protected boolean               running                 = true;

    public Thread                   thread;

    protected MobileClient          app;

    /**
     * While true, handleKeyAction reads soft keys as answers to the message and does not pass keys
     * to handleDefaultKey.
     */
    private boolean                 showingMessage          = false;

    /**
     * While true, left label 0 cancels the sync instead of confirming exit.
     */
    protected boolean               connecting              = false;

    protected int                   contentTop;

    protected int                   footerHeight;

    public boolean                  needsRepaint            = false;

    protected boolean               stopped                 = false;

    /**
     * Static and shared by all canvases; release empties it and sets it to null.
     */
    public static Vector            images;

    private String[]                messageLines;

    public SyncManager              syncManager;

    /**
     * The last press is kept here until the next paint acts on it or discards it.
     */
    private boolean                 pointerDown;

    private int                     pointerX;

    private int                     pointerY;

    private int[]                   headerGradient;

    private int[]                   borderGradient;

    private int[]                   progressGradient;

    private int[]                   messageGradient;

    protected int[]                 buttonGradient;

    protected int                   lastAction;

    /**
     * Only sets up the display mode, pointer support and the SyncManager; the gradients stay null
     * until initLayout runs.
     */
    public BaseCanvas(MobileClient client) {
        setFullScreenMode(true);
        this.app = client;
        this.app.hasPointer = hasPointerEvents();
        this.syncManager = new SyncManager(client);
    }

    // -9999 means no pending key, -506 and -507 are the left and right soft keys
    private void handleKeyAction() {
        if (this.keyCode != -9999) {
            // While a message is shown, only the right key with label 1 and the left key with
            // label 0 or 6 have an effect; every other key is dropped.
            if (this.showingMessage) {
                switch (this.keyCode) {
                    case -507:
                        switch (this.rightLabel) {
                            // Label 1, set by showMessage, closes the message and restores the
                            // labels saved before it.
                            case 1:
                                this.showingMessage = false;
                                this.messageLines = null;
                                setSoftKeys(this.savedLeftLabel, this.savedRightLabel);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -506:
                        switch (this.leftLabel) {
                            case 0:
                                // Label 0 has three outcomes, checked in order; while connecting,
                                // it closes the message, pauses the sync and issues request 102.
                                if (this.connecting) {
                                    this.connecting = false;
                                    this.showingMessage = false;
                                    this.messageLines = null;
                                    setSoftKeys(this.savedLeftLabel, this.savedRightLabel);
                                    this.syncManager.pause();
                                    this.syncManager.request(102);
                                    break;
                                }
                                // With a parent screen, onConfirm runs before the display switches
                                // back to the initial screen.
                                if (this.hasParent) {
                                    onConfirm();
                                    this.app.display.setCurrent(this.app.initialScreen);
                                    break;
                                }
                                // Otherwise the serialized settings are saved before the midlet
                                // ends.
                                MobileClient.saveRecord(ApiClient.serializeParams(this.app.settings));
                                this.app.midlet.notifyDestroyed();
                                break;
                            case 6:
                                this.showingMessage = false;
                                this.messageLines = null;
                                setSoftKeys(this.savedLeftLabel, this.savedRightLabel);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                handleDefaultKey();
            }
            // Clearing both keeps the same key from being handled again on the next frame, since
            // paint calls this every 100 ms.
            this.keyCode = -9999;
            this.gameAction = -9999;
        }
    }

    /**
     * Draws one row per entry of colors and repeats the last colour for the remaining rows. colors must be
     * non-empty when height is positive.
     */
    public static void drawGradient(Graphics g, int x, int y, int width, int height, int[] colors) {
        // The count is clamped so that no more than height rows are drawn. For example, 3 colours
        // and height 5 draw rows 0 to 2 from the array and rows 3 and 4 in colours[2]; with height
        // 2, only colours[0] and colours[1] are used.
        int count = colors.length;
        if (count > height)
            count = height;
        int i;
        for (i = 0; i < count; i++) {
            g.setColor(colors[i]);
            g.drawLine(x, y + i, x + width, y + i);
        }
        if (height > count) {
            for (; i < height; i++) {
                g.setColor(colors[count - 1]);
                g.drawLine(x, y + i, x + width, y + i);
            }
        }
    }

    /**
     * Draws the text twice in one colour, one pixel up-left and one pixel down-right, then once at
     * x,y in a second colour, so the text looks outlined.
     */
    private static void drawShadowText(Graphics g, String text, int x, int y, int shadowColor, int foreColor, int anchor) {
        g.setColor(6177536);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(16770602);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Tests the point against a box from x to x + 25 and from y to y + h, with the edges included.
     */
    private static boolean isInside(int pointerX, int pointerY, int x, int y, int w, int h) {
        return !(pointerX < x || pointerX > x + 25 || pointerY < y || pointerY > y + h);
    }

    /**
     * Interpolates each RGB channel from f1 to f2 over lineNum rows. Step sizes are scaled by 100
     * to keep fractions in integer maths. For example, with lineNum 4 and red going from 0 to 100,
     * stepR is 100*100/2 = 5000, so row 1 gets red 50 and row 2 gets red 100, the same as the end
     * colour.
     */
    private static int[] makeGradient(int lineNum, int f1, int f2) {
        int f1r = f1 >> 16;
        int f2r = f2 >> 16;
        int f1g = f1 >> 8 & 0xff;
        int f2g = f2 >> 8 & 0xff;
        int f1b = f1 & 0xff;
        int f2b = f2 & 0xff;

        int stepR = f2r - f1r;
        // The divisor lineNum - 2 makes the last interior row reach the full difference, so
        // lineNum must be greater than 2.
        stepR = stepR * 100 / (lineNum - 2);

        int stepG = f2g - f1g;
        stepG = stepG * 100 / (lineNum - 2);

        int stepB = f2b - f1b;
        stepB = stepB * 100 / (lineNum - 2);

        // The first and last rows are exactly f1 and f2; only the rows between are interpolated.
        int[] colors = new int[lineNum];
        colors[0] = f1;
        colors[lineNum - 1] = f2;
        for (int i = 1; i < colors.length - 1; i++)
            colors[i] = (f1r + (stepR * i) / 100) << 16 | (f1g + (stepG * i) / 100) << 8 | (f1b + (stepB * i) / 100);
        return colors;
    }

    /**
     * -1 places the stored point off-screen until the next press.
     */
    private void resetPointer() {
        this.pointerDown = false;
        this.pointerX = -1;
        this.pointerY = -1;
    }

    /**
     * The panel sits just above the footer and is (lineHeight + 2) * (lines + 1) + 2 pixels tall.
     * For example, with lineHeight 14 and 2 lines, it is 16*3+2 = 50, so it starts at screenHeight
     * - 50 - footerHeight. Two single rows are drawn first, then 48 gradient rows.
     */
    private void drawMessage(Graphics g) {
        int tmp_a = (lineHeight + 2) * (messageLines.length + 1) + 2;
        int py = screenHeight - tmp_a - this.footerHeight;
        g.setColor(666180);
        g.drawLine(0, py, screenWidth, py);
        g.setColor(2448780);
        g.drawLine(0, py + 1, screenWidth, py + 1);
        drawGradient(g, 0, py + 2, screenWidth, tmp_a - 2, this.messageGradient);
        tmp_a = lineHeight + 2;
        // The first text row starts half a row below the top of the gradient, and each line
        // advances by lineHeight + 2.
        int textY = py + 2 + (lineHeight + 2) / 2;
        for (int i = 0; i < messageLines.length; i++) {
            // The first line gets a prefix and starts at x 12; wrapped continuation lines are
            // indented to x 24.
            if (i == 0)
                drawShadowText(g, new StringBuffer("提示 : ").append(this.messageLines[i]).toString(), 12, textY, 6177536, 16770602, Graphics.LEFT | Graphics.TOP);
            else
                drawShadowText(g, this.messageLines[i], 24, textY, 6177536, 16770602, Graphics.LEFT | Graphics.TOP);
            textY += tmp_a;
        }
    }

    /**
     * The old labels are kept in savedLeftLabel and savedRightLabel so that dismissing a message can
     * restore them. paint draws the right label from rightLabel.
     */
    protected final void setSoftKeys(byte left, byte right) {
        this.savedLeftLabel = this.leftLabel;
        this.savedRightLabel = this.rightLabel;
        this.leftLabel = left;
        this.rightLabel = right;
    }

    public abstract void onKeyAction(int action);

    public final void setProgressListener(GameListener listener) {
        this.syncManager.listener = listener;
    }

    /**
     * Only records the key; paint acts on it later. The app's soft-key codes become -506 and -507,
     * and other keys are translated through their game action.
     */
    protected void keyPressed(int code) {
        this.keyCode = code;

        if (this.keyCode == this.app.leftSoftKey) {
            this.keyCode = -506;
        } else if (this.keyCode == this.app.rightSoftKey) {
            this.keyCode = -507;
        } else {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // the exception is printed and gameAction keeps its previous value.
            try {
                this.gameAction = getGameAction(this.keyCode);
            } catch (Exception e) {
                e.printStackTrace();
            }

            switch (this.gameAction) {
                // Digit 4 keeps its own code; any other key mapped to LEFT becomes -503. The same
                // pattern maps RIGHT to -504, UP to -501, DOWN to -502 and FIRE to -505, unless
                // the key is digit 6, 2, 8 or 5.
                case Canvas.LEFT:
                    if (this.keyCode != Canvas.KEY_NUM4)
                        this.keyCode = -503;
                    break;
                case Canvas.RIGHT:
                    if (this.keyCode != Canvas.KEY_NUM6)
                        this.keyCode = -504;
                    break;
                case Canvas.UP:
                    if (this.keyCode != Canvas.KEY_NUM2)
                        this.keyCode = -501;
                    break;
                case Canvas.DOWN:
                    if (this.keyCode != Canvas.KEY_NUM8)
                        this.keyCode = -502;
                    break;
                case Canvas.FIRE:
                    if (this.keyCode != Canvas.KEY_NUM5)
                        this.keyCode = -505;
                    break;
                default:
                    break;
            }
        }
    }

    protected void paint(Graphics g) {
        // Pending keys are handled before drawing, so a label change or dismissal shows in the
        // same frame.
        handleKeyAction();

        if (this.running) {
            // A tap in the 25-pixel-wide left or right corner of the footer acts at once as the
            // left or right soft key; any other tap is discarded by resetPointer.
            if (app.hasPointer && this.pointerDown) {
                int area = 0;

                if (isInside(pointerX, pointerY, 0, screenHeight - footerHeight, 25, footerHeight))
                    area = 1;
                else if (isInside(pointerX, pointerY, screenWidth - 25, screenHeight - footerHeight, 25, footerHeight))
                    area = 2;

                switch (area) {
                    case 1: {
                        this.keyCode = -506;
                        handleKeyAction();
                        break;
                    }
                    case 2: {
                        this.keyCode = -507;
                        handleKeyAction();
                        break;
                    }
                }
                this.resetPointer();
            }

            g.setColor(0x155183);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            g.setColor(0);
            g.drawRect(0, 0, BaseCanvas.screenWidth - 1, BaseCanvas.screenHeight - 1);

            this.syncManager.tick();

            // The body is filled in 4-pixel bands, one colour each. For example, with screenHeight
            // 320, footerHeight 26 and contentTop 16, initLayout makes (278/4)+1 = 70 colours,
            // covering 280 rows. Any overshoot of the last band past the body is covered when the
            // footer is drawn afterwards.
            int tmp_a = this.bodyGradient.length, i = this.contentTop, tmp_b = BaseCanvas.screenHeight - this.footerHeight, tmp_c = 0;
            while (i < tmp_b && tmp_c < tmp_a) {
                g.setColor(this.bodyGradient[tmp_c++]);
                g.fillRect(0, i, BaseCanvas.screenWidth, 4);
                i += 4;
            }

            // If the colours run out before the footer, the remaining rows take the last colour.
            if (i < tmp_b) {
                g.setColor(this.bodyGradient[tmp_a - 1]);
                g.fillRect(0, i, BaseCanvas.screenWidth, tmp_b - i);
            }

            // The subclass draws its content over the body, and the footer is drawn over both.
            drawContent(g);
            drawFooter(g, screenHeight - footerHeight, screenWidth, footerHeight);

            // During sync, the bar is min(screenWidth - 84, 112) wide and centred. For example,
            // with screenWidth 240, it is 112 wide at x 64, and at progress 50 the fill is
            // 50*112/100 = 56 pixels. The percentage text is not drawn at 100.
            if (this.syncManager.state == 1) {
                tmp_a = BaseCanvas.screenWidth - 84 > 112 ? 112 : BaseCanvas.screenWidth - 84;
                tmp_b = BaseCanvas.screenWidth - tmp_a >> 1;
                tmp_c = BaseCanvas.screenHeight - this.footerHeight;
                g.setColor(268068);
                g.fillRect(tmp_b, tmp_c + 2, tmp_a, lineHeight);
                drawGradient(g, tmp_b + 1, tmp_c + 2, this.syncManager.progress * tmp_a / 100, lineHeight, this.progressGradient);
                g.setColor(1782338);
                g.drawRect(tmp_b, tmp_c + 2, tmp_a, lineHeight);
                g.setColor(8829414);
                if (this.syncManager.progress != 100)
                    g.drawString(new StringBuffer("连接中...").append(this.syncManager.progress).append("%").toString(), screenWidth >> 1, tmp_c + 2, Graphics.HCENTER | Graphics.TOP);
                drawShadowText(g, cancelText, screenWidth - 5, screenHeight - footerHeight + 4, 6177536, 16770602, Graphics.RIGHT | Graphics.TOP);
            } else if (rightLabel != -1) {
                // The label of what the right soft key does now is drawn on the
                // right.
                drawShadowText(g, labels[rightLabel], screenWidth - 5, screenHeight - footerHeight + 4, 6177536, 16770602, Graphics.RIGHT | Graphics.TOP);
            }

            // draw the left soft key label
            if (leftLabel != -1)
                drawShadowText(g, labels[leftLabel], 5, screenHeight - footerHeight + 4, 6177536, 16770602, Graphics.LEFT | Graphics.TOP);

            // The message panel is drawn last, so it covers the content and the body.
            if (this.showingMessage)
                drawMessage(g);
        }
    }

    /**
     * Draws a single row at y. On row y+1, each borderGradient colour fills two pixels stepping
     * inward from both edges. headerGradient colours from index 1 onward fill rows starting at
     * y+2, and a solid fill covers the rest. For example, a 12-colour headerGradient fills rows
     * y+2 to y+12 and leaves j at 13, so a footer 26 tall gets 13 solid rows.
     */
    public final void drawFooter(Graphics g, int y, int width, int height) {
        g.setColor(202277);
        g.drawLine(0, y, width, y);

        for (int i = 0; i < this.borderGradient.length; i++) {
            g.setColor(this.borderGradient[i]);
            g.drawLine(i << 1, y + 1, (i << 1) + 1, y + 1);
            g.drawLine(width - (i << 1) - 1, y + 1, width - (i << 1) - 2, y + 1);
        }

        int j = 2;
        for (int i = 1; i < this.headerGradient.length; i++) {
            g.setColor(this.headerGradient[i]);
            g.drawLine(0, y + j, width, y + j);
            j++;
        }

        if (height > j) {
            g.setColor(70433);
            g.fillRect(0, y + j, width, height - j);
        }
    }

    /**
     * Only stores the point; the next paint decides whether it hit a soft-key corner.
     */
    protected void pointerPressed(int x, int y) {
        this.pointerDown = true;
        this.pointerX = x;
        this.pointerY = y;
    }

    /**
     * Saves the current labels through setSoftKeys and wraps the text to screenWidth - 20 pixels;
     * handleKeyAction then waits for left label 0 or right label 1.
     */
    public final void showMessage(String text, int style) {
        setSoftKeys((byte) 0, (byte) 1);
        messageLines = StringUtil.wrapText(text, defaultFont, screenWidth - 20);
        this.showingMessage = true;
    }

    /**
     * Nulls the shared static images list, so it must not run before the list is set or run twice.
     */
    protected final void release() {
        // After this, paint draws nothing and run exits its loop; the gradients are null until
        // initLayout runs again.
        this.running = false;
        this.stopped = false;
        this.showingMessage = false;
        MobileClient.workerShown = false;
        this.messageLines = null;

        images.removeAllElements();
        images = null;

        this.headerGradient = null;
        this.borderGradient = null;
        this.progressGradient = null;
        this.messageGradient = null;
        this.buttonGradient = null;
        this.bodyGradient = null;
    }

    /**
     * Must run before paint and again after release, because paint and drawFooter read every
     * gradient built here.
     */
    public final void initLayout(boolean draw) {
        screenWidth = this.app.screenWidth;
        screenHeight = this.app.screenHeight;

        defaultFont.stringWidth("国");
        defaultFont.charWidth('*');
        int rowHeight = 0;

        // contentTop equals lineHeight, and footerHeight is 10 pixels more.
        lineHeight = defaultFont.getHeight() + 2;
        this.contentTop = lineHeight;
        this.footerHeight = this.contentTop + 10;

        rowHeight = defaultFont.getHeight() + 4;

        this.headerGradient = makeGradient(12, 3164256, 1650754);
        this.borderGradient = makeGradient(screenWidth / 4, 2311520, 7709902);
        // Sized to one colour per 4-pixel band of the body, plus one so that the bands cover the
        // whole body.
        this.bodyGradient = makeGradient((BaseCanvas.screenHeight - this.footerHeight - this.contentTop) / 4 + 1, 733778, 1395578);
        // The progress bar gradient has at most 16 rows; a smaller row height gives rowHeight - 2
        // rows.
        this.progressGradient = makeGradient(rowHeight > 18 ? 16 : rowHeight - 2, 2915263, 1264507);
        this.buttonGradient = makeGradient(rowHeight, 3318527, 1133951);
        makeGradient(rowHeight, 42492, 92087);
        this.messageGradient = makeGradient(rowHeight, 938626, 866139);
    }

    /**
     * Each repaint leads to paint, which also handles input, so keys and taps are processed at
     * this 100 ms rate.
     */
    public void run() {
        while (this.running) {
            try {
                Thread.sleep(100);
                repaint();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from paint on each frame, after the body background and before the footer.
     */
    public abstract void drawContent(Graphics g);

    public abstract void onTextInput(String v);

    /**
     * Called from handleKeyAction for each pending key while no message is shown.
     */
    protected abstract void handleDefaultKey();

    /**
     * Called before the display returns to app.initialScreen when exit is confirmed with a parent
     * screen.
     */
    public abstract void onConfirm();

    public abstract void onCancel();
}
