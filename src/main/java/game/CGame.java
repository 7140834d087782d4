package game;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: the main loop, key and pointer input, the states and the world (stage, actors,
 * camera, scripts). Everything the other classes reach is static; the one canvas instance is
 * created by CMIDlet.
 *
 * States: 1 story intro, 2 main menu, 3 loading, 4 play, 8 story event and dialog, 9 cutscene,
 * 15 new game with the chosen class, 17 in-game menu, 19 purchase, 50 exit confirmation,
 * 78 challenge result.
 */
public final class CGame extends Canvas implements Runnable {

    // ---------------------------------------------------------------- canvas, loop, states

    public static CGame instance;
    /**
     * The loop runs while this holds. quit clears it, and the thread ends after the frame in
     * progress.
     */
    static boolean running;
    /**
     * start only launches a thread while this is null. It is never cleared, so a second start does
     * nothing.
     */
    static Thread loopThread;
    public static boolean wideScreen = true;
    /**
     * 0 only until beginStartup sets the loading state 3.
     */
    public static byte gameState = 0;
    /**
     * Where the overlay states 17, 19 and 50 go back to. setState records it only when entering
     * one of them from another state.
     */
    public static byte lastState = 2;
    /** Extra wait (ms) asked for by setState(int, int), used once by the loop. */
    static long stateWait;
    /** Main-menu screen to restore when the exit confirmation is left with Back. */
    static byte savedScreenState;
    /**
     * Milliseconds between the starts of the last two loop iterations. 0 on the first.
     */
    public static int frameDelta;
    /**
     * Target frame length in ms: at most 20 frames a second. shakeScreen converts ms to frames
     * with it.
     */
    public static long frameDelay = 50L;
    /** Frames run since start-up. */
    public static long tickBase = 0L;
    /** Countdown of the challenge time limit, in player updates. */
    public static long remainingTicks;
    /** Key bits set by touch handlers through keyPressed; cleared when the pointer is released. */
    static int touchKeys;
    /**
     * True only inside pointerPressed. Keys pressed there are also noted in touchKeys so
     * pointerReleased can lift them.
     */
    static boolean inPointer;

    // ---------------------------------------------------------------- loading

    static volatile int loadStep;
    /**
     * The progress bar spans loadFirst to loadLast, so each load sequence starts at 0%.
     */
    static int loadFirst;
    static int loadLast;
    /** State entered when the start-up loading has finished. */
    static byte afterLoading = 1;
    public static int pendingScreen;
    public static boolean menuReady;
    public static boolean trialVersion = true;
    /** Stages 0 .. TRIAL_STAGES-1 are free in the trial. */
    static final int TRIAL_STAGES = 5;
    /** Gems a paid recharge gives. */
    static final int RECHARGE_COINS = 10;

    // ---------------------------------------------------------------- images and texts

    public static Image coverImage;
    public static Image storyImage;
    public static Image frameImage;
    public static Image selectorArrow;
    public static Image progressBar;
    public static Image lockIcon;
    public static Image equippedMark;
    public static Image comboBarImage;
    public static Image tipImage;
    public static Image digitImage;
    public static Image digitUpImage;
    public static Image digitDownImage;
    static Image tilesetImage;
    public static String[] helpText;
    public static String[] aboutText;
    /**
     * Starts empty so the bound check in drawDialog holds before any stage has loaded.
     */
    public static String[] texts = new String[0];
    public static String[] textLines;
    public static String[] choices;
    public static String selectorText;
    public static int textColor = 0xFFFFFF;
    public static String noticeText;
    public static boolean showNotice;
    public static Object screenCache;
    public static Object screenData;

    // ---------------------------------------------------------------- sound and feedback

    public static boolean soundOn = true;
    public static Music sound;
    static int shakeTicks;
    static int shakeLevel;
    static Random random = new Random();

    // ---------------------------------------------------------------- animations

    public static Animator[] animations = new Animator[128];
    public static PalettedSprite[] animationData = new PalettedSprite[128];
    public static PalettedSprite[] spriteTextures = new PalettedSprite[128];
    /** Animation id of the shared effect sheet (digits, sparks, level-up, status, drop glow). */
    public static short effectSprite = 52;
    /** Animation that holds the item-quality icons (ButtonArea). */
    public static int animIndex = 52;
    public static short[] animState = new short[2];
    /**
     * One playback state per action of the effect sheet. Created on first use and dropped when the
     * action finishes.
     */
    static short[][] effectStates = new short[128][];

    // ---------------------------------------------------------------- the world

    public static Stage map;
    public static Stage scene;
    public static short sceneId;
    /** Highest stage id reached (stages below 3 are the tutorial). */
    public static int stage;
    /**
     * Slot 0 belongs to the player. spawnActor and findFreeSlot never hand it out, and loadStage
     * keeps it.
     */
    public static Actor[] actors = new Actor[64];
    public static int actorCount;
    public static int[] actorIds = new int[64];
    public static int enemyCount;
    public static int[] enemyIds = new int[64];
    public static int objectCount;
    public static int[] objectIds = new int[64];
    static int[] paintOrder = new int[64];
    public static Actor[] blueprints = new Actor[0];
    public static BattleUnit player;
    public static BattleUnit[] players = new BattleUnit[1];
    public static Actor camera;
    public static Actor cameraTarget;
    static int cameraSpeed = 400;
    public static int cameraX;
    public static int cameraY;
    /**
     * Left, top, right, bottom of the visible area in map pixels. Kept by moveCamera.
     */
    public static short[] viewRect = new short[]{0, 0, 400, 240};
    public static Vector popups = new Vector();
    public static Hint[] hints = new Hint[]{new Hint()};
    public static int controlMode = 4;
    public static boolean attackAllowed = true;
    public static boolean skipBonus;
    public static boolean playerHit;
    public static short selectedRole;
    public static String partnerName;
    /** The level stage that frame 34 started, at the difficulty FrameMenu.partnerCursor; -1 none. */
    static int levelStage = -1;
    /** The stage's looping scene track (an entry of the class's music bank), -1 none. */
    static int stageMusic = -1;
    /** Added to enemy level, drop and status chances; set by the stage. */
    public static short difficultyOffset;
    public static int[] hotkeyFrames = new int[]{1, 2, 4, 6, 7, 26};

    /** Class id (attrs[0]) -> kind: 1 player-like, 12 hidden in events, 16 switch. */
    public static byte[] actorKinds = new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 12, 0, 16, 0};
    /** Class id -> flags: 1 no animation step, 2 solid, 4 painted with frame offsets. */
    public static int[] classFlags = new int[]{6, 2, 2, 2, 2, 0, 1, 1, 0, 0, 0, 6, 0, 0, 0, 1};

    // ---------------------------------------------------------------- scripts and cutscenes

    public static short[][] scripts = new short[0][];
    public static short[] activeScript;
    /**
     * Index of the next command in activeScript.
     */
    public static int scriptPc;
    public static Actor activeTrigger;
    static Actor scriptActor;
    static int choiceVar;
    static int choiceIndex;
    /**
     * -1 when no dialog is open. Entering state 8 runs the script only then.
     */
    static int dialogText = -1;
    public static byte[][][] cutsceneTracks = new byte[0][][];
    public static int cutsceneId;
    public static int cutsceneTime;
    public static int cutsceneTick;
    public static int cutsceneLength;
    public static byte cutsceneParam = -1;

    // ---------------------------------------------------------------- game data

    public static short[] gameVars = new short[100];
    public static int money;
    public static int killCount;
    public static int rewardPoints;
    public static int bonusPoints;
    public static boolean challengeMode;
    public static boolean stageCleared;
    public static String[] levelParams;
    static short returnStage;
    public static boolean returnToMenuFlag;
    public static boolean[][] achievements = new boolean[3][26];
    public static boolean[] slotOccupied = new boolean[3];
    public static int slotProgress;
    public static boolean[][] progressGrid = new boolean[3][26];
    public static boolean progressFlag;
    public static int sharedValue;
    public static byte sessionMode;
    public static int resumeIndex;
    public static int screenId;
    public static short loadedAttr8;
    public static short loadedAttr9;
    public static short[] loadedFrameOffsets;
    public static Vector killQuests;
    public static Vector savedEntries;

    // ---------------------------------------------------------------- platform client

    public static boolean waitingForResponse;
    public static boolean submitted;
    public static boolean showLoading;
    public static boolean showMessage;
    public static String responseMessage;
    /** The challenge arena: its opponent (levelParams) is another player's hero, from the platform. */
    static final int ARENA_STAGE = 2;
    /** bonusPoints when the challenge began: the result shows what the fight added. */
    static int pointsBefore;

    public CGame() {
        // Full-screen mode is set before getWidth, so the width read is the full-screen one.
        setFullScreenMode(true);
        // Set here so toInternal can ask this canvas for game actions.
        instance = this;
        wideScreen = getWidth() >= 400;
    }

    // ================================================================ the loop

    /** Starts the loop thread, which first loads the start-up data behind the loading bar. */
    public final void start() {
        if (loopThread == null) {
            running = true;
            // Sets state 3 and starts the loader before the loop's first frame.
            beginStartup();
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long begin = System.currentTimeMillis();
            frameDelta = (int) (begin - last);
            last = begin;
            // While paused, nothing updates, but the screen is still repainted.
            if (!MainMenu.paused) {
                try {
                    KeyInput.update();
                    updateState();
                    if (gameState == 2 && !menuReady) {
                        // The title assigned directly (the quest log's key 0, a SEN record
                        // with a resume index) is entered as setState enters it.
                        enterState(gameState);
                    }
                    ++tickBase;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            repaint();
            serviceRepaints();
            // Example: 50 ms target, 0 extra, 30 ms spent gives a sleep of 20. Spending 60 gives
            // -10, and the floor of 1 ms applies.
            long wait = frameDelay + stateWait - (System.currentTimeMillis() - begin);
            // A wait asked for by setState(int, int) applies to one frame only.
            stateWait = 0;
            try {
                Thread.sleep(wait > 1L ? wait : 1L);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        // Everything is drawn for a fixed 400 x 240 area, whatever the canvas size.
        g.setClip(0, 0, 400, 240);
        try {
            paintState(g, gameState);
            // States 19 and 17 draw the shop tip themselves, so it is not drawn twice.
            if (gameState != 19 && gameState != 17 && shopTipShown()) {
                Shop.paintTip(g);
            }
            // Drawn last, so the platform's answer covers every screen.
            drawServerMessage(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The platform client's answer (score upload, ranking) over any screen; a key closes it. */
    static void drawServerMessage(Graphics g) {
        if (showLoading) {
            TextRenderer.drawText(g, "...", 200, 120, 17, 0xFFFFFF);
        } else if (showMessage && responseMessage != null) {
            RandomUtil.fillTranslucentRect(g, 0, 100, 400, 40, 0xA0000000);
            TextRenderer.drawText(g, responseMessage, 200, 110, 17, 0xFFFFFF);
        }
    }

    protected final void hideNotify() {
        MainMenu.paused = true;
        // Keys are not cleared here. showNotify does that, so a key held while hidden does not
        // stay down.
        Music.stopAll();
    }

    protected final void showNotify() {
        MainMenu.paused = false;
        KeyInput.reset();
    }

    // ================================================================ keys and pointer

    /**
     * Device key codes are turned into the internal codes 1 up, 2 down, 3 left, 4 right, 5 fire,
     * 6 left soft key, 7 right soft key (digits, '*' and '#' stay); the touch handlers send these
     * internal codes directly.
     */
    static int toInternal(int code) {
        switch (code) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 3;
            case -4:
                return 4;
            case -5:
                return 5;
            case -6:
            case -21:
                return 6;
            case -7:
            case -22:
                return 7;
        }
        // Internal codes 1-7 pass through, so the touch handlers' keyPressed(5) and the like need
        // no mapping. 48-57, 42 and 35 are the digit, '*' and '#' codes.
        if (code >= 1 && code <= 7 || code >= 48 && code <= 57 || code == 42 || code == 35) {
            return code;
        }
        int action = 0;
        try {
            // getGameAction throws for a code with no action. Such a key maps to 0.
            action = instance == null ? 0 : instance.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        // 0 means no internal key. keyPressed and keyReleased ignore it.
        return 0;
    }

    public final void keyPressed(int code) {
        int key = toInternal(code);
        if (key == 0) {
            return;
        }
        int mask = KeyInput.keyToMask(key);
        KeyInput.keyState |= mask;
        if (inPointer) {
            // A key sent by a touch handler stays down until the pointer is released, not until a
            // keyReleased that never comes.
            touchKeys |= mask;
        }
        // The queue gets the whole key state after this press, not the single key.
        KeyInput.enqueueKey(KeyInput.keyState);
        if (ComboPuzzle.active) {
            ComboPuzzle.instance.handleKey(key);
        }
    }

    protected final void keyReleased(int code) {
        int key = toInternal(code);
        if (key != 0) {
            KeyInput.keyState &= ~KeyInput.keyToMask(key);
        }
    }

    protected final void pointerPressed(int x, int y) {
        inPointer = true;
        try {
            // Shop's "need more" tip (page 39): button 3 asks for a recharge, any other tap closes it
            // as fire does. The in-game menu handles its own tips.
            if (gameState != 17 && (Shop.showNeedMore || Shop.showNeedConsumption) && ButtonArea.isPressed(39, 3, x, y)) {
                clearShopTip();
                openRecharge();
                Shop.saveRecord();
                if (gameState == 19) {
                    // lastState 19 would reopen the same state, so play (4) is used in its place.
                    setState(lastState == 19 ? (byte) 4 : lastState);
                }
                return;
            }
            switch (gameState) {
                case 50:
                case 2:
                    MainMenu.handlePointer(this, x, y);
                    break;
                case 17:
                    FrameMenu.handleTouch(this, x, y);
                    break;
                case 1:
                    // The story intro takes a tap as the '0' key.
                    keyPressed(48);
                    break;
                default:
                    // In every other state a tap acts as fire.
                    keyPressed(5);
                    break;
            }
        } finally {
            // Cleared even when a handler throws, so later physical keys are not recorded as touch
            // keys.
            inPointer = false;
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Lifts only the keys the touch handlers pressed. Physical keys held meanwhile stay down.
        KeyInput.keyState &= ~touchKeys;
        touchKeys = 0;
    }

    // ================================================================ states

    public static void setState(byte state) {
        // Re-entering the overlay already shown keeps the earlier return state, which avoids a
        // return to itself.
        if (state == 17 || state == 19 || state == 50) {
            if (gameState != state) {
                lastState = gameState;
            }
        }
        if (state == 3 && gameState != 3) {
            // The loading screen goes back to where it was called from once loading is done.
            afterLoading = gameState;
        }
        // gameState is set before enterState, because runScript (from state 8) keeps running only
        // while gameState is 8.
        gameState = state;
        enterState(state);
    }

    /** Enters the state and holds the current frame for delay ms first. */
    public static void setState(int state, int delay) {
        stateWait = delay;
        setState((byte) state);
    }

    /** Leaves the story intro for the main menu (screen: the main-menu screen to show). */
    public static void switchScreen(int screen) {
        MainMenu.screenState = (byte) screen;
        setState((byte) 2);
    }

    static void enterState(byte state) {
        switch (state) {
            case 1:
                MainMenu.resetIntroPhase();
                MainMenu.loadDialogCover();
                break;
            case 2:
                controlMode = 0;
                UiManager.initialize();
                // The main menu's resources load once. Later visits only reset the UI.
                if (!menuReady) {
                    MainMenu.loadMainMenu();
                    menuReady = true;
                }
                break;
            case 4:
                controlMode = 4;
                break;
            case 8:
                controlMode = 0;
                // Reentering state 8 with a dialog open keeps it. Otherwise the script runs to its
                // first wait.
                if (dialogText < 0) {
                    runScript();
                }
                break;
            case 9:
                controlMode = 0;
                cutsceneTime = 0;
                cutsceneTick = 0;
                break;
            case 15:
                newGame();
                break;
            case 50:
                // Restored by Back in updateState, so the exit confirmation returns to the same
                // menu screen.
                savedScreenState = MainMenu.screenState;
                MainMenu.screenState = 6;
                break;
            case 78:
                controlMode = 0;
                break;
        }
        // Every state starts with cleared keys, so the press that caused the change is not read
        // again.
        KeyInput.reset();
    }

    static void updateState() {
        if (shakeTicks > 0) {
            --shakeTicks;
        }
        // Recomputed each update, so the "..." shows exactly while the platform has not answered.
        showLoading = waitingForResponse;
        // An answer with no text (the opponent has come) shows nothing for a key to close.
        if (showMessage && responseMessage != null && KeyInput.hasNewPress()) {
            // Closing the message uses up the key press and the frame.
            showMessage = false;
            KeyInput.reset();
            return;
        }
        // Nothing else updates until the loading thread has finished.
        if (getLoadProgress() < 100) {
            return;
        }
        // A purchase result that outlives state 19 (a refused buy returns at once) stays up
        // until a key closes it; the in-game menu (17) shows and closes its own.
        if (gameState != 19 && gameState != 17 && shopTipShown()) {
            if (KeyInput.matchesPressed(327680) || KeyInput.matchesPressed(131072)) {
                clearShopTip();
            }
            return;
        }
        switch (gameState) {
            case 3:
                // The loading screen hands over at once when loading is done. setState leaves
                // afterLoading as it is, because the new state is not 3.
                setState(afterLoading);
                break;
            case 1:
                MainMenu.handleIntroKey();
                break;
            case 2:
                MainMenu.update();
                break;
            case 4:
                if (ServerClient.result != null) {
                    // The opponent has come: the uploaded hero's fields, each followed by '|'.
                    levelParams = unnamed.StringUtil.splitAmpersand(ServerClient.result.dataValue.replace('|', '&'));
                    // Cleared so the arena starts once per answer.
                    ServerClient.result = null;
                    startStage(ARENA_STAGE);
                } else if (ComboPuzzle.active) {
                    // While the puzzle is up, the world only animates. The puzzle gets keys
                    // through keyPressed.
                    updateWorld(false);
                } else if (KeyInput.matchesPressed(65536) || KeyInput.matchesPressed(131072)) {
                    FrameMenu.setFrame(1);
                    setState((byte) 17);
                } else {
                    updateWorld(true);
                }
                break;
            case 8:
                updateWorld(false);
                updateScript();
                break;
            case 9:
                updateCutscene();
                break;
            case 17:
                FrameMenu.processInput();
                break;
            case 19:
                if (KeyInput.matchesPressed(327680) || KeyInput.matchesPressed(131072)) {
                    clearShopTip();
                    if (gameState == 19) {
                        setState(lastState == 19 ? (byte) 4 : lastState);
                    }
                }
                break;
            case 50:
                if (KeyInput.matchesPressed(327680)) {
                    MainMenu.update();
                } else if (KeyInput.matchesPressed(131072)) {
                    // The saved screen is restored before setState, so the menu comes back on the
                    // screen it left.
                    MainMenu.screenState = savedScreenState;
                    setState(lastState);
                }
                break;
            case 78:
                updateWorld(false);
                if (KeyInput.matchesPressed(327680)) {
                    leaveChallenge();
                }
                break;
        }
    }

    static boolean shopTipShown() {
        return Shop.showBuyService || Shop.showNeedMore || Shop.showBuyConsumption || Shop.showNeedConsumption;
    }

    static void clearShopTip() {
        Shop.showBuyService = false;
        Shop.showNeedMore = false;
        Shop.showBuyConsumption = false;
        Shop.showNeedConsumption = false;
        KeyInput.reset();
    }

    static void paintState(Graphics g, byte state) {
        // Until loading is complete, only the loading bar is drawn, whatever the state.
        if (getLoadProgress() < 100 || state == 3) {
            fillBackground(g, 0);
            drawLoading(g);
            return;
        }
        switch (state) {
            case 1:
                MainMenu.drawIntro(g);
                break;
            case 2:
            case 50:
                MainMenu.render(g);
                break;
            case 4:
            case 8:
                paintWorld(g);
                if (state == 8) {
                    drawDialog(g);
                }
                break;
            case 9:
                paintWorld(g);
                break;
            case 17:
                FrameMenu.drawScreen(g);
                break;
            case 19:
                // Draws the screen the purchase was opened over. A return state of 19 would
                // recurse, and 3 is the loading screen.
                if (lastState != 19 && lastState != 3) {
                    paintState(g, lastState);
                }
                Shop.paintTip(g);
                break;
            case 78:
                paintWorld(g);
                drawResult(g);
                break;
            default:
                fillBackground(g, 0);
                break;
        }
    }

    // ================================================================ loading

    /** Start-up: font, UI, game data, quests, music, effect animations, images, slot labels. */
    static void beginStartup() {
        loadFirst = 0;
        // Eight steps. Progress is step * 100 / 8; for example, step 2 shows 25%.
        loadLast = 8;
        loadStep = 0;
        afterLoading = 1;
        // Set directly, so setState's return bookkeeping is skipped. afterLoading is fixed to the
        // intro just above.
        gameState = 3;
        new PreloadThread().start();
    }

    /** Start and Continue: reload the game data and quests and load both classes' animations. */
    public static void beginLoading() {
        // gameState is left as it is here. The caller decides what shows during the load.
        loadFirst = 2;
        // Covers steps 2 to 4. Progress reads 100 once loadStep reaches 5. Example: step 3 shows
        // 33%.
        loadLast = 5;
        loadStep = 2;
        new PreloadThread().start();
    }

    public static int getLoadProgress() {
        if (loadStep >= loadLast) {
            return 100;
        }
        // Integer division, so the bar moves in whole percents.
        return (loadStep - loadFirst) * 100 / (loadLast - loadFirst);
    }

    /** Loads one step; a step that throws is tried again by PreloadThread. */
    public static void loadNextStep() throws Exception {
        switch (loadStep) {
            case 0:
                BitmapFont.loadFont();
                break;
            case 1:
                new UiManager();
                UiManager.initialize();
                break;
            case 2:
                GameData.load();
                GameTables.load();
                break;
            case 3:
                DataInputStream in = new DataInputStream(RandomUtil.openStream("/bin/quest.bin"));
                ItemInfo.readAll(in);
                in.close();
                break;
            case 4:
                loadAnimations("animation.bin", new int[]{0, 1, effectSprite}, animations, animationData);
                // Blueprints are read after the animation step, still within the same retried
                // step.
                loadBlueprints();
                break;
            case 5:
                Music.reloadBgm();
                sound = new Music();
                break;
            case 6:
                loadImages();
                loadTexts();
                break;
            case 7:
                // As at the title, each slot's records load into its own place; the trial mark of
                // any slot's shared record locks the menu's Start and Continue.
                GameSaveStore.useCurrentSlot = true;
                GameSaveStore.refreshSlotLabels();
                break;
        }
        // Reached only when the step completed. A throwing step leaves loadStep where it was.
        ++loadStep;
    }

    static void loadImages() {
        frameImage = RandomUtil.loadImage("duihuakuang");
        selectorArrow = RandomUtil.loadImage("jiantou");
        progressBar = RandomUtil.loadImage("jindutiao");
        lockIcon = RandomUtil.loadImage("suo");
        equippedMark = RandomUtil.loadImage("zhuangbei");
        comboBarImage = RandomUtil.loadImage("lianji");
    }

    /** /bin/text.bin: short n, then n UTF strings; [0] help, [1] about. */
    static void loadTexts() throws Exception {
        DataInputStream in = new DataInputStream(RandomUtil.openStream("/bin/text.bin"));
        int n = in.readShort();
        String[] all = new String[n];
        for (int i = 0; i < n; i++) {
            all[i] = in.readUTF();
        }
        in.close();
        // text.bin must hold at least two strings.
        helpText = new String[]{all[0]};
        aboutText = new String[]{all[1]};
    }

    /**
     * Loads each id of ids from /bin/file into dest[id], unless it is loaded already; textures is
     * the texture table shared by that file's animations.
     */
    public static synchronized void loadAnimations(String file, int[] ids, Animator[] dest, PalettedSprite[] textures) {
        int n = 0;
        for (int i = 0; i < ids.length; i++) {
            // Negative ids (blueprint gaps) are skipped. Duplicates are listed twice, but
            // loadResources builds each set only once.
            if (ids[i] >= 0 && dest[ids[i]] == null) {
                ++n;
            }
        }
        // Nothing is missing, so the file is not opened.
        if (n == 0) {
            return;
        }
        int[] missing = new int[n];
        n = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] >= 0 && dest[ids[i]] == null) {
                missing[n++] = ids[i];
            }
        }
        Animator.loadResources("/bin/" + file, missing, dest, textures);
    }

    static void drawLoading(Graphics g) {
        int progress = getLoadProgress();
        g.setColor(0x404040);
        g.fillRect(100, 200, 200, 8);
        g.setColor(0xFFCE78);
        // 2 pixels per percent: a full bar at 100.
        g.fillRect(100, 200, progress * 2, 8);
        g.setColor(0xFFFFFF);
        g.drawRect(99, 199, 201, 9);
    }

    // ================================================================ trial, billing, quit

    /**
     * The trial ends once a game has reached stage TRIAL_STAGES (gameVars[52], kept in the
     * slot's shared record and gathered from all slots at start-up); after that only shop item 0,
     * the full game, lifts the lock.
     */
    public static boolean checkTrialExpired() {
        return gameVars[52] != 0 && !Shop.s_isItemBought[0];
    }

    /** Asks the billing SDK for a recharge; a paid one adds RECHARGE_COINS gems. */
    public static void openRecharge() {
        if (Shop.charge != null && Shop.charge.startCharge()) {
            // Gems are added only when startCharge reports success.
            FrameMenu.coins += RECHARGE_COINS;
        }
    }

    public static void quit() {
        running = false;
        Music.stopAll();
        CMIDlet.instance.destroyApp(true);
        CMIDlet.instance.notifyDestroyed();
    }

    // ================================================================ drawing helpers

    public static void fillBackground(Graphics g, int color) {
        g.setClip(0, 0, 400, 240);
        g.setColor(color);
        g.fillRect(0, 0, 400, 240);
    }

    /** Draws the soft-key labels in the bottom corners; outline -1 draws none. */
    public static void drawSoftKeys(Graphics g, String left, String right, int color, int outline) {
        if (outline == -1) {
            // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, pinning the labels to the
            // bottom corners.
            TextRenderer.drawText(g, left, 2, 238, 36, color);
            TextRenderer.drawText(g, right, 398, 238, 40, color);
        } else {
            TextRenderer.drawTextWithOutline(g, left, 2, 238, 36, color, outline);
            TextRenderer.drawTextWithOutline(g, right, 398, 238, 40, color, outline);
        }
    }

    /** drawRegion with the transform chosen from flip: 0 none, otherwise the horizontal mirror. */
    public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int flip) {
        // Transform 2 is Sprite.TRANS_MIRROR, a horizontal flip.
        g.drawRegion(img, sx, sy, w, h, flip == 0 ? 0 : 2, x, y, anchor);
    }

    /**
     * Draws one step of status effect id (an action of the effect sheet) at x, y; returns true
     * once the action has played through, unless loop is set.
     */
    public static boolean paintEffect(Graphics g, byte layer, int id, int x, int y, boolean loop) {
        Animator anim = animations[effectSprite];
        if (anim == null) {
            return true;
        }
        if (effectStates[id] == null) {
            // id must be below 128, the size of effectStates.
            effectStates[id] = new short[2];
        }
        short[] st = effectStates[id];
        // A non-zero layer draws the effect mirrored.
        anim.drawFrame(g, id, st[0], x, y, layer != 0, false);
        anim.update(id, st);
        // {0, 0} after update means the action has just wrapped. Dropping the state makes the next
        // call start it over.
        if (st[0] == 0 && st[1] == 0 && !loop) {
            effectStates[id] = null;
            return true;
        }
        return false;
    }

    public static short toShort(byte hi, byte lo) {
        // Masking both bytes keeps the sign of lo from filling the high byte. Example: 0x12 and
        // 0xFF give 0x12FF.
        return (short) ((hi & 0xFF) << 8 | (lo & 0xFF));
    }

    // ================================================================ feedback

    /** Vibrates for ms when the vibrate / low-HP warning option is on; level 0 asks for none. */
    public static void playEffect(int level, int ms) {
        if (BattleUnit.warnLowHp && level > 0) {
            Display.getDisplay(CMIDlet.instance).vibrate(ms);
        }
    }

    /** Shakes the picture by level pixels for ms. */
    public static void shakeScreen(int level, int ms) {
        shakeLevel = level;
        // Example: 300 ms at 50 ms a frame is 6 frames. Under 50 ms gives 0, so there is no shake.
        shakeTicks = (int) (ms / frameDelay);
    }

    // ================================================================ new game, stages

    static void newGame() {
        clearScene();
        clearData();
        BattleUnit hero = new BattleUnit();
        // Blueprint 0 is the hero template. It is copied so the blueprint stays as loaded.
        short[] attrs = copy(blueprints[0].attrs);
        // Slot 0, the player's.
        attrs[1] = 0;
        player = hero;
        players[0] = hero;
        hero.bindAttributes(attrs);
        // initState only refills HP and MP; the full computation gives the EXP to the next level.
        hero.recalcStats((byte) 1, false);
        // Every pet record (class 10) of blueprint.bin goes into the new player's storage, with
        // ids from 1 (a saved linked id 0 means none).
        int petId = 0;
        for (int i = 0; i < blueprints.length; i++) {
            if (blueprints[i] != null && blueprints[i].attrs[0] == 10) {
                Companion c = new Companion();
                c.attrs = copy(blueprints[i].attrs);
                c.initState();
                // Pre-incremented, so the first pet is 1 and 0 stays free to mean none.
                c.id = ++petId;
                hero.storage.put(String.valueOf(petId), c);
            }
        }
        // player is set by now, so startStage places the hero at the map's spawn cell.
        startStage(0);
    }

    /**
     * Starts stage id from /bin/stage&lt;id&gt;.bin (read by loadStage). A continued game takes the
     * player loaded into GameSaveStore's slot, at the saved position.
     */
    public static void startStage(int id) {
        if (trialVersion && id >= TRIAL_STAGES && !Shop.s_isItemBought[0]) {
            // The trial ends here: the mark goes into the slot's shared record, and the full game
            // (shop item 0) is charged through the billing SDK. Unpaid, the stage is refused with
            // the shop's "need more" tip and the current stage (or the menu) goes on.
            gameVars[52] = 1;
            // The trial mark is written out before the charge is attempted, whatever its outcome.
            GameSaveStore.saveToStore("RMS_SJL_PUB_HD22", GameSaveStore.currentSlot);
            if (Shop.charge != null && Shop.charge.startCharge()) {
                Shop.s_isItemBought[0] = true;
                gameVars[49] = 1;
                Shop.saveRecord();
            } else {
                activeScript = null;
                dialogText = -1;
                choices = null;
                if (map != null) {
                    // With a stage loaded, play resumes. From the menu, the state stays as it was.
                    gameState = 4;
                }
                Shop.showNeedMore = true;
                return;
            }
        }
        // Without an opponent, the arena is not loaded. This call returns, and updateState starts
        // the stage again when the answer arrives.
        if (id == ARENA_STAGE && levelParams == null) {
            // The platform is asked for an opponent; the arena loads once it has come (updateState),
            // or ServerClient shows why there is none.
            ServerClient.result = null;
            ServerClient.openMenu();
            waitingForResponse = true;
            return;
        }
        try {
            if (player == null) {
                // Save slots are numbered from 1.
                BattleUnit hero = GameSaveStore.saveSlots[GameSaveStore.currentSlot - 1];
                player = hero;
                players[0] = hero;
                if (loadedFrameOffsets != null && loadedFrameOffsets.length > 0) {
                    hero.frameOffsets = loadedFrameOffsets;
                }
                hero.attrs[1] = 0;
                loadStage(id);
                // The saved position is set after loadStage, which places nothing itself.
                hero.attrs[8] = loadedAttr8;
                hero.attrs[9] = loadedAttr9;
            } else {
                loadStage(id);
                // The spawn cell's centre. Example: 16-pixel tiles, column 5, gives x = 88.
                player.attrs[8] = (short) (map.getSpawnCol() * map.getTileWidth() + (map.getTileWidth() >> 1));
                player.attrs[9] = (short) (map.getSpawnRow() * map.getTileHeight() + (map.getTileHeight() >> 1));
            }
            // Slot 0 survives loadStage's clearing, and the player is put back into it here.
            registerActor(player);
            // The pet out with the hero comes along into the new stage's actors.
            player.placePartner();
            player.scriptPos = -1;
            player.elapsedFrames = 0;
            player.damageTaken = 0;
            player.peakMeter = 0;
            player.setFlag(16);
            player.setFlag(8);
            // The hero's own animation (attrs[6]) may not be among the start-up sets.
            int[] ids = new int[]{player.attrs[6]};
            loadAnimations("animation.bin", ids, animations, animationData);
            Music.loadSceneMusic();
            // The title's music stops; the stage's own track loops.
            Music.stopAll();
            Music.playSceneMusic(player.motion[20], stageMusic, -1);
            // 200 and 120 are half the 400 x 240 view, so the hero starts centred (subject to the
            // map's edges).
            moveCamera(player.attrs[8] - 200, player.attrs[9] - 120);
            // 400 pixels a frame is a whole view width, so the camera keeps up at once.
            follow(player, 400);
            MainMenu.releaseResources();
            setState((byte) 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * /bin/stage&lt;id&gt;.bin: UTF tileset image, int background colour, byte flags (1 attacks allowed,
     * 2 a level of frame 34), short difficultyOffset, byte music track; the map (short cols, rows,
     * tileW, tileH, spawnCol, spawnRow, then cols*rows tile bytes and as many collision bytes);
     * short n and n actors, short n and n scripts (each short len, short[len]); short n and n UTF
     * texts; short n cutscenes, each short n tracks of short len, byte[len].
     */
    static void loadStage(int id) throws Exception {
        short previous = sceneId;
        // Enemy.initState reads the difficulty: it holds in frame 34's level only.
        if (id != levelStage) {
            levelStage = -1;
            FrameMenu.partnerCursor = 0;
        }
        Bullet2.destroyAll();
        Companion.drops.removeAllElements();
        // Slot 0, the player, is kept across stages.
        for (int i = 1; i < actors.length; i++) {
            actors[i] = null;
        }
        activeScript = null;
        activeTrigger = null;
        sceneId = (short) id;
        // stage only grows, so the highest stage reached is kept.
        if (id > stage) {
            stage = id;
        }
        playerHit = false;
        stageCleared = false;
        DataInputStream in = new DataInputStream(RandomUtil.openStream("/bin/stage" + id + ".bin"));
        String name = in.readUTF();
        // An empty name means no tiles. Stage.paint then fills only the background colour.
        tilesetImage = name.length() == 0 ? null : RandomUtil.loadImage(name);
        Stage st = new Stage();
        st.background = in.readInt();
        int flags = in.readByte();
        attackAllowed = (flags & 1) != 0;
        difficultyOffset = in.readShort();
        // Signed byte: -1 means no music.
        stageMusic = in.readByte();
        st.read(in);
        map = st;
        scene = st;
        int n = in.readShort();
        Vector placed = new Vector();
        for (int i = 0; i < n; i++) {
            // The actors are only read here. They are spawned after their animations have loaded
            // below.
            placed.addElement(readShorts(in));
        }
        n = in.readShort();
        scripts = new short[n][];
        for (int i = 0; i < n; i++) {
            scripts[i] = readShorts(in);
        }
        n = in.readShort();
        texts = new String[n];
        for (int i = 0; i < n; i++) {
            texts[i] = in.readUTF();
        }
        n = in.readShort();
        cutsceneTracks = new byte[n][][];
        for (int i = 0; i < n; i++) {
            cutsceneTracks[i] = new byte[in.readShort()][];
            for (int j = 0; j < cutsceneTracks[i].length; j++) {
                cutsceneTracks[i][j] = new byte[in.readShort()];
                in.readFully(cutsceneTracks[i][j]);
            }
        }
        // The arena's opponent (levelParams) was fetched from the platform before it loads.
        if (levelParams != null && !challengeMode) {
            // Set only when a challenge begins, not while one is already running, so the way back
            // stays the stage before the arena.
            returnStage = previous;
            pointsBefore = bonusPoints;
        }
        challengeMode = levelParams != null;
        // The challenge's time limit in player updates. Outside a challenge there is none.
        remainingTicks = challengeMode ? 3000L : 0L;
        in.close();
        // The stage's actors and the drop blueprints need their animations.
        int[] anim = new int[placed.size() + blueprints.length];
        for (int i = 0; i < placed.size(); i++) {
            anim[i] = ((short[]) placed.elementAt(i))[6];
        }
        for (int i = 0; i < blueprints.length; i++) {
            // -1 for blueprint gaps, which loadAnimations skips.
            anim[placed.size() + i] = blueprints[i] == null ? -1 : blueprints[i].attrs[6];
        }
        loadAnimations("animation.bin", anim, animations, animationData);
        for (int i = 0; i < placed.size(); i++) {
            spawnActor((short[]) placed.elementAt(i), true);
        }
    }

    /** /bin/blueprint.bin: short n, then n records of short len, short[len] attrs (len 0 = none). */
    static void loadBlueprints() throws Exception {
        DataInputStream in = new DataInputStream(RandomUtil.openStream("/bin/blueprint.bin"));
        int n = in.readShort();
        Actor[] bp = new Actor[n];
        for (int i = 0; i < n; i++) {
            short[] attrs = readShorts(in);
            if (attrs.length > 0) {
                // A record of length 0 leaves a null gap, which getBlueprint returns as is.
                bp[i] = newActor(attrs[0]);
                bp[i].attrs = attrs;
            }
        }
        in.close();
        blueprints = bp;
    }

    static short[] readShorts(DataInputStream in) throws Exception {
        short[] a = new short[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    static short[] copy(short[] a) {
        short[] b = new short[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /** The Java class of each class id (attrs[0]); see actorKinds and classFlags. */
    static Actor newActor(int classId) {
        switch (classId) {
            case 0:
                return new BattleUnit();
            case 1:
                return new Enemy();
            case 2:
                return new Boss();
            case 3:
                return new Chaser();
            case 4:
                return new Bomber();
            case 6:
                return new Portal();
            case 7:
                return new BattleAction();
            case 8:
                return new Bullet();
            case 9:
                return new LootDrop();
            case 10:
                return new Companion();
            case 11:
                return new EnemyAi();
            case 13:
                return new Missile();
            case 15:
                return new ComboPuzzle();
            default:
                // Class ids 5, 12, 14 and any unknown id become Actor2.
                return new Actor2();
        }
    }

    // ================================================================ actors

    public static Actor getActor(int index) {
        return actors[index];
    }

    /** The first slot that is empty or holds an actor out of play (flag 8192), or -1. */
    public static int findFreeSlot() {
        // Starts at 1, so slot 0 stays the player's.
        for (int i = 1; i < actors.length; i++) {
            if (isFree(i)) {
                return i;
            }
        }
        return -1;
    }

    static boolean isFree(int slot) {
        // An out-of-play actor's slot may be handed out and overwritten.
        return actors[slot] == null || actors[slot].hasFlag(8192);
    }

    public static Actor getBlueprint(int id) {
        return id >= 0 && id < blueprints.length ? blueprints[id] : null;
    }

    /** A registered copy of the blueprint, or null when no slot is free. */
    public static Actor createFromBlueprint(Actor blueprint, boolean active) {
        return spawnActor(copy(blueprint.attrs), active);
    }

    /**
     * Creates an actor of class attrs[0] in a free slot (attrs[1] is set to it), binds and
     * registers it; active also shows it at once. Null when no slot is free.
     */
    public static Actor spawnActor(short[] attrs, boolean active) {
        // The slot given in attrs[1] is used when it is valid and free. Otherwise, the first free
        // one. 0 always means any slot.
        int slot = attrs[1] > 0 && attrs[1] < actors.length && isFree(attrs[1]) ? attrs[1] : findFreeSlot();
        if (slot == -1) {
            return null;
        }
        // Written back so registerActor stores the actor in the slot chosen.
        attrs[1] = (short) slot;
        Actor a = newActor(attrs[0]);
        a.scriptPos = -1;
        a.bindAttributes(attrs);
        if (active) {
            a.setFlag(16);
            a.setFlag(8);
        }
        return a;
    }

    /** Puts the actor into actors[attrs[1]]. */
    public static void registerActor(Actor a) {
        actors[a.attrs[1]] = a;
    }

    /**
     * Rebuilds the per-frame lists of actors in play: actorIds (all but the player), enemyIds
     * (Enemy and BattleUnit: the fighters) and objectIds (all others).
     */
    static void buildLists() {
        actorCount = 0;
        enemyCount = 0;
        objectCount = 0;
        for (int i = 1; i < actors.length; i++) {
            Actor a = actors[i];
            if (a == null) {
                continue;
            }
            // Dead actors are dropped from the table here, once per world update.
            if (a.dead) {
                actors[i] = null;
                continue;
            }
            if (a.hasFlag(8192)) {
                continue;
            }
            actorIds[actorCount++] = i;
            if (a instanceof Enemy || a instanceof BattleUnit) {
                enemyIds[enemyCount++] = i;
            } else {
                objectIds[objectCount++] = i;
            }
        }
    }

    /**
     * The player meets an actor with an interaction script (attrs[5]): an NPC or prop (Actor2)
     * when the player stands next to it and presses fire, any other actor as soon as the player
     * comes near. The script then runs in state 8; it may remove the actor (dead).
     */
    public static void interact(Actor a) {
        if (gameState != 4 || player == null || a == player) {
            return;
        }
        int dx = Math.abs(a.attrs[8] - player.attrs[8]);
        int dy = Math.abs(a.attrs[9] - player.attrs[9]);
        // NPCs and props need the player close (40 x 20 pixels). Other actors react within 120 x
        // 40.
        boolean near = a instanceof Actor2 ? dx < 40 && dy < 20 : dx < 120 && dy < 40;
        if (!near || a instanceof Actor2 && !KeyInput.matchesPressed(262144)) {
            return;
        }
        short[] script = getScript(a.attrs[5]);
        if (script == null) {
            return;
        }
        if (!(a instanceof Actor2)) {
            // For actors other than Actor2, the script runs once. attrs[5] = -1 makes getScript
            // return null afterwards.
            a.attrs[5] = -1;
        }
        scriptActor = a;
        activeScript = script;
        scriptPc = 0;
        setState((byte) 8);
    }

    // ================================================================ camera

    /** The camera follows actor a, moving at most speed pixels a frame. */
    public static void follow(Actor a, int speed) {
        cameraTarget = a;
        cameraSpeed = speed;
    }

    /** Puts the top-left corner of the view at x, y, kept inside the map. */
    public static void moveCamera(int x, int y) {
        int maxX = map == null ? 0 : map.getWidth() - 400;
        int maxY = map == null ? 0 : map.getHeight() - 240;
        // min before max: a map smaller than the view gives a negative limit, and the camera stays
        // at 0.
        cameraX = Math.max(0, Math.min(x, maxX));
        cameraY = Math.max(0, Math.min(y, maxY));
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 400);
        viewRect[3] = (short) (cameraY + 240);
        if (camera == null) {
            camera = new Actor2();
            // 17 attrs. Indices 10 to 13 hold the view rectangle, as actor boxes do.
            camera.attrs = new short[17];
        }
        camera.attrs[10] = viewRect[0];
        camera.attrs[11] = viewRect[1];
        camera.attrs[12] = viewRect[2];
        camera.attrs[13] = viewRect[3];
    }

    static void updateCamera() {
        if (cameraTarget == null) {
            return;
        }
        int tx = cameraTarget.attrs[8] - 200;
        int ty = cameraTarget.attrs[9] - 120;
        // Each axis moves at most cameraSpeed pixels a frame. Example: speed 4 and 10 pixels away
        // moves 4.
        int dx = Math.max(-cameraSpeed, Math.min(cameraSpeed, tx - cameraX));
        int dy = Math.max(-cameraSpeed, Math.min(cameraSpeed, ty - cameraY));
        moveCamera(cameraX + dx, cameraY + dy);
    }

    // ================================================================ the world each frame

    /** One world frame: actors (all, or only animations when locked), bullets, camera. */
    static void updateWorld(boolean live) {
        if (map == null) {
            return;
        }
        buildLists();
        // From 0, so the player updates too.
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            // Flag 8192 takes an actor out of play; on the player it is the grace time after a
            // revive, which its own update counts down.
            if (a == null || a.dead || a.hasFlag(8192) && a != player) {
                continue;
            }
            if (a == player && live) {
                ++player.elapsedFrames;
            }
            // When the world is not live, only the player updates, and only while scripted keys
            // drive it.
            if (live || a == player && KeyInput.scriptMode) {
                if (a.update() && a instanceof Portal && activeScript != null) {
                    scriptActor = a;
                    scriptPc = 0;
                    setState((byte) 8);
                    // The rest of the actors skip this frame once the portal's script takes over.
                    return;
                }
            }
            // An Actor2 animates only while flag 8 or 4 is set.
            if (!(a instanceof Actor2) || a.hasFlag(8) || a.hasFlag(4)) {
                a.advanceAnimation();
            }
        }
        // The grace time after a revive (flag 8192, hidden and inactive) ends with the cooldown.
        if (player != null && player.hasFlag(8192) && player.cooldown <= 0) {
            player.clearFlag(8192);
            player.setFlag(16);
            player.setFlag(8);
        }
        if (live) {
            Bullet2.updateAll();
            // The level ends when no fighters are left. The player, in slot 0, is not counted.
            if (levelStage == sceneId && enemyCount == 0) {
                clearLevel();
            }
        }
        updateCamera();
        if (challengeMode && remainingTicks <= 0 && gameState == 4) {
            setState((byte) 78);
        }
    }

    static void paintWorld(Graphics g) {
        if (map == null) {
            fillBackground(g, 0);
            return;
        }
        int ox = 0;
        if (shakeTicks > 0 && shakeLevel > 0) {
            // nextInt may be negative, so the offset is -level to level. Example: level 3 gives -3
            // to 3.
            ox = random.nextInt() % (shakeLevel + 1);
        }
        g.translate(ox, 0);
        map.paint(g);
        // Back to front: the actors higher on the screen are drawn first.
        int n = 0;
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            // In its grace time the player blinks.
            boolean shown = a != null && (a.hasFlag(16) || a == player && a.hasFlag(8192) && (tickBase & 2) == 0);
            if (shown && !a.dead) {
                int j = n++;
                // Insertion by attrs[9]. Equal heights keep slot order, because only a strictly
                // greater y moves.
                while (j > 0 && actors[paintOrder[j - 1]].attrs[9] > a.attrs[9]) {
                    paintOrder[j] = paintOrder[j - 1];
                    --j;
                }
                paintOrder[j] = i;
            }
        }
        for (int i = 0; i < n; i++) {
            Actor a = actors[paintOrder[i]];
            if (a != null) {
                a.paint(g, a.attrs[8] - cameraX, a.attrs[9] - cameraY);
            }
        }
        for (int i = 0; i < Bullet2.pool.length; i++) {
            Bullet2 b = Bullet2.pool[i];
            // A negative state[0] marks an unused pool entry.
            if (b != null && b.state[0] >= 0) {
                b.draw(g, b.state[6] - cameraX, b.state[7] - cameraY);
            }
        }
        SpriteEffect.drawAll(g);
        // Backwards, so removing the finished popup does not skip the next one.
        for (int i = popups.size() - 1; i >= 0; i--) {
            if (((FloatPopup) popups.elementAt(i)).renderAndAdvance(g)) {
                popups.removeElementAt(i);
            }
        }
        // Undone before the puzzle and HUD, so these do not shake.
        g.translate(-ox, 0);
        g.setClip(0, 0, 400, 240);
        if (ComboPuzzle.active) {
            ComboPuzzle.instance.paint(g);
        }
        // Cutscenes show no HUD.
        if (gameState != 9) {
            drawHud(g);
        }
    }

    /** HP and MP bars, level and gold in the top-left corner; the notice line under them. */
    static void drawHud(Graphics g) {
        if (player == null || player.motion == null) {
            return;
        }
        drawBar(g, 4, 4, player.motion[2], player.motion[3], 0xE02020);
        drawBar(g, 4, 12, player.motion[4], player.motion[5], 0x2060E0);
        TextRenderer.drawText(g, "Lv" + player.motion[0] + "  " + money, 110, 2, 20, 0xFFFFFF);
        if (showNotice && noticeText != null) {
            TextRenderer.drawText(g, noticeText, 200, 40, 17, 0xFFFF00);
            // The notice is closed from paint by any new press.
            if (KeyInput.hasNewPress()) {
                showNotice = false;
            }
        }
    }

    static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
        g.setColor(0x202020);
        g.fillRect(x, y, 100, 6);
        if (max > 0 && value > 0) {
            g.setColor(color);
            // Example: 30 of 120 gives 25 pixels. Capped at the bar's 100.
            g.fillRect(x, y, Math.min(100, value * 100 / max), 6);
        }
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, 100, 6);
    }

    /** The challenge result over the arena: won or lost, and the points. */
    static void drawResult(Graphics g) {
        RandomUtil.fillTranslucentRect(g, 0, 80, 400, 80, 0xA0000000);
        TextRenderer.drawText(g, stageCleared ? "Victory" : "Defeat", 200, 90, 17, 0xFFCE78);
        // Only the points this challenge added.
        TextRenderer.drawText(g, "Points +" + (bonusPoints - pointsBefore), 200, 120, 17, 0xFFFFFF);
    }

    static void leaveChallenge() {
        challengeMode = false;
        levelParams = null;
        // HP is refilled before the return, whatever the result.
        player.motion[2] = player.motion[3];
        player.setState((short) 0);
        startStage(returnStage);
    }

    // ================================================================ scripts

    /**
     * Script commands (shorts): 0 end; 1 text t (dialog, waits for fire); 2 choice t var n c1..cn
     * (the chosen index goes to gameVars[var]); 3 set var value; 4 jump-unless var value pc;
     * 5 keys n k1..kn (KeyInput.loadScript, four values per entry); 6 cutscene id length
     * n slot1 track1 .. slotn trackn; 7 warp stage; 8 remove the actor that started the script;
     * 9 spawn blueprint x y; 10 gold amount; 11 menu frame mode; 12 puzzle slot; 13 quest id status;
     * 14 the story ends chapter n (0 the prelude).
     */
    public static short[] getScript(short id) {
        return id >= 0 && id < scripts.length ? scripts[id] : null;
    }

    /** Runs commands until one waits (dialog, choice, keys, cutscene) or the script ends. */
    static void runScript() {
        if (activeScript == null) {
            endScript();
            return;
        }
        // The loop also stops when a command leaves state 8, for example a warp setting play.
        while (activeScript != null && gameState == 8) {
            // Running off the end ends the script like command 0.
            if (scriptPc >= activeScript.length) {
                endScript();
                return;
            }
            short[] s = activeScript;
            int pc = scriptPc;
            switch (s[pc]) {
                case 0:
                    endScript();
                    return;
                case 1:
                    dialogText = s[pc + 1];
                    choices = null;
                    scriptPc += 2;
                    // Returns with dialogText set, so updateScript waits for fire.
                    return;
                case 2: {
                    dialogText = s[pc + 1];
                    choiceVar = s[pc + 2];
                    int n = s[pc + 3];
                    choices = new String[n];
                    for (int i = 0; i < n; i++) {
                        choices[i] = texts[s[pc + 4 + i]];
                    }
                    choiceIndex = 0;
                    // A choice needs at least one option.
                    selectorText = choices[0];
                    scriptPc += 4 + n;
                    return;
                }
                case 3:
                    gameVars[s[pc + 1]] = s[pc + 2];
                    scriptPc += 3;
                    break;
                case 4:
                    // Equal: the next command follows (4 shorts on). Unequal: pc is the absolute
                    // target index.
                    scriptPc = gameVars[s[pc + 1]] == s[pc + 2] ? pc + 4 : s[pc + 3];
                    break;
                case 5: {
                    int n = s[pc + 1];
                    int[] keys = new int[n];
                    for (int i = 0; i < n; i++) {
                        keys[i] = s[pc + 2 + i];
                    }
                    scriptPc += 2 + n;
                    KeyInput.loadScript(keys);
                    return;
                }
                case 6: {
                    cutsceneId = s[pc + 1];
                    cutsceneLength = s[pc + 2];
                    int n = s[pc + 3];
                    for (int i = 0; i < n; i++) {
                        // Slots with no actor are skipped.
                        Actor a = actors[s[pc + 4 + i * 2]];
                        if (a != null) {
                            a.scriptPos = s[pc + 5 + i * 2];
                            a.frameIndex = 0;
                        }
                    }
                    scriptPc += 4 + n * 2;
                    setState((byte) 9);
                    return;
                }
                case 7:
                    // Advanced before the script is dropped. With activeScript null, the warp is
                    // the last command.
                    scriptPc += 2;
                    activeScript = null;
                    startStage(s[pc + 1]);
                    return;
                case 8:
                    // The player is never removed this way.
                    if (scriptActor != null && scriptActor != player) {
                        scriptActor.dead = true;
                    }
                    scriptPc += 1;
                    break;
                case 9: {
                    Actor bp = getBlueprint(s[pc + 1]);
                    if (bp != null) {
                        short[] attrs = copy(bp.attrs);
                        // 0 lets spawnActor pick any free slot.
                        attrs[1] = 0;
                        attrs[8] = s[pc + 2];
                        attrs[9] = s[pc + 3];
                        spawnActor(attrs, true);
                    }
                    scriptPc += 4;
                    break;
                }
                case 10:
                    player.addGold(s[pc + 1]);
                    scriptPc += 2;
                    break;
                case 11:
                    scriptPc += 3;
                    // The frame opened from an NPC (e.g. 34, the level picker) works on that NPC, in
                    // the given mode (frame 23: 0 buy / sell, 1 deposit / withdraw).
                    if (scriptActor instanceof Actor2) {
                        FrameMenu.profile = (Actor2) scriptActor;
                    }
                    FrameMenu.mode = (byte) s[pc + 2];
                    // endScript first sets play (4), so the menu's return state is play rather
                    // than the script state.
                    endScript();
                    FrameMenu.setFrame(s[pc + 1]);
                    // The stage result (frame 18) shows the level the hero reached.
                    FrameMenu.cursorX = player.motion[0];
                    setState((byte) 17);
                    return;
                case 12: {
                    Actor a = actors[s[pc + 1]];
                    scriptPc += 2;
                    // A solved puzzle is out of play (8192) and is not started again.
                    if (a instanceof ComboPuzzle && !a.hasFlag(8192)) {
                        ((ComboPuzzle) a).setCurrent(a);
                        // endScript returns to play. The puzzle then receives keys.
                        endScript();
                        return;
                    }
                    break;
                }
                case 13:
                    // Gives quest id with status key (the quest log lists 1, 99 and 100).
                    if (ItemInfo.entries[s[pc + 1]] != null) {
                        ItemInfo.entries[s[pc + 1]].groupKey = s[pc + 2];
                        ItemInfo.lastIndex = s[pc + 1];
                    }
                    scriptPc += 3;
                    break;
                case 14:
                    Achievements.checkProgress((byte) 6, 21 + s[pc + 1]);
                    scriptPc += 2;
                    break;
                default:
                    // An unknown command is stepped over one short at a time.
                    scriptPc += 1;
                    break;
            }
        }
    }

    static void endScript() {
        activeScript = null;
        dialogText = -1;
        choices = null;
        scriptActor = null;
        // From other states, for example after a warp has set play, the state is left alone.
        if (gameState == 8 || gameState == 9) {
            setState((byte) 4);
        }
    }

    /** State 8: a dialog waits for fire, a choice for left/right and fire; keys play themselves. */
    static void updateScript() {
        // Scripted keys drive the player as live keys would.
        controlMode = KeyInput.scriptMode ? 4 : 0;
        // While scripted keys play, dialogs and choices wait.
        if (KeyInput.scriptMode) {
            return;
        }
        if (dialogText < 0) {
            runScript();
            return;
        }
        if (choices != null) {
            if (KeyInput.matchesPressed(4)) {
                // length - 1 is added in place of subtracting, to avoid a negative modulo.
                // Example: 3 choices at 0 gives 2.
                choiceIndex = (choiceIndex + choices.length - 1) % choices.length;
            } else if (KeyInput.matchesPressed(8)) {
                choiceIndex = (choiceIndex + 1) % choices.length;
            }
            selectorText = choices[choiceIndex];
        }
        if (KeyInput.matchesPressed(327680)) {
            if (choices != null) {
                gameVars[choiceVar] = (short) choiceIndex;
            }
            dialogText = -1;
            choices = null;
            runScript();
        }
    }

    /** The dialog panel of state 8: the text, and the choice with its selector. */
    static void drawDialog(Graphics g) {
        // Out-of-range text ids draw nothing.
        if (dialogText < 0 || dialogText >= texts.length) {
            return;
        }
        MainMenu.drawPanelByType(g, 327680);
        int[] box = MainMenu.getLayout(327680)[0];
        // Rewrapped only when the dialog text changes, not every frame.
        if (textLines == null || textLines != lastWrapped || wrappedText != dialogText) {
            textLines = RandomUtil.wrapText(texts[dialogText], 360);
            lastWrapped = textLines;
            wrappedText = dialogText;
        }
        for (int i = 0; i < textLines.length; i++) {
            // The panel opens 28 pixels below its layout's top.
            TextRenderer.drawText(g, textLines[i], box[1] + 10, box[2] + 34 + i * 20, 20, 0xFFFFFF);
        }
        if (choices != null) {
            // The selector slides left for the first choice and right for the others.
            MainMenu.drawSelector(g, choiceIndex == 0 ? 327680 : 327681);
        }
    }

    static String[] lastWrapped;
    static int wrappedText = -1;

    /** State 9: time runs three ticks a unit; the actors play their tracks while painted. */
    static void updateCutscene() {
        ++cutsceneTick;
        // One cutscene time unit every three frames. Example: length 20 runs about 60 frames.
        if (cutsceneTick % 3 == 0) {
            ++cutsceneTime;
        }
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a != null && (!a.hasFlag(8192) || a == player)) {
                // Tracks play only for actors given one by command 6, and only when cutsceneId is
                // a loaded cutscene.
                if (a.scriptPos >= 0 && cutsceneId < cutsceneTracks.length) {
                    a.stepAnimation();
                }
                a.advanceAnimation();
            }
        }
        updateCamera();
        if (cutsceneTime > cutsceneLength || KeyInput.matchesPressed(16)) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].scriptPos = -1;
                }
            }
            // Set directly rather than through setState. enterState's key reset and script run are
            // skipped, and runScript is called just below.
            gameState = 8;
            controlMode = 0;
            runScript();
        }
    }

    // ================================================================ story actions

    /** "Back to town": puts the player at x, y of stage id (the current one when it is loaded). */
    public static void warp(int id, short x, short y, int facing, boolean revive) {
        if (id != sceneId) {
            // startStage puts the player at the spawn cell. The lines below then move it to x, y.
            startStage(id);
        }
        player.attrs[8] = x;
        player.attrs[9] = y;
        // Any non-zero facing counts as 1.
        player.setFacing((short) (facing == 0 ? 0 : 1));
        if (revive) {
            player.setState((short) 0);
            player.setFlag(16);
            player.setFlag(8);
        }
        moveCamera(x - 200, y - 120);
        setState((byte) 4);
    }

    /**
     * Frame 34's fire: starts the NPC's level, stage attrs[15], at the chosen difficulty as a portal
     * starts a stage; a locked level keeps the picker open.
     */
    public static void startPartner(Actor npc) {
        // Levels start at stage 2, so stage id maps to index id - 2. Example: stage 5 is index 3.
        if (!FrameMenu.levelUnlocked[npc.attrs[15] - 2]) {
            setState((byte) 17);
            return;
        }
        levelStage = npc.attrs[15];
        startStage(levelStage);
    }

    /**
     * The level's enemies are beaten: it is walked through at its difficulty (progressGrid[d][id - 2]);
     * all levels the data holds walked through at d grant achievement 18 + d.
     */
    static void clearLevel() {
        // The difficulty row of progressGrid, chosen in frame 34.
        int d = FrameMenu.partnerCursor;
        progressGrid[d][levelStage - 2] = true;
        // Cleared so the same level is not counted again on the next frame.
        levelStage = -1;
        for (int i = 0; i < progressGrid[d].length; i++) {
            // Ids that are not levels (or have no stage file) do not block the achievement.
            if (!progressGrid[d][i] && isLevel(i + 2)) {
                return;
            }
        }
        Achievements.checkProgress((byte) 4, 18 + d);
    }

    /** Whether stage id is a level of frame 34 (its flags hold 2). */
    static boolean isLevel(int id) {
        try {
            DataInputStream in = new DataInputStream(RandomUtil.openStream("/bin/stage" + id + ".bin"));
            in.readUTF();
            in.readInt();
            // Reads just far enough into the stage header to reach the flags byte.
            boolean level = (in.readByte() & 2) != 0;
            in.close();
            return level;
        } catch (Exception e) {
            return false;
        }
    }

    /** Frees the stage: actors, bullets, effects, popups, scripts, camera. */
    public static void clearScene() {
        Bullet2.destroyAll();
        Companion.drops.removeAllElements();
        // From 0: unlike loadStage, this also drops the player.
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        actorCount = 0;
        enemyCount = 0;
        popups.removeAllElements();
        FloatPopup.releaseImages();
        activeScript = null;
        activeTrigger = null;
        scriptActor = null;
        dialogText = -1;
        choices = null;
        map = null;
        scene = null;
        tilesetImage = null;
        cameraTarget = null;
        ComboPuzzle.active = false;
        Actor.resetFlags();
    }

    /** Resets the game data for the next game. */
    public static void clearData() {
        player = null;
        players[0] = null;
        // The trial mark outlives a new game.
        short trialMark = gameVars[52];
        gameVars = new short[100];
        gameVars[52] = trialMark;
        money = 0;
        killCount = 0;
        stage = 0;
        sceneId = 0;
        challengeMode = false;
        levelParams = null;
        killQuests = null;
        savedEntries = null;
        returnToMenuFlag = false;
    }

    // ================================================================ nested types

    /** The stage map: tiles, collision, the occupancy layers, the spawn cell. */
    public static final class Stage {
        public int step;
        int cols;
        int rows;
        int tileW;
        int tileH;
        int spawnCol;
        int spawnRow;
        int background;
        /** Layers: 0 tiles, 1 actor occupancy (-1 empty), 2 collision, 3 bullet slots. */
        byte[][] layers = new byte[4][];

        void read(DataInputStream in) throws Exception {
            cols = in.readShort();
            rows = in.readShort();
            tileW = in.readShort();
            tileH = in.readShort();
            spawnCol = in.readShort();
            spawnRow = in.readShort();
            for (int i = 0; i < 4; i++) {
                // All four layers are cols * rows bytes. Layer 3 starts zeroed, and layer 1 is set
                // to empty below.
                layers[i] = new byte[cols * rows];
            }
            in.readFully(layers[0]);
            in.readFully(layers[2]);
            for (int i = 0; i < layers[1].length; i++) {
                layers[1][i] = -1;
            }
        }

        int index(int x, int y) {
            int c = x / tileW;
            int r = y / tileH;
            // The x < 0 and y < 0 tests are needed because division rounds towards zero. Example:
            // x = -5 with 16-pixel tiles gives column 0.
            if (x < 0 || y < 0 || c >= cols || r >= rows) {
                return -1;
            }
            return r * cols + c;
        }

        public int getCell(byte layer, int x, int y) {
            int i = index(x, y);
            return i < 0 ? -1 : layers[layer][i];
        }

        public void setTile(byte layer, int x, int y, byte value) {
            int i = index(x, y);
            if (i >= 0) {
                layers[layer][i] = value;
            }
        }

        public boolean isBlocked(int x, int y) {
            int i = index(x, y);
            // Anything off the map is blocked.
            return i < 0 || layers[2][i] != 0;
        }

        public int getWidth() {
            return cols * tileW;
        }

        public int getHeight() {
            return rows * tileH;
        }

        public int getTileWidth() {
            return tileW;
        }

        public int getTileHeight() {
            return tileH;
        }

        public int getSpawnCol() {
            return spawnCol;
        }

        public int getSpawnRow() {
            return spawnRow;
        }

        /** Lets go of the stage's cells; the released map is empty (every cell blocked). */
        public void release() {
            step = 0;
            cols = 0;
            rows = 0;
            // tileW and tileH are kept, so index never divides by zero. With cols and rows 0,
            // every cell is off the map.
            layers = new byte[4][0];
        }

        void paint(Graphics g) {
            g.setColor(background);
            g.fillRect(0, 0, 400, 240);
            if (tilesetImage == null) {
                return;
            }
            int perRow = tilesetImage.getWidth() / tileW;
            int c0 = cameraX / tileW;
            int r0 = cameraY / tileH;
            // One row and column past the view are drawn, to cover tiles cut by the edge.
            for (int r = r0; r < rows && r <= r0 + 240 / tileH + 1; r++) {
                for (int c = c0; c < cols && c <= c0 + 400 / tileW + 1; c++) {
                    // Unsigned tile byte: 0 is empty, and n is tile n - 1 of the tileset. Example:
                    // 8 tiles a row, byte 11 gives tile 10 at column 2, row 1.
                    int t = (layers[0][r * cols + c] & 0xFF) - 1;
                    if (t >= 0) {
                        g.drawRegion(tilesetImage, t % perRow * tileW, t / perRow * tileH, tileW, tileH, 0,
                                c * tileW - cameraX, r * tileH - cameraY, 20);
                    }
                }
            }
        }
    }

    /** Low-HP / low-MP warnings: trigger(0) HP, (1) MP start the hint (true while it shows); (3) vibrates. */
    public static final class Hint {
        long[] until = new long[2];

        public boolean trigger(byte kind) {
            if (kind == 3) {
                playEffect(1, 200);
                return true;
            }
            // A warning of the same kind is not repeated for 100 frames (about 5 s at 50 ms).
            if (tickBase < until[kind]) {
                return true;
            }
            until[kind] = tickBase + 100;
            // Popup 6 for HP, 7 for MP, placed above the player.
            popups.addElement(new FloatPopup(kind == 0 ? 6 : 7, -1, player.attrs[8] - 46, player.attrs[9] - 90));
            return false;
        }
    }
}
