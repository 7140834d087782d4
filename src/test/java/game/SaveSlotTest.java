package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3-6 on one game, in this order, then on new runs of it (the records live in files of this test's own home). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveSlotTest {
    /**
     * Each slot is written as these three records; all three are checked together.
     */
    static final String ROL = "RMS_SJL_ROL_HD22", SEN = "RMS_SJL_SEN_HD22", PUB = "RMS_SJL_PUB_HD22";
    /**
     * Carried between tests, which only works because the methods run in name order.
     */
    static short[] savedMotion;
    static short savedX;
    static String savedOne;

    /** A private static of the menus (they keep cursors and messages to themselves). */
    static Object peek(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int peekInt(Class c, String name) throws Exception {
        return ((Number) peek(c, name)).intValue();
    }

    static void waitMenu() throws Exception {
        Emulator.waitFor("the main menu", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 2 && MainMenu.screenState == 0; }
        });
        // 35 is the # key; pressed until the title's opening reports done.
        while (!MainMenu.introDone) {
            Emulator.press(35); // ends the title's opening
        }
    }

    /** The game started, with records in files under user.home; its intro skipped to the title. */
    static void start() throws Exception {
        // "file" keeps the records in files under user.home, so they outlive a restart.
        Emulator.startGame("file");
        Emulator.waitFor("the story intro", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 1; }
        });
        Emulator.press(48);
        waitMenu();
    }

    /** A new run of the game, as a user starts it again after a quit (new classes, the same record files): method's result there. */
    static Object restarted(String method) throws Throwable {
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new File(path[i]).toURI().toURL();
        }
        // The parent is the system loader's parent, so the game and this test load anew here
        // instead of being shared: all statics start fresh, while the record files stay.
        ClassLoader run = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        try {
            // method must be a public static method without arguments.
            return run.loadClass(SaveSlotTest.class.getName()).getDeclaredMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrows the new run's own failure rather than the reflection wrapper.
            throw e.getCause();
        }
    }

    /** The title's cursor moved to row (0 New game, 1 Continue, 5 Exit), then fire. */
    static void pickRow(int row) throws Exception {
        // -2 moves the cursor down, -1 up, until the row is reached.
        while (peekInt(MainMenu.class, "selectedIndex") != row) {
            Emulator.press(peekInt(MainMenu.class, "selectedIndex") < row ? -2 : -1);
        }
        Emulator.press(-5);
    }

    /** From the title: Exit, and yes to its question. */
    static void quit() throws Exception {
        waitMenu();
        pickRow(5);
        // The second fire answers yes to Exit's question.
        Emulator.press(-5);
        Emulator.waitFor("the game to end", new Emulator.Check() {
            public boolean holds() { return !CGame.running; }
        });
    }

    /** From the title: the row (0 New game, 1 Continue) with fire, then the slot list. */
    static void openSlots(int row) throws Exception {
        pickRow(row);
        Emulator.waitFor("the slot list", new Emulator.Check() {
            public boolean holds() throws Exception {
                // Both must hold: loading at 100 and the slot list screen (state 1).
                return CGame.getLoadProgress() == 100 && peekInt(FrameMenu.class, "saveScreenState") == 1;
            }
        });
    }

    static void waitFrame(final int frame) throws Exception {
        Emulator.waitFor("menu frame " + frame, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 17 && FrameMenu.currentFrame == frame; }
        });
    }

    static void waitPlay() throws Exception {
        Emulator.waitFor("play in stage 0", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && CGame.player != null && CGame.sceneId == 0; }
        });
    }

    /** From menu frame 1: frame 7 (system), its last row "back to the main menu", confirmed. */
    static void leaveToMainMenu() throws Exception {
        Emulator.press(-3);
        waitFrame(7);
        Emulator.press(-5);
        // At most 9 downs to reach the last row, index 8.
        for (int i = 0; i < 9 && peekInt(FrameMenu.class, "menuIndex") != 8; i++) {
            Emulator.press(-2);
        }
        // The first fire picks the row, the second confirms it.
        Emulator.press(-5);
        Emulator.press(-5);
        waitMenu();
    }

    /** The slot screen's message, once shown, closed with fire. */
    static String closeMessage() throws Exception {
        Emulator.waitFor("the message", new Emulator.Check() {
            public boolean holds() throws Exception { return ButtonArea.textDone && peek(FrameMenu.class, "showMessage") == Boolean.TRUE; }
        });
        String text = (String) peek(FrameMenu.class, "messageText");
        Emulator.press(-5);
        return text;
    }

    /** From play: menu frame 1, its sixth tab (frame 26, the save slots), slot with fire, then Back; the game as saved. */
    static String saveInto(int slot) throws Exception {
        Emulator.press(-6);
        waitFrame(1);
        short[] tab = UiManager.getRect(0, 7);
        // getRect gives layout coordinates; subtracting the scroll gives the point on screen.
        CGame.instance.pointerPressed(tab[0] + tab[2] / 2 - UiManager.scrollX, tab[1] + tab[3] / 2 - UiManager.scrollY);
        CGame.instance.pointerReleased(0, 0);
        waitFrame(26);
        Emulator.waitFor("the slot list", new Emulator.Check() {
            public boolean holds() throws Exception { return peekInt(FrameMenu.class, "saveScreenState") == 1; }
        });
        // Slot 1 needs no down; slot n needs n - 1.
        for (int i = 1; i < slot; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        // Read right after the save, before Back lets the world run on.
        String saved = progress();
        Emulator.press(-7);
        Emulator.waitFor("play again after Back", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4; }
        });
        return saved;
    }

    /** What a save keeps of the running game: stage, position, level, gold, items, the slot's achievements. */
    static String progress() {
        BattleUnit p = CGame.player;
        // TreeMap sorts the keys, so the same items always give the same string; achievements are
        // indexed by currentSlot - 1 because slots count from 1.
        return "stage " + CGame.sceneId + " at " + p.attrs[8] + "," + p.attrs[9] + " level " + p.motion[0] + " gold " + CGame.money
                + " items " + new TreeMap(p.inventory).keySet() + new TreeMap(p.equipment).keySet()
                + " achievements " + Arrays.toString(CGame.achievements[GameSaveStore.currentSlot - 1]);
    }

    @Test
    public void a_newGameFromAnEmptySlotThroughALockedClass() throws Exception {
        // A new empty home under target, so every run starts without records; it must come before
        // start().
        System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toString());
        start();
        assertTrue("the trial lock is in force, as shipped", CGame.trialVersion);
        openSlots(0);
        assertEquals("Empty Slot!", GameSaveStore.slotLabels[0]);
        Emulator.press(-5);
        waitFrame(32);
        int coins = FrameMenu.coins;
        // 4 coins, one below the 5 the class costs, forces the refusal; the real count is restored
        // before the buy.
        FrameMenu.coins = 4;
        Emulator.press(-4); // the second class, locked
        Emulator.press(-5); // refused: the need-more tip, which fire closes
        assertTrue("the need-more tip", peek(FrameMenu.class, "insufficientFunds") == Boolean.TRUE);
        Emulator.press(-5);
        assertFalse("closed, still locked", peek(FrameMenu.class, "insufficientFunds") == Boolean.TRUE || FrameMenu.classUnlocked[1]);
        FrameMenu.coins = coins;
        Emulator.press(-5);
        assertTrue("the locked class is bought", FrameMenu.classUnlocked[1]);
        assertEquals("for 5 coins", coins - 5, FrameMenu.coins);
        Emulator.press(-5); // closes the bought tip
        assertFalse("the bought tip closed", peek(FrameMenu.class, "classBoughtNotice") == Boolean.TRUE);
        assertEquals(17, CGame.gameState);
        Emulator.press(-5); // start [15]
        waitPlay();
        // Class 1 is the locked class just bought.
        assertEquals("the chosen class", 1, CGame.player.motion[20]);
    }

    /** Job 13 for the second class: its staff, worn from frame 2, goes to its weapon's palette slot (6); the preview shows the equip's result, and its confirm returns to the bag. */
    @Test
    public void aa_theSecondClassWearsItsStaff() throws Exception {
        // aa_ sorts between a_ and b_, so it runs in a_'s game with the second class.
        final Item staff = Item.create((short) 1, (short) 1, new int[]{0, 0, 0});
        CGame.player.addEquipment(staff, false, null);
        MenuFramesTest.cardOf(1, staff);
        Emulator.press(-2);                 // option 1: equip
        Emulator.press(-5);
        Emulator.waitFor("the preview with the equip's result", new Emulator.Check() {
            public boolean holds() throws Exception {
                return FrameMenu.currentFrame == 1 && BattleUnit.statLabels[0].equals(peek(FrameMenu.class, "messageText"));
            }
        });
        Emulator.press(-5);                 // confirm
        waitFrame(2);
        assertTrue("the staff worn", staff.properties[6] == 1);
        ShopFramesTest.toPlay();
    }

    @Test
    public void b_recordsReadBackWhatWasWritten() throws Exception {
        Emulator.press(-6); // the menu holds the world still
        waitFrame(1);
        BattleUnit p = CGame.player;
        p.motion[4] = p.motion[5]; // MP full: its regeneration in c_'s play (on a tick phase set by the load) changes nothing
        CGame.gameVars[30] = 7;
        CGame.sharedValue = 9;
        // All three records of slot 1.
        assertTrue(GameSaveStore.saveToStore(ROL, 1) && GameSaveStore.saveToStore(SEN, 1) && GameSaveStore.saveToStore(PUB, 1));
        savedMotion = (short[]) p.motion.clone();
        savedX = p.attrs[8];
        // Cleared so the load below has to restore them.
        CGame.gameVars[30] = 0;
        CGame.sharedValue = 0;
        assertTrue(GameSaveStore.loadRecord(ROL, 1) && GameSaveStore.loadRecord(SEN, 1) && GameSaveStore.loadRecord(PUB, 1));
        BattleUnit q = GameSaveStore.saveSlots[0];
        assertNotSame("a hero read from the record", p, q);
        assertArrayEquals(p.motion, q.motion);
        assertArrayEquals(p.attrs, q.attrs);
        assertEquals(p.experience, q.experience);
        assertEquals(p.skills.length, q.skills.length);
        assertEquals(p.storage.size(), q.storage.size());
        assertEquals(p.inventory.size(), q.inventory.size());
        assertEquals(savedX, CGame.loadedAttr8);
        assertEquals(7, CGame.gameVars[30]);
        assertEquals(9, CGame.sharedValue);
    }

    @Test
    public void c_continueLoadsTheSlotAndStartsItsStage() throws Exception {
        leaveToMainMenu();
        assertTrue("the game was left", CGame.player == null && CGame.gameVars[30] == 0);
        openSlots(1);
        // Slot 1 holds the save of b_.
        assertEquals("Class:Gunner", GameSaveStore.slotLabels[0]);
        Emulator.press(-2);
        Emulator.press(-5); // slot 2 is empty
        assertEquals("Current slot is empty.", closeMessage());
        assertEquals(2, CGame.gameState);
        Emulator.press(-1);
        Emulator.press(-5);
        waitPlay();
        // Continue makes the loaded hero the player itself, not a copy.
        assertSame(GameSaveStore.saveSlots[0], CGame.player);
        short[] m = (short[]) CGame.player.motion.clone();
        m[2] = savedMotion[2]; // HP and MP may change as soon as the world runs
        m[4] = savedMotion[4];
        assertArrayEquals(savedMotion, m);
        assertEquals(savedX, CGame.player.attrs[8]);
        assertEquals(7, CGame.gameVars[30]);
    }

    @Test
    public void d_aUsedSlotSaysSoAndZeroDeletesItAfterAQuestion() throws Exception {
        Emulator.press(-6);
        waitFrame(1);
        leaveToMainMenu();
        openSlots(0);
        Emulator.press(-5);
        assertEquals("This slot has been used.", closeMessage());
        assertEquals("no new game over a used slot", 2, CGame.gameState);
        // 48 is the 0 key; on a used slot it opens the delete question.
        Emulator.press(48);
        Emulator.press(-7); // the question, declined
        Emulator.press(48);
        assertTrue("asked first", peek(FrameMenu.class, "confirmOpen") == Boolean.TRUE);
        assertTrue("not yet deleted", GameSaveStore.loadRecord(ROL, 1) && CGame.gameState == 2);
        Emulator.press(-5);
        // Both records of slot 1 are gone after yes.
        assertFalse(GameSaveStore.loadRecord(ROL, 1) || GameSaveStore.loadRecord(SEN, 1));
        assertEquals("Empty Slot!", GameSaveStore.slotLabels[0]);
        Emulator.press(-5); // the slot is free again: class select, start
        waitFrame(32);
        Emulator.press(-5);
        waitPlay();
    }

    @Test
    public void e_theSaveSlotFrameWritesTheSlotAndBackReturnsToPlay() throws Exception {
        // Kept for f_, which compares it after a restart.
        savedOne = saveInto(1);
        assertTrue("the label shows the save", GameSaveStore.slotLabels[0].startsWith("Class:"));
        assertTrue("ROL, SEN, PUB of slot 1 written",
                GameSaveStore.loadRecord(ROL, 1) && GameSaveStore.loadRecord(SEN, 1) && GameSaveStore.loadRecord(PUB, 1));
    }

    @Test
    public void f_twoSlotsAtDifferentProgressComeBackAfterAQuitAndARestart() throws Throwable {
        WorldTest.toTown();
        CGame.player.levelUp(1);
        CGame.player.addItem(Item.create((short) 0, (short) 33, new int[]{0, 0, 0}), 1, false);
        CGame.player.addGold(100000);
        Achievements.checkProgress((byte) 2, CGame.money); // the gold's achievement
        String two = progress();
        // The saved string must equal the one taken before the save frame opened.
        assertEquals("the save frame leaves the running game as it was", two, saveInto(2));
        Emulator.press(-6);
        waitFrame(1);
        leaveToMainMenu();
        quit();
        // Run in a fresh class loader; slots 1 and 2 come back only from the record files.
        String[] seen = (String[]) restarted("continueEachSlot");
        assertEquals(savedOne, seen[0]);
        assertEquals(two, seen[1]);
        assertEquals("Current slot is empty.", seen[2]);
    }

    /** In a new run: Continue of each slot, and what it brought back (of slot 3, its message); then Exit. */
    public static String[] continueEachSlot() throws Exception {
        start();
        String[] seen = new String[3];
        // Slot 3 (index 2) was never saved, so it shows its message instead of play.
        for (int slot = 0; slot < 3; slot++) {
            openSlots(1);
            for (int i = 0; i < slot; i++) {
                Emulator.press(-2);
            }
            Emulator.press(-5);
            if (slot == 2) {
                seen[slot] = closeMessage();
                // Back closes the slot list before Exit.
                Emulator.press(-7);
                break;
            }
            Emulator.waitFor("play", new Emulator.Check() {
                public boolean holds() { return CGame.gameState == 4 && CGame.player != null; }
            });
            seen[slot] = progress();
            Emulator.press(-6);
            waitFrame(1);
            leaveToMainMenu();
        }
        quit();
        return seen;
    }

    @Test
    public void g_theTrialMarkSurvivesASaveAndARestart() throws Throwable {
        // Two runs: the first ends the trial and saves, the second checks the lock from a cold
        // start.
        restarted("trialEndThenSave");
        restarted("titleLocked");
    }

    /** In a new run: slot 1 goes on through the town to stage 5's portal, where the trial ends (unpaid); saved into slot 1 while slot 2 holds a save from before. */
    public static void trialEndThenSave() throws Exception {
        start();
        openSlots(1);
        Emulator.press(-5);
        waitPlay();
        WorldTest.toTown();
        Actor portal = CGame.actors[6];
        WorldTest.walkTo(portal.attrs[10] + 20, portal.attrs[9], 10, 30);
        assertTrue("the trial's end", CGame.shopTipShown() && CGame.sceneId == 3);
        Emulator.press(-5);
        saveInto(1);
        Emulator.press(-6);
        waitFrame(1);
        leaveToMainMenu();
        titleLocked();
    }

    /** New game and Continue stay shut on the title (started if it is not); then Exit. */
    public static void titleLocked() throws Exception {
        // A fresh run has no instance yet; trialEndThenSave calls this with the game already on
        // the title.
        if (CGame.instance == null) {
            start();
        }
        for (int row = 0; row < 2; row++) {
            pickRow(row);
            // A fixed wait, then the title must still show screen 0.
            Thread.sleep(400);
            assertEquals("row " + row + " stays shut", 0, MainMenu.screenState);
        }
        quit();
    }
}
