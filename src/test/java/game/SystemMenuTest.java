package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import server.PlatformServer;
import unnamed.MobileClient;
import unnamed.PlatformClientTest;

/** The in-game System menu (frame 7): options, score upload to the platform stand-in, back to the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {
    private static PlatformServer server;

    /**
     * Both tests share one game and one server. a_ leaves the game in play, and b_ opens the menu
     * from there, so the name order matters.
     */
    @BeforeClass
    public static void newGameInPlay() throws Exception {
        // Started once for the class. a_ stops it partway, so b_ runs with no server.
        server = PlatformClientTest.serve();
        startNewGame();
    }

    @AfterClass
    public static void stopServer() {
        PlatformClientTest.stop(server, null);
    }

    /** Title -> New game -> slot 1 -> first class -> the first stage in play, all with the fire key. */
    static void startNewGame() throws Exception {
        Emulator.startGame();
        Emulator.waitFor("the story intro or the title", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 1 || CGame.gameState == 2; }
        });
        // The intro only shows sometimes. The key is pressed only when the intro is up, so the
        // title gets no extra press.
        if (CGame.gameState == 1) {
            Emulator.press(48);
        }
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
        // The check runs before each press, so nothing is pressed once it holds. The 150 ms pause
        // lets the game loop act on one press before the next.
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
        // Back is pressed until play, which leaves any menu or message an earlier step left open.
        // When already in play, it presses nothing.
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
        // Entering the rows puts the cursor on row 0, so callers count rows down from there.
        Emulator.press(-2);
    }

    /** Fire on an option row opens its choice; fire again takes it. */
    static void choose() throws Exception {
        Emulator.press(-5);
        Emulator.press(-5);
    }

    static void down(int rows) throws Exception {
        for (int i = 0; i < rows; i++) {
            Emulator.press(-2);
        }
    }

    /** Fire on the upload row gives only a message (closed by fire) and sends nothing. */
    static void refused(String what) throws Exception {
        // After 600 ms nothing may have been sent, and the game must not be waiting for an answer.
        Emulator.press(-5);
        Thread.sleep(600);
        assertEquals(what, 0, server.getUploads().size());
        assertFalse(CGame.waitingForResponse);
        Emulator.waitFor("the refusal message", new Emulator.Check() {
            public boolean holds() { return ButtonArea.textDone; }
        });
        // This closes the refusal with the cursor still on the upload row, so the next fire press
        // tries the upload again.
        Emulator.press(-5);
    }

    /** Any key closes the platform's answer shown over the game. */
    static void closeMessage() throws Exception {
        Emulator.press(-5);
        Emulator.waitFor("the message closed by a key", new Emulator.Check() {
            public boolean holds() { return !CGame.showMessage; }
        });
    }

    /** Job 22: row 3 uploads the score; the stand-in's answer comes back over the game's screen. */
    @Test
    public void a_uploadReachesStandInAndItsAnswerIsShown() throws Exception {
        final Display display = Display.getDisplay(CMIDlet.instance);
        // In the first stage the upload is refused: nothing goes to the server.
        CGame.bonusPoints = 60; // what EnemyAi grants for a defeated challenger
        openSystemRows();
        down(3);
        refused("an upload before the town was sent");
        // In the town (stage ids below 3 are the tutorial) with no points: refused as well.
        CGame.stage = 3;
        CGame.bonusPoints = 0;
        refused("an upload of 0 points was sent");

        CGame.bonusPoints = 60;
        // The platform's own screen ("connecting...") is up while the game waits for the answer.
        final boolean[] platformShown = new boolean[1];
        final long end = System.currentTimeMillis() + 30000;
        Thread watch = new Thread() {
            public void run() {
                while (!platformShown[0] && server.getUploads().isEmpty() && System.currentTimeMillis() < end) {
                    platformShown[0] = display.getCurrent() == ServerClient.client.getMainScreen();
                }
            }
        };
        // Started before the press, so the screen is watched from the moment the upload begins.
        watch.start();
        Emulator.press(-5);
        Emulator.waitFor("the upload at the stand-in", new Emulator.Check() {
            public boolean holds() { return server.getUploads().size() == 1; }
        });
        PlatformServer.Upload up = (PlatformServer.Upload) server.getUploads().get(0);
        assertEquals(60, up.score);
        // The character snapshot: class look, level, ... each field followed by '|'.
        assertTrue(up.dataValue, up.dataValue.startsWith(CGame.player.attrs[6] + "|" + CGame.player.motion[0] + "|"));
        Emulator.waitFor("the server's message in the game", new Emulator.Check() {
            public boolean holds() { return CGame.showMessage && CGame.responseMessage != null; }
        });
        assertEquals("上传成功, 积分60, 排名第1名", CGame.responseMessage);
        // After join, the watcher's write to platformShown is visible to this thread.
        watch.join();
        assertTrue("the platform screen was not shown", platformShown[0]);
        // The platform screen closed itself and handed the display back to the game.
        assertFalse(MobileClient.workerShown);
        assertSame(CMIDlet.gameScreen, display.getCurrent());
        closeMessage();
        assertEquals(17, CGame.gameState);
        // A second upload later (a better score) goes through the same client again.
        CGame.bonusPoints = 160;
        // The cursor is still on the upload row after the message closes, so one press uploads
        // again.
        Emulator.press(-5);
        Emulator.waitFor("the second upload's answer", new Emulator.Check() {
            public boolean holds() { return CGame.showMessage && CGame.responseMessage.indexOf("160") >= 0; }
        });
        assertEquals(2, server.getUploads().size());
        closeMessage();
        // With the stand-in stopped the upload fails: the game hears it (code -1) and waits no more.
        server.stop();
        Emulator.press(-5);
        Emulator.waitFor("the failure in the game", new Emulator.Check() {
            public boolean holds() { return CGame.showMessage && "上传失败".equals(CGame.responseMessage); }
        });
        assertFalse(CGame.waitingForResponse);
        // The key goes through the device's display access, so it reaches the platform screen,
        // which is the current one.
        DisplayAccess device = MIDletBridge.getMIDletAccess().getDisplayAccess();
        device.keyPressed(-6); // the left soft key closes the platform screen's own message, and the screen
        device.keyReleased(-6);
        Emulator.waitFor("the game's screen again", new Emulator.Check() {
            public boolean holds() { return display.getCurrent() == CMIDlet.gameScreen; }
        });
        closeMessage();
        assertFalse("\"...\" left over the game", CGame.showLoading);
        // Back (right soft key): out of the rows, then out of the menu into play.
        pressUntil("play again", -7, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4; }
        });
    }

    /**
     * Job 16: vibrate / low-HP warning off, on, off (rows 5/4, BattleUnit.warnLowHp), music off and on
     * (rows 7/6), back to the title (row 8); then the slot screen's panel lands without vibrating.
     */
    @Test
    public void b_optionsThenBackToTheMainMenu() throws Exception {
        openSystemRows();
        down(5);                 // row 5: vibrate off (right half of the vibrate line)
        // The choice page paints (CGame.paint only prints what a page throws).
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            Emulator.press(-5);  // opens the choice
            Thread.sleep(300);
        } finally {
            System.setErr(stderr);
        }
        // A page that throws during paint leaves a trace naming FrameMenu.drawScreen.
        assertFalse(err.toString(), err.toString().contains("FrameMenu.drawScreen"));
        Emulator.press(-5);      // takes it
        assertFalse("vibrate / low-HP warning still on", BattleUnit.warnLowHp);
        Emulator.press(-3);      // row 4: vibrate on
        choose();
        assertTrue("vibrate / low-HP warning still off", BattleUnit.warnLowHp);
        Emulator.press(-4);      // row 5 again: off for the rest
        choose();
        down(2);                 // row 7: music off
        choose();
        assertFalse("music still on", CGame.soundOn);
        Emulator.press(-3);      // row 6: music on
        choose();
        assertTrue("music still off", CGame.soundOn);
        // Rows 5 and 7 are each left "off", so this starts from row 7.
        down(2);                 // row 8: back to the main menu, after a confirmation
        Emulator.press(-5);
        // The first fire press only asks for confirmation, so the game must still be in the menu.
        assertEquals("left the game without the confirmation", 17, CGame.gameState);
        Emulator.press(-5);
        Emulator.waitFor("the main menu", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 2; }
        });
        assertNull("the game's player outlived the return to the title", CGame.player);

        // Cleared here so only vibrations from the slot screen count. The 2 s wait covers the
        // panel landing.
        Emulator.vibrations.clear();
        pressUntil("the slot screen", -5, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 2 && MainMenu.screenState == 1; }
        });
        Thread.sleep(2000);
        // "[]" is what an empty list prints.
        assertEquals("vibrated with the option off", "[]", Emulator.vibrations.toString());
    }
}
