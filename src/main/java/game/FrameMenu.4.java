package game;

import javax.microedition.lcdui.Graphics;

public final class FrameMenu {

    private static byte subChoice;
    private static boolean showMessage;
    public static byte menuMode; // 菜单模式
    private static ListItem inputState;
    public static short cursorX;
    private static Item pendingItem;
    public static byte cursorRow;
    public static byte mode; //菜单的模式
    public static int pageCount2;
    private static String titleText;
    public static byte subState;
    private static short cooldown;
    private static short counter;
    private static byte flashTimer;
    private static byte choice;
    private static int frame;
    private static int counter2;
    private static byte companionMode;
    private static byte hasSelection;
    private static byte action;
    private static byte colIndex;
    private static byte blinkFrame;
    private static boolean autoPlay;
    public static int[] buyCosts = new int[]{5, 7, 9, 11, 13, 15}; // 购买花费
    private static boolean buyPending;
    private static boolean exchangeConfirm;
    public static boolean exitRequested;
    public static boolean hasNews;
    public static byte currentIndex;
    private static boolean armed;
    private static boolean animating;
    private static Item cachedIcon;
    private static String messageText;
    private static byte choiceBit;
    private static boolean bonusClaimed;
    private static boolean bonusFailed;
    public static int screen;
    public static int coins; //玩家的装备界面，有几个金币由这个变量决定

    /**
     * Draws whichever menu page the screen value selects. Values with no case, such as 3, draw
     * nothing.
     */
    public static void drawScreen(Graphics graphics) {
        switch (screen) {
            case 0:
                paintPage(graphics, 0);
                break;
            case 1:
                drawStatusPanel(graphics);
                break;
            case 2:
                drawInventory(graphics);
                break;
            case 4:
                drawSkills(graphics);
                break;
            case 5:
                paintPage(graphics, 5);
                paintPage(graphics, 0);
                paintPage(graphics, 0);
                Cursor.drawCounter(graphics, 0, 5);
                Popup.drawFrame(graphics, 0, 5);
                break;
            case 6:
                drawHaloInfo(graphics);
                break;
            case 7:
                // When subState is 3, the base page is left out here because the stage-info branch
                // further down draws its own background. The two toggle indicators below are drawn
                // in every subState.
                if (subState != 3) {
                    paintPage(graphics, 7);
                    paintPage(graphics, 0);
                    Cursor.drawCounter(graphics, 0, 7);
                }

                if (Enemy.warnLowHp) {
                    Cursor.drawCounter(graphics, 7, 4);
                } else {
                    Cursor.drawCounter(graphics, 7, 5);
                }

                if (CGame.settingEnabled) {
                    Cursor.drawCounter(graphics, 7, 6);
                } else {
                    Cursor.drawCounter(graphics, 7, 7);
                }

                // Sub-pages are drawn over the base page, so the order matters. Each one repeats
                // the page-0 overlay and the two toggle indicators so that they stay on top of the
                // sub-page.
                switch (subChoice) {
                    case 0:
                        Popup.drawFrame(graphics, 0, 7);
                        break;
                    case 1:
                        switch (subState) {
                            case 1:
                                paintPage(graphics, 7);
                                Cursor.drawLabel(graphics, titleText, 7, 9, 20, 62203, -1, 0);
                                paintPage(graphics, 0);
                                Cursor.drawCounter(graphics, 0, 7);
                                if (Enemy.warnLowHp) {
                                    Cursor.drawCounter(graphics, 7, 4);
                                } else {
                                    Cursor.drawCounter(graphics, 7, 5);
                                }

                                if (CGame.settingEnabled) {
                                    Cursor.drawCounter(graphics, 7, 6);
                                } else {
                                    Cursor.drawCounter(graphics, 7, 7);
                                }
                                break;
                            case 2: //主页菜单
                                paintPage(graphics, 28);
                                Cursor.drawLabel(graphics, "Back to main menu?", 28, 4, 17, 62203, -1, 0);
                                break;
                            case 3:
                                drawStageInfo(graphics);
                                paintPage(graphics, 0);
                                Cursor.drawCounter(graphics, 0, 7);
                                if (Enemy.warnLowHp) {
                                    Cursor.drawCounter(graphics, 7, 4);
                                } else {
                                    Cursor.drawCounter(graphics, 7, 5);
                                }

                                if (CGame.settingEnabled) {
                                    Cursor.drawCounter(graphics, 7, 6);
                                } else {
                                    Cursor.drawCounter(graphics, 7, 7);
                                }
                                break;
                            case 4:
                                paintPage(graphics, 7);
                                Cursor.drawCounter(graphics, 8, 2);
                                Cursor.drawLabel(graphics, titleText, 7, 9, 20, 62203, -1, 0);
                                paintPage(graphics, 0);
                                Cursor.drawCounter(graphics, 0, 7);
                                if (Enemy.warnLowHp) {
                                    Cursor.drawCounter(graphics, 7, 4);
                                } else {
                                    Cursor.drawCounter(graphics, 7, 5);
                                }

                                if (CGame.settingEnabled) {
                                    Cursor.drawCounter(graphics, 7, 6);
                                } else {
                                    Cursor.drawCounter(graphics, 7, 7);
                                }
                                break;
                            case 5:
                                paintPage(graphics, 7);
                                Cursor.drawLabel(graphics, titleText, 7, 9, 20, 62203, -1, 0);
                                paintPage(graphics, 0);
                                Cursor.drawCounter(graphics, 0, 7);
                                if (Enemy.warnLowHp) {
                                    Cursor.drawCounter(graphics, 7, 4);
                                } else {
                                    Cursor.drawCounter(graphics, 7, 5);
                                }

                                if (CGame.settingEnabled) {
                                    Cursor.drawCounter(graphics, 7, 6);
                                } else {
                                    Cursor.drawCounter(graphics, 7, 7);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // The message is drawn last so that it sits above every sub-page.
                if (showMessage) {
                    Popup.drawMessage(graphics, messageText);
                }
                break;
            case 15:
                renderMenu(graphics);
                break;
            case 17:
                drawStats(graphics);
                break;
            case 18:
                // Result sequence: colIndex 0 plays the intro transition and then moves to 1. It
                // next moves from 3 to 4 and then to 5, all through other code. The value 2 draws
                // nothing.
                switch (colIndex) {
                    case 0:
                        if (Popup.playTransition(graphics, 18, 0, 0, 0, 10)) {
                            colIndex = 1;
                        }
                        break;
                    case 1:
                        paintPage(graphics, 18);
                        // counter goes up once per draw, which staggers the summary lines. The
                        // combo line appears after frame 10, the time after 20, the damage after
                        // 30 and the level after 40. The achievement checks run again on every
                        // frame while their line is showing.
                        if (++counter > 10) { //Combo
                            Cursor.drawLabel(graphics, new StringBuffer().append(CGame.actors[0].comboCount).append("Combo").toString(), 18, 2, 20, 62203, -1, 0);
                            Achievements.checkProgress((byte) 1, CGame.actors[0].comboCount);
                        }

                        if (counter > 20) { //多少分秒通关
                            // Play time is frames times milliseconds per frame. For example, 900
                            // frames at 50 ms gives 45000 ms, which is 45 s, shown as 0 minutes
                            // and 45 seconds. The multiply is done in long before dividing.
                            int totalSeconds = (int) (CGame.actors[0].elapsedFrames * CGame.frameMillis / 1000L);
                            int minutes = totalSeconds / 60;
                            int seconds = totalSeconds % 60;
                            // The time unlock fires only when the clear took 30 seconds or less in
                            // total.
                            if (minutes == 0 && seconds <= 30) {
                                AchievementManager.checkUnlocks((byte) 2);
                            }

                            Cursor.drawLabel(graphics, new StringBuffer().append(minutes).append("Minute").append(seconds).append("Second").toString(), 18, 3, 20, 62203, -1, 0);
                        }

                        if (counter <= 30) {
                            break;
                        }

                        // The no-damage unlock needs damageTaken to be exactly 0. Any other value
                        // is shown as a plain number.
                        if (CGame.actors[0].damageTaken == 0) { //是否有受到攻击
                            Cursor.drawLabel(graphics, "Without a scratch", 18, 4, 20, 62203, -1, 0); //一滴血都没掉
                            AchievementManager.checkUnlocks((byte) 1);
                        } else {
                            Cursor.drawLabel(graphics, new StringBuffer().append(CGame.actors[0].damageTaken).append("").toString(), 18, 4, 20, 62203, -1, 0); //掉血情况
                        }

                        if (counter <= 40) {
                            break;
                        }

                        Cursor.drawLabel(graphics, new StringBuffer().append("Level").append(cursorX).toString(), 18, 5, 20, 62203, -1, 0); //通关等级
                        // animating turns on only once the final level line is showing, after
                        // frame 40.
                        animating = true;
                        break;
                    case 3:
                        if (Popup.playTransition(graphics, 19, 0, 0, 13, 0)) {
                            colIndex = 4;
                        }
                        break;
                    case 4:
                        paintPage(graphics, 19);
                        Cursor.drawCounter(graphics, 19, blinkFrame + 2); //是否有领取奖励
                        break;
                    case 5:
                        // The reward panel takes priority over the message, so the message shows
                        // only while cachedIcon is null.
                        if (cachedIcon != null) {
                            paintPage(graphics, 25);
                            Cursor.drawLabel(graphics, "Receive Rewards", 25, 3, 17, 62203, -1, 0);
                            Cursor.drawLabel(graphics, cachedIcon.getFullDescription(true), 25, 4, 20, 62203, -1, 0);
                            break;
                        }
                        if (showMessage) {
                            Popup.drawMessage(graphics, messageText);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                renderHeader(graphics);
                break;
            case 26:
                drawExtraScreen(graphics);
                break;
            case 29:
                drawGiftMenu(graphics);
                break;
            case 31:
                paintPage(graphics, 31);
                Cursor.drawLabel(graphics, "Choose to continue", 31, 4, 17, 16777215, 0, 0);
                // The selected option is red (16711680) and the other is blue (60159). choiceBit 0
                // is resurrect and 1 is return to town.
                Cursor.drawLabel(graphics, "Resurrection", 31, 2, 17, choiceBit == 0 ? 16711680 : 60159, 0, 0);
                Cursor.drawLabel(graphics, "Back to town (Money and Exp -30%)", 31, 3, 17, choiceBit == 1 ? 16711680 : 60159, 0, 0);
                // The success panel is checked first, so bonusFailed is not drawn when both flags
                // are set.
                if (bonusClaimed) { // success
                    paintPage(graphics, 38);
                    Cursor.drawLabel(graphics, " Function to buy：", 38, 3, 20, 16777215, -1, 0);
                    Cursor.drawLabel(graphics, "Function had buy consumption 3", 38, 4, 20, 16777215, -1, 0);
                    graphics.drawImage(MainMenu.gemSelectedImage, 160, 116, 0);
                } else if (bonusFailed) { // failure
                    paintPage(graphics, 39);
                    Cursor.drawLabel(graphics, " Function to buy：", 39, 4, 20, 16777215, -1, 0);
                    Cursor.drawLabel(graphics, "Function to buy need 3", 39, 5, 20, 16777215, -1, 0);
                    graphics.drawImage(MainMenu.gemSelectedImage, 270, 92, 0);
                }
                break;
            case 32:
                drawDetailScreen(graphics);
                break;
            case 33:
                drawListScreen(graphics);
                break;
            case 34:
                drawOptionScreen(graphics);
                break;
            case 35:
                drawInfoScreen(graphics);
                break;
            case 36:
                paintPage(graphics, 37);
                // the preview sprite is created once, on first draw
                if (inputState == null) {
                    // autoPlay chooses the next resource id, currentIndex + 371, and action 2.
                    // setAction(8) then runs on both paths. frameIndex is taken while action 2 is
                    // still set, before that call.
                    if (autoPlay) {
                        (inputState = new ListItem(Cursor.animations[0], 0, 0, currentIndex + 370 + 1)).setAction(2);
                        inputState.frameIndex = inputState.getFrameIndex(inputState.action);
                    } else {
                        inputState = new ListItem(Cursor.animations[0], 0, 0, currentIndex + 370);
                    }
                    inputState.setAction(8);
                    // The sprite data is switched only when the sprite is built. inputState stays
                    // set until other code clears it.
                    Renderer.currentData = Cursor.spriteData;
                }
                Cursor.drawSprite(graphics, inputState, (short) 37, (short) 2);
                if (armed) {
                    Cursor.drawCounter(graphics, 37, 3);
                }
                Cursor.drawButton(graphics, 37, 4);
                Cursor.drawButton(graphics, 37, 5);
                if (exitRequested) {
                    Cursor.drawCounter(graphics, 37, 4);
                }
                if (hasNews) {
                    Cursor.drawCounter(graphics, 37, 5);
                }
                Cursor.drawButton(graphics, 37, 7);
                if (showMessage) {
                    Popup.drawMessage(graphics, messageText);
                }
                // These four panels are checked separately, so more than one can be stacked if
                // several flags are set. The later panel is drawn on top.
                if (Shop.purchaseSucceeded) {
                    paintPage(graphics, 38);
                    Cursor.drawLabel(graphics, "Function to buy：", 38, 3, 20, 16777215, -1, 0);
                    // buyCosts is indexed by currentIndex, so currentIndex must stay between 0 and
                    // 5 or this throws.
                    Cursor.drawLabel(graphics, new StringBuffer().append(" Function had buy consumption ").append(buyCosts[currentIndex]).toString(), 38, 4, 20, 16777215, -1, 0);
                    graphics.drawImage(MainMenu.gemSelectedImage, 160, 116, 0);
                }
                if (Shop.purchaseFailed) {
                    paintPage(graphics, 39);
                    Cursor.drawLabel(graphics, "Function to buy：", 39, 4, 20, 16777215, -1, 0);
                    Cursor.drawLabel(graphics, new StringBuffer().append("Function to buy need").append(buyCosts[currentIndex]).toString(), 39, 5, 20, 16777215, -1, 0);
                    graphics.drawImage(MainMenu.gemSelectedImage, 270, 92, 0);
                }
                if (buyPending) {
                    paintPage(graphics, 38);
                    Cursor.drawLabel(graphics, "Function to buy：", 38, 3, 20, 16777215, -1, 0);
                    Cursor.drawLabel(graphics, "Function had buy consumption 5", 38, 4, 20, 16777215, -1, 0);
                    graphics.drawImage(MainMenu.gemSelectedImage, 160, 116, 0);
                }
                if (exchangeConfirm) {
                    paintPage(graphics, 39);
                    Cursor.drawLabel(graphics, "Function to buy：", 39, 4, 20, 16777215, -1, 0);
                    Cursor.drawLabel(graphics, "Function to buy need 5", 39, 5, 20, 16777215, -1, 0);
                    graphics.drawImage(MainMenu.gemSelectedImage, 270, 92, 0);
                }
                // The coin count is drawn last so it stays visible above any panel. The values
                // passed in place it at x 297, y 11, with a height taken from coinImage.
                ImageText.draw(graphics, MainMenu.coinImage, String.valueOf(coins), new short[]{0, 297, 11, 0, (short) MainMenu.coinImage.getHeight()});
                break;
            default:
                break;
        }

    }


    private static void drawIconRow(Graphics graphics, int cursorRow, int screenArg, int col) {
        Cursor.initialize();
        // getRect is called after initialize, and only its first two entries are used, as the
        // origin that paintItems draws from.
        short[] rect = Cursor.getRect(screenArg, col);
        paintItems(graphics, cursorRow, rect[0], rect[1]);
    }

    private static void drawStatRows(Graphics graphics, int[] statArray) {
        int y = 18;
        // Each stat takes three slots in statArray: the value to show at i and a change indicator
        // at i + 6. For example, a 9-element array gives count 3 and reads indicators from indices
        // 6 to 8. Any other layout mixes the groups, and a length under 7 throws on the first
        // indicator read.
        int count = statArray.length / 3;

        for (int i = 0; i < count; i++) {
            int color;
            // A positive change draws icon 1 and uses color 2, a negative change draws icon 2 and
            // uses color 1, and zero draws no icon and uses color 0. The color is only passed on
            // for rows past the first two.
            if (statArray[i + 6] > 0) {
                drawItemIcon(graphics, 1, y, 1);
                color = 2;
            } else if (statArray[i + 6] < 0) {
                drawItemIcon(graphics, 1, y, 2);
                color = 1;
            } else {
                color = 0;
            }

            // Rows 0 and 1 are shown as "current/value", taking the current part from stats[2] and
            // stats[4] of the first actor, so the array value there acts as the cap. Every later
            // row shows the bare number in the chosen color.
            switch (i) {
                case 0:
                    Popup.drawText(graphics, new StringBuffer().append(" ").append(CGame.actors[0].stats[2]).append("/").append(statArray[i]).toString(), 1, y, 3);
                    break;
                case 1:
                    Popup.drawText(graphics, new StringBuffer().append(" ").append(CGame.actors[0].stats[4]).append("/").append(statArray[i]).toString(), 1, y, 3);
                    break;
                default:
                    Popup.drawNumber(graphics, statArray[i], 1, y, true, color);
            }

            // y starts at 18 and goes up by one per stat, so it reads as a row index in Popup's
            // layout and not as a pixel position.
            ++y;
        }

    }


}
