/*
 * Static helpers that draw and hit-test on-screen areas whose rectangles come from
 * Cursor.getRect(opcode, itemId), mostly shifted by Cursor.scrollX/scrollY into screen space. The
 * drawing helpers render digit strips, animation icons, a trailing multi-frame cursor, a
 * scroll-bar thumb, a translucent message banner and a scrolling label. Several of them keep state
 * between frames in static fields, so they expect one call per paint. drawMessage opens its banner
 * over successive calls and sets textDone when it is fully open, and reset closes it again.
 * playTransition carries a slide-in animation across calls through firstFrame and the panel
 * fields.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ButtonArea
{
  /**
   * Read once when the class loads, so later changes to CGame.animIndex do not change which
   * Animator drawIcon uses.
   */
  static Animator animation = CGame.animations[CGame.animIndex];

  /**
   * Rectangle most recently used by drawNumber, drawCellText or drawIcon.
   */
  private static short[] lastRect = new short[4];

  private static Image mouseImage;

  /**
   * Cursor frames, sized in the static block and sliced from the "mouse" sheet on the first
   * drawCursor call.
   */
  static Image[] mouseFrames;

  /**
   * Distance the banner still has to open; drawMessage lowers it by 5 per call, so from 20 it
   * reaches 0 on the fourth call (15, 10, 5, 0).
   */
  private static short textOffset = 20;

  private static short textHeight = 20;

  public static boolean textDone = false;

  /**
   * Horizontal offset of the scrolling label, kept between calls so the text keeps moving.
   */
  private static int scrollOffset;

  /**
   * Current screen position of each cursor frame, eased toward its target on every drawCursor
   * call.
   */
  public static int[] frameX;

  public static int[] frameY;

  private static int reserved1 = 0;

  private static int reserved2 = 0;

  /**
   * Current offset of the sliding panel; 0 means it has arrived.
   */
  private static int panelX = 0;

  private static int panelY = 0;

  private static int panelResetX = 0;

  private static int panelResetY = 0;

  /**
   * Per-frame velocity of the panel, which grows by slideSpeedX/Y each frame.
   */
  private static int panelVelX = 0;

  private static int panelVelY = 0;

  /**
   * Acceleration, copied from the velX/velY arguments when a slide starts.
   */
  private static int slideSpeedX = 10;

  private static int slideSpeedY = 10;

  /**
   * True when the next playTransition call starts a new slide; set again once the panel reaches 0.
   */
  private static boolean firstFrame = true;

  /**
   * Returns the banner to its closed start, so the next drawMessage replays the opening animation.
   */
  public static void reset()
  {
    textDone = false;
    textOffset = 20;
    textHeight = 20;
    CGame.textLines = null;
  }

  /**
   * Each frame is drawn at its position from the previous call before it moves. Because the loop
   * runs from the last frame to the first, frame i follows where frame i-1 was last drawn.
   */
  public static void drawCursor(Graphics g, int opcode, int itemId)
  {
    // Slices the sheet into equal-width frames the first time, then drops the sheet and keeps only
    // the frames.
    if (mouseFrames[0] == null) {
      mouseImage = RandomUtil.loadImage("mouse");
      int frameW = mouseImage.getWidth() / mouseFrames.length;
      int frameH = mouseImage.getHeight();
      for (int i = 0; i < mouseFrames.length; i++) {
        mouseFrames[i] = Image.createImage(mouseImage, i * frameW, 0, frameW, frameH, 0);
      }
      mouseImage = null;
    }
    short[] rect = Cursor.getRect(opcode, itemId);
    // The first frame eases toward the rect's lower right corner, every other frame trails the one before it
    for (int i = mouseFrames.length - 1; i >= 0; i--) {
      g.drawImage(mouseFrames[i], frameX[i], frameY[i], 0);
      int targetX = rect[0] + rect[2] - Cursor.scrollX;
      int targetY = rect[1] + rect[3] - Cursor.scrollY;
      if (i != 0) {
        targetX = frameX[(i - 1)];
        targetY = frameY[(i - 1)];
      }
      if (frameX[i] != targetX) {
        // Halves the gap every call and snaps once half the remaining gap truncates to 0. For
        // example, from 0 toward 10 the frame goes 5, 7, 8, 9 and then snaps to 10.
        frameX[i] += (targetX - frameX[i]) / 2;

        if ((targetX - frameX[i]) / 2 == 0) {
          frameX[i] = targetX;
        }
      }
      if (frameY[i] != targetY) {
        frameY[i] += (targetY - frameY[i]) / 2;

        if ((targetY - frameY[i]) / 2 == 0) {
          frameY[i] = targetY;
        }
      }
    }
  }

  /**
   * Draws the quality frame of the equipped item stored under petId as a string into area (2,
   * areaId); -1 draws nothing.
   */
  public static void drawSlot(Graphics g, int opcode, int areaId, int petId)
  {
    if (petId != -1) {
      // petId must be a key in the player's equipment, or item is null here.
      Item item = (Item)CGame.players[0].equipment.get(String.valueOf(petId));
      drawIcon(g, 2, areaId, item.getQuality());
    }
  }

  public static void drawScrollBar(Graphics g, int opcode, int itemId, int current, int total)
  {
    short[] rect = Cursor.getRect(opcode, itemId);
    // Thumb y is the top plus (height - 2) * current / total, and total must not be zero. For
    // example, top 100, height 52, current 5 and total 10 give 100 + 50*5/10 = 125.
    int posY = rect[1] - Cursor.scrollY + (rect[3] - 2) * current / total;
    g.drawImage(MainMenu.scrollbarImage, rect[0] - Cursor.scrollX, posY, 0);
  }

  public static void fillTransparentRect(Graphics g, int color, int x, int y, int w, int h, int alphaPercent)
  {
    // Puts percent * 255 / 100 in the top byte as alpha, so 50 gives 127. The top byte of color
    // must be zero, or its bits mix into the alpha.
    int fillColor = alphaPercent * 255 / 100 << 24 | color;
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    dg.fillPolygon(new int[] { x, x + w, x + w, x }, 0, new int[] { y, y, y + h, y + h }, 0, 4, fillColor);
  }

  /**
   * Negative numbers are drawn as 0. Each digit is a 6x7 cell at x = digit*6 in the strip, placed
   * 1 px left of and 4 px below the rect's top-left corner. colorIdx must be 0, 1 or 2, or no
   * image is chosen.
   */
  public static void drawNumber(Graphics g, int number, int opcode, int itemId, boolean flag, int colorIdx)
  {
    short[] rect = Cursor.getRect(opcode, itemId);
    lastRect = rect;
    int posX = rect[0] - 1 - Cursor.scrollX;
    int posY = rect[1] + 4 - Cursor.scrollY;
    Image digitImg = null;
    switch (colorIdx) {
    case 0:
      if (CGame.digitImage == null) {
        CGame.digitImage = RandomUtil.loadImage("UI_shuzi");
      }
      digitImg = CGame.digitImage;
      break;
    case 1:
      if (CGame.digitDownImage == null) {
        CGame.digitDownImage = RandomUtil.loadImage("UI_shuzi_down");
      }
      digitImg = CGame.digitDownImage;
      break;
    case 2:
      if (CGame.digitUpImage == null) {
        CGame.digitUpImage = RandomUtil.loadImage("UI_shuzi_up");
      }
      digitImg = CGame.digitUpImage;
      break;
    }

    String numStr = String.valueOf(number < 0 ? 0 : number);
    for (int i = 0; i < numStr.length(); i++) {
      g.drawRegion(digitImg, (numStr.charAt(i) - '0') * 6, 0, 6, 7, 0, posX + i * 6, posY, 20);
    }
  }

  /**
   * Must be called once per frame while the banner is shown. The text is rewrapped on every call,
   * and the lines are drawn only once the banner is fully open.
   */
  public static void drawMessage(Graphics g, String text)
  {
    if ((textOffset -= 5) <= 0) {
      textOffset = 0;
      textDone = true;
    }

    if (CGame.wideScreen)
      CGame.textLines = RandomUtil.wrapText(text, 375);
    else {
      CGame.textLines = RandomUtil.wrapText(text, 305);
    }
    textHeight = (short)((CGame.wideScreen ? 22 : FontPalette.smallFont.getHeight() - 1 - 8) * (CGame.textLines.length - 1) + 20);

    int top = 120 - textHeight;
    // Starts at top + textOffset with a height of 2*textHeight - 2*textOffset, so the fill opens
    // symmetrically from y 120 as textOffset falls to 0.
    RandomUtil.fillTranslucentRect(g, 0, textOffset + top, 400, (textHeight << 1) - (textOffset << 1), -802610135);

    g.setColor(11265340);
    // Two pairs of 1 px lines form 2 px borders at the top and bottom edges of the banner.
    g.drawLine(0, 120 - textHeight + textOffset, 400, 120 - textHeight + textOffset);

    g.drawLine(0, 120 - textHeight - 1 + textOffset, 400, 120 - textHeight - 1 + textOffset);

    g.drawLine(0, textHeight + 120 - 1 - textOffset, 400, textHeight + 120 - 1 - textOffset);

    g.drawLine(0, textHeight + 120 - textOffset, 400, textHeight + 120 - textOffset);

    if (textOffset == 0)
      for (int i = 0; i < CGame.textLines.length; i++)
        if (CGame.wideScreen) {
          // Wide-screen lines are centred on y 120 at 22 px steps; with 3 lines they sit at 98,
          // 120 and 142.
          TextRenderer.drawText(g, CGame.textLines[i], 200, 120 - (CGame.textLines.length - 1) * 11 + i * 22, 3, 16764023);
        }
        else {
          g.setColor(16764023);
          g.drawString(CGame.textLines[i], 200, 120 - textHeight + 3 + (FontPalette.smallFont.getHeight() - 1) * i, 17);
        }
  }

  /**
   * Draws text with drawDigitString at the rect's top-left corner.
   */
  public static void drawCellText(Graphics g, String text, int opcode, int itemId, int colorIdx)
  {
    lastRect = Cursor.getRect(opcode, itemId);
    int posX = lastRect[0] - Cursor.scrollX;
    int posY = lastRect[1] - Cursor.scrollY;
    drawDigitString(g, text, posX, posY, colorIdx);
  }

  /**
   * The position always comes from area (22, 4), and the clip set on g stays in effect after the
   * call.
   */
  public static void drawScrollingText(Graphics g, String text, int opcode, int itemId, int clipWidth, int speed)
  {
    int cacheX = 0;
    short[] bounds = Cursor.getRect(22, 4);
    Rect area = new Rect(bounds[0] - Cursor.scrollX, bounds[1] - Cursor.scrollY, bounds[2], bounds[3]);
    if ((text != null) && (text != "")) {
      // Scrolls only when the text, estimated at 9 px per character, is wider than the area.
      boolean scrolling = (System.currentTimeMillis() >= 1500L) && (text.length() * 9 > area.right);

      int offsetX = 0;
      if (scrolling) {
        offsetX = scrollOffset;
      }
      else {
        offsetX = cacheX;
      }
      g.setClip(area.left, area.top, area.right - 3, area.bottom);

      TextRenderer.drawTextWithOutline(g, text, area.left - offsetX, area.top, 20, clipWidth, -1);

      // Once the text has scrolled past its end, restart it from the right edge
      if (scrolling) {
        scrollOffset += 3;
        if (scrollOffset > BitmapFont.getStringWidth(text)) {
          scrollOffset = (short)(-area.right);
        }
      }
    }
  }

  /**
   * Numbers with more than one digit start 5 px further left. Each digit advances by the cell
   * width minus spacing, so a positive spacing makes digits overlap.
   */
  public static void drawDigits(Graphics g, Image img, int imageIdx, int number, int posX, int posY, int spacing)
  {
    String numStr = String.valueOf(number);
    int digitW = img.getWidth() / 10;
    if (numStr.length() > 1) {
      posX -= 5;
    }
    // The strip holds the digits 1..9 followed by 0
    for (int i = 0; i < numStr.length(); i++) {
      // With that order, '0' maps to cell 9 and '3' maps to cell 2.
      int cell = numStr.charAt(i) == '0' ? 9 : numStr.charAt(i) - '0' - 1;
      g.drawRegion(img, digitW * cell, 0, digitW, img.getHeight(), 0, posX + (digitW - spacing) * i, posY, 20);
    }
  }

  /**
   * Converts the rectangle to screen-space edges and tests the point against them.
   */
  public static boolean isPressed(int opcode, int itemId, int ptX, int ptY)
  {
    short[] rect = Cursor.getRect(opcode, itemId);

    int left = rect[0] - Cursor.scrollX;
    int top = rect[1] - Cursor.scrollY;
    int right = rect[2] + rect[0] - Cursor.scrollX;
    int bottom = rect[3] + rect[1] - Cursor.scrollY;

    return RandomUtil.containsPoint(ptX, ptY, left, top, right, bottom);
  }

  public static boolean isPressed(int opcode, int itemId, int ptX, int ptY, int offsetX, int offsetY)
  {
    short[] rect = Cursor.getRect(opcode, itemId);

    // The point tested is offsetX/offsetY made relative to the top-left corner of area (2, 17).
    short[] origin = Cursor.getRect(2, 17);
    int dx = offsetX - origin[0];
    int dy = offsetY - origin[1];

    int left = rect[0] - Cursor.scrollX;
    int top = rect[1] - Cursor.scrollY;
    int right = rect[2] + rect[0] - Cursor.scrollX;
    int bottom = rect[3] + rect[1] - Cursor.scrollY;

    return RandomUtil.containsPoint(dx, dy, left, top, right, bottom);
  }

  // Slides a panel in from off screen with a bounce; returns true once it has come to rest
  public static boolean playTransition(Graphics g, int item, int opcode, int itemId, int velX, int velY)
  {
    // Panel starts at rect[2]/2 - 240 and rect[3]/2 - 400 and accelerates toward 0; a height of
    // 320 gives -240. velY takes precedence over velX, and with both zero the method never returns
    // true.
    boolean done = true;
    short[] rect = Cursor.getRect(item, 1);
    if (firstFrame)
    {
      panelX = (rect[2] / 2 - 240);
      panelY = (rect[3] / 2 - 400);

      panelResetX = (panelResetY = 0);

      slideSpeedX = velX;
      slideSpeedY = velY;
      firstFrame = false;

      panelVelX = 0;
      panelVelY = 0;
    }

    if (velY != 0) {
      // The panel is drawn at its current offset before it moves. The call that finds it at
      // exactly 0 rearms firstFrame and returns true.
      FrameMenu.paintItems(g, item, 0, panelY);
      if (panelY == 0) {
        firstFrame = true;
        return done;
      }
      panelY += panelVelY;
      panelVelY += slideSpeedY;

      if (panelY + panelVelY >= 0) {
        // Plays the impact sound when the next step would reach or pass 0.
        CGame.playEffect(3, 400);
      }
      if (panelY > 0)
      {
        // On passing 0 it snaps to rest if within 4 px; otherwise it bounces back at -12 per frame
        // and acceleration pulls it in again.
        if (panelY < 4) panelY = 0;
        panelVelY = -12;
      }
    } else if (velX != 0) {
      FrameMenu.paintItems(g, item, panelX, 0);
      if (panelX == 0) {
        firstFrame = true;
        return done;
      }
      panelX += panelVelX;
      panelVelX += slideSpeedX;

      if (panelX + panelVelX >= 0) {
        CGame.playEffect(3, 400);
      }
      if (panelX > 0)
      {
        if (panelX < 4) panelX = 0;
        panelVelX = -12;
      }
    }
    return false;
  }

  /**
   * Draws animation frame frameIdx centred on the rect; -1 draws nothing.
   */
  public static void drawIcon(Graphics g, int opcode, int itemId, int frameIdx)
  {
    if (frameIdx != -1) {
      short[] rect = Cursor.getRect(opcode, itemId);
      lastRect = rect;
      int midX = rect[0] + rect[2] / 2 - Cursor.scrollX;
      int midY = rect[1] + rect[3] / 2 - Cursor.scrollY;
      animation.drawFrame(g, frameIdx, 0, midX, midY, false, false);
    }
  }

  /**
   * Spaces draw nothing but still take up a cell, because x is computed from the character index.
   * colorIdx 3 uses 7x15 cells with '/' at x 70, 4 uses 10x18 digit-only cells, and the rest use
   * 6x7 cells with '/' at x 60.
   */
  public static void drawDigitString(Graphics g, String text, int posX, int posY, int colorIdx)
  {
    Image digitImg = null;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) != ' ') {
        digitImg = null;
        switch (colorIdx) {
        case 0:
          if (CGame.digitImage == null) {
            CGame.digitImage = RandomUtil.loadImage("UI_shuzi");
          }
          digitImg = CGame.digitImage;
          break;
        case 1:
          if (CGame.digitDownImage == null) {
            CGame.digitDownImage = RandomUtil.loadImage("UI_shuzi_down");
          }
          digitImg = CGame.digitDownImage;
          break;
        case 2:
          if (CGame.digitUpImage == null) {
            CGame.digitUpImage = RandomUtil.loadImage("UI_shuzi_up");
          }
          digitImg = CGame.digitUpImage;
          break;
        case 3:
          digitImg = MainMenu.numberImage;
          break;
        case 4:
          digitImg = MainMenu.levelNumImage;
        }
        if (colorIdx == 3)
          g.drawRegion(digitImg, text.charAt(i) == '/' ? 70 : (text.charAt(i) - '0') * 7, 0, 7, 15, 0, posX + i * 7, posY, 20);
        else if (colorIdx == 4)
          g.drawRegion(digitImg, (text.charAt(i) - '0') * 10, 0, 10, 18, 0, posX + i * 10, posY, 20);
        else
          g.drawRegion(digitImg, text.charAt(i) == '/' ? 60 : (text.charAt(i) - '0') * 6, 0, 6, 7, 0, posX + i * 6, posY, 20);  
      }
    }
  }

  public static boolean isPressedRelative(int item, int opcode, int ptX, int ptY)
  {
    // Tests area (12, opcode) with the point shifted 10 px right and 5 px up.
    short[] rect = Cursor.getRect(12, opcode);

    int left = rect[0] - Cursor.scrollX;
    int top = rect[1] - Cursor.scrollY;
    int right = rect[2] + rect[0] - Cursor.scrollX;
    int bottom = rect[3] + rect[1] - Cursor.scrollY;

    return RandomUtil.containsPoint(ptX + 10, ptY - 5, left, top, right, bottom);
  }

  public static boolean isPressedRelative(int item, int opcode, int itemId, int secondId, int ptX, int ptY)
  {
    short[] rect = Cursor.getRect(13, opcode);
    short[] origin = Cursor.getRect(4, secondId);

    // The point is made relative to the top-left corner of area (4, secondId) and then moved 30 px
    // left and 10 px up.
    int dx = ptX - origin[0] - 30;
    int dy = ptY - origin[1] - 10;

    int left = rect[0] - Cursor.scrollX;
    int top = rect[1] - Cursor.scrollY;
    int right = rect[2] + rect[0] - Cursor.scrollX;
    int bottom = rect[3] + rect[1] - Cursor.scrollY;

    return RandomUtil.containsPoint(dx, dy, left, top, right, bottom);
  }

  static
  {
    // Four cursor frames; their entries stay null until drawCursor slices them.
    mouseFrames = new Image[4];

    frameX = new int[mouseFrames.length];
    frameY = new int[mouseFrames.length];
  }
}
