/*
 * Drives the in-game menu screens through static state. currentFrame names the screen on show, and
 * setFrame moves between screens by calling releaseScreen on the old one and loadFrame on the new
 * one. On each tick, processInput reads keys for the current frame, and handleTouch turns taps
 * into key codes through map.keyPressed or changes the same fields directly. drawScreen then
 * paints the frame from those fields. Modal flags such as showMessage and the purchase or recharge
 * panels are checked before ordinary input and drawn on top. The menus read and change shared game
 * data in CGame (the player's motion array, inventory and equipment) and spend the coins counter
 * on purchases.
 */
package game;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameMenu {
    /**
     * 0 while the options frame (7) has focus on its top bar, 1 once the option rows are entered.
     * updateInput and the frame 7 drawing both switch on this value.
     */
    private static byte optionDirty;
    /**
     * When set, messageText is shown in a popup. checkDismiss and some per-frame checks clear it,
     * and while it is up most input handlers return early.
     */
    private static boolean showMessage;
    /**
     * Set outside this class. Besides choosing how the save screen behaves, a value of 0 is the
     * only one in which paint draws the delete prompt and its confirmation box.
     */
    public static byte menuMode;
    /**
     * Animated suit preview for frame 36. It is created on the first draw and set to null whenever
     * the shown suit changes, so the next draw builds a new one.
     */
    private static ListItem inputState;
    /**
     * Shown on the result screen (frame 18) as the clear level. releaseScreen for frame 18 zeroes
     * it together with cursorY, rectW and goldReward.
     */
    public static short cursorX;
    /**
     * Base record ids of the suits on frames 35 and 36. currentIndex selects one, and a suit's
     * four pieces are base + 0 to base + 3. It is built on entering frame 36 and set to null on
     * leaving that frame with Back.
     */
    public static byte[] buffer;
    /**
     * Contents of chest 8, used by the exchange frame (17) as its list of tradeable items. It is
     * indexed by extraOffset + row, in step with itemPrices.
     */
    private static Item[] itemSlots;
    /**
     * Stage names for frame 34: two empty entries followed by 28 names, so a profile.attrs[15] of
     * 2 to 29 picks stage 0 to 27.
     */
    private static String[] labels;
    /**
     * Item built from the selected suit piece so its description can be shown on frame 35. It is
     * set to null whenever the piece changes, so drawBuyPage creates it again.
     */
    private static Item pendingItem;
    /**
     * Arrow image loaded for frames 29 and 31 and dropped by releaseScreen when either closes.
     */
    private static Image background;
    /**
     * Consumable reward id for the result screen, or -1 when there is none. It is checked before
     * rectW when the item reward is taken.
     */
    public static short cursorY;
    /**
     * Copy of the hero's frame offsets (or palette selectors) taken on the first entry to frame
     * 36. Back uses it to put the worn look back after suits have been previewed.
     */
    private static short[] savedStats;
    /**
     * Selects the shop's stock row in the GameData tables in buy mode. The value 8 also makes
     * renderMenu print the selected item's name.
     */
    public static byte levelIndex;
    /**
     * Equipment reward id for the result screen, or -1. It is used only when cursorY is -1.
     */
    public static short rectW;
    /**
     * Display names of the suits, indexed by currentIndex for the title on frame 35.
     */
    private static String[] actionNames;
    /**
     * Copy of the hero's motion array taken when frame 1 is loaded. The status panel compares
     * against it to show how far each stat has changed since then.
     */
    private static short[] motionSnapshot;
    /**
     * On frame 23, 1 draws layout 24 instead of 23 and shifts the chosen shop action up by 2.
     */
    public static byte mode;
    /**
     * Item under the inventory cursor. drawInventory assigns it while painting the grid, so input
     * code that reads it sees the item found on the last draw.
     */
    private static Item selectedItem;
    /**
     * Gold offered as the gold choice on the result screen.
     */
    public static short goldReward;
    /**
     * Number of pages of the grid on show: 20 cells a page in the inventory and 21 in the shop. It
     * is computed during drawing.
     */
    public static int pageCount;
    /**
     * The piece being swapped out. Before an equip preview it holds the worn piece; in an unequip
     * preview it holds the piece being taken off.
     */
    private static Item heldItem;
    /**
     * Text drawn in the options popups. applyMenuMode and drawStageInfo fill it, and it is cleared
     * when those popups close.
     */
    private static String titleText;
    /**
     * Open options submenu: 0 the row list, 1 sound, 2 the back-to-main-menu prompt, 3 the
     * achievement list, 4 the statistics text, 5 the low-HP warning.
     */
    public static byte subState2;
    public static int pageIndex;
    /**
     * Item produced by opening a chest on the inventory's activation panel. drawInventory picks a
     * new random one on each draw until the bar is full.
     */
    private static Item frameSprite;
    /**
     * Quantity chosen in the shop's confirm step. It is set to 1 each time the step opens.
     */
    private static short frameSpeed;
    /**
     * Price percentage for buying in the shop: the stock row's first stat times 10. A value of 120
     * means items cost 120% of their level requirement.
     */
    private static short cooldown;
    /**
     * Draw counter for the result screen. The combo, time, damage and level lines appear after 10,
     * 20, 30 and 40 draws.
     */
    private static short counter;
    /**
     * 0 while the save screen's opening transition plays, 1 once the slot list is shown.
     */
    private static byte saveScreenState;
    /**
     * Highlighted save slot, 0 to 2. Outside play, GameSaveStore.currentSlot is this value plus
     * one.
     */
    private static byte choice;
    private static int previousFrame;
    /**
     * First unclaimed gift package. It is chosen on entry to the gift panel and advanced after
     * each claim.
     */
    private static int giftSlot;
    /**
     * Pet screen focus: 0 on the top bar, 1 on the pet itself.
     */
    private static byte companionMode;
    /**
     * Shop tab, 0 to 5. Tab 0 holds consumables and tabs 1 to 5 hold the equipment groups,
     * matching the entries of gridCoords.
     */
    private static int categoryIndex;
    /**
     * Shop step: 0 on the tabs, 1 in the item grid, 2 in the quantity or confirm box, 3 a box that
     * only Back closes.
     */
    private static byte hasSelection;
    /**
     * Shop mode, 0 to 3, which also indexes actionLabels. 0 buys from stock, 1 sells player items,
     * 2 moves player items into MainMenu's store and 3 takes them back out.
     */
    private static byte action;
    /**
     * Whether the delete confirmation on the save screen is open. While it is, confirm erases the
     * slot instead of starting a game.
     */
    private static boolean confirmOpen;
    /**
     * Choice 0 or 1 on frame 23, which becomes the shop action.
     */
    private static byte hotkeyIndex;
    /**
     * Selected suit piece on frame 35, 0 to 3.
     */
    private static byte questionIndex;
    /**
     * Step of the result sequence on frame 18. drawScreen and updateTransaction each act on its
     * value.
     */
    private static byte dialogStage;
    /**
     * Reward choice on the result screen: 0 for gold, 1 for the item.
     */
    private static byte blinkFrame;
    /**
     * Inventory focus level: 0 on the menu's top bar, 1 inside the inventory.
     */
    private static byte itemPhase;
    /**
     * Width in pixels of the chest activation bar drawn so far. The chest can be confirmed once
     * this equals the width of CGame.progressBar.
     */
    private static int activationFrame;
    /**
     * Focus inside the inventory: 0 the tab row, 1 the item grid, 2 the option list of the
     * selected item.
     */
    private static byte focusState;
    /**
     * Panel opened from the item options: 0 none, 1 orb panel, 2 details, 3 chest activation, 4
     * dispose prompt, 5 unequip.
     */
    private static byte cardType;
    /**
     * Key of the item under the exchange cursor. drawStats refreshes it and handleInput reads it.
     */
    private static int scoreCache;
    private static boolean busy;
    /**
     * Skill screen level: 0 top bar, 1 skill grid, 2 learn prompt.
     */
    private static byte skillPhase;
    /**
     * 0 while moving over the skill grid, 1 while the chosen skill's submenu is open.
     */
    private static byte skillAction;
    /**
     * Skill submenu step: 0 option list, 1 details, 2 hotkey slots, 3 and 4 confirmation boxes.
     */
    private static byte skillMenuState;
    /**
     * Set when the suit list steps backwards. The next preview is then built from the following
     * resource id and starts at the end of its sequence.
     */
    private static boolean autoPlay;
    public static boolean partnerActive = false;
    public static int selectedIndex = -1;
    public static int selectedCategory = -1;
    public static int selectedEntry = -1;
    /**
     * Partner record shown on frame 34. Its attrs[15] picks the stage label, the lock state and
     * the preview animation.
     */
    public static Actor2 profile = null;
    /**
     * Unlock state per stage, indexed by profile.attrs[15] - 2.
     */
    public static boolean[] levelUnlocked = {false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false};
    /**
     * Highlighted row, 0 to 2, on frame 34.
     */
    static byte partnerCursor = 0;
    /**
     * Preview animation id per stage, with the same index as levelUnlocked.
     */
    private static short[] levelAnimations = {21, 22, 19, 26, 23, 27, 17, 15, 22, 30, 16, 67, 67, 19, 70, 19, 17, 31, 18, 28, 23,
            67, 29, 28, 25, 30, 31, 32};
    /**
     * Panels on frame 34: the unlocked notice and the need-more-coins prompt.
     */
    private static boolean levelUnlockedNotice = false;
    private static boolean levelRechargePrompt = false;
    /**
     * Highlighted class, 0 or 1, on the class select frame. It is also written to
     * CGame.selectedRole when the game starts.
     */
    private static short bonusTick = 0;
    private static boolean classBoughtNotice = false;
    private static boolean insufficientFunds = false;
    private static boolean classIntroDone = false;
    /**
     * Which classes may be picked. A locked one costs 5 coins to unlock.
     */
    public static boolean[] classUnlocked = {true, false};
    public static int shopCursor = 0;
    public static int[] levelCounts = {5, 5, 5, 5, 5};
    /**
     * Coin cost shown for each suit on frames 35 and 36, indexed by currentIndex.
     */
    public static int[] buyCosts = {5, 7, 9, 11, 13, 15};
    /**
     * Gift frame step: 0 the row list, 1 and 2 a prompt box, 3 the gift package panel.
     */
    private static byte giftPhase = 0;
    /**
     * What each row of frame 29 does: either a value passed to Shop.onItemSelected, or -1 for the
     * gift package row.
     */
    private static byte[] giftSlots = {4, 5, 3, 2, 8, -1};
    /**
     * Counts draws of the gift label for its blink, wrapping to 0 at 127.
     */
    private static byte blinkTimer = 0;
    private static String dialogText = null;
    /**
     * Unlock prompt for a type-2 pet. Confirm then opens shop entry 6.
     */
    private static boolean keyHeld;
    /**
     * Unlock prompt for a type-3 pet. Confirm then opens shop entry 7.
     */
    private static boolean recallConfirm;
    /**
     * Pet purchase panels. noticeShown and unlockNotice report a purchase, and rechargePrompt and
     * unlockRechargePrompt ask for more coins.
     */
    private static boolean noticeShown;
    private static boolean rechargePrompt;
    private static boolean unlockNotice;
    private static boolean unlockRechargePrompt;
    /**
     * Set when the pet cycle buttons are tapped, so drawPetScreen draws them highlighted.
     */
    public static boolean cycleBackward;
    public static boolean cycleForward;
    public static boolean companionMenuOpen;
    /**
     * Pet shown on frame 6. It is filled with the first stored pet on the first draw.
     */
    private static Companion companion;
    /**
     * Names of the four shop modes, indexed by action and used in result messages and confirm
     * boxes.
     */
    private static final String[] actionLabels;
    /**
     * Shop grid cursor, or -1 while the grid has no focus.
     */
    private static int cursorIndex2;
    /**
     * Item under the shop cursor. It is set to null on every cursor move and rebuilt by
     * updateMenu.
     */
    private static Item overlaySprite;
    /**
     * Shop lists built by loadGiftLists: entry 0 for tab 0 and entries 1 to 5 for the equipment
     * groups.
     */
    private static short[][] gridCoords;
    /**
     * Result panels on frame 36: buyPending after a 5-coin purchase, exchangeConfirm when coins
     * are short.
     */
    private static boolean buyPending;
    private static boolean exchangeConfirm;
    /**
     * Set by the previous and next taps on frame 36, so those buttons are drawn pressed.
     */
    public static boolean prevPressed;
    public static boolean nextPressed;
    /**
     * Suit selected on frames 35 and 36, indexing buffer, actionNames and buyCosts.
     */
    public static byte currentIndex;
    /**
     * Set by the first tap on the buy button of frame 36; the second tap buys.
     */
    private static boolean armed;
    /**
     * Set once the result screen has shown all its lines. Only after that does confirm leave the
     * screen.
     */
    private static boolean animating;
    /**
     * Item given as the result screen reward, shown in its panel.
     */
    private static Item cachedIcon;
    /**
     * Stat row on frame 1, 0 to 3. The status panel turns -1 into 0 when it draws.
     */
    private static int focusIndex;
    /**
     * Icon strip for frame 1, loaded in loadFrame. drawIcon cuts 12x12 cells from it.
     */
    public static Image coinImage;
    /**
     * Highlights the reset button after a reset on frame 1. A tap on a stat button clears it.
     */
    public static boolean hasPrize;
    /**
     * One flag per stat, set after that stat's button is tapped so the button is drawn
     * highlighted.
     */
    public static boolean[] optionEnabled;
    /**
     * Animation state shared by the hero, class, level and pet previews. Replacing it with a new
     * array restarts them.
     */
    private static short[] previewState;
    /**
     * Equipment slot to highlight on the inventory: 0 to 5 for elements 6 to 11, or -1 for none.
     */
    private static int equipId;
    /**
     * Inventory tab, 0 to 3, or -1 before one is chosen.
     */
    private static int activeTab;
    /**
     * Inventory cursor as an index over all pages. The cell on screen is dragIndex % 20.
     */
    private static int dragIndex;
    /**
     * Row in the item option list, or -1 while the list is closed.
     */
    private static int anchorIndex;
    /**
     * Item keys per inventory list, built by buildIdGroups: 0 category-0 items, 1 equipment, 2
     * category 4, 3 category 1, 4 category 2. Tab 1 shows list 1 followed by list 4.
     */
    private static int[][] categoryItemCounts;
    /**
     * Inventory prompts shown over the option list: levelPromptOpen when the level is too low for
     * the item, boxStoneRequested when a box stone is missing.
     */
    private static boolean levelPromptOpen;
    private static boolean boxStoneRequested;
    private static boolean inQuest;
    /**
     * Prompt asking to use an essence orb before a chest is activated.
     */
    static boolean upgradePromptOpen;
    private static boolean equipPending;
    /**
     * Preview modes shared with frame 1. canBuy shows selectedItem equipped, and canSell shows
     * heldItem taken off; Confirm on frame 1 keeps the change and Back undoes it.
     */
    private static boolean canBuy;
    private static boolean canSell;
    /**
     * Set while a prompt is being answered, so buildIdGroups and releaseScreen keep the
     * inventory's phase and selection.
     */
    private static boolean hasExtraB;
    static boolean boxStoneFlag;
    private static boolean optionFlag;
    /**
     * Images for the skill frame, loaded in loadFrame 4 and released with it: cursorImage goes
     * behind each level number and frameImage supplies its digits.
     */
    private static Image cursorImage;
    private static Image frameImage;
    /**
     * Selected skill, 0 to 11, or -1.
     */
    private static byte skillIndex;
    private static byte skillOption;
    /**
     * Hotkey slot, 0 to 5, chosen in the skill submenu.
     */
    private static byte hotkeySlot;
    private static String messageText;
    /**
     * Animation state for the skill preview.
     */
    private static short[] arrowPos;
    /**
     * Row in the options list, 0 to 8, or -1 while the top bar has focus.
     */
    private static byte menuIndex;
    /**
     * Entries checked by the options row movement. A negative entry would be stepped over.
     */
    private static byte[] menuEntries;
    /**
     * Lists for frame 33, built in loadFrame: allFiles holds every entry, cartItems those named
     * Main and equipItems those named Sub.
     */
    private static Vector allFiles;
    public static Vector cartItems;
    public static Vector equipItems;
    /**
     * Page counts for frame 33. allFilesPages is the number of full pages of allFiles and sizes
     * the scroll bar; exchangeCount and exchangeStep are the last page indexes of the two tabs.
     */
    private static byte allFilesPages;
    private static byte exchangeCount;
    private static byte exchangeStep;
    /**
     * Page and row on frame 33. The entry shown is allPageIndex * 6 + cursorIndex.
     */
    private static byte allPageIndex;
    public static byte cursorIndex;
    /**
     * Tab on frame 33: 0 lists cartItems and 1 lists equipItems.
     */
    public static byte epicLevel;
    /**
     * 1 while the detail popup of frame 33 is open.
     */
    private static byte detailView;
    private static String successMessage;
    private static String failMessage;
    /**
     * Gold paid for each exchange row on frame 17, parallel to itemSlots.
     */
    private static final short[] itemPrices;
    /**
     * Cursor row within the visible part of a scrolling list (the exchange and achievement lists).
     * extraOffset is how far the list has scrolled, so the entry is extraOffset + coinTotal.
     */
    public static int coinTotal;
    public static int extraOffset;
    /**
     * Rows visible on the exchange frame.
     */
    private static int maxSlots;
    /**
     * Rows visible in the achievement list.
     */
    private static int visibleLines;
    /**
     * Slots filled by assignFreeSlot, where -1 means empty.
     */
    private static byte[] freeSlots;
    /**
     * Revive choice on frame 31: 0 to revive in place, 1 to go back to town.
     */
    private static byte choiceBit;
    /**
     * Frame 31 panels: bonusClaimed after 3 coins are paid, reviveRechargePrompt when coins are
     * short.
     */
    private static boolean bonusClaimed;
    private static boolean reviveRechargePrompt;
    /**
     * Frame ids setFrame knows. Other ids are still used, but they are logged.
     */
    private static int[] frameIds;
    /**
     * Menu frame on show. Within this class it is assigned only in setFrame.
     */
    public static int currentFrame;
    /**
     * Coin balance spent on unlocks and purchases. It starts at 5.
     */
    public static int coins;

    static {
        int[] anchorCoords = {80, 96, 0, 0, 80, 96, 80, 96, 80, 96, 58, 44, 58, 44, 76, 68, 58, 44, 76, 68, 76, 68, 76, 68, 58,
                44, 100, 20, 100, 20, 100, 20, 109, 55, 100, 20, 91, 50, 80, 96, 35, 86, 35, 86, 35, 86, 91, 50, 91, 50,
                91, 50, 91, 50, 109, 55, 109, 55, 100, 20, 100, 20, 100, 20, 100, 20, 100, 20};
        keyHeld = false;
        recallConfirm = false;
        noticeShown = false;
        rechargePrompt = false;
        unlockNotice = false;
        unlockRechargePrompt = false;
        cycleBackward = false;
        cycleForward = false;
        companionMenuOpen = false;
        String[][] talentDescriptions = {{"\u5929\u8d4b1\u7ea7\uff1a\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a010% &\u4f53\u529b\u6062\u590d3/\u79d2 \u8fde\u51fb\u500d\u6570*2",
                "\u5929\u8d4b2\u7ea7\uff1a\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a020%  \u4f53\u529b\u6062\u590d6/\u79d2  \u8fde\u51fb\u500d\u6570*2",
                "\u5929\u8d4b3\u7ea7\uff1a\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a030%  \u4f53\u529b\u6062\u590d9/\u79d2  \u8fde\u51fb\u500d\u6570*2",
                "\u5929\u8d4b4\u7ea7\uff1a\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a040%  \u4f53\u529b\u6062\u590d12/\u79d2 \u8fde\u51fb\u500d\u6570*2",
                "\u5929\u8d4b5\u7ea7\uff1a\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a050%  \u4f53\u529b\u6062\u590d15/\u79d2 \u8fde\u51fb\u500d\u6570*2",
                "\u5929\u8d4b6\u7ea7\uff1a\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a060%  \u4f53\u529b\u6062\u590d18/\u79d2 \u8fde\u51fb\u500d\u6570*3",
                "\u5929\u8d4b7\u7ea7\uff1a\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a070%  \u4f53\u529b\u6062\u590d21/\u79d2 \u8fde\u51fb\u500d\u6570*3",
                "\u5929\u8d4b8\u7ea7\uff1a\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a080%  \u4f53\u529b\u6062\u590d24/\u79d2 \u8fde\u51fb\u500d\u6570*3",
                "\u5929\u8d4b9\u7ea7\uff1a\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a090%  \u4f53\u529b\u6062\u590d27/\u79d2 \u8fde\u51fb\u500d\u6570*3",
                "\u5929\u8d4b10\u7ea7\uff1a\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a0100%  \u4f53\u529b\u6062\u590d30/\u79d2  \u8fde\u51fb\u500d\u6570*3"},
                {"\u5929\u8d4b1\u7ea7\uff1a\u83b7\u5f97\u91d1\u94b1\u589e\u52a020% \u5e78\u8fd0\u503c\u589e\u52a01 \u751f\u547d\u6062\u590d1%/\u79d2",
                "\u5929\u8d4b2\u7ea7\uff1a\u83b7\u5f97\u91d1\u94b1\u589e\u52a030% \u5e78\u8fd0\u503c\u589e\u52a02 \u751f\u547d\u6062\u590d2%/\u79d2",
                "\u5929\u8d4b3\u7ea7\uff1a\u83b7\u5f97\u91d1\u94b1\u589e\u52a040% \u5e78\u8fd0\u503c\u589e\u52a03 \u751f\u547d\u6062\u590d3%/\u79d2",
                "\u5929\u8d4b4\u7ea7\uff1a\u83b7\u5f97\u91d1\u94b1\u589e\u52a050% \u5e78\u8fd0\u503c\u589e\u52a04 \u751f\u547d\u6062\u590d4%/\u79d2",
                "\u5929\u8d4b5\u7ea7\uff1a\u83b7\u5f97\u91d1\u94b1\u589e\u52a060% \u5e78\u8fd0\u503c\u589e\u52a05 \u751f\u547d\u6062\u590d5%/\u79d2",
                "\u5929\u8d4b6\u7ea7\uff1a\u83b7\u5f97\u91d1\u94b1\u589e\u52a070% \u5e78\u8fd0\u503c\u589e\u52a06 \u751f\u547d\u6062\u590d6%/\u79d2",
                "\u5929\u8d4b7\u7ea7\uff1a\u83b7\u5f97\u91d1\u94b1\u589e\u52a080% \u5e78\u8fd0\u503c\u589e\u52a07 \u751f\u547d\u6062\u590d7%/\u79d2",
                "\u5929\u8d4b8\u7ea7\uff1a\u83b7\u5f97\u91d1\u94b1\u589e\u52a090% \u5e78\u8fd0\u503c\u589e\u52a08 \u751f\u547d\u6062\u590d8%/\u79d2",
                "\u5929\u8d4b9\u7ea7\uff1a\u83b7\u5f97\u91d1\u94b1\u589e\u52a0100% \u5e78\u8fd0\u503c\u589e\u52a09 \u751f\u547d\u6062\u590d9%/\u79d2",
                "\u5929\u8d4b10\u7ea7\uff1a\u83b7\u5f97\u91d1\u94b1\u589e\u52a0110% \u5e78\u8fd0\u503c\u589e\u52a010 \u751f\u547d\u6062\u590d10%/\u79d2"}};
        companion = null;
        // The first four shop menu texts, one per shop action.
        actionLabels = new String[]{GameTexts.shopMenuItems[0], GameTexts.shopMenuItems[1], GameTexts.shopMenuItems[2],
                GameTexts.shopMenuItems[3]};
        cursorIndex2 = -1;
        overlaySprite = null;
        gridCoords = new short[6][];
        buyPending = false;
        exchangeConfirm = false;
        short[][] iconRects = {{26, 0, 25, 20}, {26, 43, 25, 22}, {0, 20, 25, 24}, {52, 20, 22, 24}, {97, 15, 46, 22},
                {167, 15, 46, 22}};
        prevPressed = false;
        nextPressed = false;
        currentIndex = 0;
        armed = false;
        animating = false;
        cachedIcon = null;
        focusIndex = -1;
        coinImage = null;
        hasPrize = false;
        optionEnabled = new boolean[]{false, false, false, false};
        previewState = new short[2];
        equipId = -1;
        activeTab = -1;
        dragIndex = -1;
        anchorIndex = -1;
        categoryItemCounts = new int[5][];
        levelPromptOpen = false;
        boxStoneRequested = false;
        inQuest = false;
        upgradePromptOpen = false;
        equipPending = false;
        canBuy = false;
        canSell = false;
        hasExtraB = false;
        boxStoneFlag = false;
        optionFlag = false;
        cursorImage = null;
        frameImage = null;
        skillIndex = -1;
        skillOption = -1;
        hotkeySlot = -1;
        messageText = "";
        arrowPos = new short[2];
        menuIndex = -1;
        menuEntries = new byte[]{8, 9, 10, 11, 12, 13, 14, 15, 16};
        byte[] modeValues = {1, 2};
        allFiles = null;
        cartItems = null;
        equipItems = null;
        allFilesPages = 0;
        exchangeCount = 0;
        exchangeStep = 0;
        allPageIndex = 0;
        cursorIndex = 0;
        epicLevel = 0;
        detailView = 0;
        successMessage = "Exchanged successfully!";
        failMessage = "Not enough materials, exchange failed!";
        // 18 prices, one per exchange row. With 8 rows on screen, extraOffset goes up to 10.
        itemPrices = new short[]{300, 350, 400, 350, 300, 600, 300, 600, 800, 500, 500, 350, 600, 400, 600, 800, 1000, 1000};
        coinTotal = 0;
        extraOffset = 0;
        maxSlots = 8;
        new StringBuffer();
        visibleLines = 3;
        freeSlots = new byte[]{-1, -1, -1, -1, -1};
        choiceBit = 0;
        bonusClaimed = false;
        reviveRechargePrompt = false;
        // Frames that have a screen, checked by setFrame.
        frameIds = new int[]{0, 1, 2, 4, 6, 5, 7, 23, 15, 18, 26, 17, 25, 28, 27, 32, 34, 29, 35, 36, 31, 33, 37};
        currentFrame = 1;
        coins = 5;
    }

    public FrameMenu() {
        // Prepares frame 1, which currentFrame starts at. This needs CGame.actors[0] to exist
        // already, because the motion snapshot reads it.
        loadFrame(1);
    }

    // Maps an item's type to its category index, -1 when it has none.
    private static int stateOf(Item item) {
        // Type 1 keeps this default of 1.
        int category = 1;
        switch (item.getType()) {
            case 0:
                category = 0;
                break;
            case 1:
                break;
            case 2:
                category = 4;
                break;
            case 3:
                category = 3;
                break;
            // For type 4, a properties[11] of 0 gives 2 and a value of 1 gives 5. Any other value
            // falls through into default and gives -1.
            case 4:
                {
                    short subType = item.properties[11];
                    if (subType == 0) {
                        category = 2;
                        break;
                    }
                    if (subType == 1) {
                        category = 5;
                        break;
                    }
                }
            default:
                category = -1;
                break;
        }
        return category;
    }

    /**
     * Returns the save screen to its opening transition on slot 0 and refreshes the slot labels.
     * loadFrame calls this for frame 26.
     */
    public static void reset() {
        choice = 0;
        saveScreenState = 0;
        GameSaveStore.refreshSlotLabels();
    }

    /**
     * Leaves the menu by switching CGame to state 3 with the value 200.
     */
    public static void closeScreen(byte mode) {
        CGame.setState(3, 200);
    }

    /**
     * Switches the frame on show. Unknown ids are logged but still taken. releaseScreen runs only
     * when the frame really changes, while loadFrame runs every time, so calling this with the
     * current frame reloads that frame's data without releasing it. For example, going from frame
     * 1 to frame 2 drops heldItem and the icon strip, then rebuilds the inventory lists.
     */
    public static void setFrame(int frameId) {
        int found = 0;
        for (int index = 0; index < frameIds.length; index++) {
            if (frameIds[index] == frameId) {
                found = 1;
                previousFrame = FrameMenu.currentFrame;
                FrameMenu.currentFrame = frameId;
                break;
            }
        }
        if (found == 0) {
            System.out.println(new StringBuffer().append("frameManager\u4e2d\u4e0d\u542b\u503c\u4e3a").append(frameId)
                    .append("\u7684Frame,\u8bf7\u68c0\u67e5!").toString());
            previousFrame = FrameMenu.currentFrame;
            FrameMenu.currentFrame = frameId;
        }
        if (previousFrame != FrameMenu.currentFrame) {
            releaseScreen(previousFrame);
        }
        loadFrame(FrameMenu.currentFrame);
    }

    /**
     * Maps taps on the save slot screen to the key codes handleSaveSlotInput reads.
     */
    public static void handlePointer(CGame game, int x, int y) {
        // A tap while a message is up is forwarded as key 5 first, then checkDismiss decides
        // whether the rest of the tap is ignored.
        if (showMessage) {
            game.keyPressed(5);
        }
        if (!checkDismiss()) {
            // While the delete confirmation is open, only its two buttons (layout 28 elements 2
            // and 3) respond, sent as keys 6 and 7.
            if (confirmOpen) {
                if (ButtonArea.isPressed(28, 2, x, y)) {
                    game.keyPressed(6);
                }
                if (ButtonArea.isPressed(28, 3, x, y)) {
                    game.keyPressed(7);
                }
            } else {
                switch (FrameMenu.saveScreenState) {
                    case 1:
                        // Layout 26 elements 5, 7 and 8 send keys 6, 7 and 48, and the first hit
                        // wins.
                        if (ButtonArea.isPressed(26, 5, x, y)) {
                            game.keyPressed(6);
                            break;
                        }
                        if (ButtonArea.isPressed(26, 7, x, y)) {
                            game.keyPressed(7);
                            break;
                        }
                        if (ButtonArea.isPressed(26, 8, x, y)) {
                            game.keyPressed(48);
                            break;
                        }
                        // A second tap on the selected slot confirms it
                        for (int slot = 0; slot < 3; slot++, slot = (byte) slot) {
                            if (ButtonArea.isPressed(26, slot + 2, x, y)) {
                                if (choice == slot) {
                                    game.keyPressed(5);
                                    break;
                                }
                                choice = (byte) slot;
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the save slot screen: first its opening transition, then the slot list with labels and
     * prompts.
     */
    public static void paint(Graphics graphics) {
        switch (FrameMenu.saveScreenState) {
            case 0:
                // playTransition returns true once the opening has finished, which moves the
                // screen on to the slot list.
                if (ButtonArea.playTransition(graphics, 26, 0, 0, 0, 11)) {
                    FrameMenu.saveScreenState = 1;
                }
                break;
            case 1:
                paintPage(graphics, 26);
                // Slot n is layout 26 element n + 2, so the cursor follows choice with that
                // offset.
                Layout.drawCounter(graphics, 26, choice + 2);
                for (int slot = 0; slot < 3; slot++) {
                    short[] rect = Layout.getRect(26, slot + 2);
                    // The text is shifted back by Layout.scrollX and scrollY and raised 5 pixels
                    // within the slot's rectangle; the selected slot gets a different colour.
                    TextRenderer.drawWrapped(graphics, GameSaveStore.slotLabels[slot], 10, rect[0] - Layout.scrollX,
                            rect[1] - Layout.scrollY - 5, rect[2], rect[3], 17,
                            choice == slot ? 60159 : 32896, -1);
                }
                // The delete prompt and its confirmation box are drawn only when menuMode is 0.
                if (FrameMenu.menuMode == 0) {
                    Layout.drawLabel(graphics, "Click to delete the save file", 26, 8, 17, 16711680, -1);
                    if (confirmOpen) {
                        paintPage(graphics, 28);
                        Layout.drawLabel(graphics, dialogText, 28, 4, 17, 62203, -1, 0);
                    }
                }
                if (showMessage) {
                    ButtonArea.drawMessage(graphics, messageText);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws every element of a layout, with exceptions that depend on the frame. Frame 1 adds a
     * hero preview, frame 2 adds the preview and its button when no panel is open, and frame 6
     * skips element 11 when the shown pet is already out.
     */
    public static void paintPage(Graphics graphics, int layoutId) {
        Layout.reset();
        // The tip image is loaded the first time a page is drawn in state 17.
        if (CGame.gameState == 17 && CGame.tipImage == null) {
            CGame.tipImage = RandomUtil.loadImage("uitishi");
        }
        int length = Layout.layoutData[layoutId].length;
        for (int element = 0; element < length; element++) {
            // Frame 1, layout 1, element 15: the hero's animation 32 is drawn 33 pixels in from
            // the element's right edge and 5 pixels below its bottom, then stepped forward through
            // previewState.
            if (1 == currentFrame && element == 15 && layoutId == 1) {
                short[] bounds = Layout.getRect(1, 15);
                Animator animation = CGame.actors[0].getAnimation();
                short frame = previewState[0];
                int x = bounds[0] + bounds[2] - 33;
                short top = bounds[1];
                animation.draw(graphics, 32, frame, x, bounds[3] + top + 5, true, CGame.actors[0].frameOffsets, false);
                CGame.actors[0].getAnimation().update((short) 32, previewState);
            } else if (2 == currentFrame && element == 2) {
                // The preview is drawn only when no panel (cardType 1 to 4), prompt or layout 27
                // is up and the game is in state 17. Layout 2 element 3 is drawn together with it.
                if (cardType != 2 && cardType != 1 && cardType != 4 && cardType != 3 && !levelPromptOpen && !boxStoneRequested
                        && layoutId != 27 && CGame.gameState == 17) {
                    short[] bounds = Layout.getRect(2, 2);
                    Animator animation = CGame.actors[0].getAnimation();
                    short frame = previewState[0];
                    int x = bounds[0] + bounds[2] - 33;
                    short top = bounds[1];
                    animation.draw(graphics, 32, frame, x, bounds[3] + top + 5, true, CGame.actors[0].frameOffsets, false);
                    Layout.drawButton(graphics, 2, 3);
                    CGame.actors[0].getAnimation().update((short) 32, previewState);
                }
            } else if (2 == currentFrame && element == 3 && layoutId != 28 && layoutId != 3) {
                continue;
            }
            // When the shown pet is the one already out, drawPetScreen draws element 11 as a
            // highlight instead.
            if (6 != currentFrame || element != 11 || CGame.player.linkedUnit != companion) {
                Layout.drawButton(graphics, layoutId, element);
            }
        }
    }

    /**
     * Draws every element of a layout shifted by dx and dy, for popups placed next to a cell.
     */
    public static void paintItems(Graphics graphics, int layoutId, int dx, int dy) {
        Layout.reset();
        for (int element = 0; element < Layout.layoutData[layoutId].length; element++) {
            Layout.drawElementAt(graphics, layoutId, element, dx, dy);
        }
    }

    /**
     * Draws a text box inside layout 15 element 42, inset 13 pixels at left and right and 9 at top
     * and bottom. A 200 by 60 rectangle leaves 174 by 42.
     */
    private static void paintTooltip(Graphics graphics, int layoutId, int elementId, int offsetX, int offsetY) {
        short[] rect = Layout.getRect(15, 42);
        Layout.drawTextBox(graphics, layoutId, elementId, rect[0] + 13, rect[1] + 9, rect[2] - 26, rect[3] - 18);
    }

    // Draws each value with an up or down arrow depending on the sign of its change.
    private static void drawStatChanges(Graphics graphics, int[] values) {
        // Elements start at 30, one per value.
        int elementId = 30;
        // values holds three blocks of count entries: current values, changes and base values. For
        // the 15-entry array from drawStatusPanel, count is 5, so values[index + 5] is the change
        // of value index.
        int count = values.length / 3;
        for (int index = 0; index < count; index++) {
            // Arrow style 2 marks a rise, 1 a fall and 0 no change.
            int arrow = values[index + 5] > 0 ? 2 : values[index + 5] < 0 ? 1 : 0;
            ButtonArea.drawNumber(graphics, values[index], 1, elementId, true, arrow);
            elementId++;
        }
    }

    // Returns true while a message is shown; a confirm or cancel key closes it.
    private static boolean checkDismiss() {
        boolean blocking = false;
        // Blocking only starts once ButtonArea.textDone is set, so input during the message's opening
        // is let through.
        if (showMessage && ButtonArea.textDone) {
            // Either key closes the message, and ButtonArea.reset plus clearing messageText
            // prepare for the next one. true is still returned on that tick, so the same key is
            // not also handled by the screen.
            if (KeyInput.matchesPressed(131072) || KeyInput.matchesPressed(327680)) {
                showMessage = false;
                ButtonArea.reset();
                messageText = "";
            }
            blocking = true;
        }
        return blocking;
    }

	// Handles key input on the save slot screen (menuMode 0: new game, otherwise: load).
	public static void handleSaveSlotInput() {
		if (!checkDismiss()) {
			// currentSlot is 1-based, so every array lookup below subtracts one. In play it stays
			// the running game's slot until the game is saved.
			if (CGame.gameState != 17) {
				GameSaveStore.currentSlot = (byte) (choice + 1);
			}
			switch (saveScreenState) {
				case 0:
					break;
				case 1:
					if (KeyInput.matchesPressed(1)) {
						// Up: (choice + 2) % 3 steps back with wrap, so 0 goes to 2.
						choice = (byte) ((choice + 2) % 3);
					} else if (KeyInput.matchesPressed(2)) {
						// Down: 2 wraps to 0.
						choice = (byte) ((++choice) % 3);
					} else if (KeyInput.matchesPressed(16)) {
						// Key 16 asks to delete, but only when starting a new game on a slot that
						// holds a save.
						if (menuMode == 0
								&& GameSaveStore.saveSlots[GameSaveStore.currentSlot - 1] != null) {
							dialogText = "Are you sure you want to delete this file?";
							confirmOpen = true;
						}
						break;
					} else if (KeyInput.matchesPressed(327680)) {
						if (CGame.gameState == 17) {
							// In play the slot screen saves: the role, the session and the shared
							// record of the chosen slot, which the running game then is; its
							// achievements and play time go along.
							System.arraycopy(CGame.achievements[GameSaveStore.currentSlot - 1], 0, CGame.achievements[choice], 0, 26);
							GameSaveStore.slotValues[choice] = GameSaveStore.slotValues[GameSaveStore.currentSlot - 1];
							// From now on currentSlot is the chosen slot, so later saves and the
							// achievement list use it.
							GameSaveStore.currentSlot = (byte) (choice + 1);
							GameSaveStore.saveToStore("RMS_SJL_ROL_HD22", GameSaveStore.currentSlot);
							GameSaveStore.saveToStore("RMS_SJL_SEN_HD22", GameSaveStore.currentSlot);
							GameSaveStore.saveToStore("RMS_SJL_PUB_HD22", GameSaveStore.currentSlot);
						} else if (menuMode == 0) {
							if (confirmOpen) {
								// Erasing clears the three records, the slot's achievement flags,
								// its play time and its occupied flag. The shared record is then
								// written back so the cleared state is stored.
								GameSaveStore.clearRecord("RMS_SJL_ROL_HD22",	GameSaveStore.currentSlot);
								GameSaveStore.clearRecord("RMS_SJL_PUB_HD22", GameSaveStore.currentSlot);
								GameSaveStore.clearRecord("RMS_SJL_SEN_HD22", GameSaveStore.currentSlot);
								CGame.achievements[GameSaveStore.currentSlot - 1] = new boolean[26];
								CGame.slotProgress = 0;
								GameSaveStore.slotValues[GameSaveStore.currentSlot - 1] = 0;
								CGame.slotOccupied[GameSaveStore.currentSlot - 1] = false;
								dialogText = null;
								confirmOpen = false;
								GameSaveStore.saveToStore("RMS_SJL_PUB_HD22", GameSaveStore.currentSlot);
							} else {
								// loadRecord returns false for an unused slot, so a new game
								// starts there: scene 0, no progress, fresh achievements, then the
								// class select frame (32). On a used slot only a message is shown.
								if (!GameSaveStore.loadRecord(
										"RMS_SJL_ROL_HD22", GameSaveStore.currentSlot)) {
									MainMenu.restoreIndex();
									CGame.sceneId = 0;
									CGame.slotProgress = 0;
									CGame.achievements[GameSaveStore.currentSlot - 1] = new boolean[26];
									GameSaveStore.loadRecord("RMS_SJL_PUB_HD22", GameSaveStore.currentSlot);
									CGame.frameDelay = 50L;
									CGame.setState((byte) 17);
									setFrame(32);
								} else {
									messageText = "This slot has been used.";
									showMessage = true;
								}
							}
						} else {
							// Loading needs either a save in memory or the slot's occupied flag.
							if ((GameSaveStore.saveSlots[GameSaveStore.currentSlot - 1] == null) && !CGame.slotOccupied[GameSaveStore.currentSlot - 1]) {
								messageText = "Current slot is empty.";
								showMessage = true;
							} else {
								MainMenu.restoreIndex();
								// All three records are read before startStage, because
								// CGame.sceneId comes from the loaded data.
								GameSaveStore.loadRecord("RMS_SJL_SEN_HD22",
										GameSaveStore.currentSlot);
								GameSaveStore.loadRecord("RMS_SJL_ROL_HD22",
										GameSaveStore.currentSlot);
								GameSaveStore.loadRecord("RMS_SJL_PUB_HD22",
										GameSaveStore.currentSlot);
								CGame.startStage(CGame.sceneId);
								break;
							}
						}
					} else if (KeyInput.matchesPressed(131072)) {
						KeyInput.reset();
						if (CGame.gameState == 17 && !confirmOpen) {
							// In play Back returns to the game, as the other frames do.
							CGame.setState(CGame.lastState == 19 ? (byte) 4 : CGame.lastState);
						} else if (menuMode == 0) {
							if (confirmOpen) {
								dialogText = null;
								confirmOpen = false;
							} else {
								MainMenu.paused = false;
								MainMenu.restoreIndex();
								CGame.setState((byte) 2);
							}

						} else {
							MainMenu.restoreIndex();
							MainMenu.paused = false;
							CGame.setState((byte) 2);
						}
					}
					break;
			}
		}
	}
	/**
	 * Writes value into the first empty (-1) entry of freeSlots. When all five are filled, the
	 * value is dropped. For {3, -1, -1, -1, -1}, a value of 7 goes to index 1.
	 */
	public static void assignFreeSlot(byte value) {
		for (int idx = 0; idx < freeSlots.length; idx++) {
			if (freeSlots[idx] == -1) {
				freeSlots[idx] = value;
				break;
			}
		}
	}
	// Prepares the fields and resources used by the given frame.
	private static void loadFrame(int state) {
		// pos is used by frame 0 as a counter and by frame 33 as the search index.
		int pos = 0;
		switch (state) {
			case 0 :
				// Frame 0 puts every mouse frame position at (69, 78).
				while (pos < ButtonArea.mouseFrames.length) {
					ButtonArea.frameX[pos] = 69;
					ButtonArea.frameY[pos] = 78;
					pos++;
				}
				break;
			case 1 :
				// Frame 1 shifts the first position by the UI scroll.
				ButtonArea.frameX[0] = 69 - UiManager.scrollX;
				ButtonArea.frameY[0] = 78 - UiManager.scrollY;
				// The array is sized on first use, and again whenever the motion array's length
				// differs, so that the whole motion array is copied.
				if (motionSnapshot == null || motionSnapshot.length != CGame.actors[0].motion.length) {
					motionSnapshot = new short[CGame.actors[0].motion.length];
				}
				for (int index = 0; index < motionSnapshot.length; index++) {
					motionSnapshot[index] = CGame.actors[0].motion[index];
				}
				coinImage = RandomUtil.loadImage("dian");
				// The previewed change is made for real here. canBuy equips selectedItem and shows
				// the stat label at the index equipItem returns, and canSell takes heldItem off.
				// Back on frame 1 undoes this and Confirm keeps it.
				if (canBuy) {
					if (selectedItem != null) {
						messageText = BattleUnit.statLabels[CGame.players[0]
								.equipItem(selectedItem)];
					}
				} else if (canSell) {
					CGame.players[0].unequipItem(heldItem);
				}
				break;
			case 2 :
				// Frame 2 rebuilds the inventory lists. buildIdGroups returns at once during a
				// preview.
				buildIdGroups();
				break;
			case 4 :
				// Frame 4 starts with nothing selected and loads its two images.
				skillPhase = 0;
				skillAction = 0;
				skillMenuState = 0;
				skillIndex = -1;
				skillOption = -1;
				hotkeySlot = -1;
				cursorImage = RandomUtil.loadImage("lv");
				frameImage = RandomUtil.loadImage("skill_shuzi");
				break;
			case 6 :
				// Frame 6 starts with the pet focused.
				companionMode = 1;
				break;
			case 7 :
				optionDirty = 1;
				optionDirty = 0;
				// Frame 7 opens with the top bar focused and no row selected. subState2 4 waits
				// there and is shown only once a row is entered.
				subState2 = 4;
				menuIndex = -1;
				
				break;
			case 15 :
				// Frame 15 builds the shop lists for the current action.
				loadGiftLists();
				break;
			case 17 :
				itemSlots = null;
				// Frame 17 lists the contents of chest 8 for exchange, scrolled back to the top.
				itemSlots = Item.createChestContents((byte) 8);
				coinTotal = 0;
				extraOffset = 0;
				break;
			case 18 :
				// Frame 18 restarts the result sequence and its draw counter.
				dialogStage = 0;
				counter = 0;
				break;
			case 23 :
				hotkeyIndex = 0;
				break;
		
			case 26 :
				reset();
				break;
			case 29 :
				background = RandomUtil.loadImage("shopjiantou");
				break;
			case 32 :
				// Frame 32 loads animations 0 and 1, the two class previews drawn by
				// drawClassSelect, and replays the opening.
				int[] offsets = new int[2];
				offsets[0] = 0;
				offsets[1] = 1;
				CGame.loadAnimations("animation.bin", offsets, CGame.animations, CGame.animationData);
				Animator.load(CGame.animationData);
				classIntroDone = false;
				break;
			case 31 :
				background = RandomUtil.loadImage("shopjiantou");
				bonusClaimed = false;
				reviveRechargePrompt = false;
				break;
			case 34 :
				// Entries 0 and 1 are empty so that profile.attrs[15] can index this array
				// directly; labels[2] is stage 0.
				labels = new String[]{"",	"",	GameTexts.stageNames[0],	GameTexts.stageNames[1],	GameTexts.stageNames[2],	GameTexts.stageNames[3],
						GameTexts.stageNames[4],	GameTexts.stageNames[5],	GameTexts.stageNames[6],	GameTexts.stageNames[7],
						GameTexts.stageNames[8],	GameTexts.stageNames[9],	GameTexts.stageNames[10],	GameTexts.stageNames[11],
						GameTexts.stageNames[12],	GameTexts.stageNames[13],	GameTexts.stageNames[14],	GameTexts.stageNames[15],
						GameTexts.stageNames[16],	GameTexts.stageNames[17],	GameTexts.stageNames[18],	GameTexts.stageNames[19],
						GameTexts.stageNames[20],	GameTexts.stageNames[21],	GameTexts.stageNames[22],	GameTexts.stageNames[23],
						GameTexts.stageNames[24],	GameTexts.stageNames[25],	GameTexts.stageNames[26],	GameTexts.stageNames[27]
				};
				levelUnlockedNotice = false;
				levelRechargePrompt = false;
				break;
			case 35 :
				// Frame 35 reads the weapon id from column 2 of the suit's first record text and
				// applies it to frame offsets 2 and 3 of actor 0, so the preview shows the suit.
				// The first piece is selected.
				int wpId = Integer.parseInt(GameData.thirdRecordTexts[buffer[currentIndex]][2]);
				CGame.actors[0].setFrameOffset(2, wpId, 0);
				CGame.actors[0].setFrameOffset(3, wpId, 0);
				questionIndex = 0;
				break;
			case 36 :
				autoPlay = false;
				armed = false;
				buyPending = false;
				exchangeConfirm = false;
				// savedStats is null only on the first entry. Back from frame 35 to 36 keeps it,
				// so the look saved before any preview is the one Back from frame 36 restores.
				if (savedStats == null) {
					if (CGame.actors[0].frameOffsets == null) {
						savedStats = CGame.actors[0].getAnimation()
								.copyPaletteSelectors();
					} else {
						savedStats = new short[CGame.actors[0].frameOffsets.length];
						System.arraycopy(CGame.actors[0].frameOffsets, 0, savedStats, 0,
								CGame.actors[0].frameOffsets.length);
					}
					// currentIndex selects into this table, and its entries index
					// GameData.thirdRecordTexts.
					buffer = new byte[]{50, 54, 58, 62, 66, 70};
					actionNames = new String[]{"Suit of Fortune", "Suit of Death", "Suit of War","Suit of the Sea Gods", "Suit of Diablo",
							"Suit of the Ghost Dragon",
							"Chest of Suits"
					};
					RandomUtil.loadImage("suit");
				}
				// Every entry to frame 36, including the return from frame 35, starts on the first
				// suit.
				currentIndex = 0;
				UiManager.initialize();
				break;
			case 33 :
				
				ItemInfo[] items = ItemInfo.entries;
				allFiles = new Vector();
				cartItems = new Vector();
				equipItems = new Vector();
				for (int index = 0; index < items.length; index++) {
					// allFiles is filled group by group: group 1 first, then 99, then 100.
					if ((items[index] != null) && (items[index].groupKey == 1)) {
						allFiles.addElement(items[index]);
					}
				}
				for (int index = 0; index < items.length; index++) {
					if (items[index] != null) {
						if (items[index].groupKey == 99) {
							// The suffix is added only to names without a '(', so entering the
							// frame again does not add it twice. This changes the shared ItemInfo
							// entries themselves.
							if (items[index].name.indexOf("(") == -1) {
								ItemInfo entry = items[index];
								entry.name = entry.name + "(Unfinished)";
							}
							allFiles.addElement(items[index]);
						}
					}
				}
				for (int index = 0; index < items.length; index++) {
					if (items[index] != null) {
						if (items[index].groupKey == 100) {
							if (items[index].name.indexOf("(") == -1) {
								ItemInfo entry = items[index];
								entry.name = entry.name + "(Finished)";
							}

							allFiles.addElement(items[index]);
						}
					}
				}
				// cartItems takes the Main entries in group order 100, 99, 1, and equipItems below
				// takes the Sub entries in the same order.
				for (int index = 0; index < items.length; index++) {
					if ((items[index] != null)
							&& items[index].name.startsWith("Main")
							&& items[index].groupKey == 100) {
						cartItems.addElement(items[index]);
					}
				}
				for (int index = 0; index < items.length; index++) {
					if ((items[index] != null)
							&& items[index].name.startsWith("Main")
							&& items[index].groupKey == 99) {
						cartItems.addElement(items[index]);
					}
				}
				for (int index = 0; index < items.length; index++) {
					if ((items[index] != null)
							&& items[index].name.startsWith("Main")
							&& items[index].groupKey == 1) {
						cartItems.addElement(items[index]);
					}
				}
				for (int index = 0; index < items.length; index++) {
					if ((items[index] != null)	&& items[index].name.startsWith("Sub")
							&& items[index].groupKey == 100) {
						equipItems.addElement(items[index]);
					}
				}
				for (int index = 0; index < items.length; index++) {
					if ((items[index] != null) && items[index].name.startsWith("Sub")
							&& items[index].groupKey == 99) {
						equipItems.addElement(items[index]);
					}
				}
				for (int index = 0; index < items.length; index++) {
					if ((items[index] != null) && items[index].name.startsWith("Sub")
							&& items[index].groupKey == 1) {
						equipItems.addElement(items[index]);
					}
				}
				// Integer division counts only full pages of six. For example, 13 entries give 2,
				// and 5 entries give 0. A tab's last page index leaves out a page it would leave
				// empty: 12 entries give 1.
				allFilesPages = (byte) (allFiles.size() / 6);
				// (size - 1) / 6 is the last page index. An empty list gives (0 - 1) / 6, which
				// Java truncates to 0.
				exchangeCount = (byte) ((cartItems.size() - 1) / 6);
				exchangeStep = (byte) ((equipItems.size() - 1) / 6);
				allPageIndex = 0;
				cursorIndex = 0;
				detailView = 0;
				// Searches the shown tab's list for the last viewed entry and opens the page and
				// row it is on; when the entry is absent they stay at 0.
				if (ItemInfo.lastIndex != -1) {
					ItemInfo info = ItemInfo.entries[ItemInfo.lastIndex];
					Vector list = epicLevel == 0 ? cartItems : equipItems;
					for (; pos < list.size(); pos++) {
						if (info == list.elementAt(pos)) {
							allPageIndex = (byte) (pos / 6);
							cursorIndex = (byte) (pos % 6);
							break;
						}
					}
				}
				break;
		}
	}

// game.FrameMenu 类：负责处理游戏内所有菜单类界面的渲染、状态切换与按钮逻辑
    /**
     * Touch event handler. Responds to button taps and UI interactions.
     * @param map (the game canvas receiving the translated key presses)
     * @param tapX (tap X coordinate)
     * @param tapY (tap Y coordinate)
     */
    public static void handleTouch(CGame map, int tapX, int tapY) {
        int maxValue = 0;
        // A tap while a finished message is up only closes the message.
        if (showMessage && ButtonArea.textDone) {
            showMessage = false;
        } else {
            // 快捷栏：在菜单状态下直接切换到对应界面
            if (CGame.gameState == 17 && currentFrame != 34 && currentFrame != 35 && currentFrame != 29 && currentFrame != 36 && currentFrame != 23
                    && currentFrame != 15 && currentFrame != 17 && currentFrame != 32) {
                // Six shortcut buttons, layout 0 elements 2 to 7, jump to the frame that
                // CGame.hotkeyFrames gives for each, after clearing the inventory's highlight
                // state. The frames excluded in the condition above have no shortcut bar.
                for (int i = 0; i < 6; i++) {
                    if (ButtonArea.isPressed(0, i + 2, tapX, tapY)) {
                        hasPrize = false;
                        itemPhase = 1;
                        focusState = 0;
                        setFrame(CGame.hotkeyFrames[i]);
                    }
                }
            }
            // The label lets nested branches leave the whole frame switch at once.
            dispatch: switch (currentFrame) {
                case 1:
                    // Layout 1 elements 45 and 46 send keys 7 and 6.
                    if (ButtonArea.isPressed(1, 45, tapX, tapY)) {
                        map.keyPressed(7);
                    } else if (ButtonArea.isPressed(1, 46, tapX, tapY)) {
                        map.keyPressed(6);
                    }
                    // Stat buttons are elements 36 to 39. motion[38] holds the free points and
                    // motion[34] to motion[37] the four stat counts. Both branches below spend a
                    // point when one is free, so a tap on a stat that was not focused both focuses
                    // and raises it.
                    for (int i = 0; i < 4; i++) {
                        if (ButtonArea.isPressed(1, i + 36, tapX, tapY)) {
                            optionEnabled[i] = true;
                            hasPrize = false;
                            if (i != focusIndex) {
                                focusIndex = i;
                                // No point is spent when motion[38] is 0. Focus still moves.
                                if (CGame.actors[0].motion[38] > 0) {
                                    CGame.actors[0].motion[38]--;
                                    CGame.actors[0].motion[focusIndex + 34]++;
                                    switch (focusIndex) {
                                        case 0:
                                            CGame.actors[0].motion[6]++;
                                            break;
                                        case 1:
                                            // Example: a count of 12 is even and a multiple of 4,
                                            // so motion[7] and motion[39] both grow.
                                            if (CGame.actors[0].motion[focusIndex + 34] % 2 == 0) {
                                                CGame.actors[0].motion[7]++;
                                            }
                                            if (CGame.actors[0].motion[focusIndex + 34] % 4 == 0) {
                                                CGame.actors[0].motion[39]++;
                                            }
                                            break;
                                        case 2:
                                            // Each point in this stat adds 5 to both motion[3] and
                                            // motion[5]. The reset block undoes this with the
                                            // factor 5.
                                            CGame.actors[0].motion[3] += 5;
                                            CGame.actors[0].motion[5] += 5;
                                            break;
                                        case 3:
                                            // motion[8] grows only when the count reaches a
                                            // multiple of 5, such as 15 and 20.
                                            if (CGame.actors[0].motion[focusIndex + 34] % 5 == 0) {
                                                CGame.actors[0].motion[8]++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else if (CGame.actors[0].motion[38] > 0) {
                                CGame.actors[0].motion[38]--;
                                CGame.actors[0].motion[focusIndex + 34]++;
                                switch (focusIndex) {
                                    case 0:
                                        CGame.actors[0].motion[6]++;
                                        break;
                                    case 1:
                                        if (CGame.actors[0].motion[focusIndex + 34] % 2 == 0) {
                                            CGame.actors[0].motion[7]++;
                                        }
                                        if (CGame.actors[0].motion[focusIndex + 34] % 4 == 0) {
                                            CGame.actors[0].motion[39]++;
                                        }
                                        break;
                                    case 2:
                                        CGame.actors[0].motion[3] += 5;
                                        CGame.actors[0].motion[5] += 5;
                                        break;
                                    case 3:
                                        if (CGame.actors[0].motion[focusIndex + 34] % 5 == 0) {
                                            CGame.actors[0].motion[8]++;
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
                        int strength = CGame.actors[0].motion[34] - 10;
                        CGame.actors[0].motion[34] = 10;
                        CGame.actors[0].motion[6] -= strength;
                        CGame.actors[0].motion[38] += strength;

                        // Integer division mirrors the every-2nd and every-4th gains from
                        // allocation. constSpirit 7 takes 3 from motion[7] and 2 from motion[39],
                        // and returns all 7 points to motion[38].
                        int constSpirit = CGame.actors[0].motion[35] - 10;
                        CGame.actors[0].motion[35] = 10;
                        CGame.actors[0].motion[7] -= constSpirit / 2;
                        // The count starts at 10, so the every-4th gains come at 12, 16, ...
                        CGame.actors[0].motion[39] -= (constSpirit + 2) / 4;
                        CGame.actors[0].motion[38] += constSpirit;

                        // Marks the reset button so that drawStatusPanel highlights it.
                        hasPrize = true;
                        // Each point in this stat gave +5 to both motion[3] and motion[5], so speed
                        // 3 takes 15 from each.
                        int speed = CGame.actors[0].motion[36] - 10;
                        CGame.actors[0].motion[36] = 10;
                        CGame.actors[0].motion[3] -= speed * 5;
                        CGame.actors[0].motion[5] -= speed * 5;
                        CGame.actors[0].motion[38] += speed;

                        // Allocation gives motion[8] one point each time the count reaches a
                        // multiple of 5, so charm 5 takes back 1 and charm 4 takes back 0.
                        int charm = CGame.actors[0].motion[37] - 10;
                        CGame.actors[0].motion[37] = 10;
                        CGame.actors[0].motion[8] -= charm / 5;
                        CGame.actors[0].motion[38] += charm;

                        // Skills with a pending level are rolled back, and their cost goes back to
                        // motion[11], so a reset also returns skill points spent since the last
                        // confirm. Null entries in skills are skipped.
                        for (UpgradeItem item : CGame.player.skills) {
                            if (null != item && item.isLearned()) {
                                item.refund();
                                item.unlearn();
                                // 已投入的点数，全部退回
                                CGame.actors[0].motion[11] += item.getCost();
                            }
                        }
                    }
                    break;
                case 2:
                    // On frame 2, a tap anywhere inside 400 by 240 also closes the message.
                    if (showMessage && tapX > 0 && tapX < 400 && tapY > 0 && tapY < 240) {
                        showMessage = false;
                    }
                    // Elements 38 and 39 send keys 7 and 6.
                    if (ButtonArea.isPressed(2, 38, tapX, tapY)) {
                        map.keyPressed(7);
                    } else if (ButtonArea.isPressed(2, 39, tapX, tapY)) {
                        map.keyPressed(6);
                    }
                    // The tab buttons, elements 12 to 15, are ignored only while a panel opened
                    // from the options (cardType not 0) is up.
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
                    // Option rows are placed relative to layout 2 element 17. Category-2
                    // consumables use layout 21; other items use layout 10 on tab 0 and layout 9
                    // on other tabs. A first tap selects a row and a second tap on it sends key 6.
                    if (focusState == 2 && cardType == 0) {
                        int max = activeTab == 0 ? 3 : selectedItem.getType() == 0 && selectedItem.getCategory() == 2 ? 3 : 4;
                        int type = selectedItem.getType() == 0 && selectedItem.getCategory() == 2 || activeTab != 0 ? 9 : 10;
                        if (selectedItem.getType() == 0 && selectedItem.getCategory() == 2) {
                            for (int i = 0; i < 3; i++) {
                                if (ButtonArea.isPressed(21, i + 2, 2, 17, tapX, tapY)) {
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
                        // The 20 grid cells are elements 16 to 35. Cell n on page p is item p * 20
                        // + n, so cell 3 on page 1 is item 23. A second tap on the same item sends
                        // key 5.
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
                    // Panels opened from the options have their own buttons: panel 1 uses layout
                    // 3, panel 2 layout 22 and panel 4 layout 28. The activation panel (3)
                    // responds only once its bar is full.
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
                            if (activationFrame == CGame.progressBar.getWidth() && ButtonArea.isPressed(20, 6, tapX, tapY)) {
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
                    // The level, box stone and upgrade prompts share the yes/no buttons of layout
                    // 28.
                    if (!levelPromptOpen && !boxStoneRequested && !upgradePromptOpen) {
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
                    // Elements 36 and 35 send keys 6 and 7.
                    if (ButtonArea.isPressed(4, 36, tapX, tapY)) {
                        map.keyPressed(6);
                    } else if (ButtonArea.isPressed(4, 35, tapX, tapY)) {
                        map.keyPressed(7);
                    }
                    // Skill cells are elements 7 to 18. They are ignored while the learn prompt or
                    // a skill's submenu is open. A first tap selects a cell and a second sends key
                    // 6.
                    if (skillPhase != 2 && skillAction != 1) {
                        for (int i = 0; i < 12; i++, i = (byte) i) {
                            if (ButtonArea.isPressed(4, i + 7, tapX, tapY)) {
                                if (skillIndex == i) {
                                    map.keyPressed(6);
                                    break dispatch;
                                }
                                skillIndex = (byte) i;
                                skillPhase = 1;
                                skillAction = 0;
                                break dispatch;
                            }
                        }
                    }
                    switch (skillPhase) {
                        case 1:
                            switch (skillAction) {
                                case 1:
                                    switch (skillMenuState) {
                                        case 0:
                                            for (byte i = 0; i < 3; i++) {
                                                // These buttons are placed relative to the tapped
                                                // cell, group 4 at skillIndex + 7, so the submenu
                                                // follows the chosen cell.
                                                if (ButtonArea.isPressedRelative(13, i + 2, 4, skillIndex + 7, tapX, tapY)) {
                                                    if (skillOption == i) {
                                                        map.keyPressed(6);
                                                    } else {
                                                        skillOption = i;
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
                                            // Hotkey slots 0 to 5 are layout 12 elements 2 to 7.
                                            // Tapping the slot already chosen sends key 5.
                                            for (; maxValue < 6; maxValue = (byte) (maxValue + 1)) {
                                                if (ButtonArea.isPressedRelative(12, maxValue + 2, tapX, tapY)) {
                                                    if (hotkeySlot - maxValue == 0) {
                                                        map.keyPressed(5);
                                                    } else {
                                                        hotkeySlot = (byte) maxValue;
                                                    }
                                                }
                                            }
                                            break;
                                        case 3:
                                            // Both confirmation steps (3 and 4) use the layout 28
                                            // buttons.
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
                    // Element 5 sends key 6 and element 2 sends key 7.
                    if (ButtonArea.isPressed(5, 5, tapX, tapY)) {
                        map.keyPressed(6);
                        break;
                    }
                    if (ButtonArea.isPressed(5, 2, tapX, tapY)) {
                        map.keyPressed(7);
                    }
                    break;
                case 6:
                    // Elements 15 and 16 send keys 7 and 6.
                    if (ButtonArea.isPressed(6, 15, tapX, tapY)) {
                        map.keyPressed(7);
                    } else if (ButtonArea.isPressed(6, 16, tapX, tapY)) {
                        map.keyPressed(6);
                    }
                    // 同伴出战 / 召回
                    if (ButtonArea.isPressed(6, 11, tapX, tapY)) {
                        // Follows the deploy key in processInput, except that a locked pet is
                        // bought here at once instead of through the unlock prompts: a type-2 pet
                        // calls buyPet and a type-3 pet spends 5 coins below. gameVars[45] works
                        // as two bits, 1 for the type-2 pet and 2 for the type-3 pet, so 3 means
                        // both.
                        companionMenuOpen = true;
                        if (CGame.gameVars[9] == 0) {
                            messageText = "Temporary not join companion!";
                            showMessage = true;
                            break;
                        }
                        if (CGame.player.linkedUnit == companion) {
                            CGame.player.dismissCompanion();
                            messageText = "Companion has been called back!";
                        } else {
                            if (CGame.gameVars[9] == 1 && companion.motion[14] == 3) {
                                messageText = "Peer out only temporarily eve!";
                                showMessage = true;
                                break;
                            }
                            if (companion.motion[14] == 2 && CGame.gameVars[45] != 1 && CGame.gameVars[45] != 3) {
                                keyHeld = true;
                                buyPet();
                                break;
                            }
                            if (companion.motion[14] == 3 && CGame.gameVars[45] != 2 && CGame.gameVars[45] != 3) {
                                recallConfirm = true;
                                if (coins >= 5) {
                                    coins -= 5;
                                    unlockNotice = true;
                                    // Adds the type-3 bit: 0 becomes 2 and 1 becomes 3.
                                    if (CGame.gameVars[45] == 0) {
                                        CGame.gameVars[45] = 2;
                                    } else if (CGame.gameVars[45] == 1) {
                                        CGame.gameVars[45] = 3;
                                    }
                                    // When returnToMenuFlag is set, the menu goes to state 8 and
                                    // the flag is cleared, whether or not the purchase went
                                    // through.
                                    if (CGame.returnToMenuFlag) {
                                        CGame.setState((byte) 8);
                                        CGame.returnToMenuFlag = false;
                                    }
                                    break;
                                }
                                unlockRechargePrompt = true;
                                if (CGame.returnToMenuFlag) {
                                    CGame.setState((byte) 8);
                                    CGame.returnToMenuFlag = false;
                                }
                                break;
                            }
                            CGame.player.dismissCompanion();
                            CGame.player.attachPartner(companion);
                            messageText = "Companion has exhale!";
                        }
                        showMessage = true;
                    }
                    // Result panels close on layout 38 elements 2 or 5. Need-more panels use
                    // layout 39, where element 3 opens the recharge screen and saves the billing
                    // record, and element 6 closes the panel.
                    if (noticeShown) {
                        if (ButtonArea.isPressed(38, 2, tapX, tapY)) {
                            noticeShown = false;
                        }
                        if (ButtonArea.isPressed(38, 5, tapX, tapY)) {
                            noticeShown = false;
                        }
                    }
                    if (rechargePrompt) {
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
                    // 切换到列表中当前同伴的下一个（最后一个之后回到第一个）
                    pickNext: {
                        if (ButtonArea.isPressed(6, 12, tapX, tapY)) {
                            cycleForward = true;
                            companionMode = 1;
                            // Walks storage to the shown pet; if the pet is not found, the
                            // labelled break leaves it unchanged. Otherwise the next element is
                            // taken, or the first when the shown pet was the last one: with pets
                            // A, B and C, C moves to A.
                            Enumeration enumeration = CGame.player.storage.elements();
                            Companion candidate;
                            do {
                                if (!enumeration.hasMoreElements()) {
                                    break pickNext;
                                }
                                candidate = (Companion) enumeration.nextElement();
                            } while (candidate != companion);
                            companion = (Companion) (enumeration.hasMoreElements() ? enumeration : CGame.player.storage.elements()).nextElement();
                        }
                    }
                    // This uses the same search as the block above, so both directions step on to
                    // the next companion in the list, and from the last back to the first.
                    if (ButtonArea.isPressed(6, 13, tapX, tapY)) {
                        cycleBackward = true;
                        companionMode = 1;
                        Enumeration enumeration = CGame.player.storage.elements();
                        Companion candidate;
                        do {
                            if (!enumeration.hasMoreElements()) {
                                break dispatch;
                            }
                            candidate = (Companion) enumeration.nextElement();
                        } while (candidate != companion);
                        companion = (Companion) (enumeration.hasMoreElements() ? enumeration : CGame.player.storage.elements()).nextElement();
                    }
                    break;
                case 7:
                    // While the main-menu prompt is open, only its yes/no buttons respond.
                    if (subState2 == 2) {
                        if (ButtonArea.isPressed(28, 2, tapX, tapY)) {
                            map.keyPressed(6);
                        }
                        if (ButtonArea.isPressed(28, 3, tapX, tapY)) {
                            map.keyPressed(7);
                        }
                        break;
                    }
                    // Elements 11 and 10 send keys 6 and 7.
                    if (ButtonArea.isPressed(7, 11, tapX, tapY)) {
                        map.keyPressed(6);
                    } else if (ButtonArea.isPressed(7, 10, tapX, tapY)) {
                        map.keyPressed(7);
                    }
                    // Elements 2 to 8 open a submenu directly: 2 the statistics text, 3 the
                    // achievement list, 4 and 5 the low-HP warning on and off, 6 and 7 sound on
                    // and off, 8 the main-menu prompt.
                    if (ButtonArea.isPressed(7, 2, tapX, tapY)) {
                        optionDirty = 1;
                        subState2 = 4;
                        applyMenuMode();
                    }
                    if (ButtonArea.isPressed(7, 3, tapX, tapY)) {
                        optionDirty = 1;
                        subState2 = 3;
                        resetCursor();
                    }
                    if (subState2 == 3) {
                        // In the achievement list, layout 8 elements 14 to 16 pick one of the
                        // three visible rows.
                        for (int i = 0; i < 3; i++) {
                            if (ButtonArea.isPressed(8, i + 14, tapX, tapY) && coinTotal != i) {
                                coinTotal = i;
                            }
                        }
                    }
                    if (ButtonArea.isPressed(7, 4, tapX, tapY)) {
                        optionDirty = 1;
                        subState2 = 5;
                        BattleUnit.warnLowHp = true;
                        applyMenuMode();
                    }
                    if (ButtonArea.isPressed(7, 5, tapX, tapY)) {
                        optionDirty = 1;
                        subState2 = 5;
                        BattleUnit.warnLowHp = false;
                        applyMenuMode();
                    }
                    if (ButtonArea.isPressed(7, 6, tapX, tapY)) {
                        optionDirty = 1;
                        subState2 = 1;
                        CGame.soundOn = true;
                        applyMenuMode();
                    }
                    if (ButtonArea.isPressed(7, 7, tapX, tapY)) {
                        optionDirty = 1;
                        subState2 = 1;
                        CGame.soundOn = false;
                        Music.stopAll();
                        applyMenuMode();
                    }
                    if (ButtonArea.isPressed(7, 8, tapX, tapY)) {
                        optionDirty = 1;
                        subState2 = 2;
                    }
                    break;
                case 15:
                    // The fixed rectangles and the group 28 buttons are checked only while
                    // action is 0 to 3.
                    if (action == 0 || action == 1 || action == 2 || action == 3) {
                        if (RandomUtil.contains(tapX, tapY, new short[]{157, 109, 185, 130})) {
                            map.keyPressed(52);
                            break;
                        }
                        if (RandomUtil.contains(tapX, tapY, new short[]{217, 109, 244, 149})) {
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
                    // Tab buttons are elements 9 to 14. A second tap on the current tab sends the
                    // confirm key itself.
                    for (int i = 0; i < 6; i++) {
                        if (ButtonArea.isPressed(15, i + 9, tapX, tapY)) {
                            if (categoryIndex == i) {
                                map.keyPressed(327680);
                            } else {
                                categoryIndex = i;
                            }
                        }
                    }
                    // Grid cells are elements 15 to 35, 21 to a page. Choosing a new cell clears
                    // overlaySprite so that updateMenu builds it again; a second tap sends key 6.
                    for (; maxValue < 21; maxValue++) {
                        if (ButtonArea.isPressed(15, maxValue + 15, tapX, tapY)) {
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
                    // Rows are elements 6 to 13, and a second tap on a row sends key 6. Element 4
                    // sends key 7.
                    for (; maxValue < 8; maxValue++) {
                        if (ButtonArea.isPressed(17, maxValue + 6, tapX, tapY)) {
                            if (coinTotal != maxValue) {
                                coinTotal = maxValue;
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
                    // At the reward choice, two areas pick gold (0) or the item (1) and a third
                    // sends key 53. At every other step a tap sends key 5.
                    if (dialogStage == 4) {
                        if (RandomUtil.contains(tapX, tapY, new short[]{51, 153, 112, 185})) {
                            blinkFrame = 0;
                        }
                        if (RandomUtil.contains(tapX, tapY, new short[]{136, 153, 204, 185})) {
                            blinkFrame = 1;
                        }
                        if (RandomUtil.contains(tapX, tapY, new short[]{105, 183, 147, 220})) {
                            map.keyPressed(53);
                        }
                        break;
                    }
                    map.keyPressed(5);
                    break;
                case 23:
                    // Elements 2 and 3 of layout 24 select choice 0 or 1, and a second tap sends
                    // key 6.
                    for (; maxValue < 2; maxValue++) {
                        if (ButtonArea.isPressed(24, maxValue + 2, tapX, tapY)) {
                            if (hotkeyIndex != maxValue) {
                                hotkeyIndex = (byte) maxValue;
                            } else {
                                map.keyPressed(6);
                            }
                        }
                    }
                    break;
                case 26:
                    // Fixed areas send keys 48, 6 and 7. The slots are layout 26 elements 2 to 4,
                    // and a second tap on the chosen slot sends key 5.
                    if (RandomUtil.contains(tapX, tapY, new short[]{81, 223, 164, 241})) {
                        map.keyPressed(48);
                        break;
                    }
                    if (RandomUtil.contains(tapX, tapY, new short[]{34, 246, 69, 267})) {
                        map.keyPressed(6);
                        break;
                    }
                    if (RandomUtil.contains(tapX, tapY, new short[]{176, 246, 205, 267})) {
                        map.keyPressed(7);
                        break;
                    }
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
                    if (RandomUtil.contains(tapX, tapY, new short[]{83, 213, 165, 237})) {
                        map.keyPressed(53);
                    }
                    break;
                case 29:
                    // The top-right area (x 324 to 389, y 9 to 28) switches to state 50.
                    if (tapX > 323 && tapX < 390 && tapY > 8 && tapY < 29) {
                        CGame.setState((byte) 50);
                    }
                    // Elements 13 and 14 send keys 6 and 7. Rows are elements 2 to 7, and a second
                    // tap on a row sends key 6.
                    if (ButtonArea.isPressed(29, 13, tapX, tapY)) {
                        map.keyPressed(6);
                        break;
                    }
                    if (ButtonArea.isPressed(29, 14, tapX, tapY)) {
                        map.keyPressed(7);
                    }
                    for (; maxValue < 6; maxValue++) {
                        if (ButtonArea.isPressed(29, maxValue + 2, tapX, tapY)) {
                            if (shopCursor != maxValue) {
                                shopCursor = maxValue;
                            } else {
                                map.keyPressed(6);
                            }
                        }
                    }
                    break;
                case 30:
                    {
                        ButtonArea.isPressed(30, 3, tapX, tapY);
                        ButtonArea.isPressed(30, 4, tapX, tapY);
                        if (RandomUtil.contains(tapX, tapY, new short[]{105, 183, 147, 220})) {
                            map.keyPressed(53);
                        }
                        break;
                    }
                case 31:
                    // Tapping the highlighted choice sends key 5; tapping the other one sends key
                    // 2.
                    if (ButtonArea.isPressed(31, 2, tapX, tapY)) {
                        if (choiceBit != 0) {
                            map.keyPressed(2);
                        } else {
                            map.keyPressed(5);
                        }
                    }
                    if (ButtonArea.isPressed(31, 3, tapX, tapY)) {
                        if (choiceBit != 1) {
                            map.keyPressed(2);
                        } else {
                            map.keyPressed(5);
                        }
                    }
                    // 复活：恢复 2←3、4←5 两项属性后回到游戏
                    if (bonusClaimed) {
                        // Revival gives 120 ticks of cooldown, sets flag 8192, clears flags 16 and
                        // 8, refills motion[2] and motion[4] from motion[3] and motion[5], and
                        // returns to state 4. The fire key in processInput does the same.
                        if (ButtonArea.isPressed(38, 2, tapX, tapY)) {
                            bonusClaimed = false;
                            CGame.player.cooldown = 120;
                            CGame.player.setFlag(8192);
                            CGame.player.clearFlag(16);
                            CGame.player.clearFlag(8);
                            CGame.player.motion[2] = CGame.player.motion[3];
                            CGame.player.motion[4] = CGame.player.motion[5];
                            CGame.player.setState((short) 0);
                            CGame.setState((byte) 4);
                        }
                        if (ButtonArea.isPressed(38, 5, tapX, tapY)) {
                            bonusClaimed = false;
                            CGame.player.cooldown = 120;
                            CGame.player.setFlag(8192);
                            CGame.player.clearFlag(16);
                            CGame.player.clearFlag(8);
                            CGame.player.motion[2] = CGame.player.motion[3];
                            CGame.player.motion[4] = CGame.player.motion[5];
                            CGame.player.setState((short) 0);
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
                        // Closing this prompt reselects frame 31, which reruns loadFrame for it
                        // and so resets both revive panels.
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
                    // Element 7 sends key 7.
                    if (ButtonArea.isPressed(32, 7, tapX, tapY)) {
                        map.keyPressed(7);
                    }
                    if (classBoughtNotice) {
                        if (ButtonArea.isPressed(38, 2, tapX, tapY)) {
                            classBoughtNotice = false;
                            break;
                        }
                        if (ButtonArea.isPressed(38, 5, tapX, tapY)) {
                            classBoughtNotice = false;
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
                    // The top-right area opens the recharge screen.
                    if (RandomUtil.containsPoint(tapX, tapY, 313, 0, 400, 35)) {
                        CGame.openRecharge();
                    }
                    // Class buttons 2 and 3 select the class, and a second tap sends key 6.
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
                    switch (detailView) {
                        case 0:
                            // Element 23 closes the list back to state 4. Elements 14 and 15 are
                            // the two tabs and 16 to 21 the six rows.
                            if (ButtonArea.isPressed(33, 23, tapX, tapY)) {
                                CGame.setState((byte) 4);
                            }
                            for (int i = 0; i < 2; i++) {
                                if (ButtonArea.isPressed(33, i + 14, tapX, tapY) && epicLevel != i) {
                                    // Switching tabs sets the row and the page back to 0, because
                                    // the old ones may be past the end of the other list.
                                    epicLevel = (byte) i;
                                    cursorIndex = 0;
                                    allPageIndex = 0;
                                }
                            }
                            // 每页最多显示 6 行
                            if (epicLevel == 0) {
                                for (int i = 0; i < (cartItems.size() > 6 ? 6 : cartItems.size()); i++) {
                                    if (ButtonArea.isPressed(33, i + 16, tapX, tapY) && cursorIndex != i) {
                                        cursorIndex = (byte) i;
                                    }
                                }
                            }
                            if (epicLevel == 1) {
                                for (; maxValue < (equipItems.size() > 6 ? 6 : equipItems.size()); maxValue++) {
                                    if (ButtonArea.isPressed(33, maxValue + 16, tapX, tapY) && cursorIndex != maxValue) {
                                        cursorIndex = (byte) maxValue;
                                    }
                                }
                            }
                            break;
                        case 1:
                            // With the detail popup open, layout 25 element 1 sends key 5.
                            if (ButtonArea.isPressed(25, 1, tapX, tapY)) {
                                map.keyPressed(5);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 34:
                    // Element 10 sends key 7.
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
                    if (!levelUnlocked[profile.attrs[15] - 2] && ButtonArea.isPressed(34, 7, tapX, tapY)) {
                        // Unlocking costs 2 coins. With 5 coins it leaves 3, shows the notice and
                        // saves; with 1 coin it shows the recharge prompt.
                        if (coins >= 2) {
                            coins -= 2;
                            levelUnlocked[profile.attrs[15] - 2] = true;
                            levelUnlockedNotice = true;
                            Billing.saveRecord();
                        } else {
                            levelUnlocked[profile.attrs[15] - 2] = false;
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
                    // The partner rows, elements 3 to 5, respond only once the stage is unlocked.
                    // A second tap on a row sends key 5.
                    if (levelUnlocked[profile.attrs[15] - 2] && levelUnlocked[profile.attrs[15] - 2]) {
                        for (; maxValue < 3; maxValue++) {
                            if (ButtonArea.isPressed(34, maxValue + 3, tapX, tapY)) {
                                if (partnerCursor != maxValue) {
                                    partnerCursor = (byte) maxValue;
                                } else {
                                    map.keyPressed(5);
                                }
                            }
                        }
                    }
                    break;
                case 35:
                    if (Billing.showBuyConsumption) {
                        if (ButtonArea.isPressed(38, 2, tapX, tapY)) {
                            Billing.showBuyConsumption = false;
                        }
                        if (ButtonArea.isPressed(38, 5, tapX, tapY)) {
                            Billing.showBuyConsumption = false;
                        }
                    }
                    if (Billing.showNeedConsumption) {
                        if (ButtonArea.isPressed(39, 3, tapX, tapY)) {
                            Billing.showNeedConsumption = false;
                            CGame.openRecharge();
                            Billing.saveRecord();
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            Billing.showNeedConsumption = false;
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            Billing.showNeedConsumption = false;
                            Billing.charge.startCharge();
                            Billing.saveRecord();
                            break;
                        }
                    }
                    // Element 17 sends key 6. Element 18 returns to the suit list (frame 36) in
                    // state 17, which loadFrame opens on the first suit.
                    if (ButtonArea.isPressed(35, 17, tapX, tapY)) {
                        map.keyPressed(6);
                    } else if (ButtonArea.isPressed(35, 18, tapX, tapY)) {
                        CGame.setState((byte) 17);
                        setFrame(36);
                    }
                    // Pieces are elements 4 to 7. Choosing a new piece drops pendingItem so that
                    // drawBuyPage rebuilds its description.
                    for (; maxValue < 4; maxValue++) {
                        if (ButtonArea.isPressed(35, maxValue + 4, tapX, tapY) && questionIndex != maxValue) {
                            questionIndex = (byte) maxValue;
                            FrameMenu.pendingItem = null;
                        }
                    }
                    break;
                case 36:
                    if (tapX > 323 && tapX < 390 && tapY > 8 && tapY < 29) {
                        CGame.setState((byte) 50);
                    }
                    // While a result or need-more panel is up, a tap only handles that panel.
                    if (Billing.showBuyService) {
                        if (ButtonArea.isPressed(38, 2, tapX, tapY)) {
                            Billing.showBuyService = false;
                            break;
                        }
                        if (ButtonArea.isPressed(38, 5, tapX, tapY)) {
                            Billing.showBuyService = false;
                        }
                        break;
                    }
                    if (Billing.showNeedMore) {
                        if (ButtonArea.isPressed(39, 3, tapX, tapY)) {
                            Billing.showNeedMore = false;
                            CGame.openRecharge();
                            Billing.saveRecord();
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            Billing.showNeedMore = false;
                            break;
                        }
                        if (ButtonArea.isPressed(39, 6, tapX, tapY)) {
                            Billing.showNeedMore = false;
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
                        // The first tap arms the button. A second tap buys for 5 coins and adds
                        // item 37 to the player's items, or shows the need-more panel if coins are
                        // short.
                        if (armed) {
                            if (ButtonArea.isPressed(37, 3, tapX, tapY)) {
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
                    // The top-left area, 59 by 59 pixels, sends key 7. Element 6 sends key 6 and
                    // disarms the buy button.
                    if (tapX > 0 && tapX < 60 && tapY > 0 && tapY < 60) {
                        map.keyPressed(7);
                    }
                    if (ButtonArea.isPressed(37, 6, tapX, tapY)) {
                        map.keyPressed(6);
                        armed = false;
                    }
                    // The previous and next buttons send keys 1 and 2 and are drawn pressed.
                    if (ButtonArea.isPressed(37, 4, tapX, tapY)) {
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

    /**
     * Paints the current frame. Each case reads the same fields that processInput and handleTouch
     * change.
     */
    public static void drawScreen(Graphics graphics) {
        switch (currentFrame) {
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
                // Frame 5 draws its layout, then the top bar, then its counter and cursor on
                // element 5.
                paintPage(graphics, 0);
                paintPage(graphics, 0);
                Cursor.drawCounter(graphics, 0, 5);
                Popup.drawCursor(graphics, 0, 5);
                break;
            case 6:
                drawPetScreen(graphics);
                break;
            case 7:
                // When subState2 is 3, the base page is left out here because the stage-info branch
                // further down draws its own background. The two toggle indicators below are drawn
                // in every subState2.
                if (subState2 != 3) {
                    paintPage(graphics, 7);
                    paintPage(graphics, 0);
                    Cursor.drawCounter(graphics, 0, 7);
                }

                if (BattleUnit.warnLowHp) {
                    Cursor.drawCounter(graphics, 7, 4);
                } else {
                    Cursor.drawCounter(graphics, 7, 5);
                }

                if (CGame.soundOn) {
                    Cursor.drawCounter(graphics, 7, 6);
                } else {
                    Cursor.drawCounter(graphics, 7, 7);
                }

                // With optionDirty 0 only the top-bar cursor is drawn; with 1 the open submenu is
                // drawn.
                switch (optionDirty) {
                    case 0:
                        Popup.drawCursor(graphics, 0, 7);
                        break;
                    case 1:
                        switch (subState2) {
                            case 1:
                                paintPage(graphics, 7);
                                Cursor.drawLabel(graphics, titleText, 7, 9, 20, 62203, -1, 0);
                                paintPage(graphics, 0);
                                Cursor.drawCounter(graphics, 0, 7);
                                if (BattleUnit.warnLowHp) {
                                    Cursor.drawCounter(graphics, 7, 4);
                                } else {
                                    Cursor.drawCounter(graphics, 7, 5);
                                }

                                if (CGame.soundOn) {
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
                                if (BattleUnit.warnLowHp) {
                                    Cursor.drawCounter(graphics, 7, 4);
                                } else {
                                    Cursor.drawCounter(graphics, 7, 5);
                                }

                                if (CGame.soundOn) {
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
                                if (BattleUnit.warnLowHp) {
                                    Cursor.drawCounter(graphics, 7, 4);
                                } else {
                                    Cursor.drawCounter(graphics, 7, 5);
                                }

                                if (CGame.soundOn) {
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
                                if (BattleUnit.warnLowHp) {
                                    Cursor.drawCounter(graphics, 7, 4);
                                } else {
                                    Cursor.drawCounter(graphics, 7, 5);
                                }

                                if (CGame.soundOn) {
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
                // Result sequence: dialogStage 0 plays the intro transition and then moves to 1. It
                // next moves from 3 to 4 and then to 5, all through other code. The value 2 draws
                // nothing.
                switch (dialogStage) {
                    case 0:
                        if (Popup.playTransition(graphics, 18, 0, 0, 0, 10)) {
                            dialogStage = 1;
                        }
                        break;
                    case 1:
                        paintPage(graphics, 18);
                        // counter rises by one per draw, and each later line stays visible once
                        // reached. The combo achievement check runs on every draw past 10.
                        if (++counter > 10) { //Combo
                            Cursor.drawLabel(graphics, new StringBuffer().append(CGame.players[0].peakMeter).append("Combo").toString(), 18, 2, 20, 62203, -1, 0);
                            Achievements.checkProgress((byte) 1, CGame.players[0].peakMeter);
                        }

                        if (counter > 20) { //多少分秒通关
                            // Play time comes from frames: 1500 frames at a 50 ms delay is 75000
                            // ms, shown as 1 minute 15 seconds. A time of 30 seconds or less
                            // unlocks achievement 2.
                            int totalSeconds = (int) (CGame.players[0].elapsedFrames * CGame.frameDelay / 1000L);
                            int minutes = totalSeconds / 60;
                            int seconds = totalSeconds % 60;
                            if (minutes == 0 && seconds <= 30) {
                                AchievementManager.checkUnlocks((byte) 2);
                            }

                            Cursor.drawLabel(graphics, new StringBuffer().append(minutes).append("Minute").append(seconds).append("Second").toString(), 18, 3, 20, 62203, -1, 0);
                        }

                        if (counter <= 30) {
                            break;
                        }

                        if (CGame.players[0].damageTaken == 0) { //是否有受到攻击
                            Cursor.drawLabel(graphics, "Without a scratch", 18, 4, 20, 62203, -1, 0); //一滴血都没掉
                            AchievementManager.checkUnlocks((byte) 1);
                        } else {
                            Cursor.drawLabel(graphics, new StringBuffer().append(CGame.players[0].damageTaken).append("").toString(), 18, 4, 20, 62203, -1, 0); //掉血情况
                        }

                        if (counter <= 40) {
                            break;
                        }

                        Cursor.drawLabel(graphics, new StringBuffer().append("Level").append(cursorX).toString(), 18, 5, 20, 62203, -1, 0); //通关等级
                        // All lines are up now, so updateTransaction accepts confirm.
                        animating = true;
                        break;
                    case 3:
                        if (Popup.playTransition(graphics, 19, 0, 0, 13, 0)) {
                            dialogStage = 4;
                        }
                        break;
                    case 4:
                        paintPage(graphics, 19);
                        // Element 2 or 3 marks the reward choice.
                        Cursor.drawCounter(graphics, 19, blinkFrame + 2); //是否有领取奖励
                        break;
                    case 5:
                        // The reward panel shows the item when one was given; a gold reward shows
                        // only its message.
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
                paint(graphics);
                break;
            case 29:
                drawGifts(graphics);
                break;
            case 31:
                paintPage(graphics, 31);
                Cursor.drawLabel(graphics, "Choose to continue", 31, 4, 17, 16777215, 0, 0);
                // The selected choice is drawn in red.
                Cursor.drawLabel(graphics, "Resurrection", 31, 2, 17, choiceBit == 0 ? 16711680 : 60159, 0, 0);
                Cursor.drawLabel(graphics, "Back to town (Money and Exp -30%)", 31, 3, 17, choiceBit == 1 ? 16711680 : 60159, 0, 0);
                // The success panel is checked first, so reviveRechargePrompt is not drawn when both flags
                // are set.
                if (bonusClaimed) { // success
                    paintPage(graphics, 38);
                    Cursor.drawLabel(graphics, " Function to buy：", 38, 3, 20, 16777215, -1, 0);
                    Cursor.drawLabel(graphics, "Function had buy consumption 3", 38, 4, 20, 16777215, -1, 0);
                    graphics.drawImage(MainMenu.gemSelectedImage, 160, 116, 0);
                } else if (reviveRechargePrompt) { // failure
                    paintPage(graphics, 39);
                    Cursor.drawLabel(graphics, " Function to buy：", 39, 4, 20, 16777215, -1, 0);
                    Cursor.drawLabel(graphics, "Function to buy need 3", 39, 5, 20, 16777215, -1, 0);
                    graphics.drawImage(MainMenu.gemSelectedImage, 270, 92, 0);
                }
                break;
            case 32:
                drawClassSelect(graphics);
                break;
            case 33:
                drawPage(graphics);
                break;
            case 34:
                drawLevelSelect(graphics);
                break;
            case 35:
                drawBuyPage(graphics);
                break;
            case 36:
                paintPage(graphics, 37);
                // the preview sprite is created once, on first draw
                if (inputState == null) {
                    // autoPlay chooses the next resource id, currentIndex + 371, and action 2.
                    // setFlag(8) then runs on both paths. frameIndex is taken while action 2 is
                    // still set, before that call.
                    if (autoPlay) {
                        (inputState = new ListItem(Cursor.loaders[0], 0, 0, currentIndex + 370 + 1)).setFlag(2);
                        inputState.sequenceIndex = inputState.getSequenceLength(inputState.actionId) - 1;
                    } else {
                        inputState = new ListItem(Cursor.loaders[0], 0, 0, currentIndex + 370);
                    }
                    inputState.setFlag(8);
                    Animator.sharedTextures = Cursor.textures;
                }
                Cursor.drawSpriteAt(graphics, inputState, (short) 37, (short) 2);
                if (armed) {
                    Cursor.drawCounter(graphics, 37, 3);
                }
                Cursor.drawButton(graphics, 37, 4);
                Cursor.drawButton(graphics, 37, 5);
                if (prevPressed) {
                    Cursor.drawCounter(graphics, 37, 4);
                }
                if (nextPressed) {
                    Cursor.drawCounter(graphics, 37, 5);
                }
                Cursor.drawButton(graphics, 37, 7);
                if (showMessage) {
                    Popup.drawMessage(graphics, messageText);
                }
                if (Shop.showBuyConsumption) {
                    paintPage(graphics, 38);
                    Cursor.drawLabel(graphics, "Function to buy：", 38, 3, 20, 16777215, -1, 0);
                    Cursor.drawLabel(graphics, new StringBuffer().append(" Function had buy consumption ").append(buyCosts[currentIndex]).toString(), 38, 4, 20, 16777215, -1, 0);
                    graphics.drawImage(MainMenu.gemSelectedImage, 160, 116, 0);
                }
                if (Shop.showNeedConsumption) {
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
                // The coin balance is drawn with the digits of gemImage3.
                RandomUtil.drawNumber(graphics, MainMenu.gemImage3, String.valueOf(coins), new short[]{0, 297, 11, 0, (short) MainMenu.gemImage3.getHeight()});
                break;
            default:
                break;
        }

    }


    /**
     * Draws layout cursorRow shifted to the rectangle of element col in layout screenArg, so a
     * popup appears next to that element.
     */
    private static void drawIconRow(Graphics graphics, int cursorRow, int screenArg, int col) {
        Cursor.initialize();
        short[] rect = Cursor.getRect(screenArg, col);
        paintItems(graphics, cursorRow, rect[0], rect[1]);
    }

    /**
     * Draws the six main stat rows from element 18 down. statArray holds current values, changes
     * and base values in blocks of count (6 for the 18 entries from drawStatusPanel). A rising
     * stat gets icon 1 and a falling one icon 2.
     */
    private static void drawStatRows(Graphics graphics, int[] statArray) {
        int y = 18;
        int count = statArray.length / 3;

        for (int i = 0; i < count; i++) {
            int color;
            if (statArray[i + 6] > 0) {
                drawItemIcon(graphics, 1, y, 1);
                color = 2;
            } else if (statArray[i + 6] < 0) {
                drawItemIcon(graphics, 1, y, 2);
                color = 1;
            } else {
                color = 0;
            }

            switch (i) {
                case 0:
                    // Rows 0 and 1 show current over maximum: motion[2] over statArray[0] and
                    // motion[4] over statArray[1].
                    Popup.drawCellText(graphics, new StringBuffer().append(" ").append(CGame.actors[0].motion[2]).append("/").append(statArray[i]).toString(), 1, y, 3);
                    break;
                case 1:
                    Popup.drawCellText(graphics, new StringBuffer().append(" ").append(CGame.actors[0].motion[4]).append("/").append(statArray[i]).toString(), 1, y, 3);
                    break;
                default:
                    Popup.drawNumber(graphics, statArray[i], 1, y, true, color);
            }

            ++y;
        }

    }

    // Key codes: 131072 is back, 327680 is confirm.
    public static void processInput() {
        dispatch: switch (currentFrame) {
            case 0:
                // Frame 0 moves straight on to frame 1.
                setFrame(1);
                break;
            case 1:
                if (!checkDismiss()) {
                    // Outside a preview, 4 or 32 opens frame 7 and 8 or 128 opens frame 2; both
                    // are handled at the end of this branch.
                    if (!KeyInput.matchesPressed(4) && !KeyInput.matchesPressed(32)) {
                        if (!KeyInput.matchesPressed(8) && !KeyInput.matchesPressed(128)) {
                            if (KeyInput.matchesPressed(131072)) {
                                // Back during an equip preview takes selectedItem off and
                                // re-equips the piece recorded in pendingSlot. During an unequip
                                // preview it puts heldItem back on.
                                if (canBuy) {
                                    CGame.players[0].unequipItem(selectedItem);
                                    if (CGame.players[0].pendingSlot != -1) {
                                        CGame.players[0].equipById(CGame.players[0].pendingSlot);
                                        CGame.players[0].pendingSlot = -1;
                                    }
                                }
                                if (canSell) {
                                    CGame.players[0].equipItem(heldItem);
                                }
                                // Without a preview, Back leaves the menu: to state 8 when
                                // lastState is 8, otherwise to state 4.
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
                                if (canSell) {
                                    cardType = 0;
                                }
                                // With a preview, Back returns to the inventory. The flags are
                                // cleared only after setFrame, so buildIdGroups returns early and
                                // the inventory keeps its tab, cursor and phase.
                                setFrame(2);
                                canBuy = false;
                                canSell = false;
                                break;
                            }
                            if (KeyInput.matchesPressed(327680)) {
                                // Confirm keeps the previewed change and returns to the inventory
                                // with the changed item selected. setFrame again runs while the
                                // flag is still set.
                                if (canBuy) {
                                    setFrame(2);
                                    showMessage = true;
                                    focusState = 1;
                                    // Highlights the equipment slot of the item's category.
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
                                // Confirm on a stat spends one free point, with the same rules as
                                // the stat buttons in handleTouch.
                                if (focusIndex != -1) {
                                    if (CGame.players[0].motion[38] == 0) {
                                        messageText = "Not enough points!";
                                        showMessage = true;
                                        break;
                                    }
                                    CGame.players[0].motion[38]--;
                                    CGame.players[0].motion[focusIndex + 34]++;
                                    switch (focusIndex) {
                                        case 0:
                                            CGame.players[0].motion[6]++;
                                            break;

                                        case 1:
                                            if (CGame.players[0].motion[focusIndex + 34] % 2 == 0) {
                                                CGame.players[0].motion[7]++;
                                            }
                                            if (CGame.players[0].motion[focusIndex + 34] % 4 == 0) {
                                                CGame.players[0].motion[39]++;
                                            }
                                            break;

                                        case 2:
                                            CGame.players[0].motion[3] += 5;
                                            CGame.players[0].motion[5] += 5;
                                            break;

                                        case 3:
                                            if (CGame.players[0].motion[focusIndex + 34] % 5 == 0) {
                                                CGame.players[0].motion[8]++;
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            // Down steps through the four stats and wraps from 3 to 0. Up steps
                            // back and leaves 0 for -1.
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
                // On this frame the prompts take input before anything else.
                if (!levelPromptOpen && !boxStoneRequested) {
                    if (upgradePromptOpen) {
                        if (KeyInput.matchesPressed(327680)) {
                            if (upgradePromptOpen) {
                                // With no orb owned, inQuest shows the not-enough message.
                                // Otherwise one orb is used, and equipPending makes the chest's
                                // result get rolled affixes when it is confirmed.
                                if (selectedItem.getOwnedCount() == 0) {
                                    inQuest = true;
                                } else {
                                    CGame.players[0].consumeItem(selectedItem.findInlaidOrb().getKey(), 1);
                                    upgradePromptOpen = false;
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
                            upgradePromptOpen = false;
                        }
                        break;
                    }
                    if (!checkDismiss()) {
                        // Keys 32 and 128 leave for frames 1 and 4, except while the option list
                        // is open.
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
                        switch (itemPhase) {
                            case 0:
                                // From the top bar, down enters the inventory on tab 0 if no tab
                                // was chosen, and confirm always enters on tab 0. Back leaves the
                                // menu; 4 or 32 opens frame 1 and 8 or 128 frame 4.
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
                                // equipId is cleared on every tick and set again below for an
                                // equipped selection.
                                equipId = -1;
                                switch (focusState) {
                                    case 0:
                                        // Tab row: left (4 or 2048) and right (8 or 8192) wrap
                                        // over tabs 0 to 3. Confirm or down enters the grid at
                                        // item 0, and up or back returns to the top bar.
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
                                        activeTab = (activeTab > 0 ? activeTab - 1 : 3);
                                        break;

                                    case 1:
                                        cardType = 0;
                                        // The grid has 20 cells to a page, and moving across a
                                        // page boundary turns the page.
                                        if (KeyInput.matchesPressed(4)) {
                                            dragIndex = (dragIndex > 0 ? --dragIndex : dragIndex);

                                            if (dragIndex < pageIndex * 20 && pageIndex > 0) {
                                                pageIndex--;
                                            }
                                        } else if (KeyInput.matchesPressed(8)) {
                                            int invCount = activeTab == 1
                                                    ? categoryItemCounts[1].length + categoryItemCounts[4].length
                                                    : categoryItemCounts[activeTab].length;
                                            // The cursor stays put only when it is at or past the
                                            // last item and in cell 19. Otherwise it moves on, and
                                            // reaching the next 20 turns the page.
                                            dragIndex = ((dragIndex >= invCount - 1) && dragIndex % 20 == 19)
                                                    ? dragIndex : ++dragIndex;

                                            if (dragIndex >= (pageIndex + 1) * 20) {
                                                pageIndex++;
                                            }
                                        } else if (KeyInput.matchesPressed(1)) {
                                            // Up from the first ten items returns to the tab row;
                                            // otherwise the cursor moves back 10.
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
                                            int itemTotal = activeTab == 1
                                                    ? categoryItemCounts[1].length + categoryItemCounts[4].length
                                                    : categoryItemCounts[activeTab].length;

                                            // Down adds 5 while the cursor is in the page's first
                                            // five cells or when a later page has items. With 15
                                            // items on one page, item 3 moves to 8 but item 12
                                            // stays.
                                            if (dragIndex % 20 < 5 || (pageIndex + 1) * 20 < itemTotal) {
                                                dragIndex += 5;
                                            }
                                            if (dragIndex >= (pageIndex + 1) * 20) {
                                                pageIndex++;
                                            }
                                        } else if (KeyInput.matchesPressed(327680)) {
                                            int tab = activeTab == 1
                                                    ? categoryItemCounts[1].length + categoryItemCounts[4].length
                                                    : categoryItemCounts[activeTab].length;

                                            // Only tabs 0 and 1 have option lists, and only for
                                            // cells that hold an item.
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

                                        // selectedItem comes from the last draw; an equipped item
                                        // lights up its slot.
                                        if (selectedItem != null) {
                                            if (selectedItem.properties[6] == 1) {
                                                equipId = stateOf(selectedItem);
                                            } else {
                                                equipId = -1;
                                            }
                                        }
                                        break;

                                    case 2:
                                        {
                                            int optCount;
                                            // Consumables (type 0) and items with attributes[6]
                                            // of 1 have 3 options. Other gear has 4.
                                            if (selectedItem.getType() == 0) {
                                                optCount = 3;
                                            } else if (selectedItem.properties[6] == 1) {
                                                optCount = 3;
                                            } else {
                                                optCount = 4;
                                            }
                                            switch (cardType) {
                                                case 0:
                                                    if (KeyInput.matchesPressed(1)) {
                                                        // Up wraps from 0 to the last option, and down wraps
                                                        // from the last to 0. With 4 options, 0 goes to 3.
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
                                                        // Tab 0 options: 0 details, 1 use (the result
                                                        // indexes GameTexts.useItemResults), 2 dispose.
                                                        if (activeTab == 0) {
                                                            switch (anchorIndex) {
                                                                case 0:
                                                                    cardType = 2;
                                                                    break;
                                                                case 1:
                                                                    messageText = GameTexts.useItemResults[CGame.players[0].applyConsumable(selectedItem)];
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
                                                            // upgradePromptOpen, which the modal prompt above then
                                                            // handles.
                                                            if (selectedItem.getType() == 0 && selectedItem.getCategory() == 2) {
                                                                switch (anchorIndex) {
                                                                    case 0:
                                                                        cardType = 2;
                                                                        break;
                                                                    case 1:
                                                                        cardType = 1;
                                                                        break;
                                                                    case 2:
                                                                        upgradePromptOpen = true;
                                                                        cardType = 3;
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                break;
                                                            }
                                                            // For an item not in use: 0 details, 1 equip, 2 orb
                                                            // panel, 3 dispose.
                                                            if (selectedItem.properties[6] == 0) {
                                                                switch (anchorIndex) {
                                                                    case 0:
                                                                        cardType = 2;
                                                                        break;
                                                                    case 1:
                                                                        // checkEquip returns 1 to open the level prompt and
                                                                        // 2 to refuse. Any other value previews the equip on
                                                                        // frame 1, with the worn piece kept in heldItem.
                                                                        switch (CGame.players[0].checkEquip(selectedItem)) {
                                                                            case 1:
                                                                                levelPromptOpen = true;
                                                                                break;
                                                                            case 2:
                                                                                showMessage = true;
                                                                                messageText = "This character can't equip this item.";
                                                                                break;
                                                                            default:
                                                                                heldItem = CGame.players[0].findEquipped(selectedItem);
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
                                                            // For an item in use: 0 details, 1 remove (previewed
                                                            // on frame 1 on the next tick), 2 orb panel.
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
                                                        // A kind-5 item whose upgrade finds no orb (upgradeMessages[1])
                                                        // asks for a box stone through the modal prompt
                                                        // instead of just showing the message.
                                                        if (selectedItem.getOrbType() == 5) {
                                                            messageText = Item.upgradeMessages[selectedItem.upgradeWithOrb()];
                                                            if (messageText.equals(Item.upgradeMessages[1])) {
                                                                boxStoneRequested = true;
                                                                break;
                                                            }
                                                            showMessage = true;
                                                            itemPhase = 1;
                                                            focusState = 1;
                                                            break;
                                                        }
                                                        messageText = Item.upgradeMessages[selectedItem.upgradeWithOrb()];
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
                                                        // In details, left and right step through the items
                                                        // with wrap. With 10 items, 0 goes to 9.
                                                        if (activeTab == 0) {
                                                            itemCount = CGame.players[0].inventory.size() - categoryItemCounts[4].length;
                                                        } else {
                                                            itemCount = CGame.players[0].equipment.size() + categoryItemCounts[4].length;
                                                        }

                                                        if (KeyInput.matchesPressed(4)) {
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
                                                    if (activationFrame == CGame.progressBar.getWidth() && KeyInput.matchesPressed(327680)) {
                                                        activationFrame = 0;
                                                        // Equipment results are enhanced with the source
                                                        // item's table id; consumable results are added to
                                                        // the items unchanged.
                                                        if (frameSprite.getType() != 0) {
                                                            frameSprite.enhance(Integer.parseInt(selectedItem.getTableId()));
                                                        }

                                                        if (frameSprite.getType() == 0) {
                                                            CGame.players[0].addItem(frameSprite, 1, false);
                                                        } else {
                                                            if (equipPending) {
                                                                Item.rollAffixes(frameSprite, new int[]{1000, 1000, 1000});
                                                                equipPending = false;
                                                            }
                                                            // A source item with table id 6 and a non-zero
                                                            // category marks the result with properties[13] = 1.
                                                            if (selectedItem.getTableId().equals("6") && selectedItem.getCategory() != 0) {
                                                                frameSprite.properties[13] = 1;
                                                            }
                                                            CGame.players[0].addEquipment(frameSprite, false, null);
                                                        }
                                                        // One source item is used up, then the lists are
                                                        // rebuilt.
                                                        CGame.players[0].removeConsumables(selectedItem, 1);

                                                        buildIdGroups();
                                                        itemPhase = 1;
                                                        focusState = 1;
                                                    }
                                                    break;

                                                case 4:
                                                    if (KeyInput.matchesPressed(327680)) {
                                                        if (selectedItem.getType() == 0) {
                                                            // Disposal goes through removeConsumables or removeEquipment
                                                            // according to type. A false result leaves the
                                                            // item and shows a refusal.
                                                            if (CGame.players[0].removeConsumables(selectedItem, 1)) {
                                                                focusState = 1;
                                                                selectedItem = null;
                                                            } else {
                                                                messageText = "You can't dispose of this item.";
                                                                showMessage = true;
                                                                focusState = 1;
                                                            }
                                                        } else if (CGame.players[0].removeEquipment(selectedItem, 1)) {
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
                                                    // Unequipping goes through frame 1 as a preview;
                                                    // Back there puts the item back on.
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
                // Confirm on the level prompt gives the maximum-level message at a level
                // (motion[0]) of 60 or more, and the not-enough message below that. On the box
                // stone prompt it sets boxStoneFlag and reports the missing stone.
                if (KeyInput.matchesPressed(327680)) {
                    hasExtraB = true;
                    if (levelPromptOpen) {
                        if (CGame.player.motion[0] >= 60 || CGame.player.motion[0] >= 120) {
                            showMessage = true;
                            messageText = "You are at the maximum level!";
                            boxStoneRequested = false;
                            break;
                        }
                        levelPromptOpen = false;
                        showMessage = true;
                        messageText = "The current level is not enough";
                    } else if (boxStoneRequested) {
                        boxStoneFlag = true;
                        showMessage = true;
                        messageText = "not Enough BoxStone";
                    }
                }
                // Back closes all three prompts.
                if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    hasExtraB = false;
                    levelPromptOpen = false;
                    boxStoneRequested = false;
                    upgradePromptOpen = false;
                }
                break;

            case 4:
                if (!checkDismiss()) {
                    switch (skillPhase) {
                        case 0:
                            // From the top bar, confirm or down enters the grid at skill 0 and
                            // back leaves. 4 or 32 opens frame 2, and 8 or 128 opens frame 6.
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
                                    // Inside the grid, 32 and 128 open frames 2 and 5.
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
                                        // A skill whose stat row has 0 in column 1, that is not
                                        // yet learned and that has a positive upgrade cost opens
                                        // the learn prompt. A cost of 0 or less means no skill is
                                        // there; otherwise the submenu opens.
                                        if (GameData.firstRecordStats[CGame.players[0].skills[skillIndex].getTypeIndex()][1] == 0
                                                && !CGame.players[0].skills[skillIndex].isLearned()
                                                && CGame.players[0].skills[skillIndex].getUpgradeCost() > 0) {
                                            skillPhase = 2;
                                            break;
                                        }
                                        if (CGame.players[0].skills[skillIndex].getUpgradeCost() <= 0) {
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
                                        // Up from the first row (skills 0 to 2) returns to the top
                                        // bar. Down past 11 is undone, so skill 10 stays at 10.
                                        if ((skillIndex -= 3) < 0) {
                                            skillPhase = 0;
                                            skillIndex = -1;
                                        }
                                        break;
                                    }
                                    if (KeyInput.matchesPressed(2)) {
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
                                                // Submenu options: 0 details, 1 upgrade (the result
                                                // indexes GameTexts.learnResults), 2 hotkey slots.
                                                switch (skillOption) {
                                                    case 0:
                                                        UiManager.textScroll = 0;
                                                        skillMenuState = 1;
                                                        break;
                                                    case 1:
                                                        messageText = GameTexts.learnResults[CGame.players[0].skills[skillIndex].tryUpgrade()];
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
                                            // In details, left and right move only onto a learned
                                            // neighbour.
                                            if (KeyInput.matchesPressed(4)) {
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
                                                // Binds the skill to the chosen hotkey slot.
                                                CGame.players[0].skills[skillIndex].markSlot(hotkeySlot);
                                                messageText = "Hotkeys are set!";
                                                showMessage = true;
                                                skillAction = 0;
                                            }
                                            break;

                                        case 3:
                                            if (KeyInput.matchesPressed(327680)) {
                                                KeyInput.reset();
                                                CGame.players[0].skills[skillIndex].unlearn();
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
                                // Skills in the first column (index % 3 == 0) need no other skill;
                                // the rest need their left neighbour learned. Skill 4 needs skill
                                // 3, and skill 3 needs none.
                                if (skillIndex != 0 && !CGame.players[0].skills[skillIndex - 1].isLearned() && skillIndex % 3 != 0) {
                                    messageText = "Please learn the skill on the left side first!";
                                } else if (CGame.players[0].skills[skillIndex].purchase()) {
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
                // Frame 5: back leaves, 4 or 32 opens frame 4, and 8 or 128 opens frame 7.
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
                    // Normal input runs only while neither unlock prompt is open.
                    if (!keyHeld && !recallConfirm) {
                        // Up focuses the top bar and down focuses the pet.
                        if (KeyInput.matchesPressed(1)) {
                            companionMode = 0;
                        } else if (KeyInput.matchesPressed(2)) {
                            companionMode = 1;
                        }

                        // Key 65536 sends the shown pet out or calls it back.
                        if (KeyInput.matchesPressed(65536)) {
                            if (CGame.gameVars[9] == 0) {
                                messageText = "Temporary not join companion!";
                                showMessage = true;
                                break;
                            }
                            if (CGame.player.linkedUnit == companion) {
                                CGame.player.dismissCompanion();
                                messageText = "Companion has been called back!";
                            } else {
                                if (CGame.gameVars[9] == 1 && companion.motion[14] == 3) {
                                    messageText = "Peer out only temporarily eve!";
                                    showMessage = true;
                                    break;
                                }
                                // A type-2 pet without its bit (1) in gameVars[45] opens the
                                // unlock prompt; the same holds for a type-3 pet and bit 2 below.
                                if (companion.motion[14] == 2 && CGame.gameVars[45] != 1 && CGame.gameVars[45] != 3) {
                                    keyHeld = true;
                                    break;
                                }
                                if (companion.motion[14] == 3 && CGame.gameVars[45] != 2 && CGame.gameVars[45] != 3) {
                                    recallConfirm = true;
                                    break;
                                }
                                CGame.player.dismissCompanion();
                                CGame.player.attachPartner(companion);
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
                                // With the top bar focused, 4 or 32 opens frame 4 and 8 or 128
                                // opens frame 7.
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
                                    // With the pet focused, left and right both step to the next
                                    // pet.
                                    if (!KeyInput.matchesPressed(4) && !KeyInput.matchesPressed(8)) {
                                        break;
                                    }
                                    // switch to the companion after the current one, from the last back to the first
                                    Enumeration enumeration = CGame.player.storage.elements();
                                    Companion next;
                                    do {
                                        if (!enumeration.hasMoreElements()) {
                                            break dispatch;
                                        }
                                        next = (Companion) enumeration.nextElement();
                                    } while (next != companion);
                                    companion = (Companion) (enumeration.hasMoreElements() ? enumeration : CGame.player.storage.elements()).nextElement();
                                    break;
                                }

                            default:
                                break;
                        }
                        break;
                    }
                    // Confirm on an unlock prompt routes to the shop.
                    if (KeyInput.matchesPressed(327680)) {
                        if (keyHeld) {
                            Shop.onItemSelected((byte) 6);
                            keyHeld = false;
                            break;
                        }
                        if (recallConfirm) {
                            // boxStoneFlag is set before the shop opens entry 7.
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
                updateInput();
                break;

            case 15:
                updateMenu();
                break;

            case 17:
                handleInput();
                break;

            case 18:
                updateTransaction();
                break;

            case 23:
                if (!checkDismiss()) {
                    if (KeyInput.matchesPressed(1)) {
                        // Up and down wrap between the two choices.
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
                        // Mode 1 shifts the choice to actions 2 and 3, then the shop opens.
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
                                if (CGame.lastState != 19 && CGame.lastState == 8) {
                                    CGame.setState(CGame.lastState);
                                } else {
                                    CGame.setState((byte) 4);
                                }
                                shopCursor = 0;
                            }

                            if (KeyInput.matchesPressed(327680)) {
                                // The gift row (-1) opens the first unclaimed package. When every
                                // package is claimed, nothing changes.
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
                                    // Row value 2 is refused at level 116 or more, or at level 60
                                    // or more until entry 8 has been bought. Level 70 with entry 8
                                    // bought passes.
                                    if (giftIndex == 2 && (!Shop.s_isItemBought[8] && CGame.player.motion[0] >= 60 || CGame.player.motion[0] >= 116)) {
                                        showMessage = true;
                                        messageText = "You can't buy this level yet.";
                                        boxStoneRequested = false;
                                        break;
                                    }
                                    // Value 9 opens the suit list. A direct purchase that is
                                    // already bought only reports so.
                                    if (giftIndex == 9) {
                                        setFrame(36);
                                    } else {
                                        if (Shop.s_isDirectPurchase[giftIndex] && Shop.s_isItemBought[giftIndex]) {
                                            showMessage = true;
                                            messageText = "Purchase successful!";
                                            break;
                                        }
                                        Shop.onItemSelected(giftIndex);
                                    }
                                }
                            }

                            // The shop cursor runs 0 to 5 (one row per giftSlots entry) and wraps. Thanks to short-circuiting,
                            // the increment happens only when right or down is pressed.
                            if ((KeyInput.matchesPressed(4) || KeyInput.matchesPressed(1)) && --shopCursor < 0) {
                                shopCursor = 5;
                            }
                            if (!KeyInput.matchesPressed(8) && !KeyInput.matchesPressed(2) || ++shopCursor <= 5) {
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
                                // A package becomes available once Shop.level reaches its cost.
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

                                // Each package adds fixed item ids in fixed counts, and packages 0
                                // and 5 also add money.
                                switch (giftSlot) {
                                    case 0:
                                        {
                                            Item item = Item.create((short) 0, (short) 31, new int[]{0, 0, 0});
                                            CGame.player.addItem(item, 5, false);

                                            Item item2 = Item.create((short) 0, (short) 0, new int[]{0, 0, 0});
                                            CGame.player.addItem(item2, 10, false);

                                            Item book = Item.create((short) 0, (short) 4, new int[]{0, 0, 0});
                                            CGame.player.addItem(book, 10, false);
                                            CGame.money += 3000;
                                            Shop.giftClaimed[giftSlot] = true;
                                            break;
                                        }

                                    case 1:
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

                                        CGame.money += 100000;
                                        Shop.giftClaimed[giftSlot] = true;
                                        break;

                                    default:
                                        break;
                                }

                                // The claim is saved, then giftSlot moves to the next unclaimed
                                // package, or stays where it is when none is left.
                                Shop.saveRecord();

                                showMessage = true;
                                messageText = "亲, 已经获得礼包, 请查看背包!";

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
                // The paid revive's "bought" panel: confirm brings the hero back, as its buttons do by touch.
                if (bonusClaimed) {
                    if (KeyInput.matchesPressed(327680)) {
                        bonusClaimed = false;
                        CGame.player.cooldown = 120;
                        CGame.player.setFlag(8192);
                        CGame.player.clearFlag(16);
                        CGame.player.clearFlag(8);
                        CGame.player.motion[2] = CGame.player.motion[3];
                        CGame.player.motion[4] = CGame.player.motion[5];
                        CGame.player.setState((short) 0);
                        CGame.setState((byte) 4);
                    }
                    break;
                }
                // Key 3 toggles between reviving and going back to town.
                if (KeyInput.matchesPressed(3)) {
                    choiceBit = (byte) (++choiceBit % 2);
                    break;
                }
                if (KeyInput.matchesPressed(327680)) {
                    switch (choiceBit) {
                        case 0:
                            // Reviving here costs 3 coins and shows the bought panel, whose
                            // confirm then revives. Too few coins shows the recharge prompt.
                            if (coins >= 3) {
                                coins -= 3;
                                bonusClaimed = true;
                                break;
                            }
                            reviveRechargePrompt = true;
                            break;

                        case 1:
                            // Going to town clears the death flags, takes 30% of motion[10] as
                            // gold and 30% of experience, refills motion[2] and warps to the map's
                            // spawn. 1000 gold loses 300.
                            CGame.player.clearFlag(8192);
                            CGame.player.clearFlag(16);
                            CGame.player.clearFlag(8);
                            CGame.player.addGold(-CGame.player.motion[10] * 30 / 100);
                            CGame.player.addExperience(-CGame.player.experience * 30 / 100);
                            CGame.player.motion[2] = CGame.player.motion[3];
                            // The spawn column and row are scaled by 72 and 12, plus half the
                            // index. Column 5 gives 362 and row 4 gives 50.
                            CGame.warp(3, (short) (CGame.map.getSpawnCol() * 72 + (CGame.map.getSpawnCol() >> 1)),
                                    (short) (CGame.map.getSpawnRow() * 12 + (CGame.map.getSpawnRow() >> 1)), 1, true);
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 32:
                // Fire or back closes the class's bought or need-more tip, as a tap does.
                if ((classBoughtNotice || insufficientFunds) && (KeyInput.matchesPressed(327680) || KeyInput.matchesPressed(131072))) {
                    KeyInput.reset();
                    classBoughtNotice = false;
                    insufficientFunds = false;
                    break;
                }
                if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    MainMenu.screenState = 1;
                    CGame.setState((byte) 2);
                }

                if (KeyInput.matchesPressed(327680)) {
                    // An unlocked class starts the game in that role. A locked class is bought for
                    // 5 coins and the purchase is saved; with fewer coins the need-more panel
                    // opens.
                    if (classUnlocked[bonusTick]) {
                        CGame.selectedRole = bonusTick;
                        CGame.setState((byte) 15);
                    } else if (coins >= 5) {
                        coins -= 5;
                        classUnlocked[bonusTick] = true;
                        classBoughtNotice = true;
                        Shop.saveRecord();
                    } else {
                        insufficientFunds = true;
                    }
                }

                // Left or right flips between the two classes and restarts the preview.
                if (!KeyInput.matchesPressed(8) && !KeyInput.matchesPressed(4)) {
                    break;
                }
                if (bonusTick == 0) {
                    bonusTick = 1;
                } else {
                    bonusTick = 0;
                }
                previewState[0] = 0;
                previewState[1] = 0;
                break;

            case 33:
                updateInventory();
                break;

            case 34:
                if (KeyInput.matchesPressed(131072)) {
                    // Back drops the partner offer and returns to state 4.
                    KeyInput.reset();
                    partnerCursor = 0;
                    partnerActive = false;
                    profile.enabled = false;
                    CGame.setState((byte) 4);
                }
                if (KeyInput.matchesPressed(327680)) {
                    KeyInput.reset();
                    // The partner name comes from labels, indexed by the partner's
                    // attributes[15].
                    CGame.partnerName = labels[profile.attrs[15]];
                    CGame.setState(CGame.lastState);
                    // Confirm returns to the previous state and starts the partner run.
                    CGame.startPartner(profile);
                }
                // Rows 0 to 2 wrap both ways, as on the gift frame.
                if ((KeyInput.matchesPressed(4) || KeyInput.matchesPressed(1)) && --partnerCursor < 0) {
                    partnerCursor = 2;
                }
                if (!KeyInput.matchesPressed(8) && !KeyInput.matchesPressed(2) || ++partnerCursor <= 2) {
                    break;
                }
                partnerCursor = 0;
                break;

            case 35:
                if (showMessage && ButtonArea.textDone) {
                    // Any new key closes a finished message.
                    if (KeyInput.hasNewPress()) {
                        showMessage = false;
                        ButtonArea.reset();
                        messageText = "";
                    }
                    break;
                }
                // A purchase result panel takes Fire or Back first, and only closes.
                if (CGame.shopTipShown()) {
                    if (KeyInput.matchesPressed(327680) || KeyInput.matchesPressed(131072)) {
                        CGame.clearShopTip();
                    }
                    break;
                }
                // Back returns to the suit list. savedStats stays, so the look saved earlier is
                // kept.
                if (KeyInput.matchesPressed(131072)) {
                    setFrame(36);
                    break;
                }
                // Up stops at piece 0, while down wraps from 3 to 0.
                if (KeyInput.matchesPressed(1)) {
                    if (questionIndex > 0) {
                        questionIndex--;
                        pendingItem = null;
                    }
                    break;
                }
                if (KeyInput.matchesPressed(2)) {
                    questionIndex = (byte) (++questionIndex % 4);
                    pendingItem = null;
                    break;
                }
                if (KeyInput.matchesPressed(327680)) {
                    // Confirm buys the suit through shop entry 9.
                    Shop.onItemSelected((byte) 9);
                }
                break;

            case 36:
                if (showMessage && ButtonArea.textDone) {
                    if (KeyInput.hasNewPress()) {
                        showMessage = false;
                        ButtonArea.reset();
                        messageText = "";
                    }
                    break;
                }

                if (KeyInput.matchesPressed(131072)) {
                    inputState = null;
                    buffer = null;
                    actionNames = null;
                    // The saved offsets keep the id in the high byte, so 0x0503 gives 5.
                    CGame.players[0].setFrameOffset(2, savedStats[2] >> 8 & 0xff, 0);
                    CGame.players[0].setFrameOffset(3, savedStats[3] >> 8 & 0xff, 0);

                    // Cleared so that the next entry to frame 36 saves the look again.
                    savedStats = null;

                    // returnToMenuFlag is cleared after use, so only the next exit goes back to state
                    // 8.
                    if (CGame.returnToMenuFlag) {
                        CGame.setState((byte) 8);
                        CGame.returnToMenuFlag = false;
                        break;
                    }
                    CGame.setState((byte) 4);
                    break;
                }
                if (KeyInput.matchesPressed(2)) {
                    // Down moves to the next suit and drops the preview so the next draw rebuilds
                    // it. Up moves back and sets autoPlay so the preview starts from the other
                    // end.
                    autoPlay = false;
                    if (currentIndex < buffer.length - 1) {
                        currentIndex++;
                        inputState.release();
                        inputState = null;
                    }
                    break;
                }
                if (KeyInput.matchesPressed(1)) {
                    autoPlay = true;
                    if (currentIndex > 0) {
                        currentIndex--;
                        inputState.release();
                        inputState = null;
                    }
                    break;
                }
                if (KeyInput.matchesPressed(327680)) {
                    // Confirm on the last entry opens shop entry 10; on any other entry it opens
                    // that suit's pieces on frame 35.
                    if (currentIndex == buffer.length - 1) {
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

  // frees the data held by the given screen
  private static void releaseScreen(int screen) {
    switch (screen) {
      case 1:
        heldItem = null;
        focusIndex = -1;
        coinImage = null;
        break;
      case 2:
        // The inventory keeps its selection while a preview or prompt is pending, so coming back
        // from frame 1 finds it unchanged.
        if (!canBuy && !canSell && !hasExtraB) {
          activeTab = -1;
          dragIndex = -1;
          anchorIndex = -1;
          optionFlag = false;
          selectedItem = null;
          heldItem = null;
          frameSprite = null;
          activationFrame = 0;
          pageCount = 0;
          pageIndex = 0;
        }
        break;
      case 4:
        cursorImage = null;
        frameImage = null;
        break;
      case 6:
        companionMode = 1;
        break;
      case 15:
        pageCount = 0;
        pageIndex = 0;
        action = 0;
        overlaySprite = null;
        categoryIndex = 0;
        break;
      case 17:
        resetItemSlots();
        break;
      case 18:
        cursorX = 0;
        cursorY = 0;
        rectW = 0;
        goldReward = 0;
        dialogStage = 0;
        animating = false;
        cachedIcon = null;
        break;
      case 23:
        hotkeyIndex = 0;
        mode = 0;
        break;
      case 26:
        // A fresh array restarts the shared preview animation.
        previewState = new short[2];
        break;
      case 29:
        giftPhase = 0;
        background = null;
        break;
      case 31:
        choiceBit = 0;
        background = null;
        break;
      case 33:
        allFiles = null;
        break;
      case 35:
        pendingItem = null;
        break;
      case 36:
        inputState = null;
        break;
      default:
        break;
    }
  }

  /**
   * Draws the partner stage offer: the stage name, the stage picture (animation 73, frame
   * attrs[15] - 2), the stage's preview animation, the rows and the lock. An attrs[15] of 5 shows
   * labels[5], frame 3 and levelAnimations[3], which is 26.
   */
  private static void drawLevelSelect(Graphics graphics) {
    paintPage(graphics, 34);
    UiManager.drawLabel(graphics, labels[profile.attrs[15]], 34, 2, 17, 16777215, 0, -1);
    CGame.loadAnimations("animation.bin", new int[]{73}, CGame.animations, CGame.animationData);
    short[] rect = UiManager.getRect(34, 7);
    Animator animation = CGame.animations[73];
    int frame = profile.attrs[15] - 2;
    short[] state = CGame.animState;
    int x = rect[0] + rect[2] / 2 - UiManager.scrollX;
    short top = rect[1];
    // The picture is centred in the element and shifted by the scroll.
    animation.draw(graphics, frame, state, x, rect[3] / 2 + top - UiManager.scrollY, false);
    CGame.loadAnimations("animation.bin", new int[]{levelAnimations[profile.attrs[15] - 2]}, CGame.animations, CGame.animationData);
    short[] previewRect = UiManager.getRect(34, 8);
    Animator previewAnimation = CGame.animations[levelAnimations[profile.attrs[15] - 2]];
    short[] preview = FrameMenu.previewState;
    int previewX = previewRect[0] + previewRect[2] / 2 - UiManager.scrollX;
    short previewTop = previewRect[1];
    previewAnimation.draw(graphics, 0, preview, previewX, previewRect[3] / 2 + previewTop - UiManager.scrollY + 20, true);
    UiManager.drawCounter(graphics, 34, partnerCursor + 3);
    UiManager.drawButton(graphics, 34, 3);
    // A lock icon covers the stage picture while the stage is locked.
    if (!levelUnlocked[profile.attrs[15] - 2]) {
      UiManager.drawIconAt(graphics, 34, 9, UiManager.getRect(34, 7));
    }
    if (levelUnlockedNotice) {
      paintPage(graphics, 38);
      graphics.setColor(16777215);
      UiManager.drawLabel(graphics, "Unlock levels", 38, 3, 20, 16777215, -1, 20);
      UiManager.drawLabel(graphics, "Levels unlocked\uff0cconsumption 2", 38, 4, 20, 16777215, -1, 20);
      graphics.drawImage(Assets.gemSelectedImage, 160, 116, 0);
    }
    if (levelRechargePrompt) {
      graphics.setColor(16777215);
      paintPage(graphics, 39);
      UiManager.drawLabel(graphics, "Unlock levels", 39, 4, 20, 16777215, -1, 0);
      UiManager.drawLabel(graphics, "Levels unlocked need 2", 39, 5, 20, 16777215, -1, 0);
      graphics.drawImage(Assets.gemSelectedImage, 270, 92, 0);
    }
  }

  // draws one 12x12 icon from the icon strip
  private static void drawIcon(Graphics graphics, int x, int y, int index) {
    // index picks a cell counted from the top, so index 2 starts at y 24. In the status panel,
    // index 1 marks a rise and index 2 a fall.
    graphics.drawRegion(coinImage, 0, index * 12, 12, 12, 0, x, y, 0);
  }

  /**
   * Closes the menu: releases the data of the frame on show, resets the shared list row and
   * offset, and drops the cached screen.
   */
  public static void close() {
    releaseScreen(currentFrame);
    coinTotal = 0;
    extraOffset = 0;
    CGame.screenCache = null;
    UiManager.release();
  }

  /**
   * Draws the class select frame once its opening has finished: the coin balance, both class
   * previews, the selected class's text, the lock and any purchase panel.
   */
  private static void drawClassSelect(Graphics graphics) {
    if (!classIntroDone) {
      // The opening plays each frame until playTransition reports that it has finished, and only then
      // is the class screen drawn.
      if (MenuEffects.playTransition(graphics, 32, 0, 0, 0, 11)) {
        classIntroDone = true;
      }
    } else {
      paintPage(graphics, 32);
      UiManager.drawCounter(graphics, 32, bonusTick + 2);
      RandomUtil.drawNumber(graphics, Assets.gemImage3, String.valueOf(coins), new short[]{0, 297, 12, 0, (short) Assets.gemImage3.getHeight()});
      // The selected class's area is element 4 for class 0 and element 5 for class 1.
      short[] area = UiManager.getRect(32, bonusTick == 0 ? 4 : 5);
      Animator animation = CGame.animations[bonusTick];
      if (bonusTick == 0) {
        short[] otherArea = UiManager.getRect(32, 5);
        UiManager.drawLabel(graphics,
            "Bladesmen are a melee class fighter.  They can use several blades to rip enemies apart instantly, and can blink to attack or defend themselves, this lets them survive even whilst surrounded by enemies.",
            32, 6, 17, 16777215, -1, 0);
        // The selected class plays animation 33 through previewState; the other class is drawn
        // still at frame 0.
        animation.draw(graphics, 33, previewState, area[0] + area[2] - 55, area[1] + area[3] + 2, false);
        CGame.animations[1].draw(graphics, 0, CGame.animState, otherArea[0] + otherArea[2] - 55, otherArea[1] + otherArea[3] + 2, false);
      } else {
        short[] otherArea = UiManager.getRect(32, 4);
        animation.draw(graphics, 33, previewState, area[0] + area[2] - 55, area[1] + area[3] + 2, false);
        CGame.animations[0].draw(graphics, 0, CGame.animState, otherArea[0] + otherArea[2] - 55, otherArea[1] + otherArea[3] + 2, false);
        UiManager.drawLabel(graphics,
            "Gunners are a ranged class fighter, fighting with guns. Although they can kick for melee attacks, ranged attacks are their primary attack method.  Gunners are also masters of summoning and placing traps.",
            32, 6, 17, 16777215, -1, 0);
        if (!classUnlocked[bonusTick]) {
          UiManager.drawIcon2(graphics, 32, 8, UiManager.getRect(32, 3));
        }
      }
      // The bought panel is checked first, so only one panel shows.
      if (classBoughtNotice) {
        paintPage(graphics, 38);
        UiManager.drawLabel(graphics, "Function to buy\uff1a", 38, 3, 20, 16777215, -1, 0);
        UiManager.drawLabel(graphics, "Function had buy consumption 5", 38, 4, 20, 16777215, -1, 0);
        graphics.drawImage(Assets.gemSelectedImage, 160, 116, 0);
      } else if (insufficientFunds) {
        paintPage(graphics, 39);
        UiManager.drawLabel(graphics, "Function to buy\uff1a", 39, 4, 20, 16777215, -1, 0);
        UiManager.drawLabel(graphics, "Function to buy need 5", 39, 5, 20, 16777215, -1, 0);
        graphics.drawImage(Assets.gemSelectedImage, 270, 92, 0);
      }
    }
  }

  /**
   * Draws an icon 20 pixels right of a layout 1 element. Elements 18 and 19 are moved 30 further
   * right and 3 up.
   */
  private static void drawItemIcon(Graphics graphics, int unused, int element, int index) {
    short[] area = UiManager.getRect(1, element);
    if (element == 18 || element == 19) {
      area[0] += 30;
      area[1] -= 3;
    }
    drawIcon(graphics, area[0] + 20, area[1], index);
  }

  // spends 5 gems on the pet purchase, or flags the failure
  private static void buyPet() {
    // Adds the type-2 bit to gameVars[45]: 0 becomes 1 and 2 becomes 3.
    if (coins >= 5) {
      coins -= 5;
      noticeShown = true;
      if (CGame.gameVars[45] == 0) {
        CGame.gameVars[45] = 1;
      } else if (CGame.gameVars[45] == 2) {
        CGame.gameVars[45] = 3;
      }
      if (CGame.returnToMenuFlag) {
        CGame.setState((byte) 8);
        CGame.returnToMenuFlag = false;
      }
    } else {
      rechargePrompt = true;
      if (CGame.returnToMenuFlag) {
        CGame.setState((byte) 8);
        CGame.returnToMenuFlag = false;
      }
    }
  }

  /**
   * Draws the gift frame: the row list with the coin balance and blinking gift label, the prompt
   * box, or the package panel.
   */
  private static void drawGifts(Graphics graphics) {
    switch (giftPhase) {
      case 0:
        {
          paintPage(graphics, 29);
          UiManager.drawCounter(graphics, 29, shopCursor + 2);
          RandomUtil.drawNumber(graphics, Assets.gemImage3, String.valueOf(coins), new short[]{0, 297, 11, 0, (short) Assets.gemImage3.getHeight()});
          // Only the gift row (-1) gets a label.
          for (int slot = 0; slot < giftSlots.length; slot++) {
            if (giftSlots[slot] == -1) {
              int color = 16711935;
              // The current gift is claimable once GiftState.level reaches its threshold. At the last
              // threshold the slot shows that no gifts remain instead of blinking.
              if (GiftState.level >= GiftState.slotCosts[giftSlot]) {
                if (giftSlot == GiftState.slotCosts.length - 1) {
                  UiManager.drawLabel(graphics, "There are no gifts left.", 29, slot + 2, 17, 16711935, 0, -1);
                  continue;
                }
                // blink the label while a gift can be claimed
                if (++blinkTimer == 127) {
                  blinkTimer = 0;
                }
                // The label turns white on every fifth draw.
                if (blinkTimer % 5 == 0) {
                  color = 16777215;
                }
              }
              UiManager.drawLabel(graphics, "Gift", 29, slot + 2, 17, color, 0, -1);
            }
          }
          UiManager.getRect(29, shopCursor + 2);
          UiManager.drawLabel(graphics, "Ok", 29, 11, 17, 60159, 0, -1);
          UiManager.drawLabel(graphics, "Back", 29, 12, 17, 60159, 0, -1);
          if (showMessage) {
            MenuEffects.drawMessage(graphics, messageText);
          }
          // The bought panel is checked first; when it shows, the need-more panel is skipped.
          if (GiftState.showBuyService) {
            paintPage(graphics, 38);
            UiManager.drawLabel(graphics, "Function to buy\uff1a", 38, 3, 20, 16777215, -1, 0);
            UiManager.drawLabel(graphics, "Function had buy consumption 5 ", 38, 4, 20, 16777215, -1, 0);
            graphics.drawImage(Assets.gemSelectedImage, 160, 116, 0);
            break;
          }
          if (GiftState.showNeedMore) {
            paintPage(graphics, 39);
            UiManager.drawLabel(graphics, "Function to buy\uff1a", 39, 4, 20, 16777215, -1, 0);
            UiManager.drawLabel(graphics, "Function to buy need 5 ", 39, 5, 20, 16777215, -1, 0);
            graphics.drawImage(Assets.gemSelectedImage, 270, 92, 0);
          }
          break;
        }
      case 1:
      case 2:
        paintPage(graphics, 29);
        paintPage(graphics, 28);
        UiManager.drawLabel(graphics,
            "You haven't activated this function, would you like to go to the purchasing page to activate it now?",
            28, 4, 17, 62203, -1, 0);
        break;
      case 3:
        {
          paintPage(graphics, 27);
          UiManager.drawLabel(graphics, "Gift", 27, 2, 17, 0, -1, 0);
          UiManager.drawLabel(graphics, "\u83b7\u53d6", 27, 4, 20, 62203, -1, 0);
          UiManager.drawLabel(graphics, "Back", 27, 5, 20, 62203, -1, 0);
          // The remaining amount is threshold minus GiftState.level. With a threshold of 10 and 4
          // already spent, 6 is shown before the description. Once the threshold is reached, only
          // the description is shown.
          byte threshold = GiftState.slotCosts[giftSlot];
          UiManager.drawLabel(graphics,
              threshold > GiftState.level
              ? new StringBuffer().append("\u8fd8\u9700\u8981").append(threshold - GiftState.level).append("\u5143")
              .append(GameTexts.packageDescriptions[giftSlot]).toString() : GameTexts.packageDescriptions[giftSlot], 27, 6, 20, 62203, -1, 0);
          if (showMessage) {
            MenuEffects.drawMessage(graphics, messageText);
          }
          break;
        }
      default:
        break;
    }
  }

  // fills gridCoords: index 0 holds the loose items, 1..5 the items grouped by their category
  private static void loadGiftLists() {
    gridCoords = new short[6][];
    // action 0 lists the shop stock for levelIndex, actions 1 and 2 the player's own items, and
    // action 3 the stored items.
    switch (action) {
      case 0:
        {
          gridCoords[0] = GameData.sixthRecordThirdLists[levelIndex];
          // The level's first info value is read into cooldown and then scaled by ten, so a
          // value of 12 gives 120. The result is cast back to short.
          cooldown = (short) ((cooldown = GameData.sixthRecordStats[levelIndex][0]) * 10);
          int[] dimensions = {5, GameData.sixthRecordSecondLists[levelIndex].length};
          // Each of the 5 group rows is as long as the whole source list, so every item fits even
          // if all of them land in one group. The group read from skillStats column 3 must be 0 to
          // 4, or the row index is out of bounds.
          short[][] grouped = new short[dimensions[0]][dimensions[1]];
          short[] counts = new short[5];
          for (int i = 0; i < grouped[0].length; i++) {
            short itemId = GameData.sixthRecordSecondLists[levelIndex][i];
            short group = GameData.skillStats[itemId][3];
            grouped[group][counts[group]++] = itemId;
          }
          for (int i = 0; i < 5; i++) {
            gridCoords[i + 1] = new short[counts[i]];
            System.arraycopy(grouped[i], 0, gridCoords[i + 1], 0, counts[i]);
          }
          break;
        }
      case 1:
      case 2:
        {
          // Consumables (type 0) go to list 0. Equipment is grouped by column 3 of its stat row,
          // and its keys are stored.
          short[] ids = new short[CGame.players[0].inventory.size()];
          Enumeration enumeration = CGame.players[0].inventory.elements();
          int count = 0;
          while (enumeration.hasMoreElements()) {
            Item item = (Item) enumeration.nextElement();
            if (item.getType() == 0) {
              ids[count] = item.getId();
              count++;
            }
          }
          gridCoords[0] = new short[count];
          System.arraycopy(ids, 0, gridCoords[0], 0, count);
          int[] dimensions = {5, CGame.players[0].equipment.size()};
          short[][] grouped = new short[dimensions[0]][dimensions[1]];
          short[] counts = new short[5];
          Enumeration equipment = CGame.players[0].equipment.elements();
          while (equipment.hasMoreElements()) {
            Item item = (Item) equipment.nextElement();
            short group = GameData.skillStats[item.getId()][3];
            grouped[group][counts[group]++] = item.getKey();
          }
          for (int i = 0; i < 5; i++) {
            gridCoords[i + 1] = new short[counts[i]];
            System.arraycopy(grouped[i], 0, gridCoords[i + 1], 0, counts[i]);
          }
          break;
        }
      case 3:
        {
          gridCoords[0] = new short[Assets.stackedItems.size()];
          Enumeration enumeration = Assets.stackedItems.elements();
          int count = 0;
          while (enumeration.hasMoreElements()) {
            Item item = (Item) enumeration.nextElement();
            if (item.getType() == 0) {
              gridCoords[0][count] = item.getId();
              count++;
            }
          }
          int[] dimensions = {5, Assets.itemsById.size()};
          short[][] grouped = new short[dimensions[0]][dimensions[1]];
          short[] counts = new short[5];
          Enumeration equipment = Assets.itemsById.elements();
          while (equipment.hasMoreElements()) {
            Item item = (Item) equipment.nextElement();
            short group = GameData.skillStats[item.getId()][3];
            grouped[group][counts[group]++] = item.getKey();
          }
          for (int i = 0; i < 5; i++) {
            gridCoords[i + 1] = new short[counts[i]];
            System.arraycopy(grouped[i], 0, gridCoords[i + 1], 0, counts[i]);
          }
          break;
        }
      default:
        break;
    }
  }

  /**
   * Draws the pet frame: the top bar, the pet's portrait, title, skill text and level, the focus
   * cursor, and any purchase panel.
   */
  private static void drawPetScreen(Graphics graphics) {
    paintPage(graphics, 6);
    paintPage(graphics, 0);
    UiManager.drawCounter(graphics, 0, 6);
    // The same marker element is drawn when the shown pet is the hero's pet or when companionMenuOpen is
    // set.
    if (CGame.player.linkedUnit == companion) {
      UiManager.drawCounter(graphics, 6, 11);
    }
    if (companionMenuOpen) {
      UiManager.drawCounter(graphics, 6, 11);
    }
    switch (companionMode) {
      case 0:
        MenuEffects.drawCursor(graphics, 0, 5);
        break;
      case 1:
        MenuEffects.drawCursor(graphics, 6, 4);
        if (cycleBackward) {
          UiManager.drawCounter(graphics, 6, 13);
        }
        if (cycleForward) {
          UiManager.drawCounter(graphics, 6, 12);
        }
        break;
      default:
        break;
    }
    if (companion == null) {
      // When no pet has been shown yet, the first entry of CGame.player.storage is used. That collection
      // must not be empty, or nextElement throws.
      companion = (Companion) CGame.player.storage.elements().nextElement();
    }
    short[] frameArea = UiManager.getRect(6, 4);
    // Type-3 pets use the second portrait, name image, title and skill text; other pets use the
    // first.
    graphics.drawImage(companion.motion[14] == 3 ? Assets.petImage2 : Assets.petImage1, frameArea[0], frameArea[1], 0);
    Companion.drawPortrait(graphics, companion, CGame.animations[companion.attrs[6]], previewState, 6, 5);
    short[] iconArea = UiManager.getRect(6, 14);
    if (companion.motion[14] == 3) {
      graphics.drawImage(Assets.petNameImage2, iconArea[0], iconArea[1], 0);
      UiManager.drawLabel(graphics, "Treasure Hunter", 6, 6, 17, 16777215, 0, -1);
      UiManager.drawLabel(graphics, GameTexts.skillDescriptions[1][0], 6, 9, 17, 16777215, 0, 0);
    } else {
      graphics.drawImage(Assets.petNameImage1, iconArea[0], iconArea[1], 0);
      UiManager.drawLabel(graphics, "Faith Halo", 6, 6, 17, 16777215, 0, -1);
      UiManager.drawLabel(graphics, GameTexts.skillDescriptions[0][0], 6, 9, 17, 16777215, 0, 0);
    }
    // The pet's level, motion[0].
    UiManager.drawLabel(graphics, new StringBuffer().append("  ").append(companion.motion[0]).toString(), 6, 7, 17, 16777215, 0, -1);
    if (showMessage) {
      MenuEffects.drawMessage(graphics, messageText);
    }
    // At most one purchase panel shows, checked in this order.
    if (noticeShown) {
      paintPage(graphics, 38);
      UiManager.drawLabel(graphics, "Function to buy\uff1a", 38, 3, 20, 16777215, -1, 0);
      UiManager.drawLabel(graphics, "Function had buy consumption 5", 38, 4, 20, 16777215, -1, 0);
      graphics.drawImage(Assets.gemSelectedImage, 160, 116, 0);
    } else if (rechargePrompt) {
      paintPage(graphics, 39);
      UiManager.drawLabel(graphics, "Function to buy\uff1a", 39, 4, 20, 16777215, -1, 0);
      UiManager.drawLabel(graphics, "Function to buy need 5 ", 39, 5, 20, 16777215, -1, 0);
      graphics.drawImage(Assets.gemSelectedImage, 270, 92, 0);
    } else if (unlockNotice) {
      paintPage(graphics, 38);
      UiManager.drawLabel(graphics, "Function to buy\uff1a", 38, 3, 20, 16777215, -1, 0);
      UiManager.drawLabel(graphics, "Function had buy consumption 5 ", 38, 4, 20, 16777215, -1, 0);
      graphics.drawImage(Assets.gemSelectedImage, 160, 116, 0);
    } else if (unlockRechargePrompt) {
      paintPage(graphics, 39);
      UiManager.drawLabel(graphics, "Function to buy\uff1a", 39, 4, 20, 16777215, -1, 0);
      UiManager.drawLabel(graphics, "Function to buy need 5 ", 39, 5, 20, 16777215, -1, 0);
      graphics.drawImage(Assets.gemSelectedImage, 270, 92, 0);
    }
  }

	/**
	 * Rebuilds the key lists in categoryItemCounts from the player's inventory and equipment,
	 * parsing each key as a number. It is skipped during a preview, so the lists stay as they
	 * were.
	 */
	private static void buildIdGroups() {
		if ((canBuy) || (canSell)) {
			return;
		}
		// The top bar takes focus again unless a prompt is being answered.
		if (!hasExtraB) {
			itemPhase = 0;
		}
		anchorIndex = -1;
		optionFlag = false;
		int[] colors = { 60159, 8604854, 3248705, 16696880 };

		Enumeration keys = CGame.players[0].inventory.keys();

		int[] ids = new int[CGame.players[0].inventory.size()];
		int count = 0;
		String key;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			if ((((Item) CGame.players[0].inventory.get(key)).getCategory()) == 0) {
				ids[count] = Integer.parseInt(key);
				count++;
			}
		}
		categoryItemCounts[0] = new int[count];
		System.arraycopy(ids, 0, categoryItemCounts[0], 0, count);
		// List 1 takes every equipment key, whatever its category.
		keys = CGame.players[0].equipment.keys();
		ids = new int[CGame.players[0].equipment.size()];
		count = 0;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			ids[count] = Integer.parseInt(key);
			count++;
		}
		categoryItemCounts[1] = new int[count];
		System.arraycopy(ids, 0, categoryItemCounts[1], 0, count);
		keys = CGame.players[0].inventory.keys();
		ids = new int[CGame.players[0].inventory.size()];
		count = 0;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			if ((((Item) CGame.players[0].inventory.get(key)).getCategory()) == 4) {
				ids[count] = Integer.parseInt(key);
				count++;
			}
		}
		categoryItemCounts[2] = new int[count];
		System.arraycopy(ids, 0, categoryItemCounts[2], 0, count);
		keys = CGame.players[0].inventory.keys();
		ids = new int[CGame.players[0].inventory.size()];
		count = 0;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			if ((((Item) CGame.players[0].inventory.get(key)).getCategory()) == 1) {
				ids[count] = Integer.parseInt(key);
				count++;
			}
		}
		categoryItemCounts[3] = new int[count];
		System.arraycopy(ids, 0, categoryItemCounts[3], 0, count);
		// List 4 (category 2) reuses the ids array from the list above, which is sized for the
		// whole inventory.
		keys = CGame.players[0].inventory.keys();
		count = 0;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			if ((((Item) CGame.players[0].inventory.get(key)).getCategory()) == 2) {
				ids[count] = Integer.parseInt(key);
				count++;
			}
		}
		categoryItemCounts[4] = new int[count];
		System.arraycopy(ids, 0, categoryItemCounts[4], 0, count);
	}

	/**
	 * Draws a suit's four pieces with icons and names, the chosen piece's description, the hero
	 * preview wearing the suit, and the price. The base id is buffer[currentIndex], so
	 * currentIndex 1 shows ids 54 to 57.
	 */
	private static void drawBuyPage(Graphics graphics) {
		paintPage(graphics, 35);
		UiManager.drawLabel(graphics, actionNames[currentIndex], 35, 8, 17, 16777215, 0, -1);
		UiManager.drawCounter(graphics, 35, questionIndex + 4);
		for (int i = 0; i < 4; i++) {
			ButtonArea.drawIcon(graphics, 35, i + 4, GameData.skillStats[buffer[currentIndex] + i][0]);
			UiManager.drawLabel(graphics, GameData.thirdRecordTexts[buffer[currentIndex] + i][0], 35, i + 9, 17, 60159, -1, -1);
		}
		UiManager.drawLabel(graphics, GameData.skillStats[buffer[currentIndex]][2] + "", 35, 15, 17, 60159, -1, -1);
		short[] rect = UiManager.getRectRelative(35, 14);
		CGame.actors[0].getAnimation().draw(graphics, 32, previewState[0], rect[0] + 40, rect[1] + 60, false,
				CGame.actors[0].frameOffsets, false);
		CGame.actors[0].getAnimation().update((short) 32, previewState);
		ButtonArea.drawCursor(graphics, 35, questionIndex + 9);
		if (pendingItem == null) {
			// The piece is created as equipment (type 1) once and kept until the piece changes.
			pendingItem = Item.create((short) 1, (short) (buffer[currentIndex] + questionIndex), new int[] { 0, 0, 0 });
		}
		UiManager.drawLabel(graphics, pendingItem.getFullDescription(true), 35, 13, 20, 8604854, -1, 0);
		if (showMessage) {
			ButtonArea.drawMessage(graphics, messageText);
		}
		// A purchase panel replaces the price line.
		if (Shop.showBuyConsumption) {
			paintPage(graphics, 38);
			UiManager.drawLabel(graphics, " Function to buy\uff1a", 38, 3, 20, 16777215, -1, 0);
			UiManager.drawLabel(graphics, "Function had buy consumption " + buyCosts[currentIndex], 38, 4, 20, 16777215, -1, 0);
			graphics.drawImage(MainMenu.gemSelectedImage, 160, 116, 0);
		} else if (Shop.showNeedConsumption) {
			paintPage(graphics, 39);
			UiManager.drawLabel(graphics, " Function to buy\uff1a", 39, 4, 20, 16777215, -1, 0);
			UiManager.drawLabel(graphics, "Function to buy need " + buyCosts[currentIndex], 39, 5, 20, 16777215, -1, 0);
			graphics.drawImage(MainMenu.gemSelectedImage, 270, 92, 0);
		} else {
			UiManager.drawLabel(graphics, "Function to buy need " + buyCosts[currentIndex], 35, 16, 20, 8604854, -1, 0);
			graphics.drawImage(MainMenu.gemSelectedImage, 207, 140, 0);
		}
	}

	/**
	 * Puts the inventory back on the top bar with no panel open.
	 */
	private static void resetSelection() {
		itemPhase = 0;
		focusState = 0;
		cardType = 0;
	}

	/**
	 * Draws the status frame: stat values with change arrows against the snapshot taken on entry,
	 * the HP, MP and experience bars, level and money. When points are free it also marks which
	 * rows the focused stat would raise.
	 */
	private static void drawStatusPanel(Graphics graphics) {
		short[] rect = null;

		paintPage(graphics, 1);

		CGame.player.refreshSlotStats();
		int[] elementStats = new int[20];
		elementStats[0] = CGame.actors[0].motion[34];
		elementStats[1] = CGame.actors[0].motion[35];
		elementStats[2] = CGame.actors[0].motion[36];
		elementStats[3] = CGame.actors[0].motion[37];
		elementStats[4] = 0;
		elementStats[5] = 0;
		elementStats[6] = 0;
		elementStats[7] = 0;
		elementStats[8] = motionSnapshot[34];
		elementStats[9] = motionSnapshot[35];
		elementStats[10] = motionSnapshot[36];
		elementStats[11] = motionSnapshot[37];
		elementStats[12] = 0;
		elementStats[13] = 0;
		elementStats[14] = 0;
		elementStats[15] = 0;
		elementStats[16] = 0;
		elementStats[17] = 0;
		elementStats[18] = 0;
		elementStats[19] = 0;
		for (int i = 0; i < 4; i++) {
			// change = current - snapshot. Strength 14 now against 12 on entry gives +2 with an up
			// arrow.
			elementStats[(i + 4)] = (elementStats[i] - elementStats[(i + 8)]);
		}
		int row = 25;
		int index = 0;
		int trend = 0;
		// 20 / 5 gives 4 element rows. Slots 0-3 hold current values, 4-7 the changes and 8-11 the
		// base values taken from motionSnapshot.
		int count = elementStats.length / 5;
		for (int i = 0; i < count; i++) {
			if (elementStats[(4 + i)] > 0) {
				index = i;
				trend = 2;
				drawItemIcon(graphics, 1, row, 1);
			} else if (elementStats[(4 + i)] < 0) {
				index = i;
				trend = 1;
				drawItemIcon(graphics, 1, row, 2);
			} else {
				index = i;
				trend = 0;
			}
			ButtonArea.drawNumber(graphics, elementStats[index], 1, row, true, trend);
			row++;
		}
		// Bar width is value * image width / maximum; for example 30 of 60 HP on an 80-pixel image
		// gives 40 pixels. stats[3], stats[5] and expToNextLevel must be nonzero here.
		int hpWidth = CGame.player.motion[2] * MainMenu.hpImage.getWidth() / CGame.player.motion[3];
		int mpWidth = CGame.player.motion[4] * MainMenu.mpImage.getWidth() / CGame.player.motion[5];
		int expWidth = CGame.player.experience * MainMenu.expImage.getWidth() / CGame.player.expToNextLevel;
		graphics.drawRegion(MainMenu.hpImage, 0, 0, hpWidth, 4, 0, 108, 80, 20);

		graphics.drawRegion(MainMenu.mpImage, 0, 0, mpWidth, 4, 0, 107, 100, 20);

		graphics.drawRegion(MainMenu.expImage, 0, 0, expWidth, 4, 0, 107, 120, 20);

		// Experience as current over needed, in element 17.
		ButtonArea.drawCellText(graphics, ("       " + CGame.player.experience + "/" + CGame.player.expToNextLevel), 1, 17, 3);

		rect = UiManager.getRect(1, 44);
		RandomUtil.drawNumber(graphics, MainMenu.levelNumImage, String.valueOf(CGame.player.motion[0]), new short[] { rect[0], (short) (rect[1] + 40), (short) (rect[2] - 5), rect[3], (short) MainMenu.levelNumImage.getHeight() });

		// motion[21] is drawn in element 24.
		ButtonArea.drawNumber(graphics, CGame.actors[0].motion[21], 1, 24, true, 0);

		int[] mainStats = new int[18];
		mainStats[0] = CGame.actors[0].motion[3];
		mainStats[1] = CGame.actors[0].motion[5];
		mainStats[2] = CGame.actors[0].motion[6];
		mainStats[3] = CGame.actors[0].motion[7];
		mainStats[4] = CGame.actors[0].motion[39];
		mainStats[5] = CGame.actors[0].motion[8];
		mainStats[6] = 0;
		mainStats[7] = 0;
		mainStats[8] = 0;
		mainStats[9] = 0;
		mainStats[10] = 0;
		mainStats[11] = 0;
		mainStats[12] = motionSnapshot[3];
		mainStats[13] = motionSnapshot[5];
		mainStats[14] = motionSnapshot[6];
		mainStats[15] = motionSnapshot[7];
		mainStats[16] = motionSnapshot[39];
		mainStats[17] = motionSnapshot[8];
		for (int i = 0; i < 6; i++) {
			// Same layout with six stats: slots 0-5 current, 6-11 change, 12-17 base from
			// motionSnapshot.
			mainStats[(6 + i)] = (mainStats[i] - mainStats[(12 + i)]);
		}
		drawStatRows(graphics, mainStats);

		// Free points, motion[38], are drawn in element 29.
		ButtonArea.drawNumber(graphics, CGame.actors[0].motion[38], 1, 29, true, 0);

		// Five more values, in the order 42, 43, 44, 41, 40, are drawn from element 30 by
		// drawStatChanges.
		int[] extraStats = new int[15];
		extraStats[0] = CGame.actors[0].motion[42];
		extraStats[1] = CGame.actors[0].motion[43];
		extraStats[2] = CGame.actors[0].motion[44];
		extraStats[3] = CGame.actors[0].motion[41];
		extraStats[4] = CGame.actors[0].motion[40];
		extraStats[5] = 0;
		extraStats[6] = 0;
		extraStats[7] = 0;
		extraStats[8] = 0;
		extraStats[9] = 0;
		extraStats[10] = motionSnapshot[42];
		extraStats[11] = motionSnapshot[43];
		extraStats[12] = motionSnapshot[44];
		extraStats[13] = motionSnapshot[41];
		extraStats[14] = motionSnapshot[40];
		for (int i = 0; i < 5; i++) {
			extraStats[(5 + i)] = (extraStats[i] - extraStats[(10 + i)]);
		}
		drawStatChanges(graphics, extraStats);

		ButtonArea.drawNumber(graphics, CGame.money, 1, 35, true, 0);

		// The focus defaults to the first stat on the first draw.
		if (focusIndex == -1) {
			focusIndex = 0;
		}
		if (optionEnabled[(focusIndex)]) {
			UiManager.drawCounter(graphics, 1, focusIndex + 36);
		}
		if (hasPrize) {
			UiManager.drawCounter(graphics, 1, 43);
		}
		paintPage(graphics, 0);

		UiManager.drawCounter(graphics, 0, 2);
		if ((!canBuy) && (!canSell)) {
			// With free points, icon cell 0 is drawn beside each stat button.
			if (CGame.actors[0].motion[38] != 0) {
				for (int i = 0; i < 4; i++) {
					rect = UiManager.getRectRelative(1, i + 36);
					drawIcon(graphics, rect[0] - 4, rect[1] - 2, 0);
				}
			}
			if (focusIndex == -1) {
				ButtonArea.drawCursor(graphics, 0, 2);
			} else {
				ButtonArea.drawCursor(graphics, 1, focusIndex + 36);

				if (CGame.actors[0].motion[38] != 0) {
					// The rows the focused stat raises get an up arrow, matching the allocation
					// rules: stat 0 motion[6], stat 1 motion[7] and motion[39], stat 2 the HP and
					// MP rows (18 and 19), stat 3 motion[8].
					switch (focusIndex) {
					case 0:
						ButtonArea.drawNumber(graphics, CGame.actors[0].motion[6], 1, 20, true, 2);

						drawItemIcon(graphics, 1, 20, 1);
						break;
					case 1:
						ButtonArea.drawNumber(graphics, CGame.actors[0].motion[7], 1, 21, true, 2);

						drawItemIcon(graphics, 1, 21, 1);

						ButtonArea.drawNumber(graphics, CGame.actors[0].motion[39], 1, 22, true, 2);

						drawItemIcon(graphics, 1, 22, 1);
						break;
					case 2:
						ButtonArea.drawCellText(graphics, " " + CGame.actors[0].motion[2] + "/" + CGame.actors[0].motion[3], 1, 18, 3);

						drawItemIcon(graphics, 1, 18, 1);

						ButtonArea.drawCellText(graphics, " " + CGame.actors[0].motion[4] + "/" + CGame.actors[0].motion[5], 1, 19, 3);

						drawItemIcon(graphics, 1, 19, 1);
						break;
					case 3:
						ButtonArea.drawNumber(graphics, CGame.actors[0].motion[8], 1, 23, true, 2);

						drawItemIcon(graphics, 1, 23, 1);
						break;
					default:
						break;
					}
				}
			}
		}
		if (showMessage) {
			ButtonArea.drawMessage(graphics, messageText);
		}
	}

	/**
	 * Key input for the options frame, either at the top bar (optionDirty 0) or in a submenu.
	 */
	private static void updateInput() {
		if (checkDismiss()) {
			return;
		}
		switch (optionDirty) {
		case 0:
			// Confirm or down enters the row list at row 0, and back leaves the menu. Left opens
			// frame 6 and right opens frame 1.
			if (Input.matchesPressed(327680) || Input.matchesPressed(2)) {
				// enter the option menu
				optionDirty = 1;
				subState2 = 0;
				menuIndex = 0;
			} else if (Input.matchesPressed(131072)) {
				if (CGame.lastState == 19) {
					CGame.setState((byte) 4);
				} else {
					CGame.setState(CGame.lastState);
				}
			} else if (Input.matchesPressed(4) || Input.matchesPressed(32)) {
				setFrame(6);
			} else if (Input.matchesPressed(8) || Input.matchesPressed(128)) {
				setFrame(1);
			}
			break;
		case 1:
			switch (subState2) {
			case 0:
				if (Input.matchesPressed(32)) {
					setFrame(6);
				} else if (Input.matchesPressed(128)) {
					setFrame(1);
				} else if (Input.matchesPressed(1)) {
					// Up from row 0 returns to the top bar.
					if (--menuIndex == -1) {
						optionDirty = 0;
					}
					while (menuIndex != -1 && menuEntries[menuIndex] < 0) {
						if (--menuIndex == -1) {
							optionDirty = 0;
						}
					}
				} else if (Input.matchesPressed(2)) {
					// Down stops at the last row.
					if (menuIndex < menuEntries.length - 1) {
						menuIndex++;
					}
					while (menuEntries[menuIndex] < 0) {
						if (menuIndex < menuEntries.length - 1) {
							menuIndex++;
						}
					}
				} else if (Input.matchesPressed(8)) {
					// Rows 4/5 and 6/7 are on/off pairs side by side, so right and left move
					// within a pair.
					if (menuIndex == 4 || menuIndex == 6) {
						menuIndex++;
					}
				} else if (Input.matchesPressed(4)) {
					if (menuIndex == 5 || menuIndex == 7) {
						menuIndex--;
					}
				} else if (Input.matchesPressed(327680)) {
					Input.reset();
					// Rows: 0 the list on frame 33, 1 statistics, 2 achievements, 3 score upload,
					// 4 and 5 the warning submenu, 6 and 7 the sound submenu, 8 the main-menu
					// prompt.
					switch (menuIndex) {
					case 0:
						setFrame(33);
						break;
					case 1:
						subState2 = 4;
						applyMenuMode();
						break;
					case 2:
						subState2 = 3;
						resetCursor();
						break;
					case 3:
						// Upload needs CGame.stage of at least 3 and a nonzero score; otherwise
						// only a message is shown.
						if (CGame.stage < 3) {
							messageText = "\u6682\u65f6\u65e0\u6cd5\u4e0a\u4f20\u79ef\u5206!";
							showMessage = true;
							break;
						}
						if (CGame.bonusPoints == 0) {
							messageText = "\u79ef\u5206\u4e3a0\u65e0\u6cd5\u4e0a\u4f20";
							showMessage = true;
							break;
						}
						CGame.submitted = true;
						// After sending, the calling thread waits two seconds.
						ServerClient.submit(CGame.bonusPoints, "", 0, 0, "", "");
						CGame.waitingForResponse = true;
						try {
							Thread.sleep(2000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
					case 4:
					case 5:
						subState2 = 5;
						applyMenuMode();
						break;
					case 6:
					case 7:
						subState2 = 1;
						applyMenuMode();
						break;
					case 8:
						subState2 = 2;
						break;
					default:
						break;
					}
				} else if (Input.matchesPressed(131072)) {
					optionDirty = 0;
					menuIndex = -1;
				}
				break;
			case 1:
				// music on / off
				if (Input.matchesPressed(327680)) {
					// Confirm acts on the row that opened the submenu: row 6 turns sound on and
					// restarts the scene music, and row 7 stops it.
					Input.reset();
					if (menuIndex == 6) {
						CGame.soundOn = true;
						Music.playSceneMusic(CGame.player.motion[20], CGame.stageMusic, -1);
						subState2 = 0;
					} else if (menuIndex == 7) {
						CGame.soundOn = false;
						Music.stopAll();
						subState2 = 0;
					}
				} else if (Input.matchesPressed(131072)) {
					Input.reset();
					subState2 = 0;
				}
				break;
			case 2:
				// back to the main menu
				if (Input.matchesPressed(327680)) {
					Input.reset();
					// The scene is released and the data
					// is cleared, and only then does the state switch to 2.
					if (CGame.scene != null) {
						CGame.scene.release();
					}
					CGame.clearScene();
					CGame.clearData();
					MainMenu.introDone = false;
					CGame.setState((byte) 2);
				} else if (Input.matchesPressed(131072)) {
					Input.reset();
					subState2 = 0;
				}
				break;
			case 3:
				// scrolling text
				if (Input.matchesPressed(131072)) {
					Input.reset();
					subState2 = 0;
					titleText = null;
					coinTotal = 0;
					extraOffset = 0;
				}
				if (Input.matchesPressed(1)) {
					// Up moves the row first, then scrolls once at row 0. Down moves the row, then
					// scrolls once at the last visible row. With 26 entries and 3 rows, the offset
					// stops at 23.
					if (coinTotal <= 0) {
						if (--extraOffset < 0) {
							extraOffset = 0;
						}
					} else {
						coinTotal--;
					}
				} else if (Input.matchesPressed(2)) {
					if (coinTotal >= visibleLines - 1) {
						if (++extraOffset + visibleLines > 26) {
							extraOffset = 26 - visibleLines;
						}
					} else {
						coinTotal++;
					}
				}
				break;
			case 4:
				if (Input.matchesPressed(131072) || Input.matchesPressed(327680)) {
					subState2 = 0;
					titleText = null;
				}
				break;
			case 5:
				// Row 4 turns the warning on and row 5 turns it off.
				if (Input.matchesPressed(327680)) {
					Input.reset();
					if (menuIndex == 4) {
						BattleUnit.warnLowHp = true;
						subState2 = 0;
					} else if (menuIndex == 5) {
						BattleUnit.warnLowHp = false;
						subState2 = 0;
					}
				} else if (Input.matchesPressed(131072)) {
					Input.reset();
					subState2 = 0;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

    /**
     * Draws the inventory: the tabs, a page of items, the worn slots, the option list or panel of
     * the selected item, and the prompts. While drawing it also sets selectedItem to the item
     * under the cursor.
     */
    private static void drawInventory(final Graphics g) {
        paintPage(g, 2);
        paintPage(g, 0);
        Cursor.drawCounter(g, 0, 3);

        if (equipId != -1) {
            Cursor.drawCounter(g, 2, equipId + 6);
        }
        if (dragIndex != -1) {
            // The cursor cell is dragIndex % 20 + 16.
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
            // Pages round up, so 45 items give 3.
            if (totalItems % 20 == 0) {
                pageCount = totalItems / 20;
            } else {
                pageCount = totalItems / 20 + 1;
            }
            if (pageCount > 1) {
                Popup.drawScrollBar(g, 2, 36, pageIndex, pageCount);
            }
        }

        if (activeTab == 0) {
            for (int i = pageIndex * 20; i < categoryItemCounts[activeTab].length && i < (pageIndex + 1) * 20; ++i) {
                final Item item = (Item) CGame.players[0].inventory.get("" + categoryItemCounts[activeTab][i]);
                Popup.drawIcon(g, 2, i % 20 + 16, item.getQuality());
                Popup.drawCellText(g, "" + item.properties[2], 2, i % 20 + 16, 0);
                if (dragIndex == i) {
                    selectedItem = item;
                    if (cardType != 2 && cardType != 1) {
                        Cursor.drawLabel(g, selectedItem.getFullDescription(false), 2, 37, 20, 62203, -1, 0);
                    }
                }
            }
        } else if (activeTab == 1) {
            for (int i = pageIndex * 20; i < categoryItemCounts[1].length && i < (pageIndex + 1) * 20; ++i) {
                // Equipment is looked up in equipment, while the category 4 entries appended
                // after it come from inventory.
                final Item item = (Item) CGame.players[0].equipment.get("" + categoryItemCounts[1][i]);
                // Equipment gets a coloured cell from properties[12] (1 to 3), overridden when
                // properties[13] is 1. The colour fills the cell 5 pixels in from its edges.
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
                if (item.properties[12] != 0 || item.properties[13] == 1) {
                    final short[] rect = Cursor.getRect(2, i % 20 + 16);
                    g.fillRect(rect[0] - Cursor.scrollX + 5, rect[1] - Cursor.scrollY + 5, rect[2] - 9, rect[3] - 9);
                }
                Popup.drawIcon(g, 2, i % 20 + 16, item.getQuality());
                if (item.properties[6] == 1) {
                    final short[] markRect = Cursor.getRect(2, i % 20 + 16);
                    // Anchor 40 is BOTTOM | RIGHT, so the mark sits at the cell's bottom-right
                    // corner.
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
                // Category-2 entries continue after the equipment. With 18 equipment items and 5
                // more entries, those are indexes 18 to 22: two on page 0 and three on page 1.
                if (categoryItemCounts[1].length + i >= pageIndex * 20 && categoryItemCounts[1].length + i < (pageIndex + 1) * 20) {
                    final Item item = (Item) CGame.players[0].inventory.get("" + categoryItemCounts[4][i]);
                    Popup.drawIcon(g, 2, (categoryItemCounts[1].length + i) % 20 + 16, item.getQuality());
                    if (dragIndex == categoryItemCounts[1].length + i) {
                        selectedItem = item;
                        Cursor.drawLabel(g, selectedItem.getFullDescription(false), 2, 37, 20, 62203, -1, 0);
                    }
                }
            }
        } else if (activeTab == 2) {
            for (int i = pageIndex * 20; i < categoryItemCounts[activeTab].length && i < (pageIndex + 1) * 20; ++i) {
                final Item item = (Item) CGame.players[0].inventory.get("" + categoryItemCounts[activeTab][i]);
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
                final Item item = (Item) CGame.players[0].inventory.get("" + categoryItemCounts[activeTab][i]);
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
        // Worn slots are elements 6 to 11; slot type 26 is asked for twice, with index 0 and index
        // 1.
        Popup.drawSlot(g, 2, 6, CGame.players[0].getEquipped(22, 0));
        Popup.drawSlot(g, 2, 7, CGame.players[0].getEquipped(23, 0));
        Popup.drawSlot(g, 2, 8, CGame.players[0].getEquipped(26, 0));
        Popup.drawSlot(g, 2, 9, CGame.players[0].getEquipped(25, 0));
        Popup.drawSlot(g, 2, 10, CGame.players[0].getEquipped(24, 0));
        Popup.drawSlot(g, 2, 11, CGame.players[0].getEquipped(26, 1));

        if (focusState == 2) {
            switch (cardType) {
                case 0: {
                    // The option lists match the touch layouts: 21 for category-2 consumables, 11
                    // for items in use, otherwise 10 on tab 0 and 9 on other tabs.
                    if (selectedItem.getType() == 0 && selectedItem.getCategory() == 2) {
                        drawIconRow(g, 21, 2, 17);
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
                    if (selectedItem.properties[13] == 1) {
                        iconId = 8604854;
                    }
                    // The name is followed by properties[4] as the level.
                    Popup.drawScrollingText(g, selectedItem.getName() + "(" + selectedItem.properties[4] + "Level)", 22, 4, iconId, -1);
                    if (selectedItem.getType() == 0) {
                        Cursor.drawLabel(g, selectedItem.getFullDescription(true), 22, 5, 20, iconId, -1, 0);
                        break;
                    }
                    Cursor.drawLabel(g, selectedItem.getFullDescription(true), 22, 5, 20, iconId, -1, 0);
                    break;
                }
                case 3: {
                    if (!upgradePromptOpen) {
                        final int chestId = Integer.parseInt(selectedItem.getTableId());
                        // while the bar fills up, keep picking a random item from the chest
                        if (activationFrame < CGame.progressBar.getWidth()) {
                            ++activationFrame;
                            final Item[] contents = Item.createChestContents((byte) chestId);
                            frameSprite = contents[RandomUtil.nextInt(contents.length)];
                        }
                        paintPage(g, 20);
                        Cursor.drawLabel(g, (activationFrame < CGame.progressBar.getWidth()) ? ("Activating" + selectedItem.getName()) : "You have received", 20, 2, 0, 62203, -1, 0);
                        Popup.drawIcon(g, 20, 3, frameSprite.getQuality());
                        final short[] barRect = Cursor.getRect(20, 4);
                        // Only the filled part of the bar image is drawn.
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

        if (itemPhase == 0) {
            Popup.drawCursor(g, 0, 3);
        }

        if (upgradePromptOpen) {
            paintPage(g, 28);
            if (upgradePromptOpen) {
                Cursor.drawLabel(g, "Use essence orbs to get more advanced items, would you like to use them now?", 28, 4, 20, 62203, -1, 0);
            }
        }
        if (showMessage) {
            Popup.drawMessage(g, messageText);
        }
    }

    /**
     * Key input for frame 33: rows and pages of the two tabs, the detail popup, and opening an
     * entry.
     */
    private static void updateInventory() {
        Vector list = epicLevel == 0 ? cartItems : equipItems;
        switch (detailView) {
            case 0: {
                if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    // setFrame resets the options first; the lines after it then put the focus on
                    // row 0 of the options list.
                    setFrame(7);
                    optionDirty = 1;
                    subState2 = 0;
                    menuIndex = 0;
                }
                if (KeyInput.matchesPressed(2)) {
                    if (epicLevel == 0) {
                        // The last row on the page is size - 1 for a list of fewer than six, 5 on
                        // page 0, and otherwise what remains, so 14 entries on page 2 allow rows 0
                        // and 1. At that row, down turns to the next page.
                        if (cursorIndex < ((cartItems.size() < 6) ? (cartItems.size() - 1) : ((allPageIndex == 0) ? 5 : (cartItems.size() - allPageIndex * 6 - 1)))) {
                            ++cursorIndex;
                        } else if (allPageIndex < exchangeCount) {
                            ++allPageIndex;
                            cursorIndex = 0;
                        }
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
                if (KeyInput.matchesPressed(1)) {
                    // Up from row 0 goes to row 5 of the page before.
                    if (cursorIndex > 0) {
                        --cursorIndex;
                    } else if (allPageIndex > 0) {
                        --allPageIndex;
                        cursorIndex = 5;
                    }
                }

                // The overall index is cursorIndex + allPageIndex * 6, and it must be inside
                // the tab's list before the detail view opens.
                if (KeyInput.matchesPressed(327680) && cursorIndex + allPageIndex * 6 < list.size()) {
                    detailView = 1;
                }

                // Key 16 opens the entry's own screen. lastIndex lets loadFrame 33 return to the
                // same entry later.
                if (KeyInput.matchesPressed(16) && cursorIndex + allPageIndex * 6 < list.size()) {
                    final ItemInfo entry = (ItemInfo) list.elementAt(cursorIndex + allPageIndex * 6);
                    for (int i = 0; i < ItemInfo.entries.length; ++i) {
                        // Entries are matched by reference, so only an object taken from
                        // ItemInfo.entries itself is found; on a match the screen caches are
                        // cleared before gameState is switched.
                        if (entry == ItemInfo.entries[i]) {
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
                if (KeyInput.matchesPressed(327680)) {
                    detailView = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Draws the skill frame: the points, the selected skill's description and preview, the 12
     * cells with lock and level, and the open submenu or prompt.
     */
    private static void drawSkills(final Graphics g) {
        paintPage(g, 4);
        paintPage(g, 0);
        Cursor.drawCounter(g, 0, 4);
        Popup.drawNumber(g, CGame.players[0].motion[11], 4, 31, true, 0);

        if (skillIndex != -1 && skillMenuState != 1) {
            Cursor.drawCounter(g, 4, skillIndex + 7);
            Cursor.drawLabel(g, CGame.players[0].skills[skillIndex].getDescription(), 4, 32, 20, 62203, -1, 0);
            final short[] previewRect = Cursor.getRect(4, 34);
            // When the current stage lies beyond the flags table, animation 0 is previewed instead
            // of the skill's own animation, skillIndex + 11.
            if (CGame.stage - 1 >= FontPalette.flags.length) {
                CGame.player.getAnimation().draw(g, 0, FrameMenu.arrowPos, previewRect[0] + previewRect[2] / 2 - Cursor.scrollX, previewRect[1] + previewRect[3] - Cursor.scrollY, false);
            } else {
                CGame.player.getAnimation().draw(g, skillIndex + 11, FrameMenu.arrowPos, previewRect[0] + previewRect[2] / 2 - Cursor.scrollX, previewRect[1] + previewRect[3] - Cursor.scrollY, false);
            }
        }

        for (int i = 0; i < 12; ++i) {
            Popup.drawIcon(g, 4, i + 7, CGame.players[0].skills[i].getBaseValue());

            if (!CGame.player.skills[i].isLearned()) {
                final short[] iconRect = Cursor.getRect(4, i + 7);
                g.drawImage(CGame.lockIcon, iconRect[0] - Cursor.scrollX - 2, iconRect[1] - Cursor.scrollY - 2, 0);
            }
            final short[] levelRect = Cursor.getRectRelative(4, i + 19);
            g.drawImage(cursorImage, levelRect[0], levelRect[1], 0);
            // Two-digit levels shift left by 7 pixels, so level 12 starts 7 pixels before the
            // centre.
            Popup.drawDigits(g, frameImage, 10, CGame.players[0].skills[i].getLevel(), levelRect[0] + levelRect[2] / 2 - CGame.players[0].skills[i].getLevel() / 10 * 7, levelRect[1] + levelRect[3] / 5 - 1, 0);
        }
        switch (skillPhase) {
            case 0: {
                Popup.drawCursor(g, 0, 4);
                break;
            }

            case 1: {
                switch (skillAction) {
                    case 0: {
                        if (skillIndex != -1) {
                            Popup.drawCursor(g, 4, skillIndex + 7);
                            break;
                        }
                        break;
                    }

                    case 1: {
                        switch (skillMenuState) {
                            case 0: {
                                drawIconRow(g, 13, 4, skillIndex + 19);
                                Cursor.drawAtCell(g, 13, skillOption + 2, 4, skillIndex + 19);
                                break;
                            }

                            case 1: {
                                paintPage(g, 22);
                                Popup.drawIcon(g, 22, 3, CGame.players[0].skills[skillIndex].getBaseValue());
                                Cursor.drawLabel(g, CGame.players[0].skills[skillIndex].getName(), 22, 4, 17, 62203, -1, 0);
                                Cursor.drawLabel(g, CGame.players[0].skills[skillIndex].getDescription(), 22, 5, 20, 62203, -1, 0);
                                break;
                            }

                            case 2: {
                                drawIconRow(g, 13, 4, skillIndex + 19);
                                Cursor.drawAtCell(g, 13, skillOption + 2, 4, skillIndex + 19);
                                // The hotkey list is placed 50 pixels left of and 130 above
                                // element 20, the same for every skill.
                                final short[] subMenuRect = Cursor.getRect(4, 20);
                                subMenuRect[0] -= 50;
                                subMenuRect[1] -= 130;
                                paintItems(g, 12, subMenuRect[0], subMenuRect[1]);
                                Cursor.drawBufferedAt(g, 12, hotkeySlot + 2, subMenuRect[0], subMenuRect[1]);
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
                Cursor.drawLabel(g, "Learn this skill now? It will cost" + CGame.players[0].skills[skillIndex].getCost() + "skill points", 28, 4, 17, 62203, -1, 0);
                break;
            }
        }

        Popup.drawNumber(g, CGame.players[0].motion[11], 4, 33, true, 0);
        if (showMessage) {
            Popup.drawMessage(g, messageText);
        }
    }

    /**
     * Drops the exchange list and scrolls back to the top.
     */
    private static void resetItemSlots() {
        itemSlots = null;
        coinTotal = 0;
        extraOffset = 0;
    }

	/**
	 * Draws frame 33: the two tabs, six rows of the current page, the description of the row under
	 * the cursor and, when open, its detail popup.
	 */
	private static void drawPage(Graphics g){
		paintPage(g,33);
		paintPage(g, 0);
		UiManager.drawCounter(g, 0, 5);
		ButtonArea.drawCursor(g,0,5);
		
		// The scroll bar is sized from the full allFiles list, as allFilesPages + 1 pages.
		ButtonArea.drawScrollBar(g, 33, 13, allPageIndex, allFilesPages+1);
		
		UiManager.drawCounter(g, 33, epicLevel+14);
		UiManager.drawCounter(g, 33, cursorIndex+16);
		
		// six rows per page
		switch(epicLevel){
			case 0:
				// Rows are elements 4 to 9, and the row under the cursor scrolls its text.
				for(int i=0;i<6;i++){
					if(allPageIndex*6+i<cartItems.size()){
						ItemInfo item=(ItemInfo)cartItems.elementAt((allPageIndex*6)+i);
						if(!item.name.startsWith("Sub")){
							short[] rect=UiManager.getRect(33, i+4);
							Rect r=new Rect(rect[0]-UiManager.scrollX, rect[1]-UiManager.scrollY, rect[2], rect[3]);
							if(i==cursorIndex){
								UiManager.drawScrollingText(g, item.name, r, 0, -1, true);
							}else{
								UiManager.drawScrollingText(g, item.name, r, 0, -1, false);
							}
						}
					}
				}
				
			break;
			case 1:
				for(int i=0;i<6;i++){
					if(allPageIndex*6+i<equipItems.size()){
						ItemInfo item=(ItemInfo)equipItems.elementAt((allPageIndex*6)+i);
						if(!item.name.startsWith("Main")){
							short[] rect=UiManager.getRect(33, i+4);
							Rect r=new Rect(rect[0]-UiManager.scrollX, rect[1]-UiManager.scrollY, rect[2], rect[3]);
							if(i==cursorIndex){
								UiManager.drawScrollingText(g, item.name, r, 0, -1, true);
							}else{
								UiManager.drawScrollingText(g, item.name, r, 0, -1, false);
							}
						}
					}
				}
			break;
			default:
			break;
		}
		
		if(epicLevel==0){
			// The description needs cursorIndex + allPageIndex * 6 to lie inside the list.
			if(cartItems.size()>0){
				UiManager.drawLabel(g, 
						((ItemInfo)cartItems.elementAt(cursorIndex+allPageIndex*6)).describe()
						, 33, 22, 20, 0x00ffffff, 0, -1);
			}
		}else if(equipItems.size()>0){
			UiManager.drawLabel(g, 
					((ItemInfo)equipItems.elementAt(cursorIndex+allPageIndex*6)).describe()
					, 33, 22, 20, 0x00ffffff, 0, -1);			
		}

		if(detailView==1){
			paintPage(g, 25);
			
			// The detail popup shows the tab's entry under the cursor, six a page as listed above.
			ItemInfo item=(ItemInfo)(epicLevel==0?cartItems:equipItems).elementAt(cursorIndex+allPageIndex*6);
			
			UiManager.drawLabel(g, item.name, 25, 3, 17, 0x00ffffff, 0, -1);
			UiManager.drawLabel(g, item.describe(), 25, 4, 20, 0x00ffffff, 0, 0);
		}
	}
	
	/**
	 * Key input for the exchange frame: scrolling through the 18 rows and trading ten of an item
	 * for gold.
	 */
	private static void handleInput(){
		if(checkDismiss()){
			return;
		}
		if(KeyInput.matchesPressed(131072)){
			KeyInput.reset();
			resetItemSlots();
			if(CGame.lastState==19){
				CGame.setState((byte)4);
			}else{
				CGame.setState(CGame.lastState);
			}
		}
		if(KeyInput.matchesPressed(1)){
			// Up moves the row, then scrolls once at the top. Down moves the row, then scrolls
			// once at row 7. With 18 prices and 8 rows, the offset stops at 10.
			if(coinTotal<=0){
				extraOffset--;
				if(extraOffset<0){
					extraOffset=0;
				}
			}else{
				coinTotal--;
			}
		}else if(KeyInput.matchesPressed(2)){
			if(coinTotal>=(maxSlots-1)){
				extraOffset++;
				if((extraOffset+maxSlots)>itemPrices.length){
					extraOffset=itemPrices.length-maxSlots;
				}
			}else{
				coinTotal++;
			}
		}else if(KeyInput.matchesPressed(327680)){
			// scoreCache is the key of the row's item, set by drawStats.
			Item item=(Item)CGame.player.inventory.get(scoreCache+"");
			if(item==null){
				showMessage=true;
				messageText=failMessage;
			}else if(item.properties[2]>=10){
				// each exchange costs ten of the selected item
				item.properties[2]-=10;
				// The price of the row is itemPrices[extraOffset + coinTotal], so row 2 at offset
				// 3 pays itemPrices[5], which is 600.
				CGame.player.addGold(itemPrices[extraOffset+coinTotal]);
				// The stack is removed once none is left.
				if(item.properties[2]<=0){
					CGame.player.inventory.remove(scoreCache+"");
				}
				showMessage=true;
				messageText=successMessage;
			}else{
				showMessage=true;
				messageText=failMessage;
			}
		}
	}

	/**
	 * Draws the exchange frame: eight rows with icon, name x10 and price, the held count of the
	 * item under the cursor, and the money.
	 */
	private static void drawStats(Graphics g){
		paintPage(g, 17);
		ButtonArea.drawScrollBar(g, 17, 48, coinTotal+extraOffset, itemPrices.length+2);
		
		UiManager.drawCounter(g,17,6+coinTotal);
		
		UiManager.drawButton(g, 17, 40+coinTotal);
		
		StringBuffer buffer=new StringBuffer();
		for(int i=0;i<=7;i++){
			buffer.delete(0, buffer.length());
			buffer.append(itemSlots[extraOffset+i].getName());
			buffer.append("x10");
			ButtonArea.drawIcon(g, 17, i+14, itemSlots[extraOffset+i].getQuality());
			short[] rect=UiManager.getRect(17, i+22);
			// Anchor 33 is HCENTER | BOTTOM, so the text is centred on the cell's bottom edge.
			TextRenderer.drawText(g, buffer.toString(), rect[0]+(rect[2]>>1)-UiManager.scrollX, rect[1]+(rect[3])-UiManager.scrollY,33,0xffffff);
			
			buffer.delete(0, buffer.length());
			buffer.append(itemPrices[extraOffset+i]);
			short[] rect1=UiManager.getRect(17, i+30);
			TextRenderer.drawText(g, buffer.toString(), rect1[0]+(rect1[2]>>1)-UiManager.scrollX, rect1[1]+(rect1[3])-UiManager.scrollY,33,0xffffff);
		}
		
		buffer.delete(0, buffer.length());
		// The count is looked up with the key read before scoreCache is refreshed on the next
		// line, so it belongs to the row the cursor was on at the previous draw.
		buffer.append(scoreCache);
		
		scoreCache=itemSlots[coinTotal+extraOffset].getKey();
		
		Item item=(Item)CGame.player.inventory.get(buffer.toString());
		
		short count=(item!=null) ? item.properties[2] : 0; 
		
		short[] coin=UiManager.getRect(17, 38);
		buffer.delete(0, buffer.length());
		buffer.append(count);
		TextRenderer.drawText(g, buffer.toString(), coin[0]+(coin[2]>>1)-UiManager.scrollX, coin[1]+coin[3]-UiManager.scrollY,33,0xffffff);
		
		short[] totalCoin=UiManager.getRect(17, 39);
		buffer.delete(0, buffer.length());
		TextRenderer.drawText(g, buffer.append(CGame.money).toString(),
				totalCoin[0]+(totalCoin[2]>>1)-UiManager.scrollX, totalCoin[1]+totalCoin[3]-UiManager.scrollY,33,0xffffff);
		
		if(showMessage){
			ButtonArea.drawMessage(g, messageText);
		}
	}
	
	/**
	 * Clears the title and scrolls the shared list back to its first row.
	 */
	private static void resetCursor(){
		titleText=null;
		coinTotal=0;
		extraOffset=0;
	}
	
	/**
	 * Draws the achievement list: the title and description of the selected entry, and three rows
	 * of names marked reached or not reached for the current slot.
	 */
	private static void drawStageInfo(Graphics g){
		paintPage(g, 8);
		ButtonArea.drawScrollBar(g, 8, 19, extraOffset, 41);
		
		UiManager.drawCounter(g, 8, 3);
		titleText=null;
		
		// entries are "name|title||description"
		byte index=(byte)(extraOffset+coinTotal);
		{
			// The title lies between the first '|' and '||'. For 'A|B||C', begin is 2 and end is
			// 3, giving 'B'.
			int begin=GameTexts.achievementNames[index].indexOf("|")+1;
			int end=GameTexts.achievementNames[index].indexOf("||");
			titleText=GameTexts.achievementNames[index].substring(begin, end);
			UiManager.drawLabel(g, titleText, 8, 9, 20, 0xF2FB, -1, 0);
		}
		UiManager.drawCounter(g, 8, 11+coinTotal);
		titleText=null;
		{
			String description="";
			byte entryIndex=(byte)(extraOffset+coinTotal);
			if(entryIndex<0){
				description="";
			}else{
				// The description is what follows '||', which is 'C' in the example above.
				int begin=GameTexts.achievementNames[entryIndex].indexOf("||")+2;
				int end=GameTexts.achievementNames[entryIndex].length();
				description=GameTexts.achievementNames[entryIndex].substring(begin, end);
			}
			titleText=description;
			UiManager.drawLabel(g, titleText, 8, 10, 20, 0xF2FB, -1, 0);
		}
		for(int i=0;i<3;i++){
			{
				String entryText="";
				byte entryIndex=(byte)(extraOffset+i);
				
				if(entryIndex<0){
					entryText="";
				}else{
					int end=GameTexts.achievementNames[entryIndex].indexOf("|");
					
					// The row name is the part before the first '|', marked from the current
					// slot's achievements.
					entryText=GameTexts.achievementNames[entryIndex].substring(0,end)
					+(CGame.achievements[GameSaveStore.currentSlot-1][entryIndex]?"(Have reached)":"(Did not reach)");
				}
				titleText=entryText;
			}
			short[] rect=UiManager.getRect(8, 14+i);
			Rect r=new Rect(rect[0]-UiManager.scrollX,rect[1]-UiManager.scrollY, rect[2], rect[3]);
			if(i==coinTotal){
				UiManager.drawScrollingText(g, titleText, r, 0, -1, true);
			}else{
				UiManager.drawScrollingText(g, titleText, r, 0, -1, false);
			}
		}
	}
	
	/**
	 * Builds the statistics text for the options popup: best combo, maximum damage, this session's
	 * play time from slotIds[0] and the slot's total from slotValues. Each time is split into
	 * hours, minutes and seconds by formatTime with 2, 1 and 0, and '&' separates the parts.
	 */
	private static void applyMenuMode(){
		StringBuffer buffer=new StringBuffer();
		
		buffer.append("Highest combo\uff1a")
		.append(BattleUnit.bestLevel).append("&Maximum damage:")
		.append(BattleUnit.unitCount).append("&Played Time\uff1a")
		.append(RandomUtil.formatTime((byte)2,CGame.player.slotIds[0])).append("hrs")
		.append(RandomUtil.formatTime((byte)1,CGame.player.slotIds[0])).append("Minute")
		.append(RandomUtil.formatTime((byte)0,CGame.player.slotIds[0])).append("Second")
		.append("&Total Played Time\uff1a")
		.append(RandomUtil.formatTime((byte)2,GameSaveStore.slotValues[GameSaveStore.currentSlot-1])).append("hrs")
		.append(RandomUtil.formatTime((byte)1,GameSaveStore.slotValues[GameSaveStore.currentSlot-1])).append("Minute")
		.append(RandomUtil.formatTime((byte)0,GameSaveStore.slotValues[GameSaveStore.currentSlot-1])).append("Second");
		titleText=buffer.toString();
	}

    /**
     * Key input for the shop frame (15). It steps hasSelection through the tabs, the grid and the
     * confirm box, and the trade itself runs on confirm in step 2.
     */
    private static void updateMenu() {
        busy = false;
        if (checkDismiss()) {
            return;
        }
        menu:
        switch (hasSelection) {
            case 0: {
                // On the tabs, confirm or down enters the grid at item 0. Left and right wrap over
                // the six tabs, so (0 + 5) % 6 goes from 0 to 5.
                if (KeyInput.matchesPressed(2) || KeyInput.matchesPressed(327680)) {
                    pageIndex = 0;
                    hasSelection = 1;
                    cursorIndex2 = 0;
                    break;
                }
                if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    CGame.setState(CGame.lastState == 19 ? (byte) 4 : CGame.lastState);
                    break;
                }
                if (KeyInput.matchesPressed(4) || KeyInput.matchesPressed(32)) {
                    categoryIndex = (categoryIndex + 5) % 6;
                    break;
                }
                if (KeyInput.matchesPressed(8) || KeyInput.matchesPressed(128)) {
                    categoryIndex = ++categoryIndex % 6;
                    break;
                }
                break;
            }
            case 1: {
                if (overlaySprite == null) {
                    // Buying builds a new item from the stock id: type 0 on tab 0, type 1
                    // otherwise. Equipment with a real table id is marked with properties[13] = 1.
                    if (action == 0) {
                        if (gridCoords[categoryIndex].length > cursorIndex2) {
                            overlaySprite = Item.create((categoryIndex == 0) ? ((short) 0) : (short) 1,
                                    gridCoords[categoryIndex][cursorIndex2], new int[]{0, 0, 0});
                            if (!overlaySprite.getTableId().equals("0") && !overlaySprite.getTableId().equals("")) {
                                if (overlaySprite.getCategory() != 0) {
                                    if (categoryIndex != 0) {
                                        overlaySprite.properties[13] = 1;
                                    }
                                }
                            }
                        }
                    } else if (action == 1 || action == 2) {
                        // && binds before ||, so this reads as: tab 0 with a non-empty inventory,
                        // or any tab with non-empty equipment, and in both cases a cursor inside
                        // the list.
                        if (categoryIndex == 0 && !CGame.players[0].inventory.isEmpty()
                                && gridCoords[categoryIndex].length > cursorIndex2
                                || (!CGame.players[0].equipment.isEmpty() && gridCoords[categoryIndex].length > cursorIndex2)) {
                            overlaySprite = ((categoryIndex == 0) ? ((Item) (CGame.players[0].inventory
                                    .get(new StringBuffer().append("").append(gridCoords[categoryIndex][cursorIndex2])
                                    .toString()))) : ((Item) (CGame.players[0].equipment
                                    .get(new StringBuffer().append("").append(gridCoords[categoryIndex][cursorIndex2])
                                    .toString()))));
                        }
                    } else if (action == 3) {
                        // The same test against the store's two collections.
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
                // 32 and 128 switch tab and leave the grid.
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
                    // Left stops at 0 and turns back a page when crossing one. Right moves on and
                    // turns the page at each multiple of 21.
                    cursorIndex2 = cursorIndex2 > 0 ? --cursorIndex2 : cursorIndex2;
                    if (cursorIndex2 < pageIndex * 21 && pageIndex > 0) {
                        pageIndex--;
                    }
                    overlaySprite = null;
                    break;
                }
                if (KeyInput.matchesPressed(8)) {
                    cursorIndex2 = (cursorIndex2 >= gridCoords[categoryIndex].length && cursorIndex2 % 21 == 20) ? cursorIndex2
                            : ++cursorIndex2;
                    if (cursorIndex2 >= ((pageIndex + 1) * 21)) {
                        pageIndex++;
                    }
                    overlaySprite = null;
                    break;
                }
                if (KeyInput.matchesPressed(1)) {
                    // Up from the first 8 items returns to the tabs; otherwise the cursor moves
                    // back 8.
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
                    // Down adds 8 when a later page has items or the cursor is in the page's first
                    // 16 cells.
                    if (((cursorIndex2 / 21) + 1) * 21 + 1 <= gridCoords[categoryIndex].length || (cursorIndex2 % 21 < 16)) {
                        cursorIndex2 += 8;
                    }
                    if (cursorIndex2 >= ((pageIndex + 1) * 21) && pageIndex < pageCount) {
                        pageIndex++;
                    }
                    overlaySprite = null;
                    break;
                }
                if (KeyInput.matchesPressed(327680)) {
                    // Confirm opens the quantity step at 1, but only for an item that exists.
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
                            // The unit price is levelRequirement * cooldown / 100. A requirement
                            // of 200 at 120 costs 240, and 3 cost 720.
                            int price = overlaySprite.getLevelRequirement() * cooldown / 100;
                            if (CGame.money >= (frameSpeed * price)) {
                                for (int i = 0; i < frameSpeed; i++) {
                                    // Equipment is added as the shown item, while consumables are
                                    // added as a new item of the same id each time.
                                    if (categoryIndex != 0) {
                                        CGame.players[0].addEquipment(overlaySprite, false, null);
                                    } else {
                                        Item newItem = Item.create((short) 0,
                                                overlaySprite.properties[1], null);
                                        CGame.players[0].addToStorage(newItem, false, null);
                                    }
                                }
                                overlaySprite = null;
                                CGame.players[0].addGold(-price * frameSpeed);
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
                            // Items with no level requirement cannot be sold.
                            if (overlaySprite.getLevelRequirement() == 0) {
                                showMessage = true;
                                messageText = "You can't sell this item.";
                                hasSelection = 1;
                                break menu;
                            }
                            if (overlaySprite.properties[2] >= frameSpeed) {
                                if (categoryIndex != 0) {
                                    boolean item = CGame.players[0].removeEquipment(overlaySprite, frameSpeed);
                                    if (!item && overlaySprite.properties[6] == 1) {
                                        showMessage = true;
                                        messageText = "Equipped items cannot be sold.";
                                        hasSelection = 1;
                                        break menu;
                                    }
                                } else {
                                    CGame.players[0].removeConsumables(overlaySprite, frameSpeed);
                                }
                                // A sale gives a quarter of requirement times count, so 200 times
                                // 3 gives 150.
                                CGame.players[0].addGold(overlaySprite.getLevelRequirement() * frameSpeed >> 2);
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
                                    boolean i = CGame.players[0].removeEquipment(overlaySprite, frameSpeed);
                                    if (!i) {
                                        showMessage = true;
                                        messageText = "Equipped items cannot be deposited.";
                                        hasSelection = 1;
                                        overlaySprite = null;
                                        break menu;
                                    }
                                    // Depositing moves equipment into MainMenu's store;
                                    // consumables go in as a stack of the chosen count.
                                    MainMenu.storeItem(overlaySprite);
                                } else {
                                    CGame.players[0].removeConsumables(overlaySprite, frameSpeed);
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
                                    // Withdrawing consumables lowers the stored count and removes
                                    // the stack at 0. Equipment moves over whole.
                                    overlaySprite.properties[2] -= frameSpeed;
                                    if (overlaySprite.properties[2] <= 0) {
                                        MainMenu.stackedItems.remove(String.valueOf(overlaySprite.getKey()));
                                    }
                                    Item newItem = Item.create((short) 0,
                                            overlaySprite.properties[1], null);
                                    for (int i = 0; i < frameSpeed; i++) {
                                        CGame.players[0].addToStorage(newItem, false, null);
                                    }
                                } else {
                                    MainMenu.itemsById.remove(String.valueOf(overlaySprite.getKey()));
                                    CGame.players[0].addEquipment(overlaySprite, false, null);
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
                    // The lists are rebuilt after every confirm, so the grid shows the new stock.
                    loadGiftLists();
                } else if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    hasSelection = 1;
                } else if (categoryIndex == 0 && KeyInput.matchesPressed(4)) {
                    // The quantity changes only on the consumable tab, and never below 1.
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
     * Draws the shop: money, tab and cell highlights, the price of the item under the cursor, the
     * page of items, its description, the mode image, the confirm step and the mode's tooltip.
     */
    private static void renderMenu(Graphics graphics) {
        paintPage(graphics, 15);
        ButtonArea.drawNumber(graphics, CGame.money, 15, 41, true, 0);
        if (categoryIndex != -1) {
            UiManager.drawCounter(graphics, 15, categoryIndex + 9);
            if (cursorIndex2 != -1) {
                UiManager.drawCounter(graphics, 15, (cursorIndex2 % 21) + 15);

                if (cursorIndex2 < gridCoords[categoryIndex].length && overlaySprite != null) {
                    // Buying shows the unit price and selling a quarter of the requirement; the
                    // other modes show 0.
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
                        if (levelIndex == 8) {
                            UiManager.drawLabel(graphics, overlaySprite.getName(), 15, 40, 20, 62203, -1, 0);
                        }
                    }
                }
            }
            // 21 slots per page
            pageCount = gridCoords[categoryIndex].length % 21 == 0 ? gridCoords[categoryIndex].length / 21
                    : (gridCoords[categoryIndex].length / 21) + 1;
            // Pages round up, so 43 items give 3.
            if (pageCount > 1) {
                ButtonArea.drawScrollBar(graphics, 15, 43, pageIndex, pageCount);
            }
            for (int i = pageIndex * 21; i < gridCoords[categoryIndex].length && i < (pageIndex + 1) * 21; i++) {
                short tile;
                Item sprite = null;
                // In buy mode the icons come from the stat tables. In the other modes they come
                // from the real items, with colour, count and worn mark.
                if (action == 0) {
                    tile = categoryIndex == 0 ? GameData.secondRecordStats[gridCoords[categoryIndex][i]][0]
                            : GameData.skillStats[gridCoords[categoryIndex][i]][0];
                } else {
                    tile = -1;
                    if (action == 3) {
                        sprite = ((Item) (categoryIndex == 0 ? MainMenu.stackedItems
                                .get(new StringBuffer().append("").append(gridCoords[categoryIndex][i]).toString())
                                : MainMenu.itemsById
                                .get(new StringBuffer().append("").append(gridCoords[categoryIndex][i]).toString())));
                    } else if (action == 1 || action == 2) {
                        sprite = ((Item) (categoryIndex == 0 ? CGame.players[0].inventory
                                .get(new StringBuffer().append("").append(gridCoords[categoryIndex][i]).toString())
                                : CGame.players[0].equipment
                                .get(new StringBuffer().append("").append(gridCoords[categoryIndex][i]).toString())));
                    }
                }
                if (sprite != null) {
                    tile = sprite.getQuality();
                    int j = (i % 21) + 15;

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
                    if (sprite.properties[12] != 0 || sprite.properties[13] == 1) {
                        short[] rect = UiManager.getRect(15, j);
                        graphics.fillRect(rect[0] - UiManager.scrollX + 3, rect[1] - UiManager.scrollY + 3,
                                rect[2] - 6, rect[3] - 6);
                    }
                    ButtonArea.drawIcon(graphics, 15, j, tile);
                    if (categoryIndex == 0) {
                        ButtonArea.drawCellText(graphics,
                                (new StringBuffer().append(sprite.properties[2]).append("")).toString(), 15,
                                j, 0);
                    }
                    if (sprite.properties[6] == 1) {
                        short[] rect = UiManager.getRect(15, j);
                        graphics.drawImage(CGame.equippedMark,
                                rect[0] + rect[2] - UiManager.scrollX,
                                rect[1] + rect[3] - UiManager.scrollY, 40);
                    }
                } else {
                    ButtonArea.drawIcon(graphics, 15, (i % 21) + 15, tile);
                }
            }

            // The description colour follows properties[12] and properties[13], as the cell
            // colours do; equipment gets its name first.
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

            if (hasSelection == 0) {
                ButtonArea.drawCursor(graphics, 15, categoryIndex + 9);
            } else if (hasSelection == 1) {
                ButtonArea.drawCursor(graphics, 15, (cursorIndex2 % 21) + 15);
            }

            if (action == 0) {
                graphics.drawImage(MainMenu.buyImage, 67, 75, 0);
            } else if (action == 1) {
                graphics.drawImage(MainMenu.Image_sell, 67, 75, 0);
            } else if (action == 2) {
                graphics.drawImage(MainMenu.saveImage, 67, 75, 0);
            } else if (action == 3) {
                graphics.drawImage(MainMenu.pickImage, 67, 75, 0);
            }
        }

        switch (hasSelection) {
            case 2: {
                // Equipment gets a yes/no box. Consumables get a quantity box with the total,
                // count times unit amount, so 3 at 240 shows 720.
                if (categoryIndex != 0) {
                    paintPage(graphics, 28);
                    UiManager.drawLabel(graphics,
                            new StringBuffer().append("Are you sure?")
                            .append(actionLabels[action])
                            .append("this item?").toString(), 28, 4, 17, 62203,
                            -1, 0);
                } else {
                    int unitAmount = action == 0 ? (overlaySprite.getLevelRequirement() * cooldown / 100)
                            : (action == 1 ? overlaySprite.getLevelRequirement() >> 2
                            : overlaySprite.getLevelRequirement());
                    paintPage(graphics, 16);
                    UiManager.drawLabel(graphics, actionLabels[action], 16, 4, 17, 62203, -1, 0);
                    UiManager.drawLabel(graphics, overlaySprite.getName(), 16, 5, 17, 62203, -1, 0);
                    UiManager.drawLabel(graphics,
                            new StringBuffer().append("").append(frameSpeed).toString(), 16, 6, 17,
                            62203, -1, 0);
                    UiManager.drawLabel(graphics,
                            new StringBuffer().append("").append(frameSpeed * unitAmount).toString(), 16, 7, 17,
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
        // Deposit and withdraw use tooltip layout 24, while buy and sell use layout 23. Element 2
        // or 3 chooses the text.
        if (action == 3 || action == 2) {
            paintTooltip(graphics, 24, (action == 2) ? 2 : 3, 15, 42);
        } else {
            paintTooltip(graphics, 23, (action == 0) ? 2 : 3, 15, 42);
        }
    }


    /**
     * Per-frame handler for the reward screen. The dialogStage field holds its step.
     */
    private static void updateTransaction() {
        switch (dialogStage) {
            case 1: {
                // Confirm is accepted only after all lines have been shown.
                if (animating && KeyInput.matchesPressed(327680)) {
                    CGame.scene.step = 0;
                    CGame.setState((byte) 4);
                }
                break;
            }
            case 4: {
                // Reward choice: gold or item
                if (KeyInput.matchesPressed(4) || KeyInput.matchesPressed(8)) {
                    blinkFrame = (byte) (++blinkFrame % 2);
                } else if (KeyInput.matchesPressed(327680)) {
                    if (blinkFrame == 0) {
                        messageText = new StringBuffer().append("You have received").append(goldReward)
                                .append("Gold").toString();
                        CGame.players[0].addGold(goldReward);
                        showMessage = true;
                    } else if (cursorY != -1) {
                        cachedIcon = Item.create((short) 0, cursorY, null);
                        CGame.players[0].addToStorage(cachedIcon, true, null);
                    } else if (rectW != -1) {
                        cachedIcon = Item.create((short) 1, rectW, new int[]{0, 0, 0});
                        CGame.players[0].addEquipment(cachedIcon, false, null);
                    }
                    dialogStage = 5;
                }
                break;
            }
            case 5: {
                // A gold message closes on any new key and returns to the earlier state. Otherwise
                // confirm does the same.
                if (showMessage && ButtonArea.textDone) {
                    if (KeyInput.hasNewPress()) {
                        showMessage = false;
                        ButtonArea.reset();
                        messageText = "";
                        CGame.scene.step = 0;
                        CGame.setState(CGame.lastState);
                    }
                    break;
                }
                if (KeyInput.matchesPressed(327680)) {
                    CGame.scene.step = 0;
                    CGame.setState(CGame.lastState);
                }
                break;
            }
        }
    }

    /**
     * Draws frame 23 with layout 24 in mode 1 and layout 23 otherwise, plus its message.
     */
    private static void renderHeader(Graphics graphics) {
        paintPage(graphics, mode == 1 ? 24 : 23);
        UiManager.drawCounter(graphics, mode == 1 ? 24 : 23, hotkeyIndex + 2);
        if (showMessage) {
            ButtonArea.drawMessage(graphics, messageText);
        }
    }
}
