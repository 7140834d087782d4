package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 11 on one new game: stage 0 -> town -> arena; win against the EnemyAi opponent, then lose. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {

    /** Walks to the portal in slot until the stage is the given one; a trial-lock tip met on the way is closed with fire. */
    static void enter(int slot, final int stage) throws Exception {
        Actor portal = CGame.actors[slot];
        int x = (portal.attrs[10] + portal.attrs[12]) / 2;
        long end = System.currentTimeMillis() + 40000;
        while (CGame.sceneId != stage && System.currentTimeMillis() < end) {
            if (CGame.shopTipShown()) {
                Emulator.press(-5);
            } else if (CGame.gameState == 4) {
                WorldTest.walkTo(x, CGame.player.attrs[9], 8, 200);
            } else {
                Thread.sleep(50);
            }
        }
        Emulator.waitFor("play in stage " + stage, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && CGame.sceneId == stage; }
        });
    }

    /** Town -> arena: the opponent (slot 1) is an EnemyAi built from the stage's opponent record. */
    static EnemyAi enterArena() throws Exception {
        enter(3, 2);
        assertTrue("challenge mode", CGame.challengeMode);
        assertEquals("the record's level", "1", CGame.levelParams[1]);
        return (EnemyAi) CGame.actors[1];
    }

    /** Back from the result screen with fire: the town, the hero's HP refilled. */
    static void leave() throws Exception {
        Emulator.press(-5);
        Emulator.waitFor("play in the town", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && CGame.sceneId == 3; }
        });
        assertFalse(CGame.challengeMode);
        assertEquals("HP refilled", CGame.player.motion[3], CGame.player.motion[2]);
    }

    @Test
    public void a_beatingTheOpponentWinsPoints() throws Exception {
        WorldTest.newGame();
        enter(11, 3);
        final EnemyAi ai = enterArena();
        int hp = ai.motion[2];
        CGame.player.cooldown = 30000; // the hero in a revive's grace time all along: this test is about winning
        long end = System.currentTimeMillis() + 50000;
        while (CGame.gameState == 4 && System.currentTimeMillis() < end) {
            WorldTest.approach(ai, 30);
            for (int i = 0; i < 3 && CGame.gameState == 4; i++) {
                Emulator.press(-5);
            }
        }
        Emulator.waitFor("the result (state 78)", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 78; }
        });
        assertTrue("the opponent was hurt", ai.motion[2] < hp);
        assertTrue("won", CGame.stageCleared);
        int points = CGame.bonusPoints, level = CGame.player.motion[0];
        CGame.player.cooldown = -1;
        leave();
        assertEquals("30 points at the same level (hero level " + level + ")", 30, points);
    }

    @Test
    public void b_losingGivesTheResultWithoutPoints() throws Exception {
        enterArena();
        int points = CGame.bonusPoints;
        final BattleUnit p = CGame.player;
        Emulator.waitFor("the hero open to blows", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && p.cooldown <= 0 && !p.hasFlag(8192); }
        });
        p.canAttack(p, p.motion[2] + p.motion[7]); // a blow through the hero's own damage rule that takes all HP
        Emulator.waitFor("the result (state 78), not the death frame", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 78; }
        });
        assertFalse("lost", CGame.stageCleared);
        assertEquals(points, CGame.bonusPoints);
        leave();
    }
}
