/*
 * Loads a UI form file of strings and layout entries, then draws sprites, labels, text boxes and
 * an animated cursor placed by those entries. Each entry is 18 shorts found by cell group and
 * element; draw methods read its image index, rectangle, draw gate, text mode or cursor frame and
 * turn the rectangle into screen space by subtracting scrollX and scrollY. loadFile must have run,
 * through the constructor or initialize, before any lookup; initialize also loads the UI animation
 * resource and builds the two shared sprites that every draw call repositions. release drops the
 * resources so the next initialize reloads everything. Scroll state lives in statics, so it
 * follows one text at a time.
 */
package game;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class UiManager {
   private static ResourceLoader2 loader;
   /**
    * Null until loadFile and again after release; loadFile reads the form only while this is null.
    */
   public static Animator[] loaders;
   public static PalettedSprite[] textures;
   /**
    * Parallel to pointLists: string i belongs to the (cell group, element) pairs in pointLists[i].
    */
   private static String[] texts;
   private static short[][] pointLists;

   /**
    * Per group and element, 18 shorts: 2 draw gate (negative hides), 3 image index, 9 to 12
    * rectangle x, y, w, h, 14 text mode, 16 cursor frame.
    */
   public static short[][][] layoutData;
   public static short currentFrame;
   private static int pendingIndex = 0;
   private static int pendingCount = 0;
   /**
    * Frame number to "sequenceIndex|frameTimer", written only by drawCounter.
    */
   public static Hashtable valueCache;
   /**
    * Vertical offset shared by all mode 1 labels; reset whenever a different text arrives.
    */
   public static int textScroll = 0;
   private static int tempFlag = 0;
   
   /**
    * Subtracted from every layout coordinate to get screen positions.
    */
   public static int scrollX;
   public static int scrollY;
   private static String lastText = "";
   private static long lastTextTime;
   /**
    * Milliseconds a new mode 1 text stays still before scrolling.
    */
   private static int scrollDelay = 1500;
   public static ListItem uiSprite;
   private static ListItem cursorSprite;
   private static int scrollCounter;
   private static String boxText;
   private static int boxX;
   private static int boxY;
   private static int boxWidth;
   private static int boxHeight;

   public UiManager() {
      // Loads layout only; the sprites come from initialize.
      loadFile("/bin/uiform.bin");
      valueCache = new Hashtable();
      scrollX = -80;
      scrollY = 40;
   }

   public static short getCellWidth(int cellGroup, int elementType) {
      return layoutData[cellGroup][elementType][2];
   }

   public static void initialize() {
      loadFile("/bin/uiform.bin");
      // After release loaders is a fresh array here, so the resources load again.
      if (loaders[0] == null) {
         loader = new ResourceLoader2();
         ResourceLoader2.loadResources("/bin/uires.bin", new int[]{0}, loaders, textures);
         uiSprite = new ListItem(loaders[0], 0, 0, 0);
         cursorSprite = new ListItem(loaders[0], 0, 0, 0);
      }
   }

   private static void placeSprite(int cellGroup, int elementType) {
      currentFrame = getImageIndex(cellGroup, elementType);
      short[] rect = getRect(cellGroup, elementType);
      // Centers the sprite on the rect in screen space: rect (100, 60, 40, 20) with scroll (-80,
      // 40) gives (200, 30).
      int uiSpriteX = rect[0] + rect[2] / 2 - scrollX;
      int uiSpriteY = rect[1] + rect[3] / 2 - scrollY;
      uiSprite.setX(uiSpriteX);
      uiSprite.setY(uiSpriteY);
      uiSprite.setIndex(currentFrame);
      // Points the shared texture table at the UI textures before painting.
      ResourceLoader2.sharedTextures = textures;
   }

   /**
    * Format: a string count, then per string a short count, that many shorts and a UTF string.
    * Errors rethrow unchecked to loadFile's catch.
    */
   private static void readStrings(DataInputStream dis) {
      try {
         short stringCount = dis.readShort();
         texts = new String[stringCount];
         pointLists = new short[stringCount][];

         for(int i = 0; i < stringCount; ++i) {
            short pointCount = dis.readShort();
            pointLists[i] = new short[pointCount];

            for(int j = 0; j < pointCount; ++j) {
               pointLists[i][j] = dis.readShort();
            }

            String stringValue = dis.readUTF();
            texts[i] = stringValue;
         }

      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Strings come before layout in the file; a failure is printed and leaves whatever was read.
    */
   private static void loadFile(String filePath) {
      if (loaders == null) {
         loaders = new Animator[100];
         textures = new PalettedSprite[100];

         try {
            DataInputStream inputStream = new DataInputStream(RandomUtil.openStream(filePath));
            readStrings(inputStream);
            readLayout(inputStream);
            inputStream.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public static void draw(Graphics g) {
      uiSprite.refresh();
      uiSprite.paint(g);
   }

   public static void drawButton(Graphics g, int cellGroup, int elementType) {
      // Element -1 prints a console message and draws nothing; a negative gate value also skips
      // drawing.
      if (elementType == -1) {
         System.out.println("ui数据已经被逻辑删除");
      } else if (getCellWidth(cellGroup, elementType) >= 0) {
         placeSprite(cellGroup, elementType);
         draw(g);
      }
   }

   public static void drawElementAt(Graphics g, int cellGroup, int cellIndex, int offsetX, int offsetY) {
      if (cellIndex == -1) {
         System.out.println("ui数据已经被逻辑删除");
      } else if (getCellWidth(cellGroup, cellIndex) >= 0) {
         currentFrame = getImageIndex(cellGroup, cellIndex);
         short[] rect = getRect(cellGroup, cellIndex);
         int rectX = rect[0] + offsetX + rect[2] / 2 - scrollX;
         int rectY = rect[1] + offsetY + rect[3] / 2 - scrollY;
         uiSprite.setX(rectX);
         uiSprite.setY(rectY);
         uiSprite.setIndex(currentFrame);
         ResourceLoader2.sharedTextures = textures;
         draw(g);
      }
   }

   public static void drawIconAt(Graphics g, int cellGroup, int elementType, short[] rect) {
      // Draws entry (34, 9)'s image centered on rect, moved 40 left and 30 up.
      if (getCellWidth(34, 9) >= 0) {
         placeSprite(34, 9);
         moveAndDraw(g, rect[0] + rect[2] / 2 - scrollX - 40, rect[1] + rect[3] / 2 - scrollY - 30);
      }
   }

   public static void drawSpriteAt(Graphics g, ListItem sprite, short unusedX, short unusedY) {
      // Centers the given sprite on rect (37, 2), refreshing it before painting.
      short[] rect = getRect(37, 2);
      int spX = rect[0] + rect[2] / 2 - UiManager.scrollX;
      int spY = rect[1] + rect[3] / 2 - UiManager.scrollY;
      sprite.setX(spX);
      sprite.setY(spY);
      sprite.refresh();
      sprite.paint(g);
   }

   public static void drawLabel(Graphics g, String text, int cellGroup, int elementType, int align, int color, int shadowColor) {
      short[] rect = getRect(cellGroup, elementType);
      int x;
      int y;
      // Align 17 (HCENTER|TOP) puts x at the rect center, any other at its left edge; y is the top
      // either way.
      if (align == 17) {
         x = rect[0] + rect[2] / 2 - scrollX;
         y = rect[1] - scrollY;
      } else {
         x = rect[0] - scrollX;
         y = rect[1] - scrollY;
      }

      // Four one-pixel offset copies form an outline under the main text; a negative shadow color
      // skips them.
      if (shadowColor >= 0) {
         TextRenderer.drawText(g, text, x + 1, y, align, shadowColor);
         TextRenderer.drawText(g, text, x - 1, y, align, shadowColor);
         TextRenderer.drawText(g, text, x, y + 1, align, shadowColor);
         TextRenderer.drawText(g, text, x, y - 1, align, shadowColor);
      }

      TextRenderer.drawText(g, text, x, y, align, color);
   }

   public static final void drawLabel(Graphics g, String text, int cellGroup, int elementType, int align, int color, int shadowColor, int scrollDir) {
      short[] rect = getRect(cellGroup, elementType);
      // Mode 0 wraps at the current textScroll, 1 auto-scrolls, any other draws through the plain
      // overload.
      switch(layoutData[cellGroup][elementType][14]) {
      case 0:
         new Rect(rect[0] - scrollX, rect[1] - scrollY, rect[2], rect[3]);
         TextRenderer.drawWrapped(g, text, textScroll, rect[0] - scrollX, rect[1] - scrollY, rect[2], rect[3], align, color, shadowColor);
         break;
      case 1:
         // A new text restarts the scroll at 0 and restarts the delay.
         if (!lastText.equals(text)) {
            textScroll = 0;
            lastText = text;
            lastTextTime = System.currentTimeMillis();
         }

         int textHeight = TextRenderer.drawWrapped(g, text, textScroll, rect[0] - scrollX, rect[1] - scrollY, rect[2], rect[3], align, color, shadowColor);
         // start scrolling once the delay has passed and the text does not fit
         if (System.currentTimeMillis() - lastTextTime >= scrollDelay && textHeight > rect[3] && scrollDir == 0) {
            --textScroll;
         }

         // Past its full height the text restarts from the box bottom: a 120-pixel text in a
         // 40-pixel box runs to -121, then jumps to 40.
         if (-textScroll > textHeight) {
            textScroll = rect[3];
         }
         break;
      default:
         drawLabel(g, text, cellGroup, elementType, align, color, shadowColor);
      }
   }

   public static void drawScrollingText(Graphics g, String text, Rect clipRect, int lineHeight, int textColor, boolean animated) {
      if (text != null && text != "") {
         int offset = 0;
         if (animated) {
            offset = scrollCounter;
         }

         // Clip takes clipRect.right − 3 and clipRect.bottom as width and height; text is anchored
         // top-left in black.
         g.setClip(clipRect.left, clipRect.top, clipRect.right - 3, clipRect.bottom);
         TextRenderer.drawText(g, text, clipRect.left - offset, clipRect.top, 20, 0);
         if (animated) {
            ++scrollCounter;
            // Past the string width the counter jumps to -right so the text re-enters from the
            // right: width 50, right 100 runs 0 to 51, then -100.
            if (scrollCounter > BitmapFont.getStringWidth(text)) {
               scrollCounter = (short)(-clipRect.right);
            }
         }
      }

   }

   public static short[] getRect(int cellGroup, int elementType) {
      short[] rect = new short[4];
      // Copies values 9 to 12, so callers can change the result without touching the layout.
      System.arraycopy(layoutData[cellGroup][elementType], 9, rect, 0, 4);
      return rect;
   }

   /**
    * Index of the string whose point list holds the pair (cellGroup, elementType), or -1.
    */
   private static int findTextIndex(int cellGroup, int elementType) {
      // Strings are scanned in order, so the first match wins; an odd last value in a list is
      // skipped.
      for(int i = 0; i < texts.length; ++i) {
         for(int j = 0; j + 1 < pointLists[i].length; j += 2) {
            if (pointLists[i][j] == cellGroup && pointLists[i][j + 1] == elementType) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Draws the text box. It is moved to x, y, w, h and given the element's string only when the
    * element has one; otherwise the previous contents are drawn again.
    */
   public static void drawTextBox(Graphics g, int cellGroup, int elementType, int x, int y, int w, int h) {
      int index = findTextIndex(cellGroup, elementType);
      if (index >= 0) {
         boxText = texts[index];
         boxX = x;
         boxY = y;
         boxWidth = w;
         boxHeight = h;
      }

      if (boxText != null) {
         // White, top-left, no shadow, no scroll; nothing is drawn until some element has matched.
         TextRenderer.drawWrapped(g, boxText, 0, boxX - scrollX, boxY - scrollY, boxWidth, boxHeight, 20, 16777215, -1);
      }
   }

   /**
    * Clears the per-layout draw state before a layout is drawn.
    */
   public static void reset() {
      pendingIndex = 0;
      pendingCount = 0;
      tempFlag = 0;
   }

   public static short getImageIndex(int cellGroup, int elementType) {
      return layoutData[cellGroup][elementType][3];
   }

   /**
    * Clearing both arrays lets the next initialize reload the form and the resources.
    */
   public static final void release() {
      int i;
      if (loaders != null) {
         for(i = 0; i < loaders.length; ++i) {
            if (loaders[i] != null) {
               loaders[i].release();
            }
         }

         loaders = null;
      }

      if (textures != null) {
         for(i = 0; i < textures.length; ++i) {
            if (textures[i] != null) {
               textures[i].release();
            }
         }

         textures = null;
      }

   }

   /**
    * Format: a group count, then per group an element count and 18 big-endian shorts per element.
    */
   private static void readLayout(DataInputStream dis) {
      try {
         short cellCount = dis.readShort();
         layoutData = new short[cellCount][][];

         for(int i = 0; i < cellCount; ++i) {
            short count = dis.readShort();
            layoutData[i] = new short[count][];

            for(int j = 0; j < count; ++j) {
               layoutData[i][j] = new short[18];

               for(int k = 0; k < 18; ++k) {
                  layoutData[i][j][k] = dis.readShort();
               }
            }
         }

      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Restores and saves the cursor sprite's sequenceIndex/frameTimer per frame, as "x|y" strings, so each frame
    * resumes where it stopped.
    */
   public static void drawCounter(Graphics g, int cellGroup, int elementType) {
      // Negative frame means no cursor for this element.
      currentFrame = getCounterFrame(cellGroup, elementType);
      if (currentFrame >= 0) {
         short[] rect = getRect(cellGroup, elementType);
         int counterX = rect[0] + rect[2] / 2 - scrollX;
         int counterY = rect[1] + rect[3] / 2 - scrollY;
         cursorSprite.setX(counterX);
         cursorSprite.setY(counterY);
         String key = "" + currentFrame;
         // Cached playback is restored only when switching frames; repeated calls on one frame
         // keep the sprite's own progress.
         if (cursorSprite.actionId != currentFrame) {
            cursorSprite.setIndex(currentFrame);
            if (valueCache.get(key) != null) {
               String cached = (String)valueCache.get(key);
               cursorSprite.sequenceIndex = Integer.parseInt(cached.substring(0, cached.indexOf("|")));
               cursorSprite.frameTimer = Integer.parseInt(cached.substring(cached.indexOf("|") + 1, cached.length()));
            }
         }

         ResourceLoader2.sharedTextures = textures;
         // Paints, then advances, and saves the advanced state for the next visit to this frame.
         cursorSprite.paint(g);
         cursorSprite.refresh();
         valueCache.put(key, cursorSprite.sequenceIndex + "|" + cursorSprite.frameTimer);
      }

   }

   /**
    * Draws the cursor on cell (offsetX, offsetY) shifted by the x,y of rect (cellGroup, elementType),
    * the origin that drawIconRow draws the same row from.
    */
   public static void drawAtCell(Graphics g, int offsetX, int offsetY, int cellGroup, int elementType) {
      short[] rect = getRect(cellGroup, elementType);
      drawBufferedAt(g, offsetX, offsetY, rect[0], rect[1]);
   }

   public static void drawIcon2(Graphics g, int cellGroup, int elementType, short[] rect) {
      if (getCellWidth(32, 8) >= 0) {
         placeSprite(32, 8);
         moveAndDraw(g, rect[0] + rect[2] / 2 - scrollX - 22, rect[1] + rect[3] / 2 - scrollY - 35);
      }
   }

   public static short[] getRectRelative(int cellGroup, int elementType) {
      short[] rect = new short[4];
      System.arraycopy(layoutData[cellGroup][elementType], 9, rect, 0, 4);
      // Same copy as getRect, with x and y moved into screen space.
      rect[0] = (short)(rect[0] - scrollX);
      rect[1] = (short)(rect[1] - scrollY);
      return rect;
   }

   private static short getCounterFrame(int cellGroup, int elementType) {
      return layoutData[cellGroup][elementType][16];
   }

   private static void moveAndDraw(Graphics g, int x, int y) {
      uiSprite.setX(x);
      uiSprite.setY(y);
      uiSprite.refresh();
      uiSprite.paint(g);
   }

   public static void drawBufferedAt(Graphics g, int cellGroup, int elementType, int offsetX, int offsetY) {
      // Same frame lookup as drawCounter but nothing is cached; refresh comes before paint here.
      currentFrame = getCounterFrame(cellGroup, elementType);
      if (currentFrame >= 0) {
         short[] rect = getRect(cellGroup, elementType);
         int counterX = rect[0] + offsetX + rect[2] / 2 - scrollX;
         int counterY = rect[1] + offsetY + rect[3] / 2 - scrollY;
         cursorSprite.setX(counterX);
         cursorSprite.setY(counterY);
         if (cursorSprite.actionId != currentFrame) {
            cursorSprite.setIndex(currentFrame);
         }

         ResourceLoader2.sharedTextures = textures;
         cursorSprite.refresh();
         cursorSprite.paint(g);
      }

   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The declared return type lets callers write throw rethrow(e); the method itself never
      // returns.
      throw (T) thrown;
   }
}
