package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import server.PlatformServer;
import unnamed.PlatformClientTest;

/** Main menu (job 2) by keys and by touch, the trial lock (job 3), Exit last (it ends the game). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /**
     * The negative codes the device sends to the canvas for these keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.startGame();
        Emulator.waitFor("the story intro", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 1; }
        });
        // 48 is the '0' key code (KEY_NUM0).
        Emulator.press(48);
        screen(2, 0);
        // Capped at 50 presses, so a title that never takes fire fails on the assert below rather
        // than hanging.
        for (int i = 0; i < 50 && !MainMenu.introDone; i++) {
            Emulator.press(FIRE); // the first press the title takes only ends the intro
        }
        assertTrue(MainMenu.introDone);
        assertEquals("the press that ends the intro opens nothing", 0, MainMenu.screenState);
    }

    static void screen(final int state, final int screen) throws Exception {
        Emulator.waitFor("state " + state + " screen " + screen, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == state && MainMenu.screenState == screen; }
        });
    }

    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            Emulator.press(c);
        }
    }

    static void tap(int x, int y) throws Exception {
        CGame.instance.pointerPressed(x, y);
        Thread.sleep(120);
        CGame.instance.pointerReleased(x, y);
        Thread.sleep(120);
    }

    /** Taps the middle of menu row i (page 40 element i + 2, where the menu draws it). */
    static void tapRow(int i) throws Exception {
        // The rectangle is in page coordinates; subtracting the scroll gives the screen point that
        // is tapped.
        short[] r = UiManager.getRect(40, i + 2);
        tap(r[0] + r[2] / 2 - UiManager.scrollX, r[1] + r[3] / 2 - UiManager.scrollY);
    }

    /** Back out of a save-slot screen (it takes keys once its frame is up). */
    static void backToMenu() throws Exception {
        // Capped at 50 presses; the screen() wait after it fails if the menu is not reached.
        for (int i = 0; i < 50 && MainMenu.screenState != 0; i++) {
            Emulator.press(BACK);
        }
        screen(2, 0);
    }

    @Test
    public void a_keysMoveTheCursorAndOpenEveryScreen() throws Exception {
        // The cursor starts on row 0 after the intro.
        keys(DOWN, DOWN, FIRE); // row 2: sound
        screen(2, 3);
        keys(RIGHT, FIRE);
        assertFalse("sound off", CGame.soundOn);
        keys(LEFT, FIRE);
        assertTrue("sound on", CGame.soundOn);
        keys(BACK);
        screen(2, 0);
        keys(DOWN, FIRE); // back on row 2, so row 3: help
        screen(2, 4);
        assertNotNull("help text paged", CGame.textLines);
        keys(RIGHT, LEFT, BACK);
        screen(2, 0);
        assertNull(CGame.textLines);
        keys(DOWN, FIRE); // row 4: about
        screen(2, 5);
        keys(BACK);
        screen(2, 0);
        keys(UP, UP, UP, UP, UP, UP, UP, FIRE); // row 4 up past 0 wraps to 7, then 6, 5: exit
        screen(50, 6);
        keys(BACK);
        screen(2, 0);
        keys(DOWN, DOWN, DOWN, FIRE); // row 5 down wraps to 0: new game
        screen(2, 1);
        assertEquals(0, FrameMenu.menuMode);
        backToMenu();
        keys(DOWN, FIRE); // row 1: continue
        screen(2, 2);
        assertEquals(1, FrameMenu.menuMode);
        backToMenu();
    }

    @Test
    public void b_trialEndedBlocksNewGameAndContinue() throws Exception {
        // The cursor is on row 1 (continue). A slot reached the trial's end; the full game is not bought.
        CGame.gameVars[52] = 1;
        assertTrue(CGame.trialVersion);
        assertFalse(Shop.s_isItemBought[0]);
        try {
            keys(FIRE);
            // A blocked row changes no state, so fixed pauses stand in for a wait.
            Thread.sleep(400);
            assertEquals("continue is blocked", 0, MainMenu.screenState);
            keys(UP, FIRE);
            Thread.sleep(400);
            assertEquals("new game is blocked", 0, MainMenu.screenState);
            // As with every row, the first tap selects it and the second opens it.
            tapRow(1);
            tapRow(1);
            Thread.sleep(400);
            assertEquals("continue by touch is blocked", 0, MainMenu.screenState);
            assertEquals(2, CGame.gameState);
        } finally {
            CGame.gameVars[52] = 0;
        }
        tapRow(0);
        tapRow(0);
        screen(2, 1); // without the mark the same row opens the slots
        backToMenu();
    }

    @Test
    public void c_touchSelectsAndOpensEveryScreen() throws Exception {
        tapRow(2);
        tapRow(2);
        screen(2, 3);
        // Points on the sound screen's yes and no at 400x240; a tap near the top-left corner
        // leaves a screen.
        tap(270, 130);
        assertFalse("tap on no", CGame.soundOn);
        tap(140, 130);
        assertTrue("tap on yes", CGame.soundOn);
        tap(20, 20);
        screen(2, 0);
        tapRow(3);
        tapRow(3);
        screen(2, 4);
        tap(20, 20);
        screen(2, 0);
        tapRow(4);
        tapRow(4);
        screen(2, 5);
        tap(20, 20);
        screen(2, 0);
        tapRow(1);
        tapRow(1);
        screen(2, 2);
        backToMenu();
    }

    /** Rows 6 and 7 by keys do what taps on their cells do; the platform's pages leave the title waiting for nothing. */
    @Test
    public void d_rows6And7ByKeysOpenMoreGamesAndThePlatform() throws Exception {
        // A local platform server, stopped in finally whatever the waits do.
        final PlatformServer server = PlatformClientTest.serve();
        try {
            keys(UP, UP, UP, FIRE); // row 1 up past 0 wraps to 7, then 6: "more games"
            Emulator.waitFor("the more-games URL asked of the device", new Emulator.Check() {
                public boolean holds() { return !Emulator.requestedUrls.isEmpty(); }
            });
            keys(DOWN, FIRE); // row 7: the platform's home page
            Emulator.waitFor("the platform's home page", new Emulator.Check() {
                public boolean holds() { return server.getCommands().contains("index.m") && ServerClient.client.getMainScreen().syncManager.state == 0; }
            });
            // The platform's screen, not the game canvas, is current, so BACK goes through the
            // device's display.
            DisplayAccess device = MIDletBridge.getMIDletAccess().getDisplayAccess();
            device.keyPressed(BACK);
            device.keyReleased(BACK);
            Emulator.waitFor("the title again", new Emulator.Check() {
                public boolean holds() { return Display.getDisplay(CMIDlet.instance).getCurrent() == CMIDlet.gameScreen; }
            });
            // Gives the title a moment in which a waiting or loading flag could appear.
            Thread.sleep(300);
            assertFalse("the title waits for the platform", CGame.waitingForResponse || CGame.showLoading);
        } finally {
            PlatformClientTest.stop(server, null);
        }
        screen(2, 0);
    }

    @Test
    public void e_exitAsksThenQuits() throws Exception {
        tapRow(5); // the cursor is on row 1: this tap selects exit, the next one opens it
        tapRow(5);
        screen(50, 6);
        Thread.sleep(400);
        // After 400 ms the game still runs, so the question waits for an answer.
        assertTrue("the question waits for an answer", CGame.running);
        // The bottom-right corner of the 400x240 screen.
        tap(385, 225); // its "Back"
        screen(2, 0);
        keys(FIRE); // the cursor stayed on exit
        screen(50, 6);
        // This ends the game, so this test runs last in the class.
        keys(FIRE);
        Emulator.waitFor("the game to end", new Emulator.Check() {
            public boolean holds() { return !CGame.running; }
        });
    }
}
