package game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameMenu {
    private static byte stepCounter;
    private static boolean messageShown;
    public static byte saveMode;
    private static Panel panel;
    public static short selectedId;
    public static byte[] slotStates;
    private static Item[] items;
    private static String[] itemNames;
    private static Item selectedItem;
    private static Image backgroundImage;
    public static short targetId;
    private static short[] itemIds;
    public static byte subMode;
    public static short rewardId;
    private static String[] descriptions;
    private static short[] itemCounts;
    public static byte tabIndex;
    private static Item comparedItem;
    public static short rewardAmount;
    public static int money;
    private static Item equippedItem;
    private static String hintText;
    public static byte pageIndex;
    public static int totalCount;
    private static Item previewItem;
    private static short timer;
    private static short scrollX;
    private static short scrollY;
    private static byte saveScreenState;
    private static byte selectedSlot;
    private static int previousFrame;
    private static int itemCount;
    private static byte cursorRow;
    private static int listOffset;
    private static byte cursorColumn;
    private static byte rowCount;
    private static boolean confirmDelete;
    private static byte columnCount;
    private static byte pageCount;
    private static byte visibleRows;
    private static byte menuIndex;
    private static byte optionIndex;
    private static int frameTick;
    private static byte submenuIndex;
    private static byte popupType;
    private static int popupTimer;
    private static boolean popupVisible;
    private static byte blinkCounter;
    private static byte arrowFrame;
    private static byte focusArea;
    private static boolean listChanged;
    public static boolean loaded = false;
    public static int selectedIndex = -1;
    public static int selectedCategory = -1;
    public static int selectedEntry = -1;
    public static Record activeRecord = null;
    public static boolean[] entryFlags = {false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false};
    static byte entryPage = 0;
    private static short[] entryValues = {21, 22, 19, 26, 23, 27, 17, 15, 22, 30, 16, 67, 67, 19, 70, 19, 17, 31, 18, 28, 23,
            67, 29, 28, 25, 30, 31, 32};
    private static boolean dragging = false;
    private static boolean pressed = false;
    private static short pressTime = 0;
    private static boolean buyConfirm = false;
    private static boolean sellConfirm = false;
    private static boolean useConfirm = false;
    public static boolean[] toggleStates = {true, false};
    public static int toggleIndex = 0;
    public static int[] levelCounts = {5, 5, 5, 5, 5};
    public static int[] stepValues = {5, 7, 9, 11, 13, 15};
    private static byte orderIndex = 0;
    private static byte[] orderTable = {4, 5, 3, 2, 8, -1};
    private static byte orderStep = 0;
    private static String confirmText = null;
    private static boolean markerShown;
    private static boolean badgeShown;
    private static boolean tipShown;
    private static boolean hintShown;
    private static boolean alertShown;
    private static boolean newMarkShown;
    public static boolean refreshNeeded;
    public static boolean closeRequested;
    public static boolean saveRequested;
    private static GameObject trackedObject;
    private static final String[] actionLabels;
    private static int actionIndex;
    private static Item heldItem;
    private static short[][] regionTable;
    private static boolean regionChanged;
    private static boolean regionLocked;
    public static boolean showRegions;
    public static boolean showDetails;
    public static byte detailPage;
    private static boolean detailOpen;
    private static boolean detailLocked;
    private static Item detailItem;
    private static int detailIndex;
    public static Image coinImage;
    public static boolean coinShown;
    public static boolean[] optionEnabled;
    private static short[] animState;
    private static int touchStartX;
    private static int touchStartY;
    private static int touchEndX;
    private static int touchEndY;
    private static int[][] gridTable;
    private static boolean overlayOpen;
    private static boolean dialogOpen;
    private static boolean menuLocked;
    static boolean boxStoneFlag;
    private static boolean upgradeOpen;
    private static boolean exchangeOpen;
    private static boolean sellOpen;
    private static boolean repairOpen;
    static boolean boxStoneRequested;
    private static boolean resultShown;
    private static Image cursorImage;
    private static Image frameImage;
    private static byte firstChoice;
    private static byte secondChoice;
    private static byte thirdChoice;
    private static String messageText;
    private static short[] arrowPos;
    private static byte resultIndex;
    private static byte[] slotIds;
    private static Vector pendingList;
    public static Vector equipItems;
    public static Vector bagItems;
    private static byte exchangeStep;
    private static byte exchangeCount;
    private static byte exchangeIndex;
    private static byte exchangeTarget;
    public static byte materialIndex;
    public static byte materialCount;
    private static byte exchangeResult;
    private static String successMessage;
    private static String failMessage;
    private static final short[] itemPrices;
    public static int buyCount;
    public static int buyTotal;
    private static int refreshInterval;
    private static int stepSize;
    private static byte[] pickedSlots;
    private static byte pickCount;
    private static boolean pickDone;
    private static boolean pickFailed;
    private static int[] frameIds;
    public static int currentFrame;
    public static int frameStep;

    static {
        int[] anchorCoords = {80, 96, 0, 0, 80, 96, 80, 96, 80, 96, 58, 44, 58, 44, 76, 68, 58, 44, 76, 68, 76, 68, 76, 68, 58,
                44, 100, 20, 100, 20, 100, 20, 109, 55, 100, 20, 91, 50, 80, 96, 35, 86, 35, 86, 35, 86, 91, 50, 91, 50,
                91, 50, 91, 50, 109, 55, 109, 55, 100, 20, 100, 20, 100, 20, 100, 20, 100, 20};
        markerShown = false;
        badgeShown = false;
        tipShown = false;
        hintShown = false;
        alertShown = false;
        newMarkShown = false;
        refreshNeeded = false;
        closeRequested = false;
        saveRequested = false;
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
        trackedObject = null;
        actionLabels = new String[]{GameTexts.shopMenuItems[0], GameTexts.shopMenuItems[1], GameTexts.shopMenuItems[2],
                GameTexts.shopMenuItems[3]};
        actionIndex = -1;
        heldItem = null;
        regionTable = new short[6][];
        regionChanged = false;
        regionLocked = false;
        short[][] iconRects = {{26, 0, 25, 20}, {26, 43, 25, 22}, {0, 20, 25, 24}, {52, 20, 22, 24}, {97, 15, 46, 22},
                {167, 15, 46, 22}};
        showRegions = false;
        showDetails = false;
        detailPage = 0;
        detailOpen = false;
        detailLocked = false;
        detailItem = null;
        detailIndex = -1;
        coinImage = null;
        coinShown = false;
        optionEnabled = new boolean[]{false, false, false, false};
        animState = new short[2];
        touchStartX = -1;
        touchStartY = -1;
        touchEndX = -1;
        touchEndY = -1;
        gridTable = new int[5][];
        overlayOpen = false;
        dialogOpen = false;
        menuLocked = false;
        boxStoneFlag = false;
        upgradeOpen = false;
        exchangeOpen = false;
        sellOpen = false;
        repairOpen = false;
        boxStoneRequested = false;
        resultShown = false;
        cursorImage = null;
        frameImage = null;
        firstChoice = -1;
        secondChoice = -1;
        thirdChoice = -1;
        messageText = "";
        arrowPos = new short[2];
        resultIndex = -1;
        slotIds = new byte[]{8, 9, 10, 11, 12, 13, 14, 15, 16};
        byte[] modeValues = {1, 2};
        pendingList = null;
        equipItems = null;
        bagItems = null;
        exchangeStep = 0;
        exchangeCount = 0;
        exchangeIndex = 0;
        exchangeTarget = 0;
        materialIndex = 0;
        materialCount = 0;
        exchangeResult = 0;
        successMessage = "Exchanged successfully!";
        failMessage = "Not enough materials, exchange failed!";
        itemPrices = new short[]{300, 350, 400, 350, 300, 600, 300, 600, 800, 500, 500, 350, 600, 400, 600, 800, 1000, 1000};
        buyCount = 0;
        buyTotal = 0;
        refreshInterval = 8;
        new StringBuffer();
        stepSize = 3;
        pickedSlots = new byte[]{-1, -1, -1, -1, -1};
        pickCount = 0;
        pickDone = false;
        pickFailed = false;
        frameIds = new int[]{0, 1, 2, 4, 6, 5, 7, 23, 15, 18, 26, 17, 25, 28, 27, 32, 34, 29, 35, 36, 31, 33, 37};
        currentFrame = 1;
        frameStep = 5;
    }

    public FrameMenu() {
        loadFrame(1);
    }

    // Maps an item's type to its category index, -1 when it has none.
    private static int getCategory(Item item) {
        // Starts at 1 so type 1 keeps category 1 without an assignment of its own.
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
            // Type 4 is split by attributes[11]: sub-type 0 gives category 2, sub-type 1 gives
            // category 5.
            case 4:
                {
                    short subType = item.attributes[11];
                    if (subType == 0) {
                        category = 2;
                        break;
                    }
                    if (subType == 1) {
                        category = 5;
                        break;
                    }
                }
            // Type 4 with an attributes[11] sub-type other than 0 or 1 falls through to the
            // default, so it yields -1 like any unknown type.
            default:
                category = -1;
                break;
        }
        return category;
    }

    public static void resetSaveScreen() {
        selectedSlot = 0;
        saveScreenState = 0;
        SaveData.refreshSlots();
    }

    public static void closeScreen(byte mode) {
        CGame.setState(3, 200);
    }

    public static void switchFrame(int frameId) {
        int found = 0;
        for (int index = 0; index < frameIds.length; index++) {
            if (frameIds[index] == frameId) {
                found = 1;
                // previousFrame is recorded before currentFrame changes so the old frame can be
                // unloaded below.
                previousFrame = FrameMenu.currentFrame;
                FrameMenu.currentFrame = frameId;
                break;
            }
        }
        // An id missing from frameIds is still switched to, so callers are never refused; the
        // message is only a console warning.
        if (found == 0) {
            System.out.println(new StringBuffer().append("frameManager\u4e2d\u4e0d\u542b\u503c\u4e3a").append(frameId)
                    .append("\u7684Frame,\u8bf7\u68c0\u67e5!").toString());
            previousFrame = FrameMenu.currentFrame;
            FrameMenu.currentFrame = frameId;
        }
        // Unloading only when the frame changes keeps a re-entry into the same frame from freeing
        // what loadFrame is about to use; loadFrame always runs, even for the same frame.
        if (previousFrame != FrameMenu.currentFrame) {
            unloadFrame(previousFrame);
        }
        loadFrame(FrameMenu.currentFrame);
    }

    public static void handleSaveTouch(CGame game, int x, int y) {
        // A tap while a message is up is forwarded as key 5 first, then isMessageBlocking decides
        // whether the rest of the tap is ignored.
        if (messageShown) {
            game.keyPressed(5);
        }
        if (!isMessageBlocking()) {
            // While the delete confirmation is open only its two buttons respond, so a tap cannot
            // reach the slot list underneath.
            if (confirmDelete) {
                if (Ui.hitTest(28, 2, x, y)) {
                    game.keyPressed(6);
                }
                if (Ui.hitTest(28, 3, x, y)) {
                    game.keyPressed(7);
                }
            } else {
                // Taps are only handled in state 1; in state 0 the entry transition is still
                // playing and taps are dropped.
                switch (FrameMenu.saveScreenState) {
                    case 1:
                        if (Ui.hitTest(26, 5, x, y)) {
                            game.keyPressed(6);
                            break;
                        }
                        if (Ui.hitTest(26, 7, x, y)) {
                            game.keyPressed(7);
                            break;
                        }
                        if (Ui.hitTest(26, 8, x, y)) {
                            game.keyPressed(48);
                            break;
                        }
                        // A second tap on the selected slot confirms it
                        for (int slot = 0; slot < 3; slot++, slot = (byte) slot) {
                            if (Ui.hitTest(26, slot + 2, x, y)) {
                                // A tap on a slot that is not selected only moves the selection;
                                // it takes a second tap to confirm with key 5.
                                if (selectedSlot == slot) {
                                    game.keyPressed(5);
                                    break;
                                }
                                selectedSlot = (byte) slot;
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

    public static void drawSaveScreen(Graphics graphics) {
        switch (FrameMenu.saveScreenState) {
            case 0:
                // The screen stays in state 0 until the transition reports it has finished, then
                // switches to the interactive state 1.
                if (Ui.playTransition(graphics, 26, 0, 0, 0, 11)) {
                    FrameMenu.saveScreenState = 1;
                }
                break;
            case 1:
                drawLayout(graphics, 26);
                // Slot n is layout 26 element n + 2, so the cursor follows selectedSlot with that
                // offset.
                Layout.drawCursor(graphics, 26, selectedSlot + 2);
                for (int slot = 0; slot < 3; slot++) {
                    short[] rect = Layout.getRect(26, slot + 2);
                    // The text is shifted back by Layout.offsetX and offsetY and raised 5 pixels
                    // within the slot's rectangle; the selected slot gets a different colour.
                    TextRenderer.drawBoxedText(graphics, SaveData.slotNames[slot], 10, rect[0] - Layout.offsetX,
                            rect[1] - Layout.offsetY - 5, rect[2], rect[3], 17,
                            selectedSlot == slot ? 60159 : 32896, -1);
                }
                // The delete prompt and its confirmation box are drawn only when saveMode is 0.
                if (FrameMenu.saveMode == 0) {
                    Layout.drawText(graphics, "Click to delete the save file", 26, 8, 17, 16711680, -1);
                    if (confirmDelete) {
                        drawLayout(graphics, 28);
                        Layout.drawWrappedText(graphics, confirmText, 28, 4, 17, 62203, -1, 0);
                    }
                }
                // The message is drawn last so it sits on top of the slot list and the delete box.
                if (messageShown) {
                    Ui.drawMessage(graphics, messageText);
                }
                break;
            default:
                break;
        }
    }

    public static void drawLayout(Graphics graphics, int layoutId) {
        // Layout.reset runs before every element is drawn, so drawing state from an earlier layout
        // does not carry over.
        Layout.reset();
        // The tip image is loaded lazily the first time a layout is drawn in game state 17, and is
        // then kept.
        if (CGame.state == 17 && CGame.tipImage == null) {
            CGame.tipImage = ResourceLoader.loadImage("uitishi");
        }
        int length = Layout.elements[layoutId].length;
        for (int element = 0; element < length; element++) {
            // In frame 1, element 15 gets the first actor's animation drawn at its bottom-right,
            // 33 pixels in from the right edge and 5 below the bottom; the element itself is still
            // drawn afterwards.
            if (1 == currentFrame && element == 15) {
                short[] bounds = Layout.getBounds(1, 15);
                Animation animation = CGame.actors[0].getAnimation();
                short frame = animState[0];
                int x = bounds[0] + bounds[2] - 33;
                short top = bounds[1];
                animation.draw(graphics, 32, frame, x, bounds[3] + top + 5, true, CGame.actors[0].flip, false);
                // The update runs after drawing, so the next call shows the advanced frame held in
                // animState.
                CGame.actors[0].getAnimation().update((short) 32, animState);
            } else if (2 == currentFrame && element == 2) {
                // In frame 2 the actor is drawn in element 2 only when no popup of types 1 to 4,
                // overlay or dialog is open, the layout is not 27 and the game state is 17.
                if (popupType != 2 && popupType != 1 && popupType != 4 && popupType != 3 && !overlayOpen && !dialogOpen
                        && layoutId != 27 && CGame.state == 17) {
                    short[] bounds = Layout.getBounds(2, 2);
                    Animation animation = CGame.actors[0].getAnimation();
                    short frame = animState[0];
                    int x = bounds[0] + bounds[2] - 33;
                    short top = bounds[1];
                    animation.draw(graphics, 32, frame, x, bounds[3] + top + 5, true, CGame.actors[0].flip, false);
                    Layout.drawElement(graphics, 2, 3);
                    CGame.actors[0].getAnimation().update((short) 0, animState);
                }
            } else if (2 == currentFrame && element == 3 && layoutId != 28 && layoutId != 3) {
                continue;
            }
            // In frame 6, element 11 is hidden while the world's focused object is the tracked
            // object.
            if (6 != currentFrame || element != 11 || CGame.world.focusedObject != trackedObject) {
                Layout.drawElement(graphics, layoutId, element);
            }
        }
    }

    public static void drawLayoutAt(Graphics graphics, int layoutId, int dx, int dy) {
        Layout.reset();
        for (int element = 0; element < Layout.elements[layoutId].length; element++) {
            Layout.drawElementAt(graphics, layoutId, element, dx, dy);
        }
    }

    private static void drawLayoutText(Graphics graphics, int layoutId, int elementId, int offsetX, int offsetY) {
        // The text box is always placed relative to layout 15 element 42, at 13 and 9 pixels in,
        // whatever layoutId is given; offsetX and offsetY are not used.
        short[] rect = Layout.getRect(15, 42);
        Layout.currentText = Layout.getText(layoutId, elementId);
        // The text box is moved and given new text only when the element has a text index;
        // otherwise the previous contents are drawn again.
        if (Layout.findTextIndex(layoutId, elementId) >= 0) {
            Layout.textBox.setX(rect[0] + 13);
            Layout.textBox.setY(rect[1] + 9);
            Layout.textBox.setText(Layout.currentText);
            TextConfig.active = Layout.textConfig;
        }
        Layout.drawTextBox(graphics);
    }

    // Draws each value with an up or down arrow depending on the sign of its change.
    private static void drawStatChanges(Graphics graphics, int[] values) {
        int elementId = 30;
        // values is read in groups: entry i is the value shown and entry i + 5 holds its change,
        // positive for an up arrow (2), negative for a down arrow (1), zero for none. For example,
        // with 15 values there are 5 stats, and value 0 pairs with value 5.
        int count = values.length / 3;
        for (int index = 0; index < count; index++) {
            int arrow = values[index + 5] > 0 ? 2 : values[index + 5] < 0 ? 1 : 0;
            Ui.drawStatValue(graphics, values[index], 1, elementId, true, arrow);
            // Each stat moves to the next element, starting from element 30.
            elementId++;
        }
    }

    // Returns true while a message is shown; a confirm or cancel key closes it.
    private static boolean isMessageBlocking() {
        boolean blocking = false;
        // Blocking only starts once Ui.messageReady is set, so input during the message's opening
        // is let through.
        if (messageShown && Ui.messageReady) {
            // Either key mask closes the message and clears its text; the call still returns true
            // for this frame, so the closing press does nothing else.
            if (Keys.isPressed(131072) || Keys.isPressed(327680)) {
                messageShown = false;
                Ui.closeMessage();
                messageText = "";
            }
            blocking = true;
        }
        return blocking;
    }
}
