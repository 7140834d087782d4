package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop and storage screen. It keeps its state in static fields. The action field selects the mode:
 * 0 buys from the stock tables, 1 sells from the hero, 2 deposits from the hero into storage, and
 * 3 withdraws from storage back to the hero.
 */
public final class ShopMenu {

    private static boolean showMessage;
    public static byte menuMode;
    private static ListItem inputState;
    public static short cursorX;
    private static Item pendingItem;
    private static Image background;
    public static short cursorY;
    public static byte cursorRow;
    public static short equipId;
    private static String[] actionNames;
    public static byte mode;
    private static Item selectedItem;
    public static short goldReward;
    public static int pageCount2;
    private static Item heldItem;
    public static byte subState;
    public static int pageIndex;
    private static short frameSpeed;
    private static short cooldown;
    private static short counter;
    private static byte flashTimer;
    private static int categoryIndex;
    private static byte hasSelection;
    private static byte action;
    private static byte hotkeyIndex;
    private static byte colIndex;
    private static byte blinkFrame;
    private static boolean busy;
    public static int[] levelCounts = {5, 5, 5, 5, 5};
    private static byte[] giftSlots = {4, 5, 3, 2, 8, -1};
    private static final String[] actionLabels;
    private static int cursorIndex2;
    private static Item overlaySprite;
    private static short[][] gridCoords;
    private static boolean animating;
    private static Item cachedIcon;
    public static Image coinImage;
    private static String messageText;
    public static byte epicLevel;

    /**
     * Per-frame input handler. The hasSelection field is the focus level: 0 is the category tabs,
     * 1 is the item grid, 2 is the quantity or confirm dialog, and 3 is a page that only waits to
     * be closed.
     */
    private static void updateMenu() {
        busy = false;
        // When checkDismiss returns true, the whole frame is skipped, so no key is handled while a
        // message is being closed.
        if (checkDismiss()) {
            return;
        }
        menu:
        switch (hasSelection) {
            case 0: {
                if (KeyInput.matchesPressed(2) || KeyInput.matchesPressed(327680)) {
                    pageIndex = 0;
                    hasSelection = 1;
                    cursorIndex2 = 0;
                    break;
                }
                if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    // Leaving the shop returns to the previous state, except that a previous state
                    // of 19 is replaced by 4.
                    CGame.setState(CGame.previousState == 19 ? (byte) 4 : CGame.previousState);
                    break;
                }
                if (KeyInput.matchesPressed(4) || KeyInput.matchesPressed(32)) {
                    // Adding 5 modulo 6 steps back one category and wraps around, so 0 becomes 5.
                    categoryIndex = (categoryIndex + 5) % 6;
                    break;
                }
                if (KeyInput.matchesPressed(8) || KeyInput.matchesPressed(128)) {
                    // Steps forward one category and wraps around, so 5 becomes 0.
                    categoryIndex = ++categoryIndex % 6;
                    break;
                }
                break;
            }
            case 1: {
                // The highlighted item is looked up lazily. Every cursor move sets it to null, so
                // the next frame fetches it again for the new slot.
                if (overlaySprite == null) {
                    if (action == 0) {
                        // The bounds check matters because the cursor can sit one past the last
                        // entry of the grid.
                        if (gridCoords[categoryIndex].length > cursorIndex2) {
                            overlaySprite = Item.create((categoryIndex == 0) ? ((short) 0) : (short) 1,
                                    gridCoords[categoryIndex][cursorIndex2], new int[]{0, 0, 0});
                            // Only items whose table id is neither "0" nor empty get flag 13 set,
                            // and only outside category 0.
                            if (!overlaySprite.getTableId().equals("0") && !overlaySprite.getTableId().equals("")) {
                                if (overlaySprite.getCategory() != 0) {
                                    if (categoryIndex != 0) {
                                        overlaySprite.properties[13] = 1;
                                    }
                                }
                            }
                        }
                    } else if (action == 1 || action == 2) {
                        // The hero's inventories are keyed by the item id as a string, so the grid
                        // id is turned into text before the lookup.
                        if (categoryIndex == 0 && !CGame.heroes[0].consumables.isEmpty()
                                && gridCoords[categoryIndex].length > cursorIndex2
                                || (!CGame.heroes[0].equipment.isEmpty() && gridCoords[categoryIndex].length > cursorIndex2)) {
                            overlaySprite = ((categoryIndex == 0) ? ((Item) (CGame.heroes[0].consumables
                                    .get(new StringBuffer().append("").append(gridCoords[categoryIndex][cursorIndex2])
                                    .toString()))) : ((Item) (CGame.heroes[0].equipment
                                    .get(new StringBuffer().append("").append(gridCoords[categoryIndex][cursorIndex2])
                                    .toString()))));
                        }
                    } else if (action == 3) {
                        if (categoryIndex == 0 && !MainMenu.stackedItems.isEmpty()
                                && gridCoords[categoryIndex].length > cursorIndex2
                                || (!MainMenu.itemsById.isEmpty() && gridCoords[categoryIndex].length > cursorIndex2)) {
                            overlaySprite = ((categoryIndex == 0) ? ((Item) (MainMenu.stackedItems
                                    .get(new StringBuffer().append("").append(gridCoords[categoryIndex][cursorIndex2])
                                    .toString()))) : ((Item) (MainMenu.itemsById
                                    .get(new StringBuffer().append("").append(gridCoords[categoryIndex][cursorIndex2])
                                    .toString()))));
                        }
                    }
                }
                // Switching category while in the grid drops back to the tab row and clears both
                // the cursor and the highlighted item.
                if (KeyInput.matchesPressed(32)) {
                    categoryIndex = (categoryIndex + 5) % 6;
                    hasSelection = 0;
                    cursorIndex2 = -1;
                    overlaySprite = null;
                    break;
                }
                if (KeyInput.matchesPressed(128)) {
                    categoryIndex = ++categoryIndex % 6;
                    hasSelection = 0;
                    cursorIndex2 = -1;
                    overlaySprite = null;
                    break;
                }
                if (KeyInput.matchesPressed(4)) {
                    // The cursor stops at 0. A page holds 21 slots, so moving left from slot 21 to
                    // slot 20 also turns back to page 0.
                    cursorIndex2 = cursorIndex2 > 0 ? --cursorIndex2 : cursorIndex2;
                    if (cursorIndex2 < pageIndex * 21 && pageIndex > 0) {
                        pageIndex--;
                    }
                    overlaySprite = null;
                    break;
                }
                if (KeyInput.matchesPressed(8)) {
                    // Moving right stays put only when the cursor is at or past the end of the
                    // list and in the last column of a page (index % 21 == 20). Otherwise it
                    // advances and may turn to the next page.
                    cursorIndex2 = (cursorIndex2 >= gridCoords[categoryIndex].length && cursorIndex2 % 21 == 20) ? cursorIndex2
                            : ++cursorIndex2;
                    if (cursorIndex2 >= ((pageIndex + 1) * 21)) {
                        pageIndex++;
                    }
                    overlaySprite = null;
                    break;
                }
                if (KeyInput.matchesPressed(1)) {
                    // A row is 8 slots wide. Moving up from the first row (cursor below 8) leaves
                    // the grid and returns focus to the tabs.
                    if (cursorIndex2 < 8) {
                        hasSelection = 0;
                        cursorIndex2 = -1;
                    } else if ((cursorIndex2 -= 8) < pageIndex * 21 && pageIndex > 0) {
                        pageIndex--;
                    }
                    overlaySprite = null;
                    break;
                }
                if (KeyInput.matchesPressed(2)) {
                    // Moving down adds 8. This is allowed when the list reaches at least the first
                    // slot of the next page, or when the cursor is within the first 16 slots of
                    // its page. For example, a cursor at 10 moves to 18.
                    if (((cursorIndex2 / 21) + 1) * 21 + 1 <= gridCoords[categoryIndex].length || (cursorIndex2 % 21 < 16)) {
                        cursorIndex2 += 8;
                    }
                    if (cursorIndex2 >= ((pageIndex + 1) * 21) && pageIndex < pageCount2) {
                        pageIndex++;
                    }
                    overlaySprite = null;
                    break;
                }
                if (KeyInput.matchesPressed(327680)) {
                    // The dialog opens only on a real entry with a loaded item. The quantity
                    // (frameSpeed) always starts at 1.
                    if (cursorIndex2 < gridCoords[categoryIndex].length && overlaySprite != null) {
                        hasSelection = 2;
                        frameSpeed = 1;
                    }
                    break;
                }
                if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    hasSelection = 0;
                    cursorIndex2 = -1;
                    pageIndex = 0;
                    overlaySprite = null;
                }
                break;
            }
            case 2: {
                if (KeyInput.matchesPressed(327680)) {
                    switch (action) {
                        case 0: {
                            // Unit price is the level requirement scaled by cooldown as a
                            // percentage, with integer division. For example, 200 * 80 / 100 =
                            // 160, so a quantity of 3 costs 480.
                            int price = overlaySprite.getLevelRequirement() * cooldown / 100;
                            if (CGame.gold >= (frameSpeed * price)) {
                                // Each purchased unit is added separately. Consumables get a fresh
                                // Item built from property 1, while equipment reuses the
                                // highlighted item.
                                for (int i = 0; i < frameSpeed; i++) {
                                    if (categoryIndex != 0) {
                                        CGame.heroes[0].addEquipment(overlaySprite, false, null);
                                    } else {
                                        Item newItem = Item.create((short) 0,
                                                overlaySprite.properties[1], null);
                                        CGame.heroes[0].addConsumable(newItem, false, null);
                                    }
                                }
                                overlaySprite = null;
                                // Gold is taken once, after the loop, for the full quantity.
                                CGame.heroes[0].addGold(-price * frameSpeed);
                                messageText = new StringBuffer().append(actionLabels[action])
                                        .append("Success!").toString();
                                showMessage = true;
                                hasSelection = 1;
                                break;
                            } else {
                                messageText = "Not enough gold.";
                                showMessage = true;
                            }
                            break;
                        }
                        case 1: {
                            // Items whose level requirement is 0 cannot be sold. This case returns
                            // to the grid through the labelled break.
                            if (overlaySprite.getLevelRequirement() == 0) {
                                showMessage = true;
                                messageText = "You can't sell this item.";
                                hasSelection = 1;
                                break menu;
                            }
                            // Property 2 is the held count, and it must cover the chosen quantity.
                            if (overlaySprite.properties[2] >= frameSpeed) {
                                if (categoryIndex != 0) {
                                    boolean item = CGame.heroes[0].removeEquipment(overlaySprite, frameSpeed);
                                    // A failed removal counts as "equipped" only when flag 6 is 1.
                                    // The same flag draws the equipped icon in the grid.
                                    if (!item && overlaySprite.properties[6] == 1) {
                                        showMessage = true;
                                        messageText = "Equipped items cannot be sold.";
                                        hasSelection = 1;
                                        break menu;
                                    }
                                } else {
                                    CGame.heroes[0].removeConsumables(overlaySprite, frameSpeed);
                                }
                                // The sale pays a quarter of the total, and the shift is applied
                                // after the multiply. For example, 10 * 3 = 30, and 30 >> 2 = 7.
                                CGame.heroes[0].addGold(overlaySprite.getLevelRequirement() * frameSpeed >> 2);
                                messageText = new StringBuffer().append(actionLabels[action])
                                        .append("Success!").toString();
                                showMessage = true;
                                hasSelection = 1;
                                overlaySprite = null;
                            } else {
                                messageText = "Sorry, Not enough.";
                                hasSelection = 1;
                                overlaySprite = null;
                                showMessage = true;
                            }
                            break;
                        }
                        case 2: {
                            if (overlaySprite.properties[2] >= frameSpeed) {
                                if (categoryIndex != 0) {
                                    boolean i = CGame.heroes[0].removeEquipment(overlaySprite, frameSpeed);
                                    if (!i) {
                                        showMessage = true;
                                        messageText = "Equipped items cannot be deposited.";
                                        hasSelection = 1;
                                        overlaySprite = null;
                                        break menu;
                                    }
                                    // Equipment moves into storage as the same object. Consumables
                                    // are rebuilt from property 1 and stacked by quantity.
                                    MainMenu.storeItem(overlaySprite);
                                } else {
                                    CGame.heroes[0].removeConsumables(overlaySprite, frameSpeed);
                                    MainMenu.stackItem(Item.create((short) 0,
                                            overlaySprite.properties[1], null), frameSpeed);
                                }
                                messageText = new StringBuffer().append(actionLabels[action])
                                        .append("Success!").toString();
                                showMessage = true;
                                hasSelection = 1;
                                overlaySprite = null;
                            } else {
                                messageText = "Sorry, you don't have enough of this item.";
                                showMessage = true;
                            }
                            break;
                        }
                        case 3: {
                            if (overlaySprite.properties[2] >= frameSpeed) {
                                if (categoryIndex == 0) {
                                    // Withdrawing a consumable lowers the stored count. The
                                    // storage key is removed once the count reaches 0 or below.
                                    overlaySprite.properties[2] -= frameSpeed;
                                    if (overlaySprite.properties[2] <= 0) {
                                        MainMenu.stackedItems.remove(String.valueOf(overlaySprite.getKey()));
                                    }
                                    Item newItem = Item.create((short) 0,
                                            overlaySprite.properties[1], null);
                                    for (int i = 0; i < frameSpeed; i++) {
                                        CGame.heroes[0].addConsumable(newItem, false, null);
                                    }
                                } else {
                                    MainMenu.itemsById.remove(String.valueOf(overlaySprite.getKey()));
                                    CGame.heroes[0].addEquipment(overlaySprite, false, null);
                                }
                                messageText = new StringBuffer().append(actionLabels[action])
                                        .append("Success!").toString();
                                showMessage = true;
                                hasSelection = 1;
                                overlaySprite = null;
                            }
                            break;
                        }
                    }
                    // Runs after every confirm in this dialog, whether or not the transaction
                    // happened, so the grid reflects the inventories again.
                    loadGiftLists();
                } else if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    hasSelection = 1;
                } else if (categoryIndex == 0 && KeyInput.matchesPressed(4)) {
                    // The quantity never drops below 1. Quantity can only be adjusted in category
                    // 0, so equipment always moves one at a time.
                    frameSpeed = frameSpeed > 1 ? --frameSpeed : frameSpeed;
                } else if (categoryIndex == 0 && KeyInput.matchesPressed(8)) {
                    // Buying has no upper limit; other actions are capped by the held count
                    if (action == 0) {
                        ++frameSpeed;
                    } else {
                        short maxCount = overlaySprite.properties[2];
                        frameSpeed = frameSpeed < maxCount ? ++frameSpeed : frameSpeed;
                    }
                }
                break;
            }
            case 3: {
                if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    hasSelection = 0;
                }
                break;
            }
        }
    }

    /**
     * Draws the shop page, the gold total, the tabs, the current page of the grid, the detail
     * label, any dialog, and the mode banner.
     */
    private static void renderMenu(Graphics graphics) {
        paintPage(graphics, 15);
        ButtonArea.drawNumber(graphics, CGame.gold, 15, 41, true, 0);
        if (categoryIndex != -1) {
            UiManager.drawCounter(graphics, 15, categoryIndex + 9);
            if (cursorIndex2 != -1) {
                UiManager.drawCounter(graphics, 15, (cursorIndex2 % 21) + 15);

                // The price line uses the same formulas as the transactions: the buy price for
                // action 0 and a quarter of the level requirement for action 1. Other actions show
                // 0.
                if (cursorIndex2 < gridCoords[categoryIndex].length && overlaySprite != null) {
                    int amount = 0;
                    switch (action) {
                        case 0: {
                            amount = overlaySprite.getLevelRequirement() * cooldown / 100;
                            break;
                        }
                        case 1: {
                            amount = overlaySprite.getLevelRequirement() >> 2;
                            break;
                        }
                    }
                    ButtonArea.drawNumber(graphics, amount, 15, 39, true, 0);
                    if (action == 0) {
                        if (cursorRow == 8) {
                            UiManager.drawLabel(graphics, overlaySprite.getName(), 15, 40, 20, 62203, -1, 0);
                        }
                    }
                }
            }
            // 21 slots per page
            pageCount2 = gridCoords[categoryIndex].length % 21 == 0 ? gridCoords[categoryIndex].length / 21
                    : (gridCoords[categoryIndex].length / 21) + 1;
            if (pageCount2 > 1) {
                ButtonArea.drawPageIndicator(graphics, 15, 43, pageIndex, pageCount2);
            }
            // Only the slots of the current page are drawn, from pageIndex * 21 up to the end of
            // the list or of that page.
            for (int i = pageIndex * 21; i < gridCoords[categoryIndex].length && i < (pageIndex + 1) * 21; i++) {
                short tile;
                Item sprite = null;
                // In buy mode the icon tile comes from the static GameData tables. The other modes
                // read the live item, which also supplies the quality tile and the flags.
                if (action == 0) {
                    tile = categoryIndex == 0 ? GameData.spriteRects[gridCoords[categoryIndex][i]][0]
                            : GameData.skillStats[gridCoords[categoryIndex][i]][0];
                } else {
                    tile = -1;
                    if (action == 3) {
                        sprite = ((Item) (categoryIndex == 0 ? MainMenu.stackedItems
                                .get(new StringBuffer().append("").append(gridCoords[categoryIndex][i]).toString())
                                : MainMenu.itemsById
                                .get(new StringBuffer().append("").append(gridCoords[categoryIndex][i]).toString())));
                    } else if (action == 1 || action == 2) {
                        sprite = ((Item) (categoryIndex == 0 ? CGame.heroes[0].consumables
                                .get(new StringBuffer().append("").append(gridCoords[categoryIndex][i]).toString())
                                : CGame.heroes[0].equipment
                                .get(new StringBuffer().append("").append(gridCoords[categoryIndex][i]).toString())));
                    }
                }
                if (sprite != null) {
                    tile = sprite.getQuality();
                    int j = (i % 21) + 15;

                    // Property 12 picks a tinted background. Flag 13 overrides it with its own
                    // color.
                    switch (sprite.properties[12]) {
                        case 1: {
                            graphics.setColor(3248705);
                            break;
                        }
                        case 2: {
                            graphics.setColor(3057625);
                            break;
                        }
                        case 3: {
                            graphics.setColor(16696880);
                            break;
                        }
                    }
                    if (sprite.properties[13] == 1) {
                        graphics.setColor(8604854);
                    }
                    // The slot is filled only when some tint was chosen, inset by 3 pixels on each
                    // side.
                    if (sprite.properties[12] != 0 || sprite.properties[13] == 1) {
                        short[] rect = UiManager.getRect(15, j);
                        graphics.fillRect(rect[0] - UiManager.scrollX + 3, rect[1] - UiManager.scrollY + 3,
                                rect[2] - 6, rect[3] - 6);
                    }
                    ButtonArea.drawIcon(graphics, 15, j, tile);
                    if (categoryIndex == 0) {
                        // Only consumables show their held count on the slot.
                        ButtonArea.drawSlotText(graphics,
                                (new StringBuffer().append(sprite.properties[2]).append("")).toString(), 15,
                                j, 0);
                    }
                    if (sprite.properties[6] == 1) {
                        short[] rect = UiManager.getRect(15, j);
                        // Anchor 40 places the equipped icon by its bottom-right corner at the
                        // slot's corner.
                        graphics.drawImage(CGame.equippedIcon,
                                rect[0] + rect[2] - UiManager.scrollX,
                                rect[1] + rect[3] - UiManager.scrollY, 40);
                    }
                } else {
                    ButtonArea.drawIcon(graphics, 15, (i % 21) + 15, tile);
                }
            }

            // The detail text uses the same tint rules as the slots, and falls back to the default
            // color for unknown values of property 12.
            if (overlaySprite != null) {
                int color;
                switch (overlaySprite.properties[12]) {
                    case 0: {
                        graphics.setColor(62203);
                        color = 62203;
                        break;
                    }
                    case 1: {
                        graphics.setColor(3248705);
                        color = 3248705;
                        break;
                    }
                    case 2: {
                        graphics.setColor(3057625);
                        color = 3057625;
                        break;
                    }
                    case 3: {
                        graphics.setColor(16696880);
                        color = 16696880;
                        break;
                    }
                    default: {
                        color = 62203;
                        break;
                    }
                }
                if (overlaySprite.properties[13] == 1) {
                    graphics.setColor(8604854);
                    color = 8604854;
                }
                UiManager.drawLabel(
                        graphics,
                        new StringBuffer()
                        .append(categoryIndex != 0 ? new StringBuffer().append(overlaySprite.getName())
                        .append("&").toString() : "")
                        .append(overlaySprite.getFullDescription(true)).toString(), 15, 40, 20, color, 0, 0);
            }

            // The cursor is drawn on the tab at level 0 and on the grid slot at level 1. No cursor
            // is drawn at the dialog levels.
            if (hasSelection == 0) {
                ButtonArea.drawCursor(graphics, 15, categoryIndex + 9);
            } else if (hasSelection == 1) {
                ButtonArea.drawCursor(graphics, 15, (cursorIndex2 % 21) + 15);
            }

            if (action == 0) {
                graphics.drawImage(MainMenu.buyImage, 67, 75, 0);
            } else if (action == 1) {
                graphics.drawImage(MainMenu.sellImage, 67, 75, 0);
            } else if (action == 2) {
                graphics.drawImage(MainMenu.saveImage, 67, 75, 0);
            } else if (action == 3) {
                graphics.drawImage(MainMenu.pickImage, 67, 75, 0);
            }
        }

        switch (hasSelection) {
            case 2: {
                // Equipment gets a plain yes/no prompt. Consumables get page 16 with the action,
                // name, quantity and quantity times unit amount.
                if (categoryIndex != 0) {
                    paintPage(graphics, 28);
                    UiManager.drawLabel(graphics,
                            new StringBuffer().append("Are you sure?")
                            .append(actionLabels[action])
                            .append("this item?").toString(), 28, 4, 17, 62203,
                            -1, 0);
                } else {
                    // The unit amount matches the transaction price for buy and sell. Deposit and
                    // withdraw show the raw level requirement.
                    int m = action == 0 ? (overlaySprite.getLevelRequirement() * cooldown / 100)
                            : (action == 1 ? overlaySprite.getLevelRequirement() >> 2
                            : overlaySprite.getLevelRequirement());
                    paintPage(graphics, 16);
                    UiManager.drawLabel(graphics, actionLabels[action], 16, 4, 17, 62203, -1, 0);
                    UiManager.drawLabel(graphics, overlaySprite.getName(), 16, 5, 17, 62203, -1, 0);
                    UiManager.drawLabel(graphics,
                            new StringBuffer().append("").append(frameSpeed).toString(), 16, 6, 17,
                            62203, -1, 0);
                    UiManager.drawLabel(graphics,
                            new StringBuffer().append("").append(frameSpeed * m).toString(), 16, 7, 17,
                            62203, -1, 0);
                }
                break;
            }
            case 3: {
                paintPage(graphics, 28);
                UiManager.drawLabel(graphics, null, 28, 4, 17, 62203, -1, 0);
                break;
            }
        }
        if (showMessage) {
            ButtonArea.drawMessage(graphics, messageText);
        }
        // The tooltip page and variant depend on the mode: 24 for storage actions and 23 for buy
        // and sell.
        if (action == 3 || action == 2) {
            paintTooltip(graphics, 24, (action == 2) ? 2 : 3, 15, 42);
        } else {
            paintTooltip(graphics, 23, (action == 0) ? 2 : 3, 15, 42);
        }
    }


    /**
     * Per-frame handler for the reward screen. The colIndex field holds its step.
     */
    private static void updateTransaction() {
        switch (colIndex) {
            case 1: {
                // Confirming is accepted only once animating is set. It then resets the scene step
                // and switches to state 4.
                if (animating && KeyInput.matchesPressed(327680)) {
                    CGame.scene.step = 0;
                    CGame.setState((byte) 4);
                }
                break;
            }
            case 4: {
                // Reward choice: gold or item
                if (KeyInput.matchesPressed(4) || KeyInput.matchesPressed(8)) {
                    // Left or right toggles the choice between 0 (gold) and 1 (item).
                    blinkFrame = (byte) (++blinkFrame % 2);
                } else if (KeyInput.matchesPressed(327680)) {
                    if (blinkFrame == 0) {
                        messageText = new StringBuffer().append("You have received").append(goldReward)
                                .append("Gold").toString();
                        CGame.heroes[0].addGold(goldReward);
                        showMessage = true;
                    } else if (cursorY != -1) {
                        cachedIcon = Item.create((short) 0, cursorY, null);
                        CGame.heroes[0].addConsumable(cachedIcon, true, null);
                    } else if (equipId != -1) {
                        cachedIcon = Item.create((short) 1, equipId, new int[]{0, 0, 0});
                        CGame.heroes[0].addEquipment(cachedIcon, false, null);
                    }
                    // Moves to step 5 whichever reward was chosen, so confirming cannot grant the
                    // reward twice.
                    colIndex = 5;
                }
                break;
            }
            case 5: {
                // While the gold message is shown, any new key closes it and leaves the screen.
                // This waits until the message reports that it is ready.
                if (showMessage && ButtonArea.messageReady) {
                    if (KeyInput.hasNewPress()) {
                        showMessage = false;
                        ButtonArea.clearMessage();
                        messageText = "";
                        CGame.scene.step = 0;
                        CGame.setState(CGame.previousState);
                    }
                    break;
                }
                // With no message showing, only the confirm key leaves the screen.
                if (KeyInput.matchesPressed(327680)) {
                    CGame.scene.step = 0;
                    CGame.setState(CGame.previousState);
                }
                break;
            }
        }
    }

    /**
     * Draws page 24 when mode is 1 and page 23 otherwise, with the counter offset by 2 from
     * hotkeyIndex, and any pending message.
     */
    private static void renderHeader(Graphics graphics) {
        paintPage(graphics, mode == 1 ? 24 : 23);
        UiManager.drawCounter(graphics, mode == 1 ? 24 : 23, hotkeyIndex + 2);
        if (showMessage) {
            ButtonArea.drawMessage(graphics, messageText);
        }
    }

}
