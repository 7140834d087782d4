package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10 on one game, in this order: die in stage 0, back to town; die, revive paid; die, revive unpaid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {

    /** A blow through the hero's own damage rule (defence, tutorial stages) that takes all HP. */
    static void die() throws Exception {
        // Order matters: each test starts from where the previous one left the same game, which is
        // why the methods run by name.
        final BattleUnit p = CGame.player;
        Emulator.waitFor("the hero open to blows", new Emulator.Check() {
            // Either the hero is in play with the cooldown out and flag 8192 clear (what c_ waits
            // on for the grace time), or frame 31 is already up.
            public boolean holds() { return CGame.gameState == 4 && p.cooldown <= 0 && !p.hasFlag(8192) || CGame.gameState == 17; }
        });
        // Already dead (state 17): a second blow is not dealt.
        if (CGame.gameState == 4) {
            // The blow is the HP left plus motion[7], so that after the damage rule it still takes
            // all HP.
            p.takeHit(p, p.motion[2] + p.motion[7]);
        }
        SaveSlotTest.waitFrame(31);
    }

    /** Frame 31's cursor to row (0 Resurrection, 1 Back to town); up and down both toggle it. */
    static void choose(int row) throws Exception {
        // Each press of -2 toggles between the two rows, so this loop presses at most once; a row
        // other than 0 or 1 never matches.
        while (SaveSlotTest.peekInt(FrameMenu.class, "choiceBit") != row) {
            Emulator.press(-2);
        }
    }

    /** Holds a direction key until the game has entered stage. */
    static void walk(int key, final int stage) throws Exception {
        // The key is released in finally so that a timeout does not leave it held for the next
        // test.
        CGame.instance.keyPressed(key);
        try {
            Emulator.waitFor("stage " + stage, new Emulator.Check() {
                public boolean holds() { return CGame.gameState == 4 && CGame.sceneId == stage; }
            });
        } finally {
            CGame.instance.keyReleased(key);
        }
    }

    /** In play, HP left, not dying, drawn (flag 16) and active (flag 8). */
    static boolean alive() {
        BattleUnit p = CGame.player;
        // attrs[3] == 31 is the dying state named above.
        return CGame.gameState == 4 && p.motion[2] > 0 && p.attrs[3] != 31 && p.hasFlag(16) && p.hasFlag(8);
    }

    @Test
    public void a_deathShowsFrame31() throws Exception {
        WorldTest.newGame(); // the first class, free
        walk(-4, 3); // right to the portal into the town: from now on blows hurt
        walk(-3, 0); // left to the town's portal back to stage 0
        die();
        assertTrue("dead in stage 0", CGame.player.motion[2] <= 0 && CGame.sceneId == 0);
    }

    @Test
    public void b_backToTownCostsMoneyAndExp() throws Exception {
        BattleUnit p = CGame.player;
        p.addGold(1000); // something to lose
        p.addExperience(p.expToNextLevel / 2);
        // Read after the additions, so the 30% cut is taken from these amounts.
        int money = CGame.money, exp = p.experience;
        choose(1);
        Emulator.press(-5);
        Emulator.waitFor("play in the town (stage 3)", new Emulator.Check() {
            public boolean holds() { return CGame.sceneId == 3 && alive(); }
        });
        // Integer arithmetic truncates: 1001 gold loses 1001 * 30 / 100 = 300 and keeps 701.
        assertEquals("money -30%", money - money * 30 / 100, CGame.money);
        assertEquals("exp -30%", exp - exp * 30 / 100, p.experience);
        assertEquals("HP refilled", p.motion[3], p.motion[2]);
    }

    @Test
    public void c_reviveIsPaidWithThreeCoins() throws Exception {
        die();
        int coins = FrameMenu.coins;
        assertTrue(coins >= 3);
        choose(0);
        Emulator.press(-5); // buys the revive
        // The first fire may already have put the hero back in play; a second fire then would be a
        // key in play.
        if (!alive()) {
            Emulator.press(-5); // closes the "bought" panel
        }
        final BattleUnit p = CGame.player;
        // Waiting out the grace time lets the next die() land its blow.
        Emulator.waitFor("the revived hero in play once the grace time is out", new Emulator.Check() {
            public boolean holds() { return alive() && p.cooldown <= 0 && !p.hasFlag(8192); }
        });
        assertEquals(coins - 3, FrameMenu.coins);
    }

    @Test
    public void d_noReviveWithTooFewCoins() throws Exception {
        // c_ may leave the hero dead on frame 31; only otherwise is a new death needed.
        if (CGame.gameState != 17) {
            CGame.instance.keyPressed(-3); // away from the arena's portal: the idle hero drifts right
            Thread.sleep(1000);
            CGame.instance.keyReleased(-3);
            die();
        }
        // Three coins are the revive's price, so at most 2 leaves it unaffordable.
        FrameMenu.coins = Math.min(FrameMenu.coins, 2); // 2 are left after the paid revive anyway
        int coins = FrameMenu.coins;
        choose(0);
        Emulator.press(-5);
        // A second fire closes whatever the first one opened.
        Emulator.press(-5);
        // A refused revive changes no state, so there is nothing to wait for; a fixed pause stands
        // in.
        Thread.sleep(500);
        assertEquals("not revived", 17, CGame.gameState);
        assertEquals(31, FrameMenu.currentFrame);
        assertTrue(CGame.player.motion[2] <= 0);
        assertEquals("nothing charged", coins, FrameMenu.coins);
    }
}
