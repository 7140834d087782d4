package game;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameMenu {
  private static boolean showMessage;
  public static byte mode;
  private static Panel panel;
  public static short rectX;
  private static String[] levelNames;
  private static Item pendingItem;
  private static Image popupImage;
  public static short rectY;
  public static byte levelIndex;
  public static short rectW;
  public static byte tabIndex;
  private static Item selectedItem;
  public static short rectH;
  public static int scrollOffset;
  private static Item focusedItem;
  public static byte category;
  public static int scrollMax;
  private static Item compareItem;
  private static short levelReward;
  private static byte rowIndex;
  private static int giftIndex;
  private static byte petPage;
  private static int listOffset;
  private static byte itemSource;
  private static byte page;
  private static byte scrollState;
  private static byte subTab;
  private static int itemOffset;
  public static Profile profile = null;
  public static boolean[] levelUnlocked = {false, false, false, false, false, false, false, false, false, false, false, false,
      false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
      false};
  static byte levelCursor = 0;
  // animation id shown for each level, indexed by level number - 2
  private static short[] levelAnimations = {21, 22, 19, 26, 23, 27, 17, 15, 22, 30, 16, 67, 67, 19, 70, 19, 17, 31, 18, 28, 23,
      67, 29, 28, 25, 30, 31, 32};
  private static boolean unlockSucceeded = false;
  private static boolean unlockFailed = false;
  private static short classIndex = 0;
  private static boolean classBought = false;
  private static boolean classBuyFailed = false;
  private static boolean classIntroDone = false;
  public static boolean[] classUnlocked = {true, false};
  public static int giftCursor = 0;
  private static byte giftPage = 0;
  // -1 marks a gift slot
  private static byte[] giftSlots = {4, 5, 3, 2, 8, -1};
  private static byte blinkTimer = 0;
  private static boolean petBought;
  private static boolean petBuyFailed;
  private static boolean extraBought;
  private static boolean extraBuyFailed;
  public static boolean hasPrevPet;
  public static boolean hasNextPet;
  public static boolean petActive;
  private static Companion shownPet;
  private static Item listItem;
  private static short[][] itemLists;
  private static boolean dragging;
  private static Item draggedItem;
  private static int imageIndex;
  public static Image iconImage;
  private static short[] previewState;
  private static int selectedSlot;
  private static int selectedRow;
  private static int selectedColumn;
  private static boolean equipping;
  private static boolean selling;
  private static boolean comparing;
  private static boolean detailShown;
  private static Image backgroundImage;
  private static Image overlayImage;
  private static String message;
  private static Vector newsLines;
  public static int animTick;
  public static int animFrame;
  private static byte contentPage;
  public static int currentScreen;
  public static int gemCount;

  // frees the data held by the given screen
  private static void releaseScreen(int screen) {
    switch (screen) {
      case 1:
        focusedItem = null;
        imageIndex = -1;
        iconImage = null;
        break;
      case 2:
        // While an equip, sell or compare action is in progress, leaving screen 2 keeps the
        // current selection and scroll position so the action can still use them.
        if (!equipping && !selling && !comparing) {
          selectedSlot = -1;
          selectedRow = -1;
          selectedColumn = -1;
          detailShown = false;
          selectedItem = null;
          focusedItem = null;
          compareItem = null;
          itemOffset = 0;
          scrollOffset = 0;
          scrollMax = 0;
        }
        break;
      case 4:
        backgroundImage = null;
        overlayImage = null;
        break;
      case 6:
        // Screen 6 returns to pet page 1 when it is released.
        petPage = 1;
        break;
      case 15:
        scrollOffset = 0;
        scrollMax = 0;
        itemSource = 0;
        listItem = null;
        listOffset = 0;
        break;
      case 17:
        clearTeam();
        break;
      case 18:
        rectX = 0;
        rectY = 0;
        rectW = 0;
        rectH = 0;
        scrollState = 0;
        dragging = false;
        draggedItem = null;
        break;
      case 23:
        page = 0;
        tabIndex = 0;
        break;
      case 26:
        // Screen 26 gets a fresh two-entry preview state rather than a cleared reference, so later
        // draws that read previewState keep working.
        previewState = new short[2];
        break;
      case 29:
        giftPage = 0;
        popupImage = null;
        break;
      case 31:
        contentPage = 0;
        popupImage = null;
        break;
      case 33:
        newsLines = null;
        break;
      case 35:
        pendingItem = null;
        break;
      case 36:
        panel = null;
        break;
      default:
        break;
    }
  }

  private static void drawLevelSelect(Graphics graphics) {
    drawFrame(graphics, 34);
    UiManager.drawText(graphics, levelNames[profile.values[15]], 34, 2, 17, 16777215, 0, -1);
    CGame.loadAnimations("animation.bin", new int[]{73}, CGame.animations, CGame.animationSets);
    short[] rect = UiManager.getFrameRect(34, 7);
    Animation animation = CGame.animations[73];
    // The level number in profile.values[15] is offset by 2 for the frame, animation and unlock
    // lookups. Level 2 maps to index 0, so the value must be between 2 and 29 to fit the 28-entry
    // tables.
    int frame = profile.values[15] - 2;
    short[] state = CGame.animState;
    int x = rect[0] + rect[2] / 2 - UiManager.offsetX;
    short top = rect[1];
    animation.draw(graphics, frame, state, x, rect[3] / 2 + top - UiManager.offsetY, false);
    // The level's own animation is loaded on demand before it is drawn. Its id comes from
    // levelAnimations.
    CGame.loadAnimations("animation.bin", new int[]{levelAnimations[profile.values[15] - 2]}, CGame.animations, CGame.animationSets);
    short[] rect1 = UiManager.getFrameRect(34, 8);
    Animation animation1 = CGame.animations[levelAnimations[profile.values[15] - 2]];
    short[] preview = FrameMenu.previewState;
    int x1 = rect1[0] + rect1[2] / 2 - UiManager.offsetX;
    short top1 = rect1[1];
    // The level preview is drawn 20 pixels below the centre of its frame and uses previewState,
    // not the shared animation state.
    animation1.draw(graphics, 0, preview, x1, rect1[3] / 2 + top1 - UiManager.offsetY + 20, true);
    UiManager.drawElement(graphics, 34, levelCursor + 3);
    UiManager.drawButton(graphics, 34, 3);
    // The lock overlay is drawn over the level picture frame only when that level has not been
    // unlocked.
    if (!levelUnlocked[profile.values[15] - 2]) {
      UiManager.drawElementAt(graphics, 34, 9, UiManager.getFrameRect(34, 7));
    }
    // The success and failure popups are checked separately, so both appear if both flags are set.
    if (unlockSucceeded) {
      drawFrame(graphics, 38);
      graphics.setColor(16777215);
      UiManager.drawText(graphics, "Unlock levels", 38, 3, 20, 16777215, -1, 20);
      UiManager.drawText(graphics, "Levels unlocked\uff0cconsumption 2", 38, 4, 20, 16777215, -1, 20);
      graphics.drawImage(Assets.popupIcon, 160, 116, 0);
    }
    if (unlockFailed) {
      graphics.setColor(16777215);
      drawFrame(graphics, 39);
      UiManager.drawText(graphics, "Unlock levels", 39, 4, 20, 16777215, -1, 0);
      UiManager.drawText(graphics, "Levels unlocked need 2", 39, 5, 20, 16777215, -1, 0);
      graphics.drawImage(Assets.popupIcon, 270, 92, 0);
    }
  }

  // draws one 12x12 icon from the icon strip
  private static void drawIcon(Graphics graphics, int x, int y, int index) {
    // Icons are stacked vertically in the strip, so index 3 is read from y 36.
    graphics.drawRegion(iconImage, 0, index * 12, 12, 12, 0, x, y, 0);
  }

  public static void close() {
    // The current screen is released first, and then the shared animation counters, cached screen
    // and UI resources are reset.
    releaseScreen(currentScreen);
    animTick = 0;
    animFrame = 0;
    CGame.cachedScreen = null;
    UiManager.release();
  }

  private static void drawClassSelect(Graphics graphics) {
    if (!classIntroDone) {
      // The opening plays each frame until playOpening reports that it has finished, and only then
      // is the class screen drawn.
      if (MenuEffects.playOpening(graphics, 32, 0, 0, 0, 11)) {
        classIntroDone = true;
      }
    } else {
      drawFrame(graphics, 32);
      UiManager.drawElement(graphics, 32, classIndex + 2);
      NumberFont.drawNumber(graphics, Assets.digitsImage, String.valueOf(gemCount), new short[]{0, 297, 12, 0, (short) Assets.digitsImage.getHeight()});
      // The selected class is drawn with previewState in area 4 for class 0 or area 5 otherwise.
      // The other class is drawn in the remaining area with the shared state.
      short[] area = UiManager.getFrameArea(32, classIndex == 0 ? 4 : 5);
      Animation animation = CGame.animations[classIndex];
      if (classIndex == 0) {
        short[] otherArea = UiManager.getFrameArea(32, 5);
        UiManager.drawText(graphics,
            "Bladesmen are a melee class fighter.  They can use several blades to rip enemies apart instantly, and can blink to attack or defend themselves, this lets them survive even whilst surrounded by enemies.",
            32, 6, 17, 16777215, -1, 0);
        animation.draw(graphics, 33, previewState, area[0] + area[2] - 55, area[1] + area[3] + 2, false);
        CGame.animations[1].draw(graphics, 0, CGame.animState, otherArea[0] + otherArea[2] - 55, otherArea[1] + otherArea[3] + 2, false);
      } else {
        short[] otherArea = UiManager.getFrameArea(32, 4);
        animation.draw(graphics, 33, previewState, area[0] + area[2] - 55, area[1] + area[3] + 2, false);
        CGame.animations[0].draw(graphics, 0, CGame.animState, otherArea[0] + otherArea[2] - 55, otherArea[1] + otherArea[3] + 2, false);
        UiManager.drawText(graphics,
            "Gunners are a ranged class fighter, fighting with guns. Although they can kick for melee attacks, ranged attacks are their primary attack method.  Gunners are also masters of summoning and placing traps.",
            32, 6, 17, 16777215, -1, 0);
        // The lock overlay is checked only for the second class, because the first one starts
        // unlocked.
        if (!classUnlocked[classIndex]) {
          UiManager.drawElementIn(graphics, 32, 8, UiManager.getFrameRect(32, 3));
        }
      }
      // The success popup takes precedence over the failure popup.
      if (classBought) {
        drawFrame(graphics, 38);
        UiManager.drawText(graphics, "Function to buy\uff1a", 38, 3, 20, 16777215, -1, 0);
        UiManager.drawText(graphics, "Function had buy consumption 5", 38, 4, 20, 16777215, -1, 0);
        graphics.drawImage(Assets.popupIcon, 160, 116, 0);
      } else if (classBuyFailed) {
        drawFrame(graphics, 39);
        UiManager.drawText(graphics, "Function to buy\uff1a", 39, 4, 20, 16777215, -1, 0);
        UiManager.drawText(graphics, "Function to buy need 5", 39, 5, 20, 16777215, -1, 0);
        graphics.drawImage(Assets.popupIcon, 270, 92, 0);
      }
    }
  }

  private static void drawSlotIcon(Graphics graphics, int unused, int element, int index) {
    short[] area = UiManager.getFrameArea(1, element);
    // Elements 18 and 19 shift their icon 30 pixels right and 3 pixels up from the usual position.
    if (element == 18 || element == 19) {
      area[0] += 30;
      area[1] -= 3;
    }
    drawIcon(graphics, area[0] + 20, area[1], index);
  }

  // spends 5 gems on the pet purchase, or flags the failure
  private static void buyPet() {
    // The price is 5 gems, and gems are only deducted when the player can afford it.
    if (gemCount >= 5) {
      gemCount -= 5;
      petBought = true;
      // Flag 45 moves from 0 to 1 or from 2 to 3 after a purchase. Any other value is left as it
      // is.
      if (CGame.gameFlags[45] == 0) {
        CGame.gameFlags[45] = 1;
      } else if (CGame.gameFlags[45] == 2) {
        CGame.gameFlags[45] = 3;
      }
      // A pending purchase returns the game to state 8 whether the purchase succeeded or failed,
      // and the pending mark is cleared.
      if (CGame.purchasePending) {
        CGame.setState((byte) 8);
        CGame.purchasePending = false;
      }
    } else {
      petBuyFailed = true;
      if (CGame.purchasePending) {
        CGame.setState((byte) 8);
        CGame.purchasePending = false;
      }
    }
  }

  private static void drawGifts(Graphics graphics) {
    switch (giftPage) {
      case 0:
        {
          drawFrame(graphics, 29);
          UiManager.drawElement(graphics, 29, giftCursor + 2);
          NumberFont.drawNumber(graphics, Assets.digitsImage, String.valueOf(gemCount), new short[]{0, 297, 11, 0, (short) Assets.digitsImage.getHeight()});
          for (int slot = 0; slot < giftSlots.length; slot++) {
            if (giftSlots[slot] == -1) {
              int color = 16711935;
              // The current gift is claimable once spentAmount reaches its threshold. At the last
              // threshold the slot shows that no gifts remain instead of blinking.
              if (GiftState.spentAmount >= GiftState.giftThresholds[giftIndex]) {
                if (giftIndex == GiftState.giftThresholds.length - 1) {
                  UiManager.drawText(graphics, "There are no gifts left.", 29, slot + 2, 17, 16711935, 0, -1);
                  continue;
                }
                // blink the label while a gift can be claimed
                if (++blinkTimer == 127) {
                  blinkTimer = 0;
                }
                if (blinkTimer % 5 == 0) {
                  color = 16777215;
                }
              }
              UiManager.drawText(graphics, "Gift", 29, slot + 2, 17, color, 0, -1);
            }
          }
          // The returned area is not used here.
          UiManager.getFrameArea(29, giftCursor + 2);
          UiManager.drawText(graphics, "Ok", 29, 11, 17, 60159, 0, -1);
          UiManager.drawText(graphics, "Back", 29, 12, 17, 60159, 0, -1);
          if (showMessage) {
            MenuEffects.drawMessage(graphics, message);
          }
          if (GiftState.purchaseDone) {
            drawFrame(graphics, 38);
            UiManager.drawText(graphics, "Function to buy\uff1a", 38, 3, 20, 16777215, -1, 0);
            UiManager.drawText(graphics, "Function had buy consumption 5 ", 38, 4, 20, 16777215, -1, 0);
            graphics.drawImage(Assets.popupIcon, 160, 116, 0);
            // Leaving here means the failure popup is never drawn on the same frame as the success
            // popup.
            break;
          }
          if (GiftState.purchaseFailed) {
            drawFrame(graphics, 39);
            UiManager.drawText(graphics, "Function to buy\uff1a", 39, 4, 20, 16777215, -1, 0);
            UiManager.drawText(graphics, "Function to buy need 5 ", 39, 5, 20, 16777215, -1, 0);
            graphics.drawImage(Assets.popupIcon, 270, 92, 0);
          }
          break;
        }
      // Pages 1 and 2 show the same purchase prompt over the gift frame.
      case 1:
      case 2:
        drawFrame(graphics, 29);
        drawFrame(graphics, 28);
        UiManager.drawText(graphics,
            "You haven't activated this function, would you like to go to the purchasing page to activate it now?",
            28, 4, 17, 62203, -1, 0);
        break;
      case 3:
        {
          drawFrame(graphics, 27);
          UiManager.drawText(graphics, "Gift", 27, 2, 17, 0, -1, 0);
          UiManager.drawText(graphics, "\u83b7\u53d6", 27, 4, 20, 62203, -1, 0);
          UiManager.drawText(graphics, "Back", 27, 5, 20, 62203, -1, 0);
          // The remaining amount is threshold minus spentAmount. With a threshold of 10 and 4
          // already spent, 6 is shown before the description. Once the threshold is reached, only
          // the description is shown.
          byte threshold = GiftState.giftThresholds[giftIndex];
          UiManager.drawText(graphics,
              threshold > GiftState.spentAmount
              ? new StringBuffer().append("\u8fd8\u9700\u8981").append(threshold - GiftState.spentAmount).append("\u5143")
              .append(GiftText.descriptions[giftIndex]).toString() : GiftText.descriptions[giftIndex], 27, 6, 20, 62203, -1, 0);
          if (showMessage) {
            MenuEffects.drawMessage(graphics, message);
          }
          break;
        }
      default:
        break;
    }
  }

  // fills itemLists: index 0 holds the loose items, 1..5 the items grouped by their category
  private static void buildItemLists() {
    itemLists = new short[6][];
    switch (itemSource) {
      case 0:
        {
          itemLists[0] = GameData.levelDrops[levelIndex];
          // The level's first info value is read into levelReward and then scaled by ten, so a
          // value of 12 gives 120. The result is cast back to short.
          levelReward = (short) ((levelReward = GameData.levelInfo[levelIndex][0]) * 10);
          int[] dimensions = {5, GameData.levelItems[levelIndex].length};
          // Each of the 5 group rows is as long as the whole source list, so every item fits even
          // if all of them land in one group. The group read from itemTable column 3 must be 0 to
          // 4, or the row index is out of bounds.
          short[][] grouped = (short[][]) Array.newInstance(short.class, dimensions);
          short[] counts = new short[5];
          for (int i = 0; i < grouped[0].length; i++) {
            short itemId = GameData.levelItems[levelIndex][i];
            short group = GameData.itemTable[itemId][3];
            // counts[group] is the next free cell in that group's row, and it ends as that row's
            // item count.
            grouped[group][counts[group]++] = itemId;
          }
          for (int i = 0; i < 5; i++) {
            // This trims each group row to its real count, so list i + 1 holds only the ids of
            // group i, in source order.
            itemLists[i + 1] = new short[counts[i]];
            System.arraycopy(grouped[i], 0, itemLists[i + 1], 0, counts[i]);
          }
          break;
        }
      case 1:
      case 2:
        {
          // The array is sized for the whole bag, but only items of kind 0 are kept. They are then
          // copied into an array of exactly that count.
          short[] ids = new short[CGame.characters[0].bagItems.size()];
          Enumeration enumeration = CGame.characters[0].bagItems.elements();
          int count = 0;
          while (enumeration.hasMoreElements()) {
            Item item = (Item) enumeration.nextElement();
            if (item.getKind() == 0) {
              ids[count] = item.getId();
              count++;
            }
          }
          itemLists[0] = new short[count];
          System.arraycopy(ids, 0, itemLists[0], 0, count);
          // In sources 1 and 2 the groups come from the first character's equipment, and each
          // item's group comes from its template's table row, not from its id.
          int[] dimensions = {5, CGame.characters[0].equipment.size()};
          short[][] grouped = (short[][]) Array.newInstance(short.class, dimensions);
          short[] counts = new short[5];
          Enumeration enumeration1 = CGame.characters[0].equipment.elements();
          while (enumeration1.hasMoreElements()) {
            Item item = (Item) enumeration1.nextElement();
            short group = GameData.itemTable[item.getTemplate()][3];
            grouped[group][counts[group]++] = item.getId();
          }
          for (int i = 0; i < 5; i++) {
            itemLists[i + 1] = new short[counts[i]];
            System.arraycopy(grouped[i], 0, itemLists[i + 1], 0, counts[i]);
          }
          break;
        }
      case 3:
        {
          // In source 3 list 0 keeps the full bag length. Cells after the last kind 0 item stay 0.
          itemLists[0] = new short[Assets.bagItems.size()];
          Enumeration enumeration = Assets.bagItems.elements();
          int count = 0;
          while (enumeration.hasMoreElements()) {
            Item item = (Item) enumeration.nextElement();
            if (item.getKind() == 0) {
              itemLists[0][count] = item.getId();
              count++;
            }
          }
          // The grouping in source 3 matches the character case, but it reads the equipped items
          // held in Assets.
          int[] dimensions = {5, Assets.equippedItems.size()};
          short[][] grouped = (short[][]) Array.newInstance(short.class, dimensions);
          short[] counts = new short[5];
          Enumeration enumeration1 = Assets.equippedItems.elements();
          while (enumeration1.hasMoreElements()) {
            Item item = (Item) enumeration1.nextElement();
            short group = GameData.itemTable[item.getTemplate()][3];
            grouped[group][counts[group]++] = item.getId();
          }
          for (int i = 0; i < 5; i++) {
            itemLists[i + 1] = new short[counts[i]];
            System.arraycopy(grouped[i], 0, itemLists[i + 1], 0, counts[i]);
          }
          break;
        }
      default:
        break;
    }
  }

  private static void drawPetScreen(Graphics graphics) {
    drawFrame(graphics, 6);
    drawFrame(graphics, 0);
    UiManager.drawElement(graphics, 0, 6);
    // The same marker element is drawn when the shown pet is the hero's pet or when petActive is
    // set.
    if (CGame.hero.pet == shownPet) {
      UiManager.drawElement(graphics, 6, 11);
    }
    if (petActive) {
      UiManager.drawElement(graphics, 6, 11);
    }
    switch (petPage) {
      case 0:
        MenuEffects.drawCursor(graphics, 0, 5);
        break;
      case 1:
        MenuEffects.drawCursor(graphics, 6, 4);
        if (hasPrevPet) {
          UiManager.drawElement(graphics, 6, 13);
        }
        if (hasNextPet) {
          UiManager.drawElement(graphics, 6, 12);
        }
        break;
      default:
        break;
    }
    if (shownPet == null) {
      // When no pet has been shown yet, the first entry of Companion.all is used. That collection
      // must not be empty, or nextElement throws.
      shownPet = (Companion) Companion.all.elements().nextElement();
    }
    short[] frameArea = UiManager.getFrameArea(6, 4);
    // A pet with stats[14] equal to 3 uses the treasure frame, icon and text. Every other value
    // uses the halo set.
    graphics.drawImage(shownPet.stats[14] == 3 ? Assets.treasurePetFrame : Assets.haloPetFrame, frameArea[0], frameArea[1], 0);
    Companion.drawPortrait(graphics, shownPet, Companion.animations[0], previewState, 6, 5);
    short[] iconArea = UiManager.getFrameArea(6, 14);
    if (shownPet.stats[14] == 3) {
      graphics.drawImage(Assets.treasureIcon, iconArea[0], iconArea[1], 0);
      UiManager.drawText(graphics, "Treasure Hunter", 6, 6, 17, 16777215, 0, -1);
      UiManager.drawText(graphics, PetText.descriptions[1][0], 6, 9, 17, 16777215, 0, 0);
    } else {
      graphics.drawImage(Assets.haloIcon, iconArea[0], iconArea[1], 0);
      UiManager.drawText(graphics, "Faith Halo", 6, 6, 17, 16777215, 0, -1);
      UiManager.drawText(graphics, PetText.descriptions[0][0], 6, 9, 17, 16777215, 0, 0);
    }
    UiManager.drawText(graphics, new StringBuffer().append("  ").append(shownPet.stats[0]).toString(), 6, 7, 17, 16777215, 0, -1);
    if (showMessage) {
      MenuEffects.drawMessage(graphics, message);
    }
    // Only one purchase popup is drawn, in the order pet bought, pet failed, extra bought, extra
    // failed.
    if (petBought) {
      drawFrame(graphics, 38);
      UiManager.drawText(graphics, "Function to buy\uff1a", 38, 3, 20, 16777215, -1, 0);
      UiManager.drawText(graphics, "Function had buy consumption 5", 38, 4, 20, 16777215, -1, 0);
      graphics.drawImage(Assets.popupIcon, 160, 116, 0);
    } else if (petBuyFailed) {
      drawFrame(graphics, 39);
      UiManager.drawText(graphics, "Function to buy\uff1a", 39, 4, 20, 16777215, -1, 0);
      UiManager.drawText(graphics, "Function to buy need 5 ", 39, 5, 20, 16777215, -1, 0);
      graphics.drawImage(Assets.popupIcon, 270, 92, 0);
    } else if (extraBought) {
      drawFrame(graphics, 38);
      UiManager.drawText(graphics, "Function to buy\uff1a", 38, 3, 20, 16777215, -1, 0);
      UiManager.drawText(graphics, "Function had buy consumption 5 ", 38, 4, 20, 16777215, -1, 0);
      graphics.drawImage(Assets.popupIcon, 160, 116, 0);
    } else if (extraBuyFailed) {
      drawFrame(graphics, 39);
      UiManager.drawText(graphics, "Function to buy\uff1a", 39, 4, 20, 16777215, -1, 0);
      UiManager.drawText(graphics, "Function to buy need 5 ", 39, 5, 20, 16777215, -1, 0);
      graphics.drawImage(Assets.popupIcon, 270, 92, 0);
    }
  }
}
