/*
 * Runs the game's front end: the main menu, the sound settings, help and about pages, a two-image
 * gallery, a quit step and the scrolling story intro, plus panel-drawing and item-table helpers.
 * All state is static. screenState picks the branch that update(), render() and handlePointer()
 * take. selectedIndex is the cursor on whichever screen is showing, and savedIndex keeps the menu
 * row to return to. loadMainMenu() must run before render() draws state 0, since it builds the
 * player sprite that drawPlayer paints; releaseResources() drops that sprite and the menu strips
 * again.
 */
package game;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenu {
    public static Image Image_sell;
    public static Image saveImage;
    public static Image pickImage;
    private static Image aboutImage;
    private static Image settingsImage;
    private static Image helpImage;
    private static Image backImage;
    private static Image yesImage;
    private static Image yesFocusImage;
    private static Image noImage;
    private static Image noFocusImage;
    /**
     * Picks the branch in update, render and handlePointer: 0 main menu, 1 and 2 the save-slot
     * screens run by FrameMenu, 3 sound settings, 4 help, 5 about, 6 quit, -8 the gallery.
     */
    public static byte screenState = 0;
    /**
     * Built once from resources[0] and kept across loads until releaseResources clears it.
     */
    private static ListItem player;
    public static Image hpImage;
    public static int[] countdown;
    private static Animator[] resources;
    private static Image[] menuIcons;
    /**
     * Shared cursor: the menu row in state 0, the sound choice in state 3 (0 on, 1 off) and the
     * page number in states 4 and 5.
     */
    private static int selectedIndex;
    public static Image mpImage;
    private static Image[] menuIconsSelected;
    /**
     * Menu row that opened the current sub-screen; going back copies it into selectedIndex so the
     * cursor returns to that row.
     */
    private static int savedIndex;
    public static Image expImage;
    /**
     * Set true by drawPanel once the panel has opened to half the box height; nothing here sets it
     * back to false.
     */
    public static boolean scrollDone = false;
    /**
     * 0 while drawIntro scrolls the story, 1 once it has ended or been skipped.
     */
    private static byte introPhase;
    private static int wonderIndex;
    public static Image levelNumImage;
    public static Image numberImage;
    /**
     * 1 while the full-screen fade-in runs, -1 after alpha has dropped below 0.
     */
    private static byte introFade;
    public static Image petImage1;
    /**
     * Decremented on each gallery frame; once it goes below zero it is reset to 170 minus the
     * height of the shown image.
     */
    private static int wonderY;
    public static Image petImage2;
    private static int wonderPhase = 0;
    public static Image petNameImage1;
    private static int wonderTick;
    public static Image petNameImage2;
    public static Image moveImage;
    private static int introTick = 0;
    public static Image upImage;
    private static int introEndTick;
    public static Image downImage;
    public static Image leftImage;
    public static Image rightImage;
    public static Image skillImage;
    public static Image skillSelectedImage;
    public static Image attackImage;
    public static Image attackSelectedImage;
    public static Image gemImage;
    public static Image gemSelectedImage;
    public static Image gemImage3;
    public static Image shopImage;
    public static Image gifImage;
    public static Image suitImage;
    public static Image scrollbarImage;
    public static Image buyImage;
    /**
     * Eight menu rows in selection order. A null or empty entry would be skipped both by
     * moveSelection and by the strip slicing in loadMainMenu, so each row index stays lined up
     * with its label band.
     */
    private static String[] menuItems = new String[]{
            "\u5f00\u59cb\u6e38\u620f",
            "\u7ee7\u7eed\u6e38\u620f",
            "QQ\u6e38\u620f\u4e2d\u5fc3",
            "QQ\u793e\u533a",
            "\u8bbe\u7f6e",
            "\u5173\u4e8e",
            "\u5e2e\u52a9",
            "\u9000\u51fa"
    };
    private static Image[] wonderImages = new Image[2];
    public static boolean paused = false;
    private static boolean qqDialogOpen = false;
    /**
     * Height in pixels of one label band in the mmchar strip images.
     */
    private static int rowHeight = 21;
    public static boolean introDone = false;
    private static final String[] soundMenuItems = new String[]{"\u58f0\u97f3\u5f00\u542f", "\u58f0\u97f3\u5173\u95ed"};
    private static int pageCount = 0;
    /**
     * Half-height of the opening panel in drawPanel; it starts at 8 and grows by 8 per call until
     * it reaches half the box height.
     */
    public static int scrollWidth = 8;
    /**
     * ARGB fill colour of the panel; the top byte is its alpha.
     */
    private static int scrollColor = 0xAF0D002C;
    /**
     * Slot offset used by drawSelector; setting it to scrollLimit restarts the selector's slide.
     */
    public static byte selectedOption = 0;
    public static byte scrollLimit = 100;
    /**
     * Each entry lists boxes as {-1, x, y, width, height}, read by index 1 to 4; box 0 is the
     * panel and box 1 the selector area. Entry 3 holds only a panel box.
     */
    private static int[][][] layoutA = new int[][][]{{{-1, 14, 138, 370, 75}, {-1, 2, 160, 103, 16}}, {{-1, 14, 138, 370, 75}, {-1, 283, 158, 103, 16}}, {{-1, 0, 182, 400, 58}, {-1, 0, 166, 16, 16}}, {{-1, 14, 56, 380, 78}}};
    /**
     * Same ids as layoutA, but drawPanelByType reads it and its panel boxes differ in x and width.
     */
    private static int[][][] layoutB = new int[][][]{{{-1, 8, 138, 384, 75}, {-1, 2, 160, 103, 16}}, {{-1, 8, 138, 384, 75}, {-1, 283, 158, 103, 16}}, {{-1, 0, 182, 400, 58}, {-1, 0, 166, 16, 16}}, {{-1, 8, 56, 384, 78}}};
    /**
     * Alpha of the full-screen black overlay in the intro fade-in, lowered by 5 per frame.
     */
    private static short alpha = 255;
    /**
     * Alpha of the black overlay over the story image; fadeStep 4 lowers it so the image fades in,
     * and -4 raises it so the image fades out.
     */
    private static short fadeAlpha = 255;
    private static byte fadeStep = 0;
    /**
     * Items keyed by the string form of their key; stackItem merges equal items by adding to
     * properties[2].
     */
    public static Hashtable stackedItems = new Hashtable();
    public static Hashtable itemsById = new Hashtable();

    /**
     * Returns the next non-empty index when key 10 is pressed, the previous one when key 5 is
     * pressed, and index unchanged otherwise. Forward movement wraps: with 8 rows, 7 goes to 0.
     * The forward skip loop ends only if the array holds at least one non-empty entry.
     */
    private static int moveSelection(final String[] items, int index) {
        if (KeyInput.matchesPressed(10)) {
            int i = (index + 1) % items.length;
            while (items[i] == null || items[i].equals("")) {
                i++;
                i %= items.length;
            }
            return i;
        }
        if (KeyInput.matchesPressed(5)) {
            // Stepping back from 0 wraps to the last index, e.g. 0 to 7. Both arrays this method
            // gets here are fully filled, so the skip loop below does not run for them.
            int i = index - 1;
            if (i < 0) {
                i = items.length - 1;
            }
            while (items[i] == null || items[i].equals("")) {
                i--;
                if (i > items.length - 1) {
                    i = 0;
                }
            }
            return i;
        }
        return index;
    }

    /**
     * Restarts the title music, builds the menu sprite on first use, loads every UI image other
     * screens read from the public fields, and slices the two label strips into one image per menu
     * row.
     */
    public static void loadMainMenu() {
        Music.stopAll();
        if (CGame.soundOn) {
            Music.playBgm("story.mid", -1);
        }

        countdown = new int[1];
        countdown[0] = 52;
        new AnimationLoader().start();
        // The resource array is created once and kept, even after releaseResources.
        if (resources == null) {
            resources = new Animator[100];
        }

        // The sprite is rebuilt only when player is null, that is on the first load or after
        // releaseResources; loading res.bin with id 0 fills resources[0] for it.
        if (player == null) {
            ResourceLoader2.loadResources("/bin/res.bin", new int[]{0}, resources, CGame.spriteTextures);
            player = new ListItem(resources[0]);
        }
        // Position, index and flag are reset on every load, so coming back to the menu restarts
        // the sprite at 200,120.
        player.setX(200);
        player.setY(120);
        player.setIndex(0);
        player.setFlag(8);
        ResourceLoader2.sharedTextures = CGame.spriteTextures;
        selectedIndex = 0;
        GameSaveStore.useCurrentSlot = true;
        hpImage = Geometry.loadImage("hp1");
        mpImage = Geometry.loadImage("mp1");
        expImage = Geometry.loadImage("exp1");
        levelNumImage = Geometry.loadImage("levelNum1");
        numberImage = Geometry.loadImage("UI_shuzi1");
        petImage1 = Geometry.loadImage("pet1");
        petImage2 = Geometry.loadImage("pet2");
        petNameImage1 = Geometry.loadImage("petname1");
        petNameImage2 = Geometry.loadImage("petname2");
        shopImage = Geometry.loadImage("shop");
        gifImage = Geometry.loadImage("gif");
        suitImage = Geometry.loadImage("suit1");
        aboutImage = Geometry.loadImage("about");
        settingsImage = Geometry.loadImage("set");
        helpImage = Geometry.loadImage("help");
        backImage = Geometry.loadImage("back");
        yesImage = Geometry.loadImage("shi");
        yesFocusImage = Geometry.loadImage("shi1");
        noImage = Geometry.loadImage("fou");
        noFocusImage = Geometry.loadImage("fou1");
        Geometry.loadImage("petlev");
        scrollbarImage = Geometry.loadImage("scrollbar");
        moveImage = Geometry.loadImage("move");
        upImage = Geometry.loadImage("up");
        downImage = Geometry.loadImage("down");
        leftImage = Geometry.loadImage("left");
        rightImage = Geometry.loadImage("right");
        skillImage = Geometry.loadImage("jineng");
        skillSelectedImage = Geometry.loadImage("jineng1");
        attackImage = Geometry.loadImage("att");
        attackSelectedImage = Geometry.loadImage("att1");
        gemImage = Geometry.loadImage("zuanshi");
        gemSelectedImage = Geometry.loadImage("zuanshi1");
        gemImage3 = Geometry.loadImage("zuanshi3");
        buyImage = Geometry.loadImage("buy");
        Image_sell = Geometry.loadImage("sell");
        saveImage = Geometry.loadImage("save");
        pickImage = Geometry.loadImage("pick");
        Image[] dashboardTabImages = new Image[4];
        dashboardTabImages[0] = Geometry.loadImage("f1");
        dashboardTabImages[1] = Geometry.loadImage("f2");
        dashboardTabImages[2] = Geometry.loadImage("f3");
        dashboardTabImages[3] = Geometry.loadImage("f4");
        Geometry.loadImage("mainMenuSelector");
        CGame.gameVars[44] = 0;

        Image menuImage1 = Geometry.loadImage("mmchar1");
        menuIcons = new Image[menuItems.length];
        int j = 0;
        // Band j of the strip, 21 px high at y = 21*j, goes to the j-th non-empty row. With all
        // eight rows filled, row i gets the band at y = 21*i, so row 3 gets the band at y 63.
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] != null && !menuItems[i].equals("")) {
                menuIcons[i] = Image.createImage(menuImage1, 0, rowHeight * j, menuImage1.getWidth(), rowHeight, 0);
                j++;
            }
        }

        // Same slicing for the highlighted strip, so both arrays share row indices.
        Image menuImage2 = Geometry.loadImage("mmchar2");
        menuIconsSelected = new Image[menuItems.length];
        j = 0;
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] != null && !menuItems[i].equals("")) {
                menuIconsSelected[i] = Image.createImage(menuImage2, 0, rowHeight * j, menuImage2.getWidth(), rowHeight, 0);
                j++;
            }
        }
    }

    /**
     * Turns a tap into the key code each screen already handles, by calling game.keyPressed, so
     * update() treats taps and keys alike. Each short array is a hit box tested by
     * Geometry.contains.
     */
    public static void handlePointer(final CGame game, int x, int y) {
        switch (screenState) {
            case -8:
            case 4:
            case 5:
                if (screenState == -3) {
                    if (Geometry.contains(x, y, new short[]{79, 243, 108, 265})) {
                        game.keyPressed(3);
                    } else if (Geometry.contains(x, y, new short[]{129, 243, 161, 265})) {
                        game.keyPressed(4);
                    }
                } else if (Geometry.contains(x, y, new short[]{174, 185, 204, 215})) {
                    game.keyPressed(3);
                } else if (Geometry.contains(x, y, new short[]{196, 185, 226, 215})) {
                    game.keyPressed(4);
                }
                // On help and about this corner is where render draws the back image at 0,0.
                if (Geometry.contains(x, y, new short[]{0, 0, 48, 42})) {
                    game.keyPressed(7);
                } else if (Geometry.contains(x, y, new short[]{0, 210, 60, 240})) {
                    game.keyPressed(6);
                }
                break;
            case 0:
                // Cells 2 to 7 of frame 40 map to rows 0 to 5. The first tap on a row selects it,
                // and a second tap on the selected row sends key 6.
                for (int i = 0; i < 6; i++) {
                    if (Popup.isPressed(40, 2 + i, x, y)) {
                        if (selectedIndex != i) {
                            selectedIndex = i;
                        } else {
                            game.keyPressed(6);
                        }
                    }
                }
                // Cells 8 and 9 start the shop and rank threads straight away, without moving the
                // cursor.
                if (Popup.isPressed(40, 8, x, y)) {
                    new ShopThread().start();
                }
                if (Popup.isPressed(40, 9, x, y)) {
                    new RankThread().start();
                }
                // While introDone is false, every tap also sends key 5, along with any cell hit
                // above.
                if (!introDone) {
                    game.keyPressed(5);
                }
                break;
            case 1:
            case 2:
                FrameMenu.handlePointer(game, x, y);
                break;
            case 3:
                // These boxes surround the yes and no images drawn at 115,118 and 260,118. A tap
                // sets the sound flag and starts or stops the music at once, without moving
                // selectedIndex.
                if (Geometry.contains(x, y, new short[]{87, 94, 190, 172})) {
                    CGame.soundOn = true;
                    Music.playBgm("story.mid", -1);
                } else if (Geometry.contains(x, y, new short[]{218, 91, 337, 172})) {
                    CGame.soundOn = false;
                    Music.stopAll();
                }
                if (Geometry.contains(x, y, new short[]{0, 0, 48, 42})) {
                    game.keyPressed(7);
                }
                break;
            case 6:
                // The bottom-left and bottom-right corners send keys 6 and 7 for the quit screen's
                // two soft keys.
                if (Geometry.contains(x, y, new short[]{0, 210, 30, 240})) {
                    game.keyPressed(6);
                } else if (Geometry.contains(x, y, new short[]{370, 210, 400, 240})) {
                    game.keyPressed(7);
                }
                break;
        }
    }

    /**
     * Wraps text to 380 pixels and counts pages of 6 lines. The first wrapped line is left out of
     * the count, and a part page counts as one: 14 lines leave 13 to page, 3 pages; 13 lines leave
     * 12, 2 pages; exactly 7 lines, 1 page.
     */
    private static void loadTextPages(final String text) {
        CGame.textLines = null;
        CGame.textLines = Geometry.wrapText(text, FontPalette.smallFont, 380);
        if (CGame.textLines.length - 1 == 6) {
            pageCount = (CGame.textLines.length - 1) / 6;
        } else {
            pageCount = (CGame.textLines.length - 1 + 5) / 6;
        }
        // Paging restarts at page 0; update in states 4 and 5 keeps selectedIndex below pageCount.
        selectedIndex = 0;
    }

    /**
     * Draws one frame for the current screenState. While the recommendation prompt is open, that
     * prompt replaces every screen.
     */
    public static void render(final Graphics graphics) {
        if (qqDialogOpen) {
            CGame.fillBackground(graphics, 0);
            TextRenderer.drawText(graphics, "\u8bbf\u95eeQQ\u6e38\u620f\u4e2d\u5fc3?", 200, 142, 33, 0xFFFFFF);
            TextRenderer.drawText(graphics, "\u786e\u5b9a", 2, 235, 36, 0xFFFFFF);
            TextRenderer.drawText(graphics, "\u8fd4\u56de", 398, 235, 40, 0xFFFFFF);
        } else {
            switch (screenState) {
                case -8:
                    CGame.fillBackground(graphics, 0);
                    graphics.drawImage(wonderImages[wonderIndex], 200, 1, 17);
                    CGame.drawSoftKeys(graphics, "\u4e0b\u8f7d", "\u8fd4\u56de", 0x3ACFF, -1);
                    // wonderTick and wonderY advance here, so they count gallery frames drawn
                    // rather than update calls.
                    wonderTick++;
                    --wonderY;
                    if (-wonderY > 0) {
                        wonderY = 200 - wonderImages[wonderIndex].getHeight() - 30;
                    }
                    Geometry.drawOutlinedText(graphics, "<<", 189, 200, 40, 0x808080, 0xFFFFFF);
                    Geometry.drawOutlinedText(graphics, String.valueOf(wonderIndex + 1), 200, 200, 33, 0x808080, 0xFFFFFF);
                    Geometry.drawOutlinedText(graphics, ">>", 211, 200, 36, 0x808080, 0xFFFFFF);
                    break;
                case 0:
                    drawPlayer(graphics);
                    // The menu frame is painted only once the sprite's actionId is 1. The texture
                    // set is switched to Cursor's for frame 40, and drawPlayer switches it back on
                    // the next frame.
                    if (player.actionId == 1) {
                        ResourceLoader2.sharedTextures = Cursor.textures;
                        FrameMenu.paintPage(graphics, 40);
                        Cursor.drawCounter(graphics, 40, selectedIndex + 2);
                    }
                    break;
                case 1:
                case 2:
                    CGame.fillBackground(graphics, 0);
                    drawPlayer(graphics);
                    FrameMenu.paint(graphics);
                    break;
                case 3:
                    CGame.fillBackground(graphics, 0);
                    graphics.drawImage(settingsImage, 0, 0, 0);
                    graphics.drawImage(yesImage, 115, 118, 0);
                    graphics.drawImage(noImage, 260, 118, 0);
                    // The focus mark follows CGame.soundOn, not selectedIndex, so it moves only
                    // after a choice is confirmed.
                    if (CGame.soundOn) {
                        graphics.drawImage(yesFocusImage, 113, 116, 0);
                    } else {
                        graphics.drawImage(noFocusImage, 256, 115, 0);
                    }
                    graphics.drawImage(backImage, 0, 0, 20);
                    break;
                case 4:
                case 5:
                    CGame.fillBackground(graphics, 0);
                    if (screenState == 4) {
                        graphics.drawImage(helpImage, 0, 0, 0);
                    } else {
                        graphics.drawImage(aboutImage, 0, 0, 0);
                    }

                    graphics.drawImage(backImage, 0, 0, 20);
                    break;
                case 6:
                    CGame.fillBackground(graphics, 0);
                    Geometry.drawOutlinedText(graphics, "Are you sure you want to quit the game?", 200, 120, 33, 0x3ACFF, -1);
                    CGame.drawSoftKeys(graphics, "Ok", "Back", 0x3ACFF, -1);
                    break;
            }
        }
    }

    /**
     * Draws panel box 0 of the layoutB entry picked by layoutId; only the four ids below select an
     * entry.
     */
    public static final void drawPanelByType(final Graphics graphics, final int layoutId) {
        int[][] panelLayout = null;
        switch (layoutId) {
            case 327680:
                panelLayout = layoutB[0];
                break;
            case 327681:
                panelLayout = layoutB[1];
                break;
            case 327682:
                panelLayout = layoutB[2];
                break;
            case 327683:
                panelLayout = layoutB[3];
                break;
        }
        drawPanel(graphics, panelLayout[0]);
    }

    /**
     * Each call draws one frame of a panel that opens over several frames. With box height 75 the
     * target is 37: scrollWidth goes 8, 16, 24, 32, then 40 on one frame, and is clamped to 37 on
     * the next, which also sets scrollDone.
     */
    public static final void drawPanel(final Graphics graphics, final int[] box) {
        if (scrollWidth < box[4] >> 1) {
            scrollWidth += 8;
        } else {
            scrollWidth = box[4] >> 1;
            scrollDone = true;
        }
        int left = box[1] - 4;
        // The bottom edge, top + height/2 - 5 + scrollWidth, always sits at y + 2*(height/2) + 23,
        // so only the top edge moves. For box 8,138,384,75 the bottom stays at 235 while the top
        // rises from 195 to 166.
        int top = box[2] + box[4] / 2 - scrollWidth + 28;
        int width = box[3] + 8;
        final int panelHeight = box[4] / 2 - 5;
        Geometry.fillTranslucentRect(graphics, left - 0, top, width, panelHeight + scrollWidth, scrollColor);
        // Transform 2 is Sprite.TRANS_MIRROR, so the right corners are mirrored copies of the left
        // ones. The right pieces are placed from box x plus 400, not from the box width.
        graphics.drawRegion(CGame.frameImage, 0, 0, 30, 27, 0, box[1] - 8 - 0, box[2] + box[4] / 2 - scrollWidth + 28 - 0, 0);
        graphics.drawRegion(CGame.frameImage, 0, 0, 30, 27, 2, box[1] - 8 + 400 - 30 - 0, box[2] + box[4] / 2 - scrollWidth - 4 + 32, 0);
        graphics.drawRegion(CGame.frameImage, 29, 0, 31, 21, 0, box[1] - 9 - 0, box[2] + box[4] / 2 + scrollWidth + 6, 0);
        graphics.drawRegion(CGame.frameImage, 29, 0, 31, 21, 2, box[1] - 8 + 400 - 30 - 0, box[2] + box[4] / 2 + scrollWidth + 6, 0);
        // Eleven 37 px segments, starting 18 px right of box x, make up the top edge.
        int sideSegments = 11;
        for (int i = 0; i < 11; i++) {
            graphics.drawRegion(CGame.frameImage, 30, 20, 37, 3, 0, i * 37 + (box[1] - 8 + 26), box[2] + box[4] / 2 - scrollWidth - 5 + 32, 0);
        }

        // The side columns are 2 segments of 15 px when there are no choices or two choices, and 4
        // for three choices. Any other choice count keeps 11.
        if (CGame.choices != null) {
            switch (CGame.choices.length) {
                case 2:
                    sideSegments = 2;
                    break;
                case 3:
                    sideSegments = 4;
                    break;
            }
        } else {
            sideSegments = 2;
        }

        int i;
        for (i = 0; i < sideSegments; i++) {
            graphics.drawRegion(CGame.frameImage, 60, 0, 6, 15, 0, box[1] - 7, i * 15 + (box[2] + box[4] / 2 - scrollWidth - 4 + 59), 0);
        }

        for (i = 0; i < sideSegments; i++) {
            graphics.drawRegion(CGame.frameImage, 60, 0, 6, 15, 2, box[1] - 8 + 400 - 7, i * 15 + (box[2] + box[4] / 2 - scrollWidth - 4 + 59), 0);
        }

        // The bottom edge has seven pieces placed leftward from the right side every 31 px, then
        // two from the left. The centre ornament is drawn twice, the second copy mirrored, at x+82
        // and x+120.
        for (i = 0; i < 7; i++) {
            graphics.drawRegion(CGame.frameImage, 65, 0, 32, 9, 0, box[1] - 8 + 400 - 61 - i * 31, box[2] + box[4] / 2 + scrollWidth + 17, 0);
        }

        for (i = 0; i < 2; i++) {
            graphics.drawRegion(CGame.frameImage, 65, 0, 32, 9, 0, i * 31 + (box[1] + 20), box[2] + box[4] / 2 + scrollWidth + 17, 0);
        }

        graphics.drawRegion(CGame.frameImage, 65, 10, 38, 10, 0, box[1] + 82, box[2] + box[4] / 2 + scrollWidth + 16, 0);
        graphics.drawRegion(CGame.frameImage, 65, 10, 38, 10, 2, box[1] + 120, box[2] + box[4] / 2 + scrollWidth + 16, 0);
    }

    /**
     * An item whose key equals a stored one replaces it; the method always returns true.
     */
    public static boolean storeItem(final Item item) {
        itemsById.put(String.valueOf(item.getKey()), item);
        return true;
    }

    /**
     * Scans every stacked item; the first one Item.isSameItem matches gets amount added to its
     * properties[2] count. Otherwise the item is stored with that count. The short cast keeps only
     * 16 bits, so an amount of 40000 would be stored as -25536.
     */
    public static boolean stackItem(Item item, int amount) {
        Enumeration keys = stackedItems.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item existingItem = (Item) stackedItems.get(key);
            if (Item.isSameItem(existingItem, item)) {
                existingItem.properties[2] += amount;
                return true;
            }
        }

        item.properties[2] = (short) amount;
        stackedItems.put(String.valueOf(item.getKey()), item);
        return true;
    }

    /**
     * Maps the same four ids as drawPanelByType, but uses layoutA and returns the whole entry; any
     * other id gives null.
     */
    public static final int[][] getLayout(final int layoutId) {
        int[][] layout = null;
        switch (layoutId) {
            case 327680:
                layout = layoutA[0];
                break;
            case 327681:
                layout = layoutA[1];
                break;
            case 327682:
                layout = layoutA[2];
                break;
            case 327683:
                layout = layoutA[3];
                break;
        }
        return layout;
    }

    /**
     * Drops the sprite and both strip arrays so the next loadMainMenu rebuilds them. The resource
     * array and the loaded images are kept.
     */
    public static void releaseResources() {
        player = null;
        GameSaveStore.useCurrentSlot = false;
        menuIcons = null;
        menuIconsSelected = null;
        CGame.menuReady = false;
    }

    /**
     * Draws one intro frame. In phase 0, introTick is pre-incremented inside the call, so the
     * story text starts at y = 180 - tick and climbs 1 px per frame. Story images fade in and out
     * on a fixed tick schedule.
     */
    public static void drawIntro(final Graphics graphics) {
        CGame.fillBackground(graphics, 0);
        switch (introPhase) {
            case 0:
                introEndTick = Geometry.drawScrollingText(graphics, "4 years ago, Victor and Ella found the treasures from Atlantis. Uniting with the Four Seas Government, they developed it into the most fertile place in the world. Due to the rapid development of the four seas our heroes were able to rest at ease. 4 years later, a mysterious rumour circulated that a new continent had been found.  It floated high above the death spiral of the Four Seas hidden ominously by a dark heavy cloud.  Legend had it that it held even more treasures than Atlantis.  At the same time, many famous treasure seekers including Victor, received a strange letter.  It declared arrogantly that if someone could find the legendary isle of El-land, they would gain untold riches. The letters and rumours quickly aroused treasure hunters from their days of idleness to usher in a new era of treasure hunting!?", 180 - ++introTick, new short[]{-1, 20, 130, 360, 90}, 17, 0xFFCE78);
                // The cover is drawn upright, anchored at 200,130, and again with transform 3,
                // Sprite.TRANS_ROT180, anchored at 200,230.
                graphics.drawImage(CGame.coverImage, 200, 130, 17);
                graphics.drawRegion(CGame.coverImage, 0, 0, CGame.coverImage.getWidth(), CGame.coverImage.getHeight(), 3, 200, 230, 33);
                switch (introTick) {
                    case 5:
                        // Each story image loads with a fully black overlay; fadeStep 4 clears the
                        // overlay in 64 frames. From tick 160, 64 frames bring it back to 255,
                        // before the image is dropped at 230.
                        if (CGame.storyImage == null) {
                            fadeAlpha = 255;
                            CGame.storyImage = Geometry.loadImage("gushi1");
                            fadeStep = 4;
                        }
                        break;
                    case 160:
                        fadeStep = -4;
                        break;
                    case 230:
                        CGame.storyImage = null;
                        break;
                    case 250:
                        if (CGame.storyImage == null) {
                            fadeAlpha = 255;
                            CGame.storyImage = Geometry.loadImage("gushi2");
                            fadeStep = 4;
                        }
                        break;
                    case 400:
                        fadeStep = -4;
                        break;
                    case 460:
                        CGame.storyImage = null;
                        break;
                    case 470:
                        if (CGame.storyImage == null) {
                            fadeAlpha = 255;
                            CGame.storyImage = Geometry.loadImage("gushi3");
                            fadeStep = 4;
                        }
                        break;
                }
                if (CGame.storyImage != null) {
                    graphics.drawImage(CGame.storyImage, 200, 4, 17);
                    fadeAlpha -= fadeStep;
                    if (fadeAlpha < 0) {
                        fadeAlpha = 0;
                    }
                    if (fadeAlpha > 255) {
                        fadeAlpha = 255;
                    }
                    // Shifting the alpha into the top byte gives black at that opacity over the
                    // top 130 px, where the story image sits.
                    int overlayColor = fadeAlpha << 24;
                    Geometry.fillTranslucentRect(graphics, 0, 0, 400, 130, overlayColor);
                }
                // The phase ends 40 ticks after the value drawScrollingText returned, and the
                // full-screen fade starts.
                if (introTick - 40 >= introEndTick) {
                    introTick = 0;
                    introPhase = 1;
                    introFade = 1;
                }
                break;
            case 1:
                CGame.switchScreen(0);
                break;
        }

        switch (introFade) {
            case 1:
                // alpha runs 250, 245 and so on down to 0, one step per frame; at -5 the fade
                // stops. Only handleIntroKey sets it back to 255.
                if ((alpha -= 5) >= 0) {
                    int overlayColor = alpha << 24;
                    Geometry.fillTranslucentRect(graphics, 0, 0, 400, 240, overlayColor);
                    break;
                }
                introFade = -1;
                break;
        }
    }

    /**
     * Slides the selector arrow into place. For id 327680, setting selectedOption to scrollLimit
     * makes the next calls give -2, -1, 0 and then 0 from then on; id 327681 gives 2, 1, 0. With
     * box 2,160,103,16 the slot width is 51, so the arrow x goes -98, -47, 4. Other ids leave
     * selectedOption unchanged.
     */
    public static void drawSelector(final Graphics graphics, final int layoutId) {
        byte selectedOp = 0;
        final int[] box = getLayout(layoutId)[1];
        switch (layoutId) {
            case 327680:
                if (selectedOption == scrollLimit) {
                    selectedOp = -2;
                } else if (++selectedOption < 0) {
                    selectedOp = selectedOption;
                }
                selectedOption = selectedOp;
                break;
            case 327681:
                if (selectedOption == scrollLimit) {
                    selectedOp = 2;
                } else if (--selectedOption > 0) {
                    selectedOp = selectedOption;
                }
                selectedOption = selectedOp;
                break;
        }

        final int slotWidth = box[3] >> 1;
        graphics.drawImage(CGame.selectorArrow, box[1] + selectedOption * slotWidth + 2, box[2] + box[4] - 9, 36);
        TextRenderer.drawText(graphics, CGame.selectorText, box[1] + slotWidth + selectedOption * slotWidth  + 7 + 11, box[2] - 14, 17, CGame.textColor);
    }

    /**
     * Handles input for the current screenState once per frame. Mask 327680 triggers the selection
     * on these screens, and 131072 returns to the menu.
     */
    public static void update() {
        switch (screenState) {
            case -8:
                if (KeyInput.matchesPressed(65536)) {
                    break;
                }
                if (KeyInput.matchesPressed(131072)) {
                    // Leaving the gallery drops its images but keeps an empty array, so that
                    // entering this state again finds it as on the first entry.
                    for (int i = 0; i < 2; i++) {
                        wonderImages[i] = null;
                    }
                    wonderImages = new Image[2];
                    screenState = 0;
                    wonderPhase = 0;
                    break;
                }
                // Keys 4 and 8 both step wonderIndex by one modulo 2 (0 to 1, 1 to 0), so with two
                // images they turn the same way. Each step loads the image for the new index.
                if (KeyInput.matchesPressed(4)) {
                    wonderIndex = ++wonderIndex % 2;
                    wonderImages[wonderIndex] = Geometry.loadImage(new StringBuffer().append("wonder").append(wonderIndex + 1).toString());
                    break;
                }
                if (KeyInput.matchesPressed(8)) {
                    wonderIndex = ++wonderIndex % 2;
                    wonderImages[wonderIndex] = Geometry.loadImage(new StringBuffer().append("wonder").append(wonderIndex + 1).toString());
                    break;
                }
                break;
            case 0:
                // The first new key press after entering the menu only dismisses the intro text.
                if (!introDone) {
                    if (KeyInput.hasNewPress()) {
                        introDone = true;
                    }
                    break;
                }
                if (qqDialogOpen) {
                    if (KeyInput.matchesPressed(327680)) {
                        KeyInput.reset();
                        // Sleeps 100 ms before opening the recommendation page; any exception is
                        // ignored and the prompt stays open.
                        try {
                            Thread.sleep(100L);
                            Shop.openRecommend(1);
                        } catch (Exception e) {
                        }
                    }

                    if (KeyInput.matchesPressed(131072)) {
                        KeyInput.reset();
                        qqDialogOpen = false;
                    }
                    break;
                }

                selectedIndex = moveSelection(menuItems, selectedIndex);

                if (KeyInput.matchesPressed(327680)) {
                    // Clears the key state before the chosen screen reads input.
                    KeyInput.reset();
                    // Cases below 0 can never be reached, because moveSelection only returns
                    // indices 0 to 7. Indices 6 and 7 do what a tap on their cells (8, 9) does.
                    switch (selectedIndex) {
                        case -5:
                            ServerClient.client.onResult(1, 10);
                            CGame.waitingForResponse = true;
                            break;
                        case -3:
                            ServerClient.sendCommand(10);
                            break;
                        case -2:
                            qqDialogOpen = true;
                            break;
                        case 0:
                            // In a trial build, new and continue games are blocked once the trial
                            // check reports expiry.
                            if (CGame.trialVersion && CGame.checkTrialExpired()) {
                                break;
                            }
                            // menuMode 0 starts a new game and 1 continues one. States 1 and 2
                            // pass input to FrameMenu until restoreIndex brings back state 0.
                            FrameMenu.menuMode = 0;
                            savedIndex = 0;
                            screenState = 1;
                            CGame.beginLoading();
                            FrameMenu.reset();
                            break;
                        case 1:
                            if (CGame.trialVersion && CGame.checkTrialExpired()) {
                                break;
                            }
                            FrameMenu.menuMode = 1;
                            savedIndex = 1;
                            screenState = 2;
                            CGame.beginLoading();
                            FrameMenu.reset();
                            break;
                        case 2:
                            savedIndex = 2;
                            screenState = 3;
                            // Puts the cursor on the current setting, matching the order of
                            // soundMenuItems.
                            selectedIndex = (CGame.soundOn ? 0 : 1);
                            break;
                        case 3:
                            savedIndex = 3;
                            screenState = 4;
                            loadTextPages(CGame.helpText[0]);
                            break;
                        case 4:
                            savedIndex = 4;
                            screenState = 5;
                            loadTextPages(CGame.aboutText[0]);
                            break;
                        case 5:
                            // The exit row leaves screenState unchanged and gives control to CGame
                            // state 50.
                            CGame.setState((byte) 50);
                            break;
                        case 6:
                            new ShopThread().start();
                            break;
                        case 7:
                            new RankThread().start();
                            break;
                    }
                }

                break;
            case 1:
            case 2:
                FrameMenu.handleSaveSlotInput();
                break;
            case 3:
                // Moving the cursor alone changes nothing; a confirm sets the sound flag and
                // starts or stops the music; 131072 goes back to the saved menu row.
                selectedIndex = moveSelection(soundMenuItems, selectedIndex);
                if (KeyInput.matchesPressed(327680)) {
                    CGame.soundOn = (selectedIndex == 0);
                    if (CGame.soundOn) {
                        Music.playBgm("story.mid", -1);
                    } else {
                        Music.stopAll();
                    }
                } else if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    selectedIndex = savedIndex;
                    screenState = 0;
                }
                break;
            case 4:
            case 5:
                if (KeyInput.matchesPressed(131072)) {
                    KeyInput.reset();
                    screenState = 0;
                    CGame.textLines = null;
                    selectedIndex = savedIndex;
                }
                // Pages stay within 0 to pageCount - 1; with pageCount 0 or 1, key 8 has no
                // effect.
                if (KeyInput.matchesPressed(8)) {
                    if (selectedIndex < pageCount - 1) {
                        ++selectedIndex;
                    }
                } else if (KeyInput.matchesPressed(4) && selectedIndex > 0) {
                    --selectedIndex;
                }
                break;
            case 6:
                // Reached from CGame's state 50 only once its Ok key confirms the quit.
                CGame.quit();
                Shop.close();
                break;
        }
    }

    /**
     * Clears the screen and restores the sprite texture set that render state 0 switches away
     * from. When the sprite is in action 0 and reports flag 4, it is set to index 1.
     */
    private static void drawPlayer(final Graphics graphics) {
        CGame.fillBackground(graphics, 0);
        ResourceLoader2.sharedTextures = CGame.spriteTextures;
        if (player != null) {
            if (player.actionId == 0 && player.hasFlag(4)) {
                player.setIndex(1);
            }
            player.refresh();
            player.paint(graphics);
        }
    }

    /**
     * Returns to the main menu with the cursor on the row that opened the sub-screen.
     */
    public static void restoreIndex() {
        selectedIndex = savedIndex;
        screenState = 0;
    }

    /**
     * Only the phase is reset; introTick, alpha and the fade state keep their values.
     */
    public static void resetIntroPhase() {
        introPhase = 0;
    }

    /**
     * Restarts the title music from the start if sound is on, and loads the cover image that
     * drawIntro draws in phase 0.
     */
    public static void loadDialogCover() {
        Music.stopAll();
        if (CGame.soundOn) {
            Music.playBgm("story.mid", -1);
        }

        CGame.coverImage = Geometry.loadImage("dialogCover");
    }

    /**
     * Key 16 skips the intro: it sets the fade-in back to full black, zeroes the tick and advances
     * the phase. Every call while the phase is above 0 switches to CGame.pendingScreen, whereas
     * drawIntro's phase 1 switches to screen 0.
     */
    public static void handleIntroKey() {
        if (KeyInput.matchesPressed(16)) {
            alpha = 255;
            introFade = 1;
            introTick = 0;
            introPhase++;
        }
        if (introPhase > 0) {
            CGame.switchScreen(CGame.pendingScreen);
        }
    }
}
