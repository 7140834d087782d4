package game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameMenu {
    private static byte returnMode;
    private static boolean showMessage;
    public static byte cursorRow;
    private static Loader inputState;
    public static short equipId;
    public static byte[] stateFlags;
    private static Item[] itemSlots;
    private static Item heldItem;
    private static Image background;
    public static byte cursorCol;
    public static short cooldown;
    public static byte itemPhase;
    private static Item selectedItem;
    public static int pageCount;
    private static Item pendingItem;
    public static byte subState;
    public static int pageIndex;
    private static Item frameSprite;
    private static short timer;
    private static byte messageTick;
    private static int frame;
    private static int counter;
    private static byte dropIndex;
    private static byte tabFocus;
    private static int activationFrame;
    private static byte focusState;
    private static byte cardType;
    private static byte skillFocus;
    private static byte skillPanel;
    private static byte skillDialog;
    public static boolean enabled = false;
    private static boolean animating = false;
    private static final String[] actionLabels;
    private static short[][] rectTable;
    public static Image coinImage;
    private static int equippedSlot;
    private static int activeTab;
    private static int dragIndex;
    private static int anchorIndex;
    private static int[][] categoryItemCounts;
    static boolean showOrbPrompt;
    private static Image cursorImage;
    private static Image frameImage;
    private static byte skillCursor;
    private static byte skillMenuIndex;
    private static byte subMenuIndex;
    private static String messageText;
    private static short[] arrowPos;
    private static byte cancelFlag;
    private static Vector allFiles;
    public static Vector cartItems;
    public static Vector equipItems;
    private static byte exchangeCount;
    private static byte exchangeStep;
    private static byte allPageIndex;
    public static byte cursorIndex;
    public static byte epicLevel;
    private static byte detailView;
    public static int coinTotal;
    public static int extraOffset;

    private static void drawInventory(final Graphics g) {
        paintPage(g, 2);
        paintPage(g, 0);
        Cursor.drawCounter(g, 0, 3);

        if (equippedSlot != -1) {
            Cursor.drawCounter(g, 2, equippedSlot + 6);
        }
        if (dragIndex != -1) {
            Cursor.drawCounter(g, 2, dragIndex % 20 + 16);
        }

        Cursor.getRect(2, 4);
        if (activeTab != -1) {
            int totalItems;
            Cursor.drawCounter(g, 2, activeTab + 12);

            // the second tab also lists the entries of category 4
            if (activeTab == 1) {
                totalItems = categoryItemCounts[activeTab].length + categoryItemCounts[4].length;
            } else {
                totalItems = categoryItemCounts[activeTab].length;
            }
            if (totalItems % 20 == 0) {
                pageCount = totalItems / 20;
            } else {
                pageCount = totalItems / 20 + 1;
            }
            // The page indicator is drawn only when there is more than one page, so an empty or
            // single-page tab shows none.
            if (pageCount > 1) {
                Popup.drawPageIndicator(g, 2, 36, pageIndex, pageCount);
            }
        }

        if (activeTab == 0) {
            // Only the entries of the current page are drawn, indices pageIndex*20 up to
            // (pageIndex+1)*20, clipped to the list length; page 1 of 27 entries covers indices 20
            // to 26.
            for (int i = pageIndex * 20; i < categoryItemCounts[activeTab].length && i < (pageIndex + 1) * 20; ++i) {
                final Item item = (Item) CGame.players[0].itemTable.get("" + categoryItemCounts[activeTab][i]);
                // Cells 16 to 35 of page 2 are the item grid, and i % 20 maps a list index onto
                // its cell, so index 23 lands on cell 19.
                Popup.drawIcon(g, 2, i % 20 + 16, item.getQuality());
                Popup.drawCellText(g, "" + item.properties[2], 2, i % 20 + 16, 0);
                if (dragIndex == i) {
                    // selectedItem is set as a side effect of drawing, so the focused dialogs
                    // further down see the item under the drag cursor only after this loop has run
                    // for the current frame.
                    selectedItem = item;
                    if (cardType != 2 && cardType != 1) {
                        Cursor.drawLabel(g, selectedItem.getFullDescription(false), 2, 37, 20, 62203, -1, 0);
                    }
                }
            }
        } else if (activeTab == 1) {
            for (int i = pageIndex * 20; i < categoryItemCounts[1].length && i < (pageIndex + 1) * 20; ++i) {
                // Equipment is looked up in equipmentTable, while the category 4 entries appended
                // after it come from itemTable.
                final Item item = (Item) CGame.players[0].equipmentTable.get("" + categoryItemCounts[1][i]);
                switch (item.properties[12]) {
                    case 1: {
                        g.setColor(3248705);
                        break;
                    }
                    case 2: {
                        g.setColor(3057625);
                        break;
                    }
                    case 3: {
                        g.setColor(16696880);
                        break;
                    }
                }
                if (item.properties[13] == 1) {
                    g.setColor(8604854);
                }
                // The colored background is filled only when a color was chosen above, so the
                // color set by g.setColor is never used for an item with neither property set.
                if (item.properties[12] != 0 || item.properties[13] == 1) {
                    final short[] rect = Cursor.getRect(2, i % 20 + 16);
                    // The fill is inset by 5 pixels on the top-left and shrunk by 9 in width and
                    // height, leaving a border of the cell visible.
                    g.fillRect(rect[0] - Cursor.scrollX + 5, rect[1] - Cursor.scrollY + 5, rect[2] - 9, rect[3] - 9);
                }
                Popup.drawIcon(g, 2, i % 20 + 16, item.getQuality());
                if (item.properties[6] == 1) {
                    final short[] markRect = Cursor.getRect(2, i % 20 + 16);
                    // The equipped mark is anchored at the cell's bottom-right corner; anchor 40
                    // is Graphics.BOTTOM | Graphics.RIGHT.
                    g.drawImage(CGame.equippedMark, markRect[0] + markRect[2] - Cursor.scrollX, markRect[1] + markRect[3] - Cursor.scrollY, 40);
                }
                if (dragIndex == i) {
                    selectedItem = item;
                    if (focusState != 2 || cardType != 2) {
                        Cursor.drawLabel(g, selectedItem.getFullDescription(false), 2, 37, 20, 62203, -1, 0);
                    }
                }
            }
            for (int i = 0; i < categoryItemCounts[4].length; ++i) {
                // Category 4 entries continue the list after the category 1 entries, so their
                // overall index is categoryItemCounts[1].length + i; only those falling on the
                // current page are drawn. With 18 equipment entries, the third category 4 entry
                // has index 20 and shows on page 1, cell 16.
                if (categoryItemCounts[1].length + i >= pageIndex * 20 && categoryItemCounts[1].length + i < (pageIndex + 1) * 20) {
                    final Item item = (Item) CGame.players[0].itemTable.get("" + categoryItemCounts[4][i]);
                    Popup.drawIcon(g, 2, (categoryItemCounts[1].length + i) % 20 + 16, item.getQuality());
                    // The drag index is compared against the combined index, matching the
                    // numbering used for the page count above.
                    if (dragIndex == categoryItemCounts[1].length + i) {
                        selectedItem = item;
                        Cursor.drawLabel(g, selectedItem.getFullDescription(false), 2, 37, 20, 62203, -1, 0);
                    }
                }
            }
        } else if (activeTab == 2) {
            for (int i = pageIndex * 20; i < categoryItemCounts[activeTab].length && i < (pageIndex + 1) * 20; ++i) {
                final Item item = (Item) CGame.players[0].itemTable.get("" + categoryItemCounts[activeTab][i]);
                Popup.drawIcon(g, 2, i % 20 + 16, item.getQuality());
                Popup.drawCellText(g, "" + item.properties[2], 2, i % 20 + 16, 0);
                if (dragIndex == i) {
                    selectedItem = item;
                    if (cardType != 2 && cardType != 1) {
                        Cursor.drawLabel(g, selectedItem.getFullDescription(false), 2, 37, 20, 62203, -1, 0);
                    }
                }
            }
        } else if (activeTab == 3) {
            for (int i = pageIndex * 20; i < categoryItemCounts[activeTab].length && i < (pageIndex + 1) * 20; ++i) {
                final Item item = (Item) CGame.players[0].itemTable.get("" + categoryItemCounts[activeTab][i]);
                Popup.drawIcon(g, 2, i % 20 + 16, item.getQuality());
                Popup.drawCellText(g, "" + item.properties[2], 2, i % 20 + 16, 0);
                if (dragIndex == i) {
                    selectedItem = item;
                    if (cardType != 2 && cardType != 1) {
                        Cursor.drawLabel(g, selectedItem.getFullDescription(false), 2, 37, 20, 62203, -1, 0);
                    }
                }
            }
        }
        // Slots 6 to 11 always show the equipped items, whichever tab is active; the last slot
        // reads the second entry of type 26.
        Popup.drawSlot(g, 2, 6, CGame.players[0].getEquipped(22, 0));
        Popup.drawSlot(g, 2, 7, CGame.players[0].getEquipped(23, 0));
        Popup.drawSlot(g, 2, 8, CGame.players[0].getEquipped(26, 0));
        Popup.drawSlot(g, 2, 9, CGame.players[0].getEquipped(25, 0));
        Popup.drawSlot(g, 2, 10, CGame.players[0].getEquipped(24, 0));
        Popup.drawSlot(g, 2, 11, CGame.players[0].getEquipped(26, 1));

        if (focusState == 2) {
            switch (cardType) {
                case 0: {
                    // The action row shown depends on the item: row 21 for type 0 of category 2,
                    // row 11 for an item with properties[6] set, otherwise row 10 on the first tab
                    // and row 9 on the others.
                    if (selectedItem.getType() == 0 && selectedItem.getCategory() == 2) {
                        drawIconRow(g, 21, 2, 17);
                        // The cursor cell is anchorIndex + 2, so anchorIndex counts from the first
                        // action cell of the row.
                        Cursor.drawAtCell(g, 21, anchorIndex + 2, 2, 17);
                        break;
                    }
                    if (selectedItem.properties[6] == 1) {
                        drawIconRow(g, 11, 2, 17);
                        Cursor.drawAtCell(g, 11, anchorIndex + 2, 2, 17);
                        break;
                    }
                    drawIconRow(g, (activeTab == 0) ? 10 : 9, 2, 17);
                    Cursor.drawAtCell(g, (activeTab == 0) ? 10 : 9, anchorIndex + 2, 2, 17);
                    break;
                }
                case 1: {
                    paintPage(g, 3);
                    Popup.drawIcon(g, 3, 4, selectedItem.getQuality());
                    Cursor.drawLabel(g, selectedItem.getName(), 3, 5, 17, 62203, -1, 0);
                    Cursor.drawLabel(g, selectedItem.getOrbInfo(), 3, 6, 17, 62203, -1, 0);
                    Cursor.drawLabel(g, selectedItem.getOrbTypeName(), 3, 7, 17, 62203, -1, 0);
                    break;
                }
                case 2: {
                    paintPage(g, 22);
                    Popup.drawIcon(g, 22, 3, selectedItem.getQuality());
                    int iconId = 62203;
                    switch (selectedItem.properties[12]) {
                        case 1: {
                            iconId = 3248705;
                            break;
                        }
                        case 2: {
                            iconId = 3057625;
                            break;
                        }
                        case 3: {
                            iconId = 16696880;
                            break;
                        }
                    }
                    // properties[13] takes priority over the color chosen from properties[12], as
                    // in the grid above.
                    if (selectedItem.properties[13] == 1) {
                        iconId = 8604854;
                    }
                    Popup.drawColoredText(g, selectedItem.getName() + "(" + selectedItem.properties[4] + "Level)", 22, 4, iconId, -1);
                    if (selectedItem.getType() == 0) {
                        Cursor.drawLabel(g, selectedItem.getFullDescription(true), 22, 5, 20, iconId, -1, 0);
                        break;
                    }
                    Cursor.drawLabel(g, selectedItem.getFullDescription(true), 22, 5, 20, iconId, -1, 0);
                    break;
                }
                case 3: {
                    if (!showOrbPrompt) {
                        // The item's table id must be a decimal number within byte range, because
                        // it is parsed and narrowed to a byte for the chest lookup; a non-numeric
                        // id throws NumberFormatException.
                        final int parseInt = Integer.parseInt(selectedItem.getTableId());
                        // while the bar fills up, keep picking a random item from the chest
                        if (activationFrame < CGame.progressBar.getWidth()) {
                            ++activationFrame;
                            final Item[] createChestContents = Item.createChestContents((byte) parseInt);
                            // The chest contents must not be empty, because RandomUtil.nextInt is
                            // given their length as the bound.
                            frameSprite = createChestContents[RandomUtil.nextInt(createChestContents.length)];
                        }
                        paintPage(g, 20);
                        Cursor.drawLabel(g, (activationFrame < CGame.progressBar.getWidth()) ? ("Activating" + selectedItem.getName()) : "You have received", 20, 2, 0, 62203, -1, 0);
                        Popup.drawIcon(g, 20, 3, frameSprite.getQuality());
                        final short[] barRect = Cursor.getRect(20, 4);
                        // Only the leftmost activationFrame columns of the bar image are drawn,
                        // which makes it fill from left to right.
                        g.drawRegion(CGame.progressBar, 0, 0, activationFrame, CGame.progressBar.getHeight(), 0, barRect[0] - Cursor.scrollX, barRect[1] - Cursor.scrollY, 0);
                        Cursor.drawLabel(g, frameSprite.getName(), 20, 5, 17, 60159, -1, 0);
                        break;
                    }
                    break;
                }
                case 4: {
                    paintPage(g, 28);
                    Cursor.drawLabel(g, "Are you sure you want to dispose of this item?", 28, 4, 17, 62203, -1, 0);
                    break;
                }
            }
        }

        // The tab cursor is drawn only while focus is on the tab row.
        if (tabFocus == 0) {
            Popup.drawCursor(g, 0, 3);
        }

        // The orb prompt is drawn after the inventory dialogs so that it covers them.
        if (showOrbPrompt) {
            paintPage(g, 28);
            if (showOrbPrompt) {
                Cursor.drawLabel(g, "Use essence orbs to get more advanced items, would you like to use them now?", 28, 4, 20, 62203, -1, 0);
            }
        }
        if (showMessage) {
            // The message is drawn last so that it sits on top of everything else on the page.
            Popup.drawMessage(g, messageText);
        }
    }

    private static void updateInventory() {
        switch (detailView) {
            case 0: {
                if (KeyInput.isPressed(131072)) {
                    KeyInput.clear();
                    setFrame(7);
                    returnMode = 1;
                    subState = 0;
                    cancelFlag = 0;
                }
                if (KeyInput.isPressed(2)) {
                    if (epicLevel == 0) {
                        // The last selectable row is size - 1 for lists shorter than 6, 5 on the
                        // first page, and otherwise the remainder on the current page: with 14
                        // entries on page 2 the limit is 14 - 12 - 1 = 1.
                        if (cursorIndex < ((cartItems.size() < 6) ? (cartItems.size() - 1) : ((allPageIndex == 0) ? 5 : (cartItems.size() - allPageIndex * 6 - 1)))) {
                            ++cursorIndex;
                        } else if (allPageIndex != 0 && allPageIndex < exchangeCount) {
                            ++allPageIndex;
                            cursorIndex = 0;
                        }
                        // The break ends handling for this frame after a move, so the up, detail
                        // and confirm keys are not checked in the same frame.
                        break;
                    }
                    else if (epicLevel == 1) {
                        if (cursorIndex < ((equipItems.size() < 6) ? (equipItems.size() - 1) : ((allPageIndex == 0) ? 5 : (equipItems.size() - allPageIndex * 6 - 1)))) {
                            ++cursorIndex;
                        } else if (allPageIndex < exchangeStep) {
                            ++allPageIndex;
                            cursorIndex = 0;
                        }
                        break;
                    }
                }
                if (KeyInput.isPressed(1)) {
                    if (cursorIndex > 0) {
                        --cursorIndex;
                    } else if (allPageIndex > 0) {
                        --allPageIndex;
                        cursorIndex = 5;
                    }
                }

                // The overall index is cursorIndex + allPageIndex * 6, and it must be inside
                // allFiles before the detail view opens.
                if (KeyInput.isPressed(327680) && cursorIndex + allPageIndex * 6 < allFiles.size()) {
                    detailView = 1;
                }

                if (KeyInput.isPressed(16) && cursorIndex + allPageIndex * 6 < allFiles.size()) {
                    final ItemInfo entry = (ItemInfo) allFiles.elementAt(cursorIndex + allPageIndex * 6);
                    for (int i = 0; i < ItemInfo.registry.length; ++i) {
                        // Entries are matched by reference, so only an object taken from
                        // ItemInfo.registry itself is found; on a match the screen caches are
                        // cleared before gameState is switched.
                        if (entry == ItemInfo.registry[i]) {
                            ItemInfo.lastIndex = i;
                            CGame.screenCache = null;
                            CGame.screenData = null;
                            CGame.gameState = 2;
                            break;
                        }
                    }
                }
                break;
            }
            case 1: {
                if (KeyInput.isPressed(327680)) {
                    detailView = 0;
                    break;
                }
                break;
            }
        }
    }

    private static void drawSkills(final Graphics g) {
        paintPage(g, 4);
        paintPage(g, 0);
        Cursor.drawCounter(g, 0, 4);
        Popup.drawCellValue(g, CGame.players[0].stats[11], 4, 31, true, 0);

        if (skillCursor != -1 && skillDialog != 1) {
            Cursor.drawCounter(g, 4, skillCursor + 7);
            Cursor.drawLabel(g, CGame.players[0].skills[skillCursor].getDescription(), 4, 32, 20, 62203, -1, 0);
            final short[] previewRect = Cursor.getRect(4, 34);
            // When the current stage lies beyond the flags table, animation 0 is previewed instead
            // of the skill's own animation, skillCursor + 11.
            if (CGame.currentStage - 1 >= FontPalette.flags.length) {
                CGame.hero.getSprite().paint(g, 0, FrameMenu.arrowPos, previewRect[0] + previewRect[2] / 2 - Cursor.scrollX, previewRect[1] + previewRect[3] - Cursor.scrollY, false);
            } else {
                CGame.hero.getSprite().paint(g, skillCursor + 11, FrameMenu.arrowPos, previewRect[0] + previewRect[2] / 2 - Cursor.scrollX, previewRect[1] + previewRect[3] - Cursor.scrollY, false);
            }
        }

        // All 12 skill slots are drawn, so players[0].skills and hero.skills must each hold at
        // least 12 entries.
        for (int i = 0; i < 12; ++i) {
            Popup.drawIcon(g, 4, i + 7, CGame.players[0].skills[i].getIcon());

            if (!CGame.hero.skills[i].isUnlocked()) {
                final short[] iconRect = Cursor.getRect(4, i + 7);
                g.drawImage(CGame.lockIcon, iconRect[0] - Cursor.scrollX - 2, iconRect[1] - Cursor.scrollY - 2, 0);
            }
            final short[] levelRect = Cursor.getScreenRect(4, i + 19);
            g.drawImage(cursorImage, levelRect[0], levelRect[1], 0);
            // The level is shifted left by 7 pixels per ten levels to keep it roughly centered:
            // level 5 is not shifted, level 15 by 7 pixels.
            Popup.drawNumber(g, frameImage, 10, CGame.players[0].skills[i].getLevel(), levelRect[0] + levelRect[2] / 2 - CGame.players[0].skills[i].getLevel() / 10 * 7, levelRect[1] + levelRect[3] / 5 - 1, 0);
        }
        switch (skillFocus) {
            case 0: {
                Popup.drawCursor(g, 0, 4);
                break;
            }

            case 1: {
                switch (skillPanel) {
                    case 0: {
                        if (skillCursor != -1) {
                            Popup.drawCursor(g, 4, skillCursor + 7);
                            break;
                        }
                        break;
                    }

                    case 1: {
                        switch (skillDialog) {
                            case 0: {
                                drawIconRow(g, 13, 4, skillCursor + 19);
                                Cursor.drawAtCell(g, 13, skillMenuIndex + 2, 4, skillCursor + 19);
                                break;
                            }

                            case 1: {
                                paintPage(g, 22);
                                Popup.drawIcon(g, 22, 3, CGame.players[0].skills[skillCursor].getIcon());
                                Cursor.drawLabel(g, CGame.players[0].skills[skillCursor].getName(), 22, 4, 17, 62203, -1, 0);
                                Cursor.drawLabel(g, CGame.players[0].skills[skillCursor].getDescription(), 22, 5, 20, 62203, -1, 0);
                                break;
                            }

                            case 2: {
                                drawIconRow(g, 13, 4, skillCursor + 19);
                                Cursor.drawAtCell(g, 13, skillMenuIndex + 2, 4, skillCursor + 19);
                                final short[] subMenuRect = Cursor.getRect(4, 20);
                                // The sub-menu is drawn 50 pixels left of and 130 pixels above
                                // cell 20 of the skills page.
                                subMenuRect[0] -= 50;
                                subMenuRect[1] -= 130;
                                paintItems(g, 12, subMenuRect[0], subMenuRect[1]);
                                Cursor.drawBufferedAt(g, 12, subMenuIndex + 2, subMenuRect[0], subMenuRect[1]);
                                break;
                            }

                            case 3: {
                                paintPage(g, 28);
                                Cursor.drawLabel(g, "Are you sure you want to unlearn your skill? Your skill level will reset to level one", 28, 4, 17, 62203, -1, 0);
                                break;
                            }

                            case 4: {
                                paintPage(g, 28);
                                Cursor.drawLabel(g, "You haven't bought the appropriate item to unlearn your skill points.  Buy this item now?", 28, 4, 17, 62203, -1, 0);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }

            case 2: {
                paintPage(g, 28);
                Cursor.drawLabel(g, "Learn this skill now? It will cost" + CGame.players[0].skills[skillCursor].getCost() + "skill points", 28, 4, 17, 62203, -1, 0);
                break;
            }
        }

        Popup.drawCellValue(g, CGame.skillPoints, 4, 33, true, 0);
        if (showMessage) {
            Popup.drawMessage(g, messageText);
        }
    }

    private static void resetItemSlots() {
        // Clearing the slots also resets the coin total and the offset.
        itemSlots = null;
        coinTotal = 0;
        extraOffset = 0;
    }
}
