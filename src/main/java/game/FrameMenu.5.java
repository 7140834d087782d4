package game;

import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class FrameMenu {
    private static boolean showMessage;
    public static byte menuState;
    private static ListItem listItem;
    public static short frameCounter;
    public static byte[] hashCodes;
    private static Item[] itemSlots;
    private static String[] partnerNames;
    private static Item previewItem;
    private static Image background;
    private static short[] savedStats;
    public static byte cursorA;
    public static short frameTimer;
    private static String[] pageTexts;
    private static short[] pieceTiles;
    public static byte mode;
    private static Item selectedItem;
    public static int pageCount;
    private static Item heldItem;
    public static byte cursorC;
    public static int pageIndex;
    private static Item frameSprite;
    private static short counter;
    private static short counter2;
    private static byte confirmStep;
    private static int childCount;
    private static int giftSlot;
    private static byte companionMode;
    private static byte cursorB;
    private static byte action;
    private static byte hotkeyIndex;
    private static byte questionIndex;
    private static byte itemPhase;
    private static int activationFrame;
    private static byte focusState;
    private static byte cardType;
    private static byte skillPhase;
    private static byte skillAction;
    private static byte skillMenuState;
    private static boolean scrollingBack;
    public static boolean partnerActive = false;
    public static Mercenary partner = null;
    public static boolean[] unlockedIcons = {false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false};
    static byte partnerCursor = 0;
    private static short[] iconIds = {21, 22, 19, 26, 23, 27, 17, 15, 22, 30, 16, 67, 67, 19, 70, 19, 17, 31, 18, 28, 23,
            67, 29, 28, 25, 30, 31, 32};
    private static boolean iconsLoaded = false;
    private static boolean resourcesLoaded = false;
    private static short bonusTick = 0;
    private static boolean popupA = false;
    private static boolean isGrade7 = false;
    public static boolean[] classUnlocked = {true, false};
    public static int shopCursor = 0;
    private static byte giftPhase = 0;
    private static byte[] giftSlots = {4, 5, 3, 2, 8, -1};
    private static String dialogText = null;
    private static boolean keyHeld;
    private static boolean recallConfirm;
    private static boolean usedGift;
    private static Companion companion;
    private static final String[] labels;
    private static short[][] tileGroups;
    public static byte pageCursor;
    private static int focusIndex;
    public static Image coinImage;
    private static short[] scrollOffsets;
    private static int equipId;
    private static int activeTab;
    private static int dragIndex;
    private static int anchorIndex;
    private static int[][] categoryItemCounts;
    private static boolean hasExtraA;
    private static boolean boxStoneRequested;
    private static boolean inQuest;
    static boolean hasExtraC;
    private static boolean equipPending;
    private static boolean canBuy;
    private static boolean canSell;
    private static boolean hasExtraB;
    static boolean boxStoneFlag;
    private static boolean optionFlag;
    private static byte skillIndex;
    private static byte skillOption;
    private static byte hotkeySlot;
    private static String messageText;
    public static Vector cartItems;
    private static byte choiceBit;
    private static boolean bonusClaimed;
    private static boolean bonusFailed;
    public static int screen;
    public static int coins;

    // Key codes: 131072 is back, 327680 is confirm.
    public static void processInput() {
        // The label lets the companion-cycling loop further down leave the whole screen switch at
        // once when it runs out of companions.
        dispatch: switch (screen) {
            case 0:
                setFrame(1);
                break;
            case 1:
                // While a message is up, checkDismiss consumes the input, so none of the screen's
                // own keys act until it is closed.
                if (!checkDismiss()) {
                    if (!KeyInput.matchesPressed(4) && !KeyInput.matchesPressed(32)) {
                        if (!KeyInput.matchesPressed(8) && !KeyInput.matchesPressed(128)) {
                            if (KeyInput.matchesPressed(131072)) {
                                // Back while an equip or removal preview is pending undoes that
                                // change on the player before leaving the preview.
                                if (canBuy) {
                                    CGame.players[0].cancelEquip(selectedItem);
                                    // A pending slot of -1 means no slot needs restoring. It is
                                    // reset to -1 afterwards so the restore cannot run twice.
                                    if (CGame.players[0].pendingSlot != -1) {
                                        CGame.players[0].restoreSlot(CGame.players[0].pendingSlot);
                                        CGame.players[0].pendingSlot = -1;
                                    }
                                }
                                if (canSell) {
                                    CGame.players[0].cancelRemove(heldItem);
                                }
                                // With no preview pending, back leaves the menu. It returns to
                                // state 8 only when the menu was opened from there, and to state 4
                                // otherwise.
                                if (!canBuy && !canSell) {
                                    KeyInput.reset();
                                    if (CGame.lastState == 19) {
                                        CGame.setState((byte) 4);
                                        break;
                                    }
                                    if (CGame.lastState == 8) {
                                        CGame.setState(CGame.lastState);
                                        break;
                                    }
                                    CGame.setState((byte) 4);
                                    break;
                                }
                                // Going back from a removal preview also drops the item option
                                // card, so the item screen reopens on its plain list.
                                if (canSell) {
                                    cardType = 0;
                                }
                                setFrame(2);
                                canBuy = false;
                                canSell = false;
                                break;
                            }
                            // Confirm either commits a pending equip or removal, or spends a point
                            // on the focused stat. Spending requires that no preview is pending.
                            if (KeyInput.matchesPressed(327680)) {
                                if (canBuy) {
                                    setFrame(2);
                                    showMessage = true;
                                    focusState = 1;
                                    equipId = stateOf(selectedItem);
                                    canBuy = false;
                                    break;
                                }
                                if (canSell) {
                                    selectedItem = heldItem;
                                    heldItem = null;
                                    setFrame(2);
                                    messageText = "Successfully Removed!";
                                    showMessage = true;
                                    focusState = 1;
                                    equipId = stateOf(selectedItem);
                                    canSell = false;
                                    break;
                                }
                                if (focusIndex != -1) {
                                    // stats[38] holds the unspent points. Refusing at zero keeps
                                    // it from going negative.
                                    if (CGame.players[0].stats[38] == 0) {
                                        messageText = "Not enough points!";
                                        showMessage = true;
                                        break;
                                    }
                                    CGame.players[0].stats[38]--;
                                    // focusIndex runs 0 to 3, so the spent point is counted in
                                    // stats[34] to stats[37].
                                    CGame.players[0].stats[focusIndex + 34]++;
                                    switch (focusIndex) {
                                        case 0:
                                            CGame.players[0].stats[6]++;
                                            break;

                                        case 1:
                                            // Derived bonuses come in steps. For focus 1, stats[7]
                                            // rises on every 2nd point and stats[39] on every 4th.
                                            // On the 4th point both rise. Focus 3 raises stats[8]
                                            // only on every 5th point.
                                            if (CGame.players[0].stats[focusIndex + 34] % 2 == 0) {
                                                CGame.players[0].stats[7]++;
                                            }
                                            if (CGame.players[0].stats[focusIndex + 34] % 4 == 0) {
                                                CGame.players[0].stats[39]++;
                                            }
                                            break;

                                        case 2:
                                            CGame.players[0].stats[3] += 5;
                                            CGame.players[0].stats[5] += 5;
                                            break;

                                        case 3:
                                            if (CGame.players[0].stats[focusIndex + 34] % 5 == 0) {
                                                CGame.players[0].stats[8]++;
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            // Down moves the focus from 0 to 3 and wraps back to 0. Up stops at
                            // -1, which removes the focus from the stat list.
                            if (KeyInput.matchesPressed(2)) {
                                if (!canBuy && !canSell) {
                                    if (focusIndex == 3) {
                                        focusIndex = 0;
                                        break;
                                    }
                                    focusIndex++;
                                }
                                break;
                            }
                            if (KeyInput.matchesPressed(1) && !canBuy && !canSell && focusIndex != -1) {
                                if (focusIndex == 0) {
                                    focusIndex = -1;
                                    break;
                                }
                                focusIndex--;
                            }
                            break;
                        }
                        // Left and right change screens only when no preview is pending, so a
                        // preview cannot be left half applied.
                        if (!canBuy && !canSell) {
                            setFrame(2);
                        }
                        break;
                    }
                    if (!canBuy && !canSell) {
                        setFrame(7);
                    }
                }
                break;

            case 2:
                // The upgrade prompt and the level and box-stone prompts are modal. They are
                // handled before, and instead of, the normal item navigation.
                if (!hasExtraA && !boxStoneRequested) {
                    if (hasExtraC) {
                        if (KeyInput.matchesPressed(327680)) {
                            if (hasExtraC) {
                                // An upgrade count of 0 marks the material as missing. Otherwise
                                // one unit of the upgrade material is spent, and equipPending
                                // makes the next forge roll the item's stats.
                                if (selectedItem.getUpgradeCount() == 0) {
                                    inQuest = true;
                                } else {
                                    CGame.players[0].useMaterial(selectedItem.getUpgradeMaterial().getItemId(), 1);
                                    hasExtraC = false;
                                    inQuest = false;
                                    equipPending = true;
                                }
                            }
                            if (inQuest) {
                                showMessage = true;
                                messageText = "not Enough Quintessence Stone";
                            }
                        }
                        if (KeyInput.matchesPressed(131072)) {
                            KeyInput.reset();
                            hasExtraB = false;
                            hasExtraC = false;
                        }
                        break;
                    }
                    if (!checkDismiss()) {
                        // Switching screens is blocked while an item's option card is open
                        // (focusState 2).
                        if (focusState != 2 && KeyInput.matchesPressed(32)) {
                            resetSelection();
                            setFrame(1);
                            break;
                        }
                        if (focusState != 2 && KeyInput.matchesPressed(128)) {
                            resetSelection();
                            setFrame(4);
                            break;
                        }
                        // itemPhase 0 is the tab header and itemPhase 1 is the tab contents. Right
                        // or confirm enters the contents, on tab 0 for confirm and on the last tab
                        // for right.
                        switch (itemPhase) {
                            case 0:
                                if (KeyInput.matchesPressed(2)) {
                                    itemPhase = 1;
                                    if (activeTab == -1) {
                                        activeTab = 0;
                                    }
                                    break;
                                }
                                if (KeyInput.matchesPressed(327680)) {
                                    itemPhase = 1;
                                    activeTab = 0;
                                    break;
                                }
                                if (KeyInput.matchesPressed(131072)) {
                                    KeyInput.reset();
                                    if (CGame.lastState == 8) {
                                        CGame.setState(CGame.lastState);
                                        break;
                                    }
                                    CGame.setState((byte) 4);
                                    break;
                                }
                                if (!KeyInput.matchesPressed(4) && !KeyInput.matchesPressed(32)) {
                                    if (!KeyInput.matchesPressed(8) && !KeyInput.matchesPressed(128)) {
                                        break;
                                    }
                                    setFrame(4);
                                    break;
                                }
                                setFrame(1);
                                break;

                            case 1:
                                equipId = -1;
                                // focusState 0 is the tab strip, 1 is the item grid and 2 is the
                                // option card of the chosen item.
                                switch (focusState) {
                                    case 0:
                                        if (!KeyInput.matchesPressed(4) && !KeyInput.matchesPressed(2048)) {
                                            if (!KeyInput.matchesPressed(8) && !KeyInput.matchesPressed(8192)) {
                                                if (!KeyInput.matchesPressed(327680) && !KeyInput.matchesPressed(2)) {
                                                    if (!KeyInput.matchesPressed(1) && !KeyInput.matchesPressed(131072)) {
                                                        break;
                                                    }
                                                    KeyInput.reset();
                                                    itemPhase = 0;
                                                    break;
                                                }
                                                focusState = 1;
                                                pageIndex = 0;
                                                dragIndex = 0;
                                                break;
                                            }
                                            // moving right past the last tab wraps to the first
                                            activeTab = (activeTab < 3 ? activeTab + 1 : 0);
                                            break;
                                        }
                                        // Moving left from the first tab wraps to the last, so the
                                        // four tabs 0 to 3 form a ring.
                                        activeTab = (activeTab > 0 ? activeTab - 1 : 3);
                                        break;

                                    case 1:
                                        cardType = 0;
                                        if (KeyInput.matchesPressed(4)) {
                                            // The grid holds 20 cells per page. Crossing below the
                                            // first cell of a page flips back one page. For
                                            // example, going from index 20 to 19 moves from page 1
                                            // to page 0.
                                            dragIndex = (dragIndex > 0 ? --dragIndex : dragIndex);

                                            if (dragIndex < pageIndex * 20 && pageIndex > 0) {
                                                pageIndex--;
                                            }
                                        } else if (KeyInput.matchesPressed(8)) {
                                            // Tab 1 shows the entries of categories 1 and 4
                                            // together, so its length is the sum of both. Every
                                            // other tab uses its own category.
                                            int invCount = activeTab == 1
                                                    ? categoryItemCounts[1].length + categoryItemCounts[4].length
                                                    : categoryItemCounts[activeTab].length;
                                            // Index moves forward unless it is already past the
                                            // last item and in the last cell of a page, which
                                            // keeps it from running into an empty page.
                                            dragIndex = ((dragIndex >= invCount - 1) && dragIndex % 20 == 19)
                                                    ? dragIndex : ++dragIndex;

                                            // Reaching index 20 times (page + 1) flips to the next
                                            // page. For example, index 20 opens page 1.
                                            if (dragIndex >= (pageIndex + 1) * 20) {
                                                pageIndex++;
                                            }
                                        } else if (KeyInput.matchesPressed(1)) {
                                            // Up in the first row leaves the grid for the tab
                                            // strip. Otherwise it moves back one row of 10 and
                                            // flips the page if it crosses the page start.
                                            if (dragIndex < 10) {
                                                focusState = 0;
                                                dragIndex = -1;
                                            } else {
                                                dragIndex -= 10;
                                                if (dragIndex < pageIndex * 20 && pageIndex > 0) {
                                                    pageIndex--;
                                                }
                                            }
                                        } else if (KeyInput.matchesPressed(2)) {
                                            int agg = activeTab == 1
                                                    ? categoryItemCounts[1].length + categoryItemCounts[4].length
                                                    : categoryItemCounts[activeTab].length;

                                            // Down advances 5 cells in the upper part of a page,
                                            // or anywhere when a further page exists, and flips
                                            // the page on overflow.
                                            if (dragIndex % 20 < 5 || (pageIndex + 1) * 20 < agg) {
                                                dragIndex += 5;
                                            }
                                            if (dragIndex >= (pageIndex + 1) * 20) {
                                                pageIndex++;
                                            }
                                        } else if (KeyInput.matchesPressed(327680)) {
                                            int tab = activeTab == 1
                                                    ? categoryItemCounts[1].length + categoryItemCounts[4].length
                                                    : categoryItemCounts[activeTab].length;

                                            // Only tabs 0 and 1 open an option card, and only on a
                                            // cell that holds an item.
                                            if (activeTab != 2 && activeTab != 3 && dragIndex < tab) {
                                                focusState = 2;
                                                cardType = 0;
                                                anchorIndex = 0;
                                            }
                                        } else if (KeyInput.matchesPressed(131072)) {
                                            KeyInput.reset();
                                            focusState = 0;
                                            dragIndex = -1;
                                            pageIndex = 0;
                                        }

                                        // equipId is set only for items whose attributes[6] is 1,
                                        // and reset to -1 for all others.
                                        if (selectedItem != null) {
                                            if (selectedItem.attributes[6] == 1) {
                                                equipId = stateOf(selectedItem);
                                            } else {
                                                equipId = -1;
                                            }
                                        }
                                        break;

                                    case 2:
                                        {
                                            int optCount;
                                            // Materials (category 0) and items with attributes[6]
                                            // of 1 have 3 options. Other gear has 4.
                                            if (selectedItem.getCategory() == 0) {
                                                optCount = 3;
                                            } else if (selectedItem.attributes[6] == 1) {
                                                optCount = 3;
                                            } else {
                                                optCount = 4;
                                            }
                                            switch (cardType) {
                                                case 0:
                                                    if (KeyInput.matchesPressed(1)) {
                                                        // The option cursor wraps. With 3 options, moving up
                                                        // from 0 lands on 2, and moving down from 2 lands on
                                                        // 0.
                                                        anchorIndex = (--anchorIndex != -1 ? anchorIndex : --optCount);
                                                        break;
                                                    }
                                                    if (KeyInput.matchesPressed(2)) {
                                                        anchorIndex = (++anchorIndex != optCount ? anchorIndex : 0);
                                                        break;
                                                    }
                                                    if (KeyInput.matchesPressed(131072)) {
                                                        optionFlag = false;
                                                        KeyInput.reset();
                                                        focusState = 1;
                                                        anchorIndex = -1;
                                                        break;
                                                    }
                                                    if (KeyInput.matchesPressed(327680)) {
                                                        // The meaning of each option index depends on the
                                                        // tab and the item kind. The same anchorIndex leads
                                                        // to a different card in each branch below.
                                                        if (activeTab == 0) {
                                                            switch (anchorIndex) {
                                                                case 0:
                                                                    cardType = 2;
                                                                    break;
                                                                case 1:
                                                                    messageText = ItemTexts.descriptions[CGame.players[0].descriptionIndex(selectedItem)];
                                                                    showMessage = true;
                                                                    buildIdGroups();
                                                                    itemPhase = 1;
                                                                    focusState = 1;
                                                                    break;
                                                                case 2:
                                                                    cardType = 4;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            break;
                                                        }
                                                        if (activeTab == 1) {
                                                            // Category-0 grade-2 items in tab 1 offer the
                                                            // upgrade path (cardType 3). It is gated by
                                                            // hasExtraC, which the modal prompt above then
                                                            // handles.
                                                            if (selectedItem.getCategory() == 0 && selectedItem.getGrade() == 2) {
                                                                switch (anchorIndex) {
                                                                    case 0:
                                                                        cardType = 2;
                                                                        break;
                                                                    case 1:
                                                                        cardType = 1;
                                                                        break;
                                                                    case 2:
                                                                        hasExtraC = true;
                                                                        cardType = 3;
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                break;
                                                            }
                                                            if (selectedItem.attributes[6] == 0) {
                                                                switch (anchorIndex) {
                                                                    case 0:
                                                                        cardType = 2;
                                                                        break;
                                                                    case 1:
                                                                        // checkEquip result 1 raises the level prompt and 2
                                                                        // shows a refusal. Any other result equips the item
                                                                        // at once, keeps the displaced item in heldItem and
                                                                        // opens the stat screen to preview it.
                                                                        switch (CGame.players[0].checkEquip(selectedItem)) {
                                                                            case 1:
                                                                                hasExtraA = true;
                                                                                break;
                                                                            case 2:
                                                                                showMessage = true;
                                                                                messageText = "This character can't equip this item.";
                                                                                break;
                                                                            default:
                                                                                heldItem = CGame.players[0].equip(selectedItem);
                                                                                canBuy = true;
                                                                                setFrame(1);
                                                                                break;
                                                                        }
                                                                        break;
                                                                    case 2:
                                                                        cardType = 1;
                                                                        break;
                                                                    case 3:
                                                                        cardType = 4;
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                break;
                                                            }
                                                            switch (anchorIndex) {
                                                                case 0:
                                                                    cardType = 2;
                                                                    break;
                                                                case 1:
                                                                    cardType = 5;
                                                                    break;
                                                                case 2:
                                                                    cardType = 1;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                    break;

                                                case 1:
                                                    if (KeyInput.matchesPressed(327680)) {
                                                        // A kind-5 item whose suit name matches suitNames[1]
                                                        // asks for a box stone through the modal prompt
                                                        // instead of just showing its name.
                                                        if (selectedItem.getKind() == 5) {
                                                            messageText = Item.suitNames[selectedItem.getSuit()];
                                                            if (messageText.equals(Item.suitNames[1])) {
                                                                boxStoneRequested = true;
                                                                break;
                                                            }
                                                            showMessage = true;
                                                            itemPhase = 1;
                                                            focusState = 1;
                                                            break;
                                                        }
                                                        messageText = Item.suitNames[selectedItem.getSuit()];
                                                        showMessage = true;
                                                        itemPhase = 1;
                                                        focusState = 1;
                                                        break;
                                                    }
                                                    if (KeyInput.matchesPressed(131072)) {
                                                        KeyInput.reset();
                                                        cardType = 0;
                                                    }
                                                    break;

                                                case 2:
                                                    {
                                                        int itemCount;
                                                        // The target list size depends on the tab. Tab 0
                                                        // counts items minus category 4, and other tabs
                                                        // count gear plus category 4.
                                                        if (activeTab == 0) {
                                                            itemCount = CGame.players[0].items.size() - categoryItemCounts[4].length;
                                                        } else {
                                                            itemCount = CGame.players[0].gear.size() + categoryItemCounts[4].length;
                                                        }

                                                        if (KeyInput.matchesPressed(4)) {
                                                            // The forge target wraps at both ends. For example,
                                                            // with 6 entries, moving left from 0 lands on 5.
                                                            dragIndex = (--dragIndex != -1 ? dragIndex : --itemCount);
                                                            break;
                                                        }
                                                        if (KeyInput.matchesPressed(8)) {
                                                            dragIndex = (++dragIndex == itemCount ? 0 : dragIndex);
                                                            break;
                                                        }
                                                        if (KeyInput.matchesPressed(131072)) {
                                                            KeyInput.reset();
                                                            cardType = 0;
                                                        }
                                                        break;
                                                    }

                                                case 3:
                                                    // confirm only once the gauge has filled up
                                                    if (activationFrame == CGame.gaugeImage.getWidth() && KeyInput.matchesPressed(327680)) {
                                                        activationFrame = 0;
                                                        // Gear takes its level from the material's numeric
                                                        // id before it is stored. Materials are added as a
                                                        // plain item.
                                                        if (frameSprite.getCategory() != 0) {
                                                            frameSprite.setLevel(Integer.parseInt(selectedItem.getId()));
                                                        }

                                                        if (frameSprite.getCategory() == 0) {
                                                            CGame.players[0].addItem(frameSprite, 1, false);
                                                        } else {
                                                            if (equipPending) {
                                                                Item.rollStats(frameSprite, new int[]{1000, 1000, 1000});
                                                                equipPending = false;
                                                            }
                                                            if (selectedItem.getId().equals("6") && selectedItem.getGrade() != 0) {
                                                                frameSprite.attributes[13] = 1;
                                                            }
                                                            CGame.players[0].addGear(frameSprite, false, null);
                                                        }
                                                        // The source material is consumed only after the
                                                        // result has been added. Then the category lists are
                                                        // rebuilt so the grid matches the new inventory.
                                                        CGame.players[0].removeItem(selectedItem, 1);

                                                        buildIdGroups();
                                                        itemPhase = 1;
                                                        focusState = 1;
                                                    }
                                                    break;

                                                case 4:
                                                    if (KeyInput.matchesPressed(327680)) {
                                                        if (selectedItem.getCategory() == 0) {
                                                            // Disposal goes through removeItem or removeGear
                                                            // according to category. A false result leaves the
                                                            // item and shows a refusal.
                                                            if (CGame.players[0].removeItem(selectedItem, 1)) {
                                                                focusState = 1;
                                                                selectedItem = null;
                                                            } else {
                                                                messageText = "You can't dispose of this item.";
                                                                showMessage = true;
                                                                focusState = 1;
                                                            }
                                                        } else if (CGame.players[0].removeGear(selectedItem, 1)) {
                                                            focusState = 1;
                                                            selectedItem = null;
                                                        } else {
                                                            messageText = "You can't dispose of this item.";
                                                            showMessage = true;
                                                            focusState = 1;
                                                        }
                                                        buildIdGroups();
                                                        itemPhase = 1;
                                                        break;
                                                    }
                                                    if (KeyInput.matchesPressed(131072)) {
                                                        KeyInput.reset();
                                                        focusState = 1;
                                                    }
                                                    break;

                                                case 5:
                                                    // This option starts a removal preview. It moves the
                                                    // item into heldItem and opens the stat screen,
                                                    // where confirm or back settles it.
                                                    canSell = true;
                                                    heldItem = selectedItem;
                                                    selectedItem = null;
                                                    setFrame(1);
                                                    break;

                                                default:
                                                    break;
                                            }
                                            break;
                                        }

                                    default:
                                        break;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    break;
                }
                // Confirm on the level prompt reports the maximum level when stats[0] is 60 or
                // more. Otherwise it closes the prompt with a level message.
                if (KeyInput.matchesPressed(327680)) {
                    hasExtraB = true;
                    if (hasExtraA) {
                        if (CGame.player.stats[0] >= 60 || CGame.player.stats[0] >= 120) {
                            showMessage = true;
                            messageText = "You are at the maximum level!";
                            boxStoneRequested = false;
                            break;
                        }
                        hasExtraA = false;
                        showMessage = true;
                        messageText = "The current level is not enough";
                    } else if (boxStoneRequested) {
                        boxStoneFlag = true;
                        showMessage = true;
                        messageText = "not Enough BoxStone";
                    }
                }
                // Back clears every modal flag together, so no prompt remains half open.
                if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    hasExtraB = false;
                    hasExtraA = false;
                    boxStoneRequested = false;
                    hasExtraC = false;
                }
                break;

            case 4:
                if (!checkDismiss()) {
                    // skillPhase 0 is the header, 1 is the skill grid and 2 is the learn prompt.
                    switch (skillPhase) {
                        case 0:
                            if (!KeyInput.matchesPressed(327680) && !KeyInput.matchesPressed(2)) {
                                if (KeyInput.matchesPressed(131072)) {
                                    KeyInput.reset();
                                    if (CGame.lastState == 19) {
                                        CGame.setState((byte) 4);
                                        break;
                                    }
                                    CGame.setState(CGame.lastState);
                                    break;
                                }
                                if (!KeyInput.matchesPressed(4) && !KeyInput.matchesPressed(32)) {
                                    if (!KeyInput.matchesPressed(8) && !KeyInput.matchesPressed(128)) {
                                        break;
                                    }
                                    setFrame(6);
                                    break;
                                }
                                setFrame(2);
                                break;
                            }
                            skillPhase = 1;
                            skillIndex = 0;
                            break;

                        case 1:
                            switch (skillAction) {
                                case 0:
                                    if (KeyInput.matchesPressed(32)) {
                                        setFrame(2);
                                        break;
                                    }
                                    if (KeyInput.matchesPressed(128)) {
                                        setFrame(5);
                                        break;
                                    }
                                    if (KeyInput.matchesPressed(327680)) {
                                        KeyInput.reset();
                                        // Confirm on an unlearned kind-0 skill with a level above
                                        // 0 opens the learn prompt. A maximum level of 0 marks an
                                        // empty cell.
                                        if (CGame.players[0].skills[skillIndex].kind() == 0
                                                && !CGame.players[0].skills[skillIndex].isLearned()
                                                && CGame.players[0].skills[skillIndex].maxLevel() > 0) {
                                            skillPhase = 2;
                                            break;
                                        }
                                        if (CGame.players[0].skills[skillIndex].maxLevel() <= 0) {
                                            messageText = "This skill doesn't exist!";
                                            showMessage = true;
                                            break;
                                        }
                                        skillAction = 1;
                                        skillMenuState = 0;
                                        skillOption = 0;
                                        break;
                                    }
                                    // the skill grid is 3 columns wide with 12 cells
                                    if (KeyInput.matchesPressed(1)) {
                                        // Up moves one row of 3. Leaving row 0 returns to the
                                        // header with no selection.
                                        if ((skillIndex -= 3) < 0) {
                                            skillPhase = 0;
                                            skillIndex = -1;
                                        }
                                        break;
                                    }
                                    if (KeyInput.matchesPressed(2)) {
                                        // Down and right are clamped to the last cell (11), and
                                        // left is clamped to cell 0. Only up leaves the grid.
                                        if ((skillIndex += 3) > 11) {
                                            skillIndex -= 3;
                                        }
                                        break;
                                    }
                                    if (KeyInput.matchesPressed(4)) {
                                        if (--skillIndex < 0) {
                                            skillIndex++;
                                        }
                                        break;
                                    }
                                    if (KeyInput.matchesPressed(8)) {
                                        if (++skillIndex > 11) {
                                            skillIndex--;
                                        }
                                        break;
                                    }
                                    if (KeyInput.matchesPressed(131072)) {
                                        KeyInput.reset();
                                        skillPhase = 0;
                                        skillIndex = -1;
                                    }
                                    break;

                                case 1:
                                    switch (skillMenuState) {
                                        case 0:
                                            if (KeyInput.matchesPressed(1)) {
                                                if (skillOption > 0) {
                                                    skillOption--;
                                                }
                                                break;
                                            }
                                            if (KeyInput.matchesPressed(2)) {
                                                if (skillOption < 2) {
                                                    skillOption++;
                                                }
                                                break;
                                            }
                                            if (KeyInput.matchesPressed(327680)) {
                                                switch (skillOption) {
                                                    case 0:
                                                        SkillView.offset = 0;
                                                        skillMenuState = 1;
                                                        break;
                                                    case 1:
                                                        messageText = SkillTexts.descriptions[CGame.players[0].skills[skillIndex].descriptionIndex()];
                                                        showMessage = true;
                                                        skillAction = 0;
                                                        break;
                                                    case 2:
                                                        skillMenuState = 2;
                                                        hotkeySlot = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            if (KeyInput.matchesPressed(131072)) {
                                                KeyInput.reset();
                                                skillAction = 0;
                                            }
                                            break;

                                        case 1:
                                            if (KeyInput.matchesPressed(4)) {
                                                // Browsing moves only onto neighbouring skills that
                                                // are already learned.
                                                if (skillIndex > 0 && CGame.players[0].skills[skillIndex - 1].isLearned()) {
                                                    skillIndex--;
                                                }
                                                break;
                                            }
                                            if (KeyInput.matchesPressed(8)) {
                                                if (skillIndex < 11 && CGame.players[0].skills[skillIndex + 1].isLearned()) {
                                                    skillIndex++;
                                                }
                                                break;
                                            }
                                            if (KeyInput.matchesPressed(131072)) {
                                                KeyInput.reset();
                                                skillMenuState = 0;
                                            }
                                            break;

                                        case 2:
                                            if (KeyInput.matchesPressed(1)) {
                                                if (hotkeySlot > 0) {
                                                    hotkeySlot--;
                                                }
                                                break;
                                            }
                                            if (KeyInput.matchesPressed(2)) {
                                                // Hotkey slots run 0 to 5.
                                                if (hotkeySlot < 5) {
                                                    hotkeySlot++;
                                                }
                                                break;
                                            }
                                            if (KeyInput.matchesPressed(131072)) {
                                                skillMenuState = 0;
                                                break;
                                            }
                                            if (KeyInput.matchesPressed(327680)) {
                                                CGame.players[0].skills[skillIndex].setHotkey(hotkeySlot);
                                                messageText = "Hotkeys are set!";
                                                showMessage = true;
                                                skillAction = 0;
                                            }
                                            break;

                                        case 3:
                                            if (KeyInput.matchesPressed(327680)) {
                                                KeyInput.reset();
                                                CGame.players[0].skills[skillIndex].reset();
                                                skillAction = 0;
                                                break;
                                            }
                                            if (KeyInput.matchesPressed(131072)) {
                                                KeyInput.reset();
                                                skillAction = 0;
                                            }
                                            break;

                                        case 4:
                                            if (KeyInput.matchesPressed(327680)) {
                                                KeyInput.reset();
                                                break;
                                            }
                                            if (KeyInput.matchesPressed(131072)) {
                                                KeyInput.reset();
                                                skillAction = 0;
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case 2:
                            if (KeyInput.matchesPressed(327680)) {
                                KeyInput.reset();
                                // A skill needs the skill to its left learned first, except in the
                                // first column (index % 3 == 0), which has no left neighbour.
                                if (skillIndex != 0 && !CGame.players[0].skills[skillIndex - 1].isLearned() && skillIndex % 3 != 0) {
                                    messageText = "Please learn the skill on the left side first!";
                                } else if (CGame.players[0].skills[skillIndex].learn()) {
                                    messageText = "Learnt sussessfully, This skill has been activated!";
                                } else {
                                    messageText = "Not enough skill points!";
                                }
                                skillPhase = 1;
                                showMessage = true;
                                break;
                            }
                            if (KeyInput.matchesPressed(131072)) {
                                KeyInput.reset();
                                skillPhase = 1;
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 5:
                // The later key checks are not exclusive, so one frame may set more than one
                // state. Left returns early after opening screen 4.
                if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    if (CGame.lastState == 19) {
                        CGame.setState((byte) 4);
                    } else {
                        CGame.setState(CGame.lastState);
                    }
                }
                if (KeyInput.matchesPressed(32)) {
                    setFrame(4);
                }
                if (KeyInput.matchesPressed(128)) {
                    setFrame(7);
                }
                if (KeyInput.matchesPressed(4)) {
                    setFrame(4);
                    break;
                }
                if (KeyInput.matchesPressed(8)) {
                    setFrame(7);
                }
                break;

            case 6:
                if (!checkDismiss()) {
                    // While keyHeld or recallConfirm is set, this screen takes only confirm and
                    // back for that pending prompt.
                    if (!keyHeld && !recallConfirm) {
                        if (KeyInput.matchesPressed(1)) {
                            companionMode = 0;
                        } else if (KeyInput.matchesPressed(2)) {
                            companionMode = 1;
                        }

                        if (KeyInput.matchesPressed(65536)) {
                            // flags[9] of 0 blocks companions entirely. Calling out the current
                            // companion dismisses it instead of summoning it.
                            if (CGame.flags[9] == 0) {
                                messageText = "Temporary not join companion!";
                                showMessage = true;
                                break;
                            }
                            if (CGame.player.companion == companion) {
                                CGame.player.dismissCompanion();
                                messageText = "Companion has been called back!";
                            } else {
                                if (CGame.flags[9] == 1 && companion.stats[14] == 3) {
                                    messageText = "Peer out only temporarily eve!";
                                    showMessage = true;
                                    break;
                                }
                                // A companion whose stats[14] is 2 or 3 also needs a matching
                                // flags[45] value (1 or 3 for type 2, 2 or 3 for type 3).
                                // Otherwise its unlock prompt opens.
                                if (companion.stats[14] == 2 && CGame.flags[45] != 1 && CGame.flags[45] != 3) {
                                    keyHeld = true;
                                    break;
                                }
                                if (companion.stats[14] == 3 && CGame.flags[45] != 2 && CGame.flags[45] != 3) {
                                    recallConfirm = true;
                                    break;
                                }
                                // The old companion is dismissed before the new one is summoned,
                                // so only one is ever active.
                                CGame.player.dismissCompanion();
                                CGame.player.summonCompanion(companion);
                                messageText = "Companion has exhale!";
                            }
                            showMessage = true;
                        } else if (KeyInput.matchesPressed(131072)) {
                            if (CGame.lastState == 19) {
                                CGame.setState((byte) 4);
                            } else {
                                CGame.setState(CGame.lastState);
                            }
                        }

                        switch (companionMode) {
                            case 0:
                                if (!KeyInput.matchesPressed(4) && !KeyInput.matchesPressed(32)) {
                                    if (!KeyInput.matchesPressed(8) && !KeyInput.matchesPressed(128)) {
                                        break;
                                    }
                                    setFrame(7);
                                    break;
                                }
                                setFrame(4);
                                break;

                            case 1:
                                {
                                    if (!KeyInput.matchesPressed(4) && !KeyInput.matchesPressed(8)) {
                                        break;
                                    }
                                    // switch to the first companion other than the current one
                                    Enumeration enumeration = Companion.all.elements();
                                    Companion next;
                                    do {
                                        if (!enumeration.hasMoreElements()) {
                                            break dispatch;
                                        }
                                        next = (Companion) enumeration.nextElement();
                                    } while (next == companion);
                                    companion = next;
                                    break;
                                }

                            default:
                                break;
                        }
                        break;
                    }
                    // Confirm on an unlock prompt routes to the shop. Item 6 refreshes the
                    // companion list afterwards.
                    if (KeyInput.matchesPressed(327680)) {
                        if (keyHeld) {
                            Shop.onItemSelected((byte) 6);
                            refreshCompanions();
                            keyHeld = false;
                            break;
                        }
                        if (recallConfirm) {
                            boxStoneFlag = true;
                            Shop.onItemSelected((byte) 7);
                            recallConfirm = false;
                        }
                        break;
                    }
                    if (KeyInput.matchesPressed(131072)) {
                        boxStoneFlag = false;
                        keyHeld = false;
                        recallConfirm = false;
                    }
                }
                break;

            case 7:
                updateSystemTab();
                break;

            case 15:
                updateMenu();
                break;

            case 17:
                updateNotice();
                break;

            case 18:
                updateQuest();
                break;

            case 23:
                if (!checkDismiss()) {
                    if (KeyInput.matchesPressed(1)) {
                        // The hotkey choice toggles between 0 and 1. In mode 1 the stored action
                        // is shifted to 2 or 3.
                        if (--hotkeyIndex == -1) {
                            hotkeyIndex = 1;
                        }
                        break;
                    }
                    if (KeyInput.matchesPressed(2)) {
                        if (++hotkeyIndex == 2) {
                            hotkeyIndex = 0;
                        }
                        break;
                    }
                    if (KeyInput.matchesPressed(327680)) {
                        action = hotkeyIndex;
                        if (mode == 1) {
                            action += 2;
                        }
                        setFrame(15);
                        break;
                    }
                    if (KeyInput.matchesPressed(131072)) {
                        KeyInput.reset();
                        if (CGame.lastState == 19) {
                            CGame.setState((byte) 4);
                            break;
                        }
                        CGame.setState(CGame.lastState);
                    }
                }
                break;

            case 26:
                handleSaveSlotInput();
                break;

            case 29:
                if (!checkDismiss()) {
                    switch (giftPhase) {
                        case 0:
                            if (KeyInput.matchesPressed(131072)) {
                                KeyInput.reset();
                                // This returns to state 8 only when the menu came from state 8.
                                // Every other origin goes to state 4.
                                if (CGame.lastState != 19 && CGame.lastState == 8) {
                                    CGame.setState(CGame.lastState);
                                } else {
                                    CGame.setState((byte) 4);
                                }
                                shopCursor = 0;
                            }

                            if (KeyInput.matchesPressed(327680)) {
                                // An entry of -1 is the gift-pack row. It opens the first
                                // unclaimed pack. When all packs are claimed, nothing changes.
                                byte giftIndex = giftSlots[shopCursor];
                                if (giftIndex == -1) {
                                    for (int i = 0; i < Shop.giftClaimed.length; i++) {
                                        if (!Shop.giftClaimed[i]) {
                                            giftSlot = i;
                                            giftPhase = 3;
                                            break;
                                        }
                                    }
                                } else {
                                    // && binds tighter than ||. Item 2 is refused at stats[0] 116
                                    // or more, or at 60 or more while item 8 has not been bought.
                                    if (giftIndex == 2 && (!Shop.itemBought[8] && CGame.player.stats[0] >= 60 || CGame.player.stats[0] >= 116)) {
                                        showMessage = true;
                                        messageText = "You can't buy this level yet.";
                                        boxStoneRequested = false;
                                        break;
                                    }
                                    if (giftIndex == 9) {
                                        setFrame(36);
                                    } else {
                                        // A free item that has already been bought only shows the
                                        // message again. It is not granted a second time.
                                        if (Shop.isFreeItem[giftIndex] && Shop.itemBought[giftIndex]) {
                                            showMessage = true;
                                            messageText = "Purchase successful!";
                                            break;
                                        }
                                        Shop.onItemSelected(giftIndex);
                                    }
                                }
                            }

                            // The shop cursor runs 0 to 4 and wraps. Thanks to short-circuiting,
                            // the increment happens only when right or down is pressed.
                            if ((KeyInput.matchesPressed(4) || KeyInput.matchesPressed(1)) && --shopCursor < 0) {
                                shopCursor = 4;
                            }
                            if (!KeyInput.matchesPressed(8) && !KeyInput.matchesPressed(2) || ++shopCursor <= 4) {
                                break;
                            }
                            shopCursor = 0;
                            break;

                        case 1:
                        case 2:
                            if (KeyInput.matchesPressed(131072)) {
                                giftPhase = 0;
                            }
                            if (KeyInput.matchesPressed(327680)) {
                            }
                            break;

                        case 3:
                            if (KeyInput.matchesPressed(131072)) {
                                giftPhase = 0;
                                break;
                            }

                            if (KeyInput.matchesPressed(65536)) {
                                // A pack is locked while its cost in slotCosts exceeds Shop.level.
                                // A claimed pack cannot be taken again.
                                if (Shop.slotCosts[giftSlot] > Shop.level) {
                                    showMessage = true;
                                    messageText = "Currently unavailable";
                                    break;
                                }

                                if (Shop.giftClaimed[giftSlot]) {
                                    showMessage = true;
                                    messageText = "You have obtained a gift!";
                                    break;
                                }

                                switch (giftSlot) {
                                    case 0:
                                        {
                                            Item item = Item.create((short) 0, (short) 31, new int[]{0, 0, 0});
                                            CGame.player.addItem(item, 5, false);

                                            Item item2 = Item.create((short) 0, (short) 0, new int[]{0, 0, 0});
                                            CGame.player.addItem(item2, 10, false);

                                            Item book = Item.create((short) 0, (short) 4, new int[]{0, 0, 0});
                                            CGame.player.addItem(book, 10, false);
                                            CGame.gold += 3000;
                                            Shop.giftClaimed[giftSlot] = true;
                                            break;
                                        }

                                    case 1:
                                        // Each pack adds a run of consecutive item ids. For
                                        // example, pack 1 adds 5 of each id from 26 to 30.
                                        for (int i = 26; i < 31; i++) {
                                            Item nitem = Item.create((short) 0, (short) i, new int[]{0, 0, 0});
                                            CGame.player.addItem(nitem, 5, false);
                                        }
                                        Shop.giftClaimed[giftSlot] = true;
                                        break;

                                    case 2:
                                        for (int i = 31; i < 36; i++) {
                                            Item nitem = Item.create((short) 0, (short) i, new int[]{0, 0, 0});
                                            CGame.player.addItem(nitem, 3, false);
                                        }
                                        Shop.giftClaimed[giftSlot] = true;
                                        break;

                                    case 3:
                                        {
                                            for (int i = 26; i < 31; i++) {
                                                Item nitem = Item.create((short) 0, (short) i, new int[]{0, 0, 0});
                                                CGame.player.addItem(nitem, 10, false);
                                            }

                                            Item punchedcard = Item.create((short) 0, (short) 39, new int[]{0, 0, 0});
                                            CGame.player.addItem(punchedcard, 3, false);

                                            Item orb = Item.create((short) 0, (short) 38, new int[]{0, 0, 0});
                                            CGame.player.addItem(orb, 3, false);
                                            Shop.giftClaimed[giftSlot] = true;
                                            break;
                                        }

                                    case 4:
                                        for (int i = 33; i < 38; i++) {
                                            Item nitem = Item.create((short) 0, (short) i, new int[]{0, 0, 0});
                                            CGame.player.addItem(nitem, 3, false);
                                        }
                                        Shop.giftClaimed[giftSlot] = true;
                                        break;

                                    case 5:
                                        for (int i = 36; i < 40; i++) {
                                            Item nitem = Item.create((short) 0, (short) i, new int[]{0, 0, 0});
                                            CGame.player.addItem(nitem, 5, false);
                                        }

                                        CGame.gold += 100000;
                                        Shop.giftClaimed[giftSlot] = true;
                                        break;

                                    default:
                                        break;
                                }

                                // Claims are saved immediately, so a claimed pack stays claimed
                                // after a restart.
                                Shop.saveRecord();

                                showMessage = true;
                                messageText = "亲, 已经获得礼包, 请查看背包!";

                                // The cursor moves on to the first unclaimed pack. If none remain,
                                // it stays on the one just claimed.
                                for (int i = 0; i < Shop.giftClaimed.length; i++) {
                                    if (!Shop.giftClaimed[i]) {
                                        giftSlot = i;
                                        break;
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 31:
                if (KeyInput.matchesPressed(3)) {
                    // Any key in mask 3 toggles the choice between 0 and 1.
                    choiceBit = (byte) (++choiceBit % 2);
                    break;
                }
                if (KeyInput.matchesPressed(327680)) {
                    switch (choiceBit) {
                        case 0:
                            // Choice 0 costs 3 coins and fails without charging when fewer are
                            // held.
                            if (coins >= 3) {
                                coins -= 3;
                                bonusClaimed = true;
                                break;
                            }
                            bonusFailed = true;
                            break;

                        case 1:
                            CGame.player.clearStatus(8192);
                            CGame.player.removeBuff(16);
                            CGame.player.removeBuff(8);
                            // Choice 1 removes 30% of stats[10] from health and 30% of the
                            // experience, using integer division. For example, stats[10] of 250
                            // costs 75 health.
                            CGame.player.adjustHealth(-CGame.player.stats[10] * 30 / 100);
                            CGame.player.adjustExperience(-CGame.player.experience * 30 / 100);
                            // stats[2] is reset to stats[3] before the warp.
                            CGame.player.stats[2] = CGame.player.stats[3];
                            // The spawn cell is converted to map coordinates as column * 72 +
                            // column / 2 and row * 12 + row / 2. For example, column 4 gives 290
                            // and row 5 gives 62.
                            CGame.warp(3, (short) (CGame.map.spawnColumn() * 72 + (CGame.map.spawnColumn() >> 1)),
                                    (short) (CGame.map.spawnRow() * 12 + (CGame.map.spawnRow() >> 1)), 1, true);
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 32:
                if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    MainMenu.screenState = 1;
                    CGame.setState((byte) 2);
                }

                if (KeyInput.matchesPressed(327680)) {
                    // bonusTick toggles between the two entries of classUnlocked. An unlocked
                    // class starts the game. A locked one costs 5 coins and is saved at once.
                    if (classUnlocked[bonusTick]) {
                        CGame.selectedClass = bonusTick;
                        CGame.setState((byte) 15);
                    } else if (coins >= 5) {
                        coins -= 5;
                        classUnlocked[bonusTick] = true;
                        popupA = true;
                        Shop.saveRecord();
                    } else {
                        isGrade7 = true;
                    }
                }

                if (!KeyInput.matchesPressed(8) && !KeyInput.matchesPressed(4)) {
                    break;
                }
                if (bonusTick == 0) {
                    bonusTick = 1;
                } else {
                    bonusTick = 0;
                }
                // Both scroll offsets reset whenever the shown class changes.
                scrollOffsets[0] = 0;
                scrollOffsets[1] = 0;
                break;

            case 33:
                updatePromotion();
                break;

            case 34:
                if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    partnerCursor = 0;
                    partnerActive = false;
                    partner.selecting = false;
                    CGame.setState((byte) 4);
                }
                if (KeyInput.matchesPressed(327680)) {
                    KeyInput.reset();
                    // The partner name comes from partnerNames, indexed by the partner's
                    // attributes[15].
                    CGame.partnerName = partnerNames[partner.attributes[15]];
                    CGame.setState(CGame.lastState);
                    CGame.startPartner(partner);
                }
                // The partner cursor runs 0 to 2 and wraps the same way as the shop cursor.
                if ((KeyInput.matchesPressed(4) || KeyInput.matchesPressed(1)) && --partnerCursor < 0) {
                    partnerCursor = 2;
                }
                if (!KeyInput.matchesPressed(8) && !KeyInput.matchesPressed(2) || ++partnerCursor <= 2) {
                    break;
                }
                partnerCursor = 0;
                break;

            case 35:
                // While a message is shown, any new press only closes it.
                if (showMessage && ButtonArea.visible) {
                    if (KeyInput.hasNewPress()) {
                        showMessage = false;
                        ButtonArea.hide();
                        messageText = "";
                    }
                    break;
                }
                if (KeyInput.matchesPressed(131072)) {
                    setFrame(37);
                    break;
                }
                if (KeyInput.matchesPressed(1)) {
                    if (questionIndex > 0) {
                        questionIndex--;
                        previewItem = null;
                    }
                    break;
                }
                if (KeyInput.matchesPressed(2)) {
                    // Down wraps the question cursor from 3 to 0. Up stops at 0 and does not wrap.
                    questionIndex = (byte) (++questionIndex % 4);
                    previewItem = null;
                    break;
                }
                if (KeyInput.matchesPressed(327680)) {
                    Shop.onItemSelected((byte) 9);
                }
                break;

            case 36:
                if (showMessage && ButtonArea.visible) {
                    if (KeyInput.hasNewPress()) {
                        showMessage = false;
                        ButtonArea.hide();
                        messageText = "";
                    }
                    break;
                }

                if (KeyInput.matchesPressed(131072)) {
                    listItem = null;
                    hashCodes = null;
                    pageTexts = null;
                    // savedStats keeps the value in its high byte. For example, 0x1234 restores
                    // attribute value 0x12.
                    CGame.players[0].setAttribute(2, savedStats[2] >> 8 & 0xff, 0);
                    CGame.players[0].setAttribute(3, savedStats[3] >> 8 & 0xff, 0);

                    savedStats = null;

                    // returnToGame is cleared after use, so only the next exit goes back to state
                    // 8.
                    if (CGame.returnToGame) {
                        CGame.setState((byte) 8);
                        CGame.returnToGame = false;
                        break;
                    }
                    CGame.setState((byte) 4);
                    break;
                }
                if (KeyInput.matchesPressed(2)) {
                    scrollingBack = false;
                    // Each page change releases the current list item and sets it to null, so the
                    // next draw loads the new page.
                    if (pageCursor < hashCodes.length - 1) {
                        pageCursor++;
                        listItem.release();
                        listItem = null;
                    }
                    break;
                }
                if (KeyInput.matchesPressed(1)) {
                    scrollingBack = true;
                    if (pageCursor > 0) {
                        pageCursor--;
                        listItem.release();
                        listItem = null;
                    }
                    break;
                }
                if (KeyInput.matchesPressed(327680)) {
                    // Confirm on the last page goes to the shop. On any other page it opens screen
                    // 35.
                    if (pageCursor == hashCodes.length - 1) {
                        Shop.onItemSelected((byte) 10);
                        break;
                    }
                    setFrame(35);
                }
                break;

            default:
                break;
        }
    }
}
