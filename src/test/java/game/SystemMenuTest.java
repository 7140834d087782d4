package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.PlatformServer;
import unnamed.MobileClient;

/** The in-game System menu (frame 7): options, score upload to the platform stand-in, back to the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {
    private static PlatformServer server;

    @BeforeClass
    public static void newGameInPlay() throws Exception {
        // The code's URLs name placeholder hosts; the JVM's proxy setting sends them to the stand-in.
        server = PlatformServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        startNewGame();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Title -> New game -> slot 1 -> first class -> the first stage in play, all with the fire key. */
    static void startNewGame() throws Exception {
        Emulator.startGame();
        Emulator.waitFor("the story intro", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 1; }
        });
        Emulator.press(48);
        pressUntil("the slot screen", -5, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 2 && MainMenu.screenState == 1; }
        });
        pressUntil("the class select", -5, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 17 && FrameMenu.currentFrame == 32; }
        });
        pressUntil("play", -5, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4; }
        });
    }

    /** Presses the key until the game's own loop brings about what the check asks (at most 30 s). */
    static void pressUntil(String what, int key, Emulator.Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Emulator.press(key);
            Thread.sleep(150);
        }
    }

    /** Play -> in-game menu (left soft key, status frame 1) -> left to frame 7 -> down into its rows (row 0). */
    static void openSystemRows() throws Exception {
        pressUntil("play", -7, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4; }
        });
        Emulator.press(-6);
        Emulator.waitFor("the in-game menu", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 17 && FrameMenu.currentFrame == 1; }
        });
        Emulator.press(-3);
        Emulator.waitFor("the System frame", new Emulator.Check() {
            public boolean holds() { return FrameMenu.currentFrame == 7; }
        });
        Emulator.press(-2);
    }

    static void down(int rows) throws Exception {
        for (int i = 0; i < rows; i++) {
            Emulator.press(-2);
        }
    }

    /** Job 22: row 3 uploads the score; the stand-in's answer comes back over the game's screen. */
    @Test
    public void a_uploadReachesStandInAndItsAnswerIsShown() throws Exception {
        final Display display = Display.getDisplay(CMIDlet.instance);
        // In the first stage the upload is refused: nothing goes to the server.
        CGame.bonusPoints = 60; // what EnemyAi grants for a defeated challenger
        openSystemRows();
        down(3);
        Emulator.press(-5);
        Thread.sleep(2500);
        assertEquals("an upload before the town was sent", 0, server.getUploads().size());
        assertFalse(CGame.waitingForResponse);
        Emulator.waitFor("the refusal message", new Emulator.Check() {
            public boolean holds() { return ButtonArea.textDone; }
        });
        Emulator.press(-5); // closes the refusal message

        CGame.stage = 3; // the town reached (stage ids below 3 are the tutorial)
        Emulator.press(-5);
        Emulator.waitFor("the upload at the stand-in", new Emulator.Check() {
            public boolean holds() { return server.getUploads().size() == 1; }
        });
        List uploads = server.getUploads();
        assertEquals(60, ((PlatformServer.Upload) uploads.get(0)).score);
        // The character snapshot: class look, level, ... each field followed by '|'.
        String data = ((PlatformServer.Upload) uploads.get(0)).dataValue;
        assertTrue(data, data.startsWith(CGame.player.attrs[6] + "|" + CGame.player.motion[0] + "|"));
        Emulator.waitFor("the server's message in the game", new Emulator.Check() {
            public boolean holds() { return CGame.showMessage && CGame.responseMessage != null; }
        });
        assertEquals("上传成功, 积分60, 排名第1名", CGame.responseMessage);
        assertFalse(CGame.waitingForResponse);
        // The platform screen closed itself and handed the display back to the game.
        assertFalse(MobileClient.busy);
        assertSame(CMIDlet.gameId, display.getCurrent());
        Emulator.press(-5);
        Emulator.waitFor("the message closed by a key", new Emulator.Check() {
            public boolean holds() { return !CGame.showMessage; }
        });
        assertEquals(17, CGame.gameState);
        // Back (right soft key) twice: out of the rows, then out of the menu into play.
        Emulator.press(-7);
        Emulator.press(-7);
        Emulator.waitFor("play again", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4; }
        });
    }

    /**
     * Job 16: vibrate / low-HP warning off and on (rows 5/4; the frame shows and BattleUnit obeys
     * BattleUnit.warnLowHp), music off and on (rows 7/6), then back to the main menu (row 8).
     */
    @Test
    public void b_optionsThenBackToTheMainMenu() throws Exception {
        openSystemRows();
        down(5);                 // row 5: vibrate off (right half of the vibrate line)
        Emulator.press(-5);      // opens the choice
        Emulator.press(-5);      // confirms it
        assertFalse("vibrate / low-HP warning still on", BattleUnit.warnLowHp);
        Emulator.press(-3);      // row 4: vibrate on
        Emulator.press(-5);
        Emulator.press(-5);
        assertTrue("vibrate / low-HP warning still off", BattleUnit.warnLowHp);
        down(3);                 // row 7: music off
        Emulator.press(-5);
        Emulator.press(-5);
        assertFalse("music still on", CGame.soundOn);
        Emulator.press(-3);      // row 6: music on
        Emulator.press(-5);
        Emulator.press(-5);
        assertTrue("music still off", CGame.soundOn);
        down(2);                 // row 8: back to the main menu, after a confirmation
        Emulator.press(-5);
        assertEquals("left the game without the confirmation", 17, CGame.gameState);
        Emulator.press(-5);
        Emulator.waitFor("the main menu", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 2; }
        });
        assertNull("the game's player outlived the return to the title", CGame.player);
        Thread.sleep(500);
        assertEquals("the main menu stays on its own", 2, CGame.gameState);
    }
}
