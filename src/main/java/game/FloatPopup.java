/*
 * Shows short-lived popups: a hint strip, right-aligned digits, a miss image, or a text bar that
 * slides in from the right. renderAndAdvance() is called once per frame; it draws, moves the popup
 * and returns true when it should be dropped. Images load on first use into static fields shared
 * by all popups until releaseImages() clears them. Bar types 3, 4 and 5 built with a Bullet claim
 * a row in slotOccupied and give it back when they finish.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FloatPopup
{
    //#region field
    private static Image digit_img;
    private static Image hint_img;
    private static Image bar_img;
    private static Image miss_img;
    private int type;
    private int value;
    private int x0;
    public int y0;
    private int riseSpeed = -10;
    private int riseAccel = 1;
    private int age;
    private String text = "";
    private int slideStep = 18;
    private int slideStepDrop = 1;
    private int slideX = 0;
    private int textWidth = 0;
    private int slotId = 0;
    /**
     * One count per on-screen bar row of the bar popups drawn on it; a row at 0 is free.
     */
    private static int[] slotOccupied = new int[10];
    private Bullet owner;
	//#endregion

    private FloatPopup(int popupType, int x, int y)
    {
        type = popupType;
        // Anchors the popup 25 left of and 55 above the given world point; drawing subtracts the
        // camera.
        x0 = x - 25;
        y0 = y - 55;
    }

    public FloatPopup(int popupType, int amount, int x, int y)
    {
        this(popupType, x, y);
        value = amount;
    }

    public FloatPopup(int popupType, String label, int x, int y)
    {
        this(popupType, x, y);
        text = label;
    }

    public FloatPopup(int popupType, String label, int x, int y, Bullet bullet)
    {
        this(popupType, x, y);
        text = label;
        owner = bullet;
        if (this.hasBar())
        {
            slotId = 0;
            // Takes the first free row; with all 10 rows busy slotId stays 0 and row 0 is shared,
            // its count going to 2.
            for (int i = 0; i < slotOccupied.length; i++)
            {
                if (slotOccupied[i] == 0)
                {
                    slotId = i;
                    break;
                }
            }
            slotOccupied[slotId]++;

            if (bar_img == null)
            {
                bar_img = Geometry.loadImage("tiao");
            }
            textWidth = FontPalette.smallFont.stringWidth(text);
            // For bars x0 becomes the stop position of the slide, so the bar slides left until slideX
            // reaches the text width.
            x0 = textWidth;
            slideX = bar_img.getWidth() - textWidth;
        }
    }

    //#region method
	private boolean hasBar() {		
        return type == 4 || type == 5 || type == 3;
    }

    public static void releaseImages()
    {
        hint_img = null;
        digit_img = null;
        bar_img = null;
        miss_img = null;
    }

	public final boolean renderAndAdvance(Graphics g) {		
        if (hint_img == null)
            hint_img = Geometry.loadImage("tishiwenzi");
        
        if (digit_img == null)
            digit_img = Geometry.loadImage("suzi");

        if (bar_img == null)
            bar_img = Geometry.loadImage("tiao");
        
        // Types 3, 4, 5, 13 and 14 skip the hint strip; every other type draws a 92x13 strip cut
        // from row type * 13.
        if (type != 13 && type != 4 && type != 5 && type != 14 && type != 3)
            g.drawRegion(hint_img, 0, type * 13, 92, 13, 0, x0 - CGame.cameraX, y0 - CGame.cameraY, 0);
        
        if (type == 14)
        {
            if (miss_img == null)
            {
                miss_img = Geometry.loadImage("miss");
            }
            g.drawImage(miss_img, x0 - CGame.cameraX + 12, y0 - CGame.cameraY, 0);
        }
        
        // Digits are drawn least significant first, right to left from x0 + 47 in 7-pixel cells,
        // so value 0 draws nothing.
        for (int i = value, idx = 0; i > 0; i /= 10, idx++)
        {
            if (type != 3)
            {
                g.drawRegion(digit_img, i % 10 * 7, type == 0 || type == 2 ? 0 : 10, 7, 10, 0, x0 + 47 - idx * 7 - CGame.cameraX, y0 + 2 - CGame.cameraY, 0);
            }
        }
        
        if (!text.equals(""))
        {
            if (hasBar())
            {
            	// Bar rows stack upward from y 140 in screen coordinates, one font height per
            	// slot, and ignore the camera.
            	int rowY = 140 - slotId * FontPalette.smallFont.getHeight();
            	int barX = slideX;
                
            	// 绘制框体 与侧边图标
                g.drawImage(bar_img, barX - (bar_img.getWidth() - textWidth - 10), rowY - 1, 0);
                
                if (owner != null)
				{
	                if (type == 3) // 类型3 右侧绘制不同的图标
						owner.getAnimation().drawFrame(g, owner.attrs[7], 2, slideX + textWidth, rowY + 12, false, false);
					else
						owner.getAnimation().drawFrame(g, owner.attrs[7], 0, barX + textWidth, rowY + 5, false, false);
                }
                
                // Type 4 bars use a pink text and outline pair; types 3 and 5 use the blue pair
                // that plain text also uses.
                Geometry.drawOutlinedText(g, text, barX - 8, rowY, 0, type == 4 ? 0xFFADF9 : 0xADDFFF, type == 4 ? 0x5C0537 : 0x051C5C); 
            }
            else
            {
                Geometry.drawOutlinedText(g, text, type != 4 && type != 5 ? x0 + 54 - CGame.cameraX : x0 + 78 - CGame.cameraX, y0 - CGame.cameraY + 1, 0, 0xADDFFF, 0x051C5C);
            }
        }
        
        boolean finished = false;
        
        // 处理移动和退出的逻辑
        if (hasBar())
        {
            // The step shrinks 18, 17, ... down to 1: with slideX 80 and x0 40 the bar moves to
            // 62, 45, then 29, and the next frame starts the 23-frame hold.
            if (slideX > x0)
            {
                slideX -= slideStep; 
				// ^ 前期左移快 后期缓慢
                if (slideStep != 1)
                    slideStep -= slideStepDrop;
            }
            else if (++age > 22)
            {
                slotOccupied[slotId]--;
                finished = true;
            }
            else if (riseSpeed != -1)
                riseSpeed += riseAccel;
        }
        else if (++age > 22)
        {
            finished = true;
        }
        else
        {
            // Non-bar popups rise: riseSpeed starts at -10 and grows by 1 each frame until it reaches
            // -1, then the drift stays at 1 pixel per frame upward.
            y0 += riseSpeed;
            if (riseSpeed != -1) // 速度不是-1则增加
                riseSpeed += riseAccel;
        }
        return finished;
    }
    //#endregion
}
