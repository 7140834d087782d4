package game;
import java.util.Enumeration;
import java.util.Vector;

// game.FrameMenu 类：负责处理游戏内所有菜单类界面的渲染、状态切换与按钮逻辑
public final class FrameMenu {
    private static byte optionDirty;
    private static boolean showMessage;
    public static byte cursorRow;
    private static UiPanel panel;
    public static byte[] itemFlags;
    private static String[] labels;
    private static Item pendingItem;
    public static byte colOffset;
    private static Item selectedItem;
    public static int scrollOffset;
    private static Item cachedIcon;
    private static String helpText;
    public static byte menuMode;
    public static int pageIndex;
    private static short cooldown;
    private static short counter;
    private static byte choice;
    private static byte companionMode;
    private static int selectedItemIndex;
    private static byte hasSelection;
    private static byte shopState;
    private static byte eventChoice;
    private static byte lastAction;
    private static byte dialogStage;
    private static byte blinkFrame;
    private static byte itemPhase;
    private static int activationFrame;
    private static byte focusState;
    private static byte cardType;
    private static byte dropIndex;
    private static byte brightness;
    private static byte frameZ;
    public static boolean isLoaded = false;
    public static int pendingIndex = -1;
    public static Actor currentPlayer = null;
    public static boolean[] levelUnlocked = {false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false};
    static byte menuLevel = 0;
    private static boolean levelUnlockedNotice = false;
    private static boolean levelRechargePrompt = false;
    private static short bonusTick = 0;
    private static boolean popupA = false;
    private static boolean insufficientFunds = false;
    public static int pageCount = 0;
    private static boolean unlockTypeTwo;
    private static boolean unlockTypeThree;
    private static boolean noticeShown;
    private static boolean rechargePrompt;
    private static boolean unlockNotice;
    private static boolean unlockRechargePrompt;
    public static boolean cycleBackward;
    public static boolean cycleForward;
    public static boolean companionMenuOpen;
    private static Companion companion;
    private static int cursorIndex2;
    private static Item overlaySprite;
    private static short[][] gridCoords;
    private static boolean buyPending;
    private static boolean exchangeConfirm;
    public static boolean prevPressed;
    public static boolean nextPressed;
    private static boolean armed;
    private static Item heldItem;
    private static int focusIndex;
    public static boolean hasPrize;
    public static boolean[] optionEnabled;
    private static int activeTab;
    private static int dragIndex;
    private static int anchorIndex;
    private static int[][] categoryItemCounts;
    private static boolean hasExtraA;
    private static boolean boxStoneRequested;
    static boolean hasExtraC;
    private static byte cursorA;
    private static byte cursorB;
    private static byte cursorC;
    private static String messageText;
    public static Vector cartItems;
    public static Vector equipItems;
    public static byte listRow;
    public static byte listTab;
    private static byte listMode;
    public static int listCursor;
    private static byte titleChoice;
    private static boolean reviveNotice;
    private static boolean reviveRechargePrompt;
    public static int screen;
    public static int coins;

    /**
     * Touch event handler. Responds to button taps and UI interactions.
     * @param map (the game canvas receiving the translated key presses)
     * @param tapX (tap X coordinate)
     * @param tapY (tap Y coordinate)
     */
    public static void handleTouch(CGame map, int tapX, int tapY) {
        // maxValue serves as the loop counter for whichever single loop a case runs. It starts at
        // 0 on every call, so each case may use it only once.
        int maxValue = 0;
        // While a message is shown, a tap on its button only dismisses it, and no other button
        // handling runs for that tap.
        if (showMessage && ButtonArea.tapped) {
            showMessage = false;
        } else {
            // 快捷栏：在菜单状态下直接切换到对应界面
            if (CGame.state == 17 && screen != 34 && screen != 35 && screen != 29 && screen != 36 && screen != 23
                    && screen != 15 && screen != 17 && screen != 32) {
                for (int i = 0; i < 6; i++) {
                    if (ButtonArea.isPressed(0, i + 2, tapX, tapY)) {
                        hasPrize = false;
                        itemPhase = 1;
                        focusState = 0;
                        // Every hotkey matching the tap calls setFrame, so the screen switch
                        // happens before the per-screen dispatch below reads screen.
                        setFrame(CGame.hotkeyFrames[i]);
                    }
                }
            }
            // The label lets nested loops leave the whole screen switch once a tap has been
            // consumed, which keeps one tap from also hitting buttons drawn underneath.
            dispatch: switch (screen) {
                case 1:
                    if (ButtonArea.isPressed(1, 45, tapX, tapY)) {
                        map.keyPressed(7);
                    } else if (ButtonArea.isPressed(1, 46, tapX, tapY)) {
                        map.keyPressed(6);
                    }
                    for (int i = 0; i < 4; i++) {
                        if (ButtonArea.isPressed(1, i + 36, tapX, tapY)) {
                            optionEnabled[i] = true;
                            hasPrize = false;
                            // A tap on a stat other than the focused one moves focus and spends a
                            // point in the same tap. A tap on the already focused stat spends
                            // another point. Both branches run the same allocation, so a change to
                            // one must go to the other as well.
                            if (i != focusIndex) {
                                focusIndex = i;
                                // No point is spent when attrs[38] is 0. Focus still moves.
                                if (CGame.actors[0].attrs[38] > 0) {
                                    CGame.actors[0].attrs[38]--;
                                    CGame.actors[0].attrs[focusIndex + 34]++;
                                    switch (focusIndex) {
                                        case 0:
                                            CGame.actors[0].attrs[6]++;
                                            break;
                                        case 1:
                                            // The parity test uses the count after the increment,
                                            // so starting from 10 the bonus lands at counts 12,
                                            // 14, 16 and so on.
                                            if (CGame.actors[0].attrs[focusIndex + 34] % 2 == 0) {
                                                CGame.actors[0].attrs[7]++;
                                            }
                                            if (CGame.actors[0].attrs[focusIndex + 34] % 4 == 0) {
                                                CGame.actors[0].attrs[39]++;
                                            }
                                            break;
                                        case 2:
                                            // Each point in this stat adds 5 to both attrs[3] and
                                            // attrs[5]. The reset block undoes this with the
                                            // factor 5.
                                            CGame.actors[0].attrs[3] += 5;
                                            CGame.actors[0].attrs[5] += 5;
                                            break;
                                        case 3:
                                            // attrs[8] grows only when the count reaches a
                                            // multiple of 5, such as 15 and 20.
                                            if (CGame.actors[0].attrs[focusIndex + 34] % 5 == 0) {
                                                CGame.actors[0].attrs[8]++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else if (CGame.actors[0].attrs[38] > 0) {
                                CGame.actors[0].attrs[38]--;
                                CGame.actors[0].attrs[focusIndex + 34]++;
                                switch (focusIndex) {
                                    case 0:
                                        CGame.actors[0].attrs[6]++;
                                        break;
                                    case 1:
                                        if (CGame.actors[0].attrs[focusIndex + 34] % 2 == 0) {
                                            CGame.actors[0].attrs[7]++;
                                        }
                                        if (CGame.actors[0].attrs[focusIndex + 34] % 4 == 0) {
                                            CGame.actors[0].attrs[39]++;
                                        }
                                        break;
                                    case 2:
                                        CGame.actors[0].attrs[3] += 5;
                                        CGame.actors[0].attrs[5] += 5;
                                        break;
                                    case 3:
                                        if (CGame.actors[0].attrs[focusIndex + 34] % 5 == 0) {
                                            CGame.actors[0].attrs[8]++;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    if (ButtonArea.isPressed(1, 43, tapX, tapY)) {
                        // 重置已分配的点数，并退回到可分配点数
                        int str = CGame.actors[0].attrs[34] - 10;
                        CGame.actors[0].attrs[34] = 10;
                        CGame.actors[0].attrs[6] -= str;
                        CGame.actors[0].attrs[38] += str;

                        // Integer division mirrors the every-2nd and every-4th gains from
                        // allocation. constSpirit 7 takes 3 from attrs[7] and 1 from attrs[39],
                        // and returns all 7 points to attrs[38].
                        int constSpirit = CGame.actors[0].attrs[35] - 10;
                        CGame.actors[0].attrs[35] = 10;
                        CGame.actors[0].attrs[7] -= constSpirit / 2;
                        CGame.actors[0].attrs[39] -= constSpirit / 4;
                        CGame.actors[0].attrs[38] += constSpirit;

                        hasPrize = true;
                        // Each point in this stat gave +5 to both attrs[3] and attrs[5], so speed
                        // 3 takes 15 from each.
                        int speed = CGame.actors[0].attrs[36] - 10;
                        CGame.actors[0].attrs[36] = 10;
                        CGame.actors[0].attrs[3] -= speed * 5;
                        CGame.actors[0].attrs[5] -= speed * 5;
                        CGame.actors[0].attrs[38] += speed;

                        // Allocation gives attrs[8] one point each time the count reaches a
                        // multiple of 5, so charm 5 takes back 1 and charm 4 takes back 0.
                        int charm = CGame.actors[0].attrs[37] - 10;
                        CGame.actors[0].attrs[37] = 10;
                        CGame.actors[0].attrs[8] -= charm / 5;
                        CGame.actors[0].attrs[38] += charm;

                        // Skills with a pending level are rolled back, and their cost goes back to
                        // attrs[11], so a reset also returns skill points spent since the last
                        // confirm. Null entries in skills are skipped.
                        for (UpgradeItem item : CGame.player.skills) {
                            if (null != item && item.isLevelPending()) {
                                item.refund();
                                item.cancelPending();
                                // 已投入的点数，全部退回
                                CGame.actors[0].attrs[11] += item.getCost();
                            }
                        }
                    }
                    break;
                case 2:
                    // Any tap inside the 400x240 area closes the message, and the tap then goes on
                    // through the rest of this screen.
                    if (showMessage && tapX > 0 && tapX < 400 && tapY > 0 && tapY < 240) {
                        showMessage = false;
                    }
                    if (ButtonArea.isPressed(2, 38, tapX, tapY)) {
                        map.keyPressed(7);
                    } else if (ButtonArea.isPressed(2, 39, tapX, tapY)) {
                        map.keyPressed(6);
                    }
                    // Tabs can be switched only when no action card is open over an item.
                    if (cardType == 0 || focusState != 2) {
                        for (int i = 0; i < 4; i++) {
                            if (ButtonArea.isPressed(2, i + 12, tapX, tapY)) {
                                // 切换标签页时，重置选中状态
                                itemPhase = 1;
                                focusState = 0;
                                dragIndex = -1;
                                activeTab = i;
                                break dispatch;
                            }
                        }
                    }
                    if (focusState == 2 && cardType == 0) {
                        // The action list has 3 entries on tab 0, or for type 0 items of category
                        // 2, and 4 otherwise. The button group is 9 or 10 to match the panel drawn
                        // for that case.
                        int max = activeTab == 0 ? 3 : selectedItem.getType() == 0 && selectedItem.getCategory() == 2 ? 3 : 4;
                        int type = selectedItem.getType() == 0 && selectedItem.getCategory() == 2 || activeTab != 0 ? 9 : 10;
                        // Type 0 items of category 2 first check group 21. A hit there ends the
                        // tap, so the group 9/10 loop below is not reached for it.
                        if (selectedItem.getType() == 0 && selectedItem.getCategory() == 2) {
                            for (int i = 0; i < 3; i++) {
                                if (ButtonArea.isPressed(21, i + 2, 2, 17, tapX, tapY)) {
                                    // The first tap on an action highlights it. A second tap on
                                    // the same action confirms it with key 6.
                                    if (anchorIndex == i) {
                                        map.keyPressed(6);
                                        break dispatch;
                                    }
                                    anchorIndex = i;
                                    break dispatch;
                                }
                            }
                        }
                        for (int i = 0; i < max; i++) {
                            if (ButtonArea.isPressed(type, i + 2, 2, 17, tapX, tapY)) {
                                if (anchorIndex == i) {
                                    map.keyPressed(6);
                                    break dispatch;
                                }
                                anchorIndex = i;
                                break dispatch;
                            }
                        }
                    }
                    // 物品栏
                    if (itemPhase == 1 && focusState != 2) {
                        // Slots are 20 per page. dragIndex holds the absolute index: page 2, slot
                        // 3 gives 2*20+3 = 43. The first tap selects the slot and a second tap on
                        // it sends key 5.
                        for (; maxValue < 20; maxValue++) {
                            if (ButtonArea.isPressed(2, maxValue + 16, tapX, tapY)) {
                                focusState = 1;
                                if (dragIndex != pageIndex * 20 + maxValue) {
                                    dragIndex = pageIndex * 20 + maxValue;
                                    break dispatch;
                                }
                                map.keyPressed(5);
                                break dispatch;
                            }
                        }
                    }
                    switch (cardType) {
                        case 1:
                            if (ButtonArea.isPressed(3, 2, tapX, tapY)) {
                                map.keyPressed(6);
                                break dispatch;
                            }
                            if (ButtonArea.isPressed(3, 3, tapX, tapY)) {
                                map.keyPressed(7);
                                break dispatch;
                            }
                            break;
                        case 2:
                            if (ButtonArea.isPressed(22, 2, tapX, tapY)) {
                                map.keyPressed(7);
                                break dispatch;
                            }
                            break;
                        case 3:
                            // The card button works only after activationFrame has reached the
                            // loading image width, so taps during the fill animation are ignored.
                            if (activationFrame == CGame.loadingImage.getWidth() && ButtonArea.isPressed(20, 6, tapX, tapY)) {
                                map.keyPressed(5);
                                break dispatch;
                            }
                            break;
                        case 4:
                            if (ButtonArea.isPressed(28, 2, tapX, tapY)) {
                                map.keyPressed(6);
                                break dispatch;
                            }
                            if (ButtonArea.isPressed(28, 3, tapX, tapY)) {
                                map.keyPressed(7);
                                break dispatch;
                            }
                            break;
                        default:
                            break;
                    }
                    // The confirm and cancel pair in group 28 is checked only while one of the
                    // three extra prompts is up.
                    if (!hasExtraA && !boxStoneRequested && !hasExtraC) {
                        break;
                    }
                    if (ButtonArea.isPressed(28, 2, tapX, tapY)) {
                        map.keyPressed(6);
                        break;
                    }
                    if (ButtonArea.isPressed(28, 3, tapX, tapY)) {
                        map.keyPressed(7);
                    }
                    break;
                case 4:
                    if (ButtonArea.isPressed(4, 36, tapX, tapY)) {
                        map.keyPressed(6);
                    } else if (ButtonArea.isPressed(4, 35, tapX, tapY)) {
                        map.keyPressed(7);
                    }
                    if (dropIndex != 2 && brightness != 1) {
                        // The byte cast leaves i unchanged because it stays between 0 and 11.
                        for (int i = 0; i < 12; i++, i = (byte) i) {
                            if (ButtonArea.isPressed(4, i + 7, tapX, tapY)) {
                                // Tapping the highlighted cell again confirms it. Tapping another
                                // cell moves the cursor and reopens the submenu at its first
                                // level.
                                if (cursorA == i) {
                                    map.keyPressed(6);
                                    break dispatch;
                                }
                                cursorA = (byte) i;
                                dropIndex = 1;
                                brightness = 0;
                                break dispatch;
                            }
                        }
                    }
                    switch (dropIndex) {
                        case 1:
                            switch (brightness) {
                                case 1:
                                    switch (frameZ) {
                                        case 0:
                                            for (byte i = 0; i < 3; i++) {
                                                // These buttons are placed relative to the tapped
                                                // cell, group 4 at cursorA + 7, so the submenu
                                                // follows the chosen cell.
                                                if (ButtonArea.isPressedRelative(13, i + 2, 4, cursorA + 7, tapX, tapY)) {
                                                    if (cursorB == i) {
                                                        map.keyPressed(6);
                                                    } else {
                                                        cursorB = i;
                                                    }
                                                }
                                            }
                                            break;
                                        case 1:
                                            if (ButtonArea.isPressed(22, 2, tapX, tapY)) {
                                                map.keyPressed(7);
                                            }
                                            break;
                                        case 2:
                                            // The byte cast keeps maxValue in range, and values 0
                                            // to 5 are unchanged by it.
                                            for (; maxValue < 6; maxValue = (byte) (maxValue + 1)) {
                                                if (ButtonArea.isPressedRelative(12, maxValue + 2, tapX, tapY)) {
                                                    if (cursorC - maxValue == 0) {
                                                        map.keyPressed(5);
                                                    } else {
                                                        cursorC = (byte) maxValue;
                                                    }
                                                }
                                            }
                                            break;
                                        case 3:
                                            if (ButtonArea.isPressed(28, 2, tapX, tapY)) {
                                                map.keyPressed(6);
                                                break;
                                            }
                                            if (ButtonArea.isPressed(28, 3, tapX, tapY)) {
                                                map.keyPressed(7);
                                            }
                                            break;
                                        case 4:
                                            if (ButtonArea.isPressed(28, 2, tapX, tapY)) {
                                                map.keyPressed(6);
                                                break;
                                            }
                                            if (ButtonArea.isPressed(28, 3, tapX, tapY)) {
                                                map.keyPressed(7);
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
                            if (ButtonArea.isPressed(28, 2, tapX, tapY)) {
                                map.keyPressed(6);
                                break;
                            }
                            if (ButtonArea.isPressed(28, 3, tapX, tapY)) {
                                map.keyPressed(7);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (ButtonArea.isPressed(5, 5, tapX, tapY)) {
                        map.keyPressed(6);
                        break;
                    }
                    if (ButtonArea.isPressed(5, 2, tapX, tapY)) {
                        map.keyPressed(7);
                    }
                    break;
                case 6:
                    if (ButtonArea.isPressed(6, 15, tapX, tapY)) {
                        map.keyPressed(7);
                    } else if (ButtonArea.isPressed(6, 16, tapX, tapY)) {
                        map.keyPressed(6);
                    }
                    // 同伴出战 / 召回
                    if (ButtonArea.isPressed(6, 11, tapX, tapY)) {
                        companionMenuOpen = true;
                        // gameVars[9] of 0 blocks every companion action. A value of 1 blocks only
                        // companions whose stats[14] is 3.
                        if (CGame.gameVars[9] == 0) {
                            messageText = "Temporary not join companion!";
                            showMessage = true;
                            break;
                        }
                        // Tapping the companion already in the field recalls it. Any other
                        // companion replaces the current one only after the unlock checks below
                        // pass.
                        if (CGame.player.companion == companion) {
                            CGame.player.dismissCompanion();
                            messageText = "Companion has been called back!";
                        } else {
                            if (CGame.gameVars[9] == 1 && companion.stats[14] == 3) {
                                messageText = "Peer out only temporarily eve!";
                                showMessage = true;
                                break;
                            }
                            // gameVars[45] works as two flags: 1 unlocks stats[14] type 2, 2
                            // unlocks type 3, and 3 unlocks both. Buying type 3 moves 0 to 2 and 1
                            // to 3, so the type 2 unlock is kept.
                            if (companion.stats[14] == 2 && CGame.gameVars[45] != 1 && CGame.gameVars[45] != 3) {
                                unlockTypeTwo = true;
                                openCompanionUnlock();
                                break;
                            }
                            if (companion.stats[14] == 3 && CGame.gameVars[45] != 2 && CGame.gameVars[45] != 3) {
                                unlockTypeThree = true;
                                // Unlocking type 3 costs 5 coins. With fewer coins no coins change
                                // and the recharge prompt opens.
                                if (coins >= 5) {
                                    coins -= 5;
                                    unlockNotice = true;
                                    if (CGame.gameVars[45] == 0) {
                                        CGame.gameVars[45] = 2;
                                    } else if (CGame.gameVars[45] == 1) {
                                        CGame.gameVars[45] = 3;
                                    }
                                    // A pending save moves to state 8 once. The flag is cleared so
                                    // the next tap does not save again.
                                    if (CGame.pendingSave) {
                                        CGame.setState((byte) 8);
                                        CGame.pendingSave = false;
                                    }
                                    break;
                                }
                                unlockRechargePrompt = true;
                                if (CGame.pendingSave) {
                                    CGame.setState((byte) 8);
                                    CGame.pendingSave = false;
                                }
                                break;
                            }
                            // The current companion is dismissed before the new one is set, so
                            // only one companion is ever in the field.
                            CGame.player.dismissCompanion();
                            CGame.player.setCompanion(companion);
                            messageText = "Companion has exhale!";
                        }
                        showMessage = true;
                    }
                    if (noticeShown) {
                        if (ButtonArea.isPressed(38, 2, tapX, tapY)) {
                            noticeShown = false;
                        }
                        if (ButtonArea.isPressed(38, 5, tapX, tapY)) {
                            noticeShown = false;
                        }
                    }
                    if (rechargePrompt) {
                        // In these prompts, button 3 opens recharge and saves the record. Button 6
                        // closes the prompt, and its first check always ends the case.
                        if (ButtonArea.isPressed(39, 3, tapX, tapY)) {
                            rechargePrompt = false;
                            CGame.openRecharge();
                            Billing.saveRecord();
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            rechargePrompt = false;
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            rechargePrompt = false;
                            Billing.charge.startCharge();
                            Billing.saveRecord();
                            break;
                        }
                    }
                    if (unlockNotice) {
                        if (ButtonArea.isPressed(38, 2, tapX, tapY)) {
                            unlockNotice = false;
                        }
                        if (ButtonArea.isPressed(38, 5, tapX, tapY)) {
                            unlockNotice = false;
                        }
                    }
                    if (unlockRechargePrompt) {
                        if (ButtonArea.isPressed(39, 3, tapX, tapY)) {
                            unlockRechargePrompt = false;
                            CGame.openRecharge();
                            Billing.saveRecord();
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            unlockRechargePrompt = false;
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            unlockRechargePrompt = false;
                            Billing.charge.startCharge();
                            Billing.saveRecord();
                            break;
                        }
                    }
                    // 切换到列表中第一个不同的同伴
                    pickNext: {
                        if (ButtonArea.isPressed(6, 12, tapX, tapY)) {
                            cycleForward = true;
                            companionMode = 1;
                            Enumeration enumeration = Companion.all.elements();
                            Companion candidate;
                            do {
                                if (!enumeration.hasMoreElements()) {
                                    break pickNext;
                                }
                                candidate = (Companion) enumeration.nextElement();
                            } while (candidate == companion);
                            companion = candidate;
                        }
                    }
                    // This uses the same search as the block above, so both directions pick the
                    // first other companion in the list.
                    if (ButtonArea.isPressed(6, 13, tapX, tapY)) {
                        cycleBackward = true;
                        companionMode = 1;
                        Enumeration enumeration = Companion.all.elements();
                        Companion candidate;
                        do {
                            if (!enumeration.hasMoreElements()) {
                                break dispatch;
                            }
                            candidate = (Companion) enumeration.nextElement();
                        } while (candidate == companion);
                        companion = candidate;
                    }
                    break;
                case 7:
                    // In menuMode 2 only the confirm and cancel pair reacts, so option buttons
                    // under the dialog cannot be hit.
                    if (menuMode == 2) {
                        if (ButtonArea.isPressed(28, 2, tapX, tapY)) {
                            map.keyPressed(6);
                        }
                        if (ButtonArea.isPressed(28, 3, tapX, tapY)) {
                            map.keyPressed(7);
                        }
                        break;
                    }
                    if (ButtonArea.isPressed(7, 11, tapX, tapY)) {
                        map.keyPressed(6);
                    } else if (ButtonArea.isPressed(7, 10, tapX, tapY)) {
                        map.keyPressed(7);
                    }
                    if (ButtonArea.isPressed(7, 2, tapX, tapY)) {
                        // optionDirty is set on every option change so the settings screen knows
                        // there is something to apply.
                        optionDirty = 1;
                        menuMode = 4;
                        applyMenuMode();
                    }
                    if (ButtonArea.isPressed(7, 3, tapX, tapY)) {
                        optionDirty = 1;
                        menuMode = 3;
                        initListMode();
                    }
                    if (menuMode == 3) {
                        for (int i = 0; i < 3; i++) {
                            // List rows react only in menuMode 3, which is set by button 3 just
                            // above, so a tap on button 3 can also pick a row in the same tap.
                            if (ButtonArea.isPressed(8, i + 14, tapX, tapY) && listCursor != i) {
                                listCursor = i;
                            }
                        }
                    }
                    if (ButtonArea.isPressed(7, 4, tapX, tapY)) {
                        optionDirty = 1;
                        menuMode = 5;
                        ToggleOption.enabled = true;
                        applyMenuMode();
                    }
                    if (ButtonArea.isPressed(7, 5, tapX, tapY)) {
                        optionDirty = 1;
                        menuMode = 5;
                        ToggleOption.enabled = false;
                        applyMenuMode();
                    }
                    if (ButtonArea.isPressed(7, 6, tapX, tapY)) {
                        optionDirty = 1;
                        menuMode = 1;
                        CGame.soundOn = true;
                        applyMenuMode();
                    }
                    if (ButtonArea.isPressed(7, 7, tapX, tapY)) {
                        optionDirty = 1;
                        menuMode = 1;
                        CGame.soundOn = false;
                        // Turning sound off also stops sounds already playing, because clearing
                        // soundOn alone does not stop them.
                        SoundPlayer.stopAll();
                        applyMenuMode();
                    }
                    if (ButtonArea.isPressed(7, 8, tapX, tapY)) {
                        optionDirty = 1;
                        menuMode = 2;
                    }
                    break;
                case 15:
                    // The fixed rectangles and the group 28 buttons are checked only while
                    // shopState is 0 to 3.
                    if (shopState == 0 || shopState == 1 || shopState == 2 || shopState == 3) {
                        if (HitTest.inRect(tapX, tapY, new short[]{157, 109, 185, 130})) {
                            map.keyPressed(52);
                            break;
                        }
                        if (HitTest.inRect(tapX, tapY, new short[]{217, 109, 244, 149})) {
                            map.keyPressed(54);
                            break;
                        }
                        if (ButtonArea.isPressed(28, 2, tapX, tapY)) {
                            map.keyPressed(6);
                            break;
                        }
                        if (ButtonArea.isPressed(28, 3, tapX, tapY)) {
                            map.keyPressed(7);
                            break;
                        }
                        if (ButtonArea.isPressed(15, 5, tapX, tapY)) {
                            map.keyPressed(7);
                            break;
                        }
                    }
                    for (int i = 0; i < 6; i++) {
                        if (ButtonArea.isPressed(15, i + 9, tapX, tapY)) {
                            // The first tap on a category selects it. A second tap on the same
                            // category sends key 327680.
                            if (selectedItemIndex == i) {
                                map.keyPressed(327680);
                            } else {
                                selectedItemIndex = i;
                            }
                        }
                    }
                    for (; maxValue < 21; maxValue++) {
                        if (ButtonArea.isPressed(15, maxValue + 15, tapX, tapY)) {
                            // Any tap on a goods slot marks a selection. Moving to another slot
                            // clears overlaySprite so it is rebuilt for the new item.
                            hasSelection = 1;
                            if (cursorIndex2 == maxValue) {
                                map.keyPressed(6);
                            } else {
                                cursorIndex2 = maxValue;
                                overlaySprite = null;
                            }
                        }
                    }
                    break;
                case 17:
                    for (; maxValue < 8; maxValue++) {
                        if (ButtonArea.isPressed(17, maxValue + 6, tapX, tapY)) {
                            if (listCursor != maxValue) {
                                listCursor = maxValue;
                            } else {
                                map.keyPressed(6);
                            }
                        }
                    }
                    if (ButtonArea.isPressed(17, 4, tapX, tapY)) {
                        map.keyPressed(7);
                    }
                    break;
                case 18:
                    // At dialogStage 4 the two rectangles pick between choices 0 and 1, and the
                    // third confirms with key 53. At any other stage, any tap advances with key 5.
                    if (dialogStage == 4) {
                        if (HitTest.inRect(tapX, tapY, new short[]{51, 153, 112, 185})) {
                            blinkFrame = 0;
                        }
                        if (HitTest.inRect(tapX, tapY, new short[]{136, 153, 204, 185})) {
                            blinkFrame = 1;
                        }
                        if (HitTest.inRect(tapX, tapY, new short[]{105, 183, 147, 220})) {
                            map.keyPressed(53);
                        }
                        break;
                    }
                    map.keyPressed(5);
                    break;
                case 23:
                    for (; maxValue < 2; maxValue++) {
                        if (ButtonArea.isPressed(24, maxValue + 2, tapX, tapY)) {
                            if (eventChoice != maxValue) {
                                eventChoice = (byte) maxValue;
                            } else {
                                map.keyPressed(6);
                            }
                        }
                    }
                    break;
                case 26:
                    if (HitTest.inRect(tapX, tapY, new short[]{81, 223, 164, 241})) {
                        map.keyPressed(48);
                        break;
                    }
                    if (HitTest.inRect(tapX, tapY, new short[]{34, 246, 69, 267})) {
                        map.keyPressed(6);
                        break;
                    }
                    if (HitTest.inRect(tapX, tapY, new short[]{176, 246, 205, 267})) {
                        map.keyPressed(7);
                        break;
                    }
                    // The byte cast leaves 0 to 2 unchanged. break here leaves only the loop, and
                    // the case ends right after.
                    for (; maxValue < 3; maxValue = (byte) (maxValue + 1)) {
                        if (ButtonArea.isPressed(26, maxValue + 2, tapX, tapY)) {
                            if (choice == maxValue) {
                                map.keyPressed(5);
                                break;
                            }
                            choice = (byte) maxValue;
                            break;
                        }
                    }
                    break;
                case 27:
                    if (ButtonArea.isPressed(27, 4, tapX, tapY)) {
                        map.keyPressed(6);
                    }
                    if (ButtonArea.isPressed(27, 5, tapX, tapY)) {
                        map.keyPressed(7);
                    }
                    break;
                case 28:
                    if (HitTest.inRect(tapX, tapY, new short[]{83, 213, 165, 237})) {
                        map.keyPressed(53);
                    }
                    break;
                case 29:
                    // A tap on the top-right strip (x 324 to 389, y 9 to 28) switches to state 50,
                    // and the tap then goes on to the buttons below.
                    if (tapX > 323 && tapX < 390 && tapY > 8 && tapY < 29) {
                        CGame.setState((byte) 50);
                    }
                    if (ButtonArea.isPressed(29, 13, tapX, tapY)) {
                        map.keyPressed(6);
                        break;
                    }
                    if (ButtonArea.isPressed(29, 14, tapX, tapY)) {
                        map.keyPressed(7);
                    }
                    for (; maxValue < 5; maxValue++) {
                        if (ButtonArea.isPressed(29, maxValue + 2, tapX, tapY)) {
                            if (pageCount != maxValue) {
                                pageCount = maxValue;
                            } else {
                                map.keyPressed(6);
                            }
                        }
                    }
                    break;
                case 30:
                    {
                        // The results of these two checks are not used, so the buttons do nothing
                        // on this screen.
                        ButtonArea.isPressed(30, 3, tapX, tapY);
                        ButtonArea.isPressed(30, 4, tapX, tapY);
                        if (HitTest.inRect(tapX, tapY, new short[]{105, 183, 147, 220})) {
                            map.keyPressed(53);
                        }
                        break;
                    }
                case 31:
                    if (ButtonArea.isPressed(31, 2, tapX, tapY)) {
                        // Tapping an option that is not the current choice sends key 2. Tapping
                        // the current choice confirms with key 5.
                        if (titleChoice != 0) {
                            map.keyPressed(2);
                        } else {
                            map.keyPressed(5);
                        }
                    }
                    if (ButtonArea.isPressed(31, 3, tapX, tapY)) {
                        if (titleChoice != 1) {
                            map.keyPressed(2);
                        } else {
                            map.keyPressed(5);
                        }
                    }
                    // 复活：恢复 2←3、4←5 两项属性后回到游戏
                    if (reviveNotice) {
                        if (ButtonArea.isPressed(38, 2, tapX, tapY)) {
                            reviveNotice = false;
                            CGame.player.stateTimer = 120;
                            CGame.player.addState(8192);
                            CGame.player.removeState(16);
                            CGame.player.removeState(8);
                            CGame.player.attrs[2] = CGame.player.attrs[3];
                            CGame.player.attrs[4] = CGame.player.attrs[5];
                            CGame.player.setAction((short) 0);
                            CGame.setState((byte) 4);
                        }
                        if (ButtonArea.isPressed(38, 5, tapX, tapY)) {
                            reviveNotice = false;
                            CGame.player.stateTimer = 120;
                            CGame.player.addState(8192);
                            CGame.player.removeState(16);
                            CGame.player.removeState(8);
                            CGame.player.attrs[2] = CGame.player.attrs[3];
                            CGame.player.attrs[4] = CGame.player.attrs[5];
                            CGame.player.setAction((short) 0);
                            CGame.setState((byte) 4);
                        }
                    }
                    if (reviveRechargePrompt) {
                        if (ButtonArea.isPressed(39, 3, tapX, tapY)) {
                            reviveRechargePrompt = false;
                            CGame.openRecharge();
                            Billing.saveRecord();
                            break;
                        }
                        // Declining the revive recharge goes back to the menu state 17 on frame 31
                        // instead of resuming play.
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            reviveRechargePrompt = false;
                            CGame.setState((byte) 17);
                            setFrame(31);
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            reviveRechargePrompt = false;
                            Billing.charge.startCharge();
                            Billing.saveRecord();
                        }
                    }
                    break;
                case 32:
                    if (ButtonArea.isPressed(32, 7, tapX, tapY)) {
                        map.keyPressed(7);
                    }
                    if (popupA) {
                        if (ButtonArea.isPressed(38, 2, tapX, tapY)) {
                            popupA = false;
                            break;
                        }
                        if (ButtonArea.isPressed(38, 5, tapX, tapY)) {
                            popupA = false;
                            break;
                        }
                    }
                    if (insufficientFunds) {
                        if (ButtonArea.isPressed(39, 3, tapX, tapY)) {
                            insufficientFunds = false;
                            CGame.openRecharge();
                            Billing.saveRecord();
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            insufficientFunds = false;
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            insufficientFunds = false;
                            Billing.charge.startCharge();
                            Billing.saveRecord();
                            break;
                        }
                    }
                    // The top-right area of this screen (x 313 to 400, y 0 to 35) opens recharge
                    // directly.
                    if (HitTest.inBounds(tapX, tapY, 313, 0, 400, 35)) {
                        CGame.openRecharge();
                    }
                    for (; maxValue < 2; maxValue++) {
                        if (ButtonArea.isPressed(32, maxValue + 2, tapX, tapY)) {
                            if (bonusTick != maxValue) {
                                bonusTick = (short) maxValue;
                            } else {
                                map.keyPressed(6);
                            }
                        }
                    }
                    break;
                case 33:
                    switch (listMode) {
                        case 0:
                            if (ButtonArea.isPressed(33, 23, tapX, tapY)) {
                                CGame.setState((byte) 4);
                            }
                            for (int i = 0; i < 2; i++) {
                                if (ButtonArea.isPressed(33, i + 14, tapX, tapY) && listTab != i) {
                                    // Switching tabs sets the row back to 0, because the old row
                                    // may be past the end of the other list.
                                    listTab = (byte) i;
                                    listRow = 0;
                                }
                            }
                            // 每页最多显示 6 行
                            if (listTab == 0) {
                                for (int i = 0; i < (cartItems.size() > 6 ? 6 : cartItems.size()); i++) {
                                    if (ButtonArea.isPressed(33, i + 16, tapX, tapY) && listRow != i) {
                                        listRow = (byte) i;
                                    }
                                }
                            }
                            if (listTab == 1) {
                                for (; maxValue < (equipItems.size() > 6 ? 6 : equipItems.size()); maxValue++) {
                                    if (ButtonArea.isPressed(33, maxValue + 16, tapX, tapY) && listRow != maxValue) {
                                        listRow = (byte) maxValue;
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (ButtonArea.isPressed(25, 1, tapX, tapY)) {
                                map.keyPressed(5);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 34:
                    if (ButtonArea.isPressed(34, 10, tapX, tapY)) {
                        map.keyPressed(7);
                        break;
                    }
                    if (levelUnlockedNotice) {
                        if (ButtonArea.isPressed(38, 2, tapX, tapY)) {
                            levelUnlockedNotice = false;
                        }
                        if (ButtonArea.isPressed(38, 5, tapX, tapY)) {
                            levelUnlockedNotice = false;
                        }
                    }
                    // 花费 2 解锁当前关卡
                    if (!levelUnlocked[currentPlayer.props[15] - 2] && ButtonArea.isPressed(34, 7, tapX, tapY)) {
                        // Unlocking costs 2 coins and is saved at once. With fewer coins the slot
                        // stays locked and the recharge prompt opens.
                        if (coins >= 2) {
                            coins -= 2;
                            levelUnlocked[currentPlayer.props[15] - 2] = true;
                            levelUnlockedNotice = true;
                            Billing.saveRecord();
                        } else {
                            levelUnlocked[currentPlayer.props[15] - 2] = false;
                            levelRechargePrompt = true;
                        }
                    }
                    if (levelRechargePrompt) {
                        if (ButtonArea.isPressed(39, 3, tapX, tapY)) {
                            levelRechargePrompt = false;
                            CGame.openRecharge();
                            Billing.saveRecord();
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            levelRechargePrompt = false;
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            levelRechargePrompt = false;
                            Billing.charge.startCharge();
                            Billing.saveRecord();
                            break;
                        }
                    }
                    // Difficulty buttons react only once the current level slot is unlocked. The
                    // first tap selects a level and a second tap on it confirms with key 5.
                    if (levelUnlocked[currentPlayer.props[15] - 2] && levelUnlocked[currentPlayer.props[15] - 2]) {
                        for (; maxValue < 3; maxValue++) {
                            if (ButtonArea.isPressed(34, maxValue + 3, tapX, tapY)) {
                                if (menuLevel != maxValue) {
                                    menuLevel = (byte) maxValue;
                                } else {
                                    map.keyPressed(5);
                                }
                            }
                        }
                    }
                    break;
                case 35:
                    if (Billing.showBuyNotice) {
                        if (ButtonArea.isPressed(38, 2, tapX, tapY)) {
                            Billing.showBuyNotice = false;
                        }
                        if (ButtonArea.isPressed(38, 5, tapX, tapY)) {
                            Billing.showBuyNotice = false;
                        }
                    }
                    if (Billing.showRechargePrompt) {
                        if (ButtonArea.isPressed(39, 3, tapX, tapY)) {
                            Billing.showRechargePrompt = false;
                            CGame.openRecharge();
                            Billing.saveRecord();
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            Billing.showRechargePrompt = false;
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            Billing.showRechargePrompt = false;
                            Billing.charge.startCharge();
                            Billing.saveRecord();
                            break;
                        }
                    }
                    if (ButtonArea.isPressed(35, 17, tapX, tapY)) {
                        map.keyPressed(6);
                    } else if (ButtonArea.isPressed(35, 18, tapX, tapY)) {
                        // This button leaves to menu state 17 on frame 36.
                        CGame.setState((byte) 17);
                        setFrame(36);
                    }
                    for (; maxValue < 4; maxValue++) {
                        // Changing the action clears pendingItem so it is rebuilt for the new
                        // choice.
                        if (ButtonArea.isPressed(35, maxValue + 4, tapX, tapY) && lastAction != maxValue) {
                            lastAction = (byte) maxValue;
                            FrameMenu.pendingItem = null;
                        }
                    }
                    break;
                case 36:
                    if (tapX > 323 && tapX < 390 && tapY > 8 && tapY < 29) {
                        CGame.setState((byte) 50);
                    }
                    // While any popup on this screen is open, the case ends after handling it, so
                    // taps never reach the buttons beneath.
                    if (Billing.showBuyNotice) {
                        if (ButtonArea.isPressed(38, 2, tapX, tapY)) {
                            Billing.showBuyNotice = false;
                            break;
                        }
                        if (ButtonArea.isPressed(38, 5, tapX, tapY)) {
                            Billing.showBuyNotice = false;
                        }
                        break;
                    }
                    if (Billing.showRechargePrompt) {
                        if (ButtonArea.isPressed(39, 3, tapX, tapY)) {
                            Billing.showRechargePrompt = false;
                            CGame.openRecharge();
                            Billing.saveRecord();
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            Billing.showRechargePrompt = false;
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            Billing.showRechargePrompt = false;
                            Billing.charge.startCharge();
                            Billing.saveRecord();
                        }
                        break;
                    }
                    if (buyPending) {
                        if (ButtonArea.isPressed(38, 2, tapX, tapY)) {
                            buyPending = false;
                            armed = false;
                            break;
                        }
                        if (ButtonArea.isPressed(38, 5, tapX, tapY)) {
                            buyPending = false;
                            armed = false;
                        }
                        break;
                    }
                    if (exchangeConfirm) {
                        if (ButtonArea.isPressed(39, 3, tapX, tapY)) {
                            exchangeConfirm = false;
                            armed = false;
                            CGame.openRecharge();
                            Billing.saveRecord();
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            exchangeConfirm = false;
                            armed = false;
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            exchangeConfirm = false;
                            armed = false;
                            Billing.charge.startCharge();
                            Billing.saveRecord();
                        }
                        break;
                    }
                    // 购买需点击两次：第一次确认，第二次花费 5 购买
                    if (ButtonArea.isPressed(37, 3, tapX, tapY)) {
                        if (armed) {
                            if (ButtonArea.isPressed(37, 3, tapX, tapY)) {
                                // Without 5 coins the exchange prompt opens, and armed stays set
                                // until that prompt closes.
                                if (coins >= 5) {
                                    coins -= 5;
                                    buyPending = true;
                                    Item item = Item.create((short) 0, (short) 37, new int[]{0, 0, 0});
                                    CGame.player.addItem(item, 1, false);
                                    break;
                                }
                                exchangeConfirm = true;
                            }
                            break;
                        }
                        armed = true;
                        break;
                    }
                    // The top-left 60x60 corner works as a back button.
                    if (tapX > 0 && tapX < 60 && tapY > 0 && tapY < 60) {
                        map.keyPressed(7);
                    }
                    if (ButtonArea.isPressed(37, 6, tapX, tapY)) {
                        map.keyPressed(6);
                        armed = false;
                    }
                    if (ButtonArea.isPressed(37, 4, tapX, tapY)) {
                        // The paging flags are set before the key is sent, so the key handler can
                        // tell a tap from a hardware key.
                        prevPressed = true;
                        map.keyPressed(1);
                        armed = false;
                        break;
                    }
                    if (ButtonArea.isPressed(37, 5, tapX, tapY)) {
                        nextPressed = true;
                        map.keyPressed(2);
                        armed = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
