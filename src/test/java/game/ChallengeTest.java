package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.PlatformServer;
import unnamed.MobileClient;
import unnamed.PlatformClientTest;

/**
 * Job 11 on one new game: stage 0 -> town, the hero uploaded to the platform stand-in -> arena
 * against that hero, fetched from the stand-in; won, then lost, by play; refused with no server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {
    private static PlatformServer server;

    @BeforeClass
    public static void standIn() throws Exception {
        // One server serves all three tests in name order; test c stops it, so c must stay last.
        server = PlatformClientTest.serve();
    }

    @AfterClass
    public static void stopStandIn() {
        PlatformClientTest.stop(server, null);
    }

    /** Walks into the portal in slot until done holds; a trial-lock tip met on the way (a locked portal passed) is closed with fire. */
    static void walkInto(int slot, Emulator.Check done) throws Exception {
        Actor portal = CGame.actors[slot];
        // The walk aims for the middle of the portal, halfway between attrs[10] and attrs[12].
        int x = (portal.attrs[10] + portal.attrs[12]) / 2;
        // The walk gives up after 40 s without failing, so callers check done themselves.
        long end = System.currentTimeMillis() + 40000;
        while (!done.holds() && System.currentTimeMillis() < end) {
            // The tip would block walking, so fire closes it first.
            if (CGame.shopTipShown()) {
                Emulator.press(-5);
            } else if (CGame.gameState == 4) {
                // The hero walks only while play runs (state 4).
                WorldTest.walkTo(x, CGame.player.attrs[9], 8, 200);
            }
            Thread.sleep(50);
        }
    }

    static void enter(int slot, final int stage) throws Exception {
        walkInto(slot, new Emulator.Check() {
            public boolean holds() { return CGame.sceneId == stage; }
        });
        Emulator.waitFor("play in stage " + stage, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && CGame.sceneId == stage; }
        });
    }

    static int opponentRequests() {
        int n = 0;
        for (Object c : server.getCommands()) {
            // Counts every opponent fetch the server received.
            n += c.equals("invoke/getOppUserInfo.m") ? 1 : 0;
        }
        return n;
    }

    /** Town -> arena: the opponent (slot 1) is the uploaded hero, asked of the stand-in when the portal is met. */
    static EnemyAi enterArena() throws Exception {
        int asked = opponentRequests();
        enter(3, 2);
        // Exactly one fetch happens per arena entry.
        assertEquals("the opponent asked of the platform", asked + 1, opponentRequests());
        assertTrue("challenge mode", CGame.challengeMode);
        return (EnemyAi) CGame.actors[1];
    }

    /** Back from the result screen with fire: the town, the hero's HP refilled. */
    static void leave() throws Exception {
        Emulator.press(-5);
        Emulator.waitFor("play in the town", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && CGame.sceneId == 3; }
        });
        assertFalse(CGame.challengeMode);
        // The next fight starts at full HP, whatever the last one left.
        assertEquals("HP refilled", CGame.player.motion[3], CGame.player.motion[2]);
    }

    /** The texts the result screen draws (with the system font, so that they can be read). */
    static List<String> resultTexts() {
        final List<String> texts = new ArrayList<String>();
        // The native font is off only for this draw, and it is restored even if the draw throws.
        TextRenderer.useNativeFont = false;
        try {
            CGame.drawResult(new Graphics() {
                public void drawString(String s, int x, int y, int anchor) { texts.add(s); }
            });
        } finally {
            TextRenderer.useNativeFont = true;
        }
        return texts;
    }

    /**
     * Fights by keys until the fight ends: fire held within reach and facing the opponent, else a
     * direction held towards it; away from it while a skill keeps it out of reach of blows.
     */
    static void fight(EnemyAi ai) throws Exception {
        BattleUnit p = CGame.player;
        // This is the key held now, 0 for none. A key is pressed or released only when it changes.
        int held = 0;
        long end = System.currentTimeMillis() + 60000;
        while (CGame.gameState == 4 && System.currentTimeMillis() < end) {
            int dx = ai.attrs[8] - p.attrs[8], dy = ai.attrs[9] - p.attrs[9];
            int key = -5;
            // While the opponent's skill runs, the hero keeps away: past 90 px all keys are
            // released, and closer in the hero walks off.
            if (ai.cooldown > 0) {
                key = Math.abs(dx) > 90 ? 0 : dx > 0 ? -3 : -4;
            } else if (Math.abs(dy) > 6) {
                // The hero lines up vertically first, to within 6 px.
                key = dy < 0 ? -1 : -2;
            } else if (Math.abs(dx) > 24 || dx >= 0 != (p.attrs[16] == 1)) {
                key = dx < 0 ? -3 : -4;
            }
            if (key != held) {
                if (held != 0) {
                    CGame.instance.keyReleased(held);
                }
                if (key != 0) {
                    CGame.instance.keyPressed(key);
                }
                held = key;
            }
            Thread.sleep(40);
        }
        // No key stays held into the result screen.
        if (held != 0) {
            CGame.instance.keyReleased(held);
        }
        Emulator.waitFor("the result (state 78)", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 78; }
        });
    }

    @Test
    public void a_theUploadedHeroIsFetchedAndBeatenByPlay() throws Exception {
        WorldTest.newGame();
        enter(11, 3);
        // Uploads the player's hero to the server as the coming opponent.
        ServerClient.submit(0, "", 0, 0, "", "");
        Emulator.waitFor("the hero at the stand-in", new Emulator.Check() {
            // This also waits for the worker screen to close, so no platform screen covers the
            // game.
            public boolean holds() { return server.getUploads().size() == 1 && !MobileClient.workerShown; }
        });
        // 60 plus this fight's 30 gives the 90 checked below.
        CGame.bonusPoints = 60; // from earlier challenges: the result shows this fight's points
        EnemyAi ai = enterArena();
        BattleUnit p = CGame.player;
        assertEquals("the uploaded level", p.motion[0], ai.motion[0]);
        assertEquals("the uploaded attack", p.motion[6], ai.motion[6]);
        assertEquals("the uploaded defence", p.motion[7], ai.motion[7]);
        assertEquals("the uploaded HP", p.motion[3], ai.motion[3]);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Animator errors go to System.err, so it is captured for the check after the fights.
        System.setErr(new PrintStream(err, true));
        try {
            // The fight is about even: a lost one is fought again, against the hero fetched afresh.
            for (int i = 0; ; i++) {
                fight(ai);
                Thread.sleep(200);
                if (CGame.stageCleared || i == 2) {
                    break;
                }
                leave();
                // Each entry fetches the hero again, as enterArena checks.
                ai = enterArena();
            }
        } finally {
            System.setErr(stderr);
        }
        // The hero uploaded no frame offsets ("0|"): the opponent is drawn with the default palettes.
        assertFalse(err.toString(), err.toString().contains("Animator.draw"));
        assertTrue("won (hero HP " + p.motion[2] + ", opponent HP " + ai.motion[2] + ")", CGame.stageCleared);
        assertEquals(90, CGame.bonusPoints);
        assertTrue(resultTexts().toString(), resultTexts().contains("Points +30"));
        leave();
    }

    @Test
    public void b_aSecondChallengeAsksAgainAndIsLostByPlay() throws Exception {
        // This test relies on test a having left the hero in the town.
        EnemyAi ai = enterArena();
        // The hero stands and takes the opponent's blows.
        Emulator.waitFor("the result (state 78), not the death frame", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 78; }
        });
        assertFalse("lost (opponent HP " + ai.motion[2] + ")", CGame.stageCleared);
        // A loss means the hero's HP is 0, and no points are given.
        assertEquals(0, CGame.player.motion[2]);
        assertTrue(resultTexts().toString(), resultTexts().contains("Points +0"));
        leave();
    }

    @Test
    public void c_withNoServerTheChallengeIsRefusedWithAMessage() throws Exception {
        // With the server gone, the opponent cannot be fetched.
        server.stop();
        Emulator.Check refused = new Emulator.Check() {
            public boolean holds() { return !CGame.waitingForResponse && CGame.responseMessage != null; }
        };
        walkInto(3, refused); // the walk's keys may close the message at once
        // The check is tested again because the walk may have ended on its time limit.
        assertTrue("no refusal", refused.holds());
        // After a short wait, the loading screen must be gone as well.
        Thread.sleep(500);
        assertFalse(CGame.showLoading);
        assertEquals("still in the town", 3, CGame.sceneId);
        assertFalse(CGame.challengeMode);
    }
}
