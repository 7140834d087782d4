package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 7 on one new game, in this order: walk, fight, loot, level up, portal. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /** Title -> New game -> slot 1 -> the free class -> play in stage 0. */
    static void newGame() throws Exception {
        Emulator.startGame();
        Emulator.waitFor("the story intro", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 1; }
        });
        Emulator.press(48);
        SaveSlotTest.waitMenu();
        SaveSlotTest.openSlots(0);
        Emulator.press(-5);
        SaveSlotTest.waitFrame(32);
        Emulator.press(-5);
        SaveSlotTest.waitPlay();
    }

    /** Holds key for ms, then waits out the double-tap time (8 ticks) when the hold was short (a run else). */
    static void hold(int key, int ms) throws Exception {
        CGame.instance.keyPressed(key);
        Thread.sleep(ms);
        CGame.instance.keyReleased(key);
        Thread.sleep(ms < 200 ? 450 : 60);
    }

    /** Walks with the direction keys until the hero stands within rx, ry px of x, y (or the stage changes, or a tip stops the world). */
    static void walkTo(int x, int y, int rx, int ry) throws Exception {
        BattleUnit p = CGame.player;
        int scene = CGame.sceneId;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && CGame.gameState == 4 && CGame.sceneId == scene && !CGame.shopTipShown()) {
            int dx = x - p.attrs[8], dy = y - p.attrs[9];
            if (Math.abs(dy) > ry) {
                hold(dy < 0 ? -1 : -2, Math.abs(dy) < 16 ? 60 : 80);
            } else if (Math.abs(dx) > rx) {
                hold(dx < 0 ? -3 : -4, Math.abs(dx) < 16 ? 60 : Math.abs(dx) < 80 ? 150 : 400);
            } else {
                return;
            }
        }
        if (CGame.sceneId != scene || CGame.gameState != 4 || CGame.shopTipShown()) {
            return;
        }
        String near = "";
        for (int i = 1; i < CGame.actors.length; i++) {
            Actor a = CGame.actors[i];
            if (a != null && Math.abs(a.attrs[8] - p.attrs[8]) < 80) {
                near += " " + i + ":" + a.getClass().getSimpleName() + "@" + a.attrs[8] + "," + a.attrs[9] + "/f" + a.attrs[2] + "/s" + a.attrs[3];
            }
        }
        throw new AssertionError(near + " could not reach " + x + "," + y + " from " + p.attrs[8] + "," + p.attrs[9] + " in state " + CGame.gameState + " hero state " + p.attrs[3] + " hp " + p.motion[2]);
    }

    /** Walks up to t and faces it. */
    static void approach(Actor t, int range) throws Exception {
        walkTo(t.attrs[8], t.attrs[9], range, 8);
        int dx = t.attrs[8] - CGame.player.attrs[8];
        if (dx != 0 && (dx > 0) != (CGame.player.attrs[16] == 1)) {
            hold(dx < 0 ? -3 : -4, 1);
        }
    }

    /** Fights actor slot with fire until it is out of play. */
    static void kill(int slot) throws Exception {
        Enemy e = (Enemy) CGame.actors[slot];
        long end = System.currentTimeMillis() + 40000;
        while (!e.hasFlag(8192) && System.currentTimeMillis() < end) {
            if (CGame.gameState != 4) {
                Emulator.press(-5); // a dialog met on the way
                continue;
            }
            approach(e, 30);
            for (int i = 0; i < 4; i++) {
                Emulator.press(-5);
            }
        }
        assertTrue("enemy " + slot + " killed", e.hasFlag(8192));
    }

    @Test
    public void a_walkMovesTheHeroAndTheCameraFollows() throws Exception {
        newGame();
        BattleUnit p = CGame.player;
        int x = p.attrs[8], cam = CGame.cameraX;
        hold(-4, 2500);
        assertTrue("walked right", p.attrs[8] > x + 100);
        assertTrue("the camera followed", CGame.cameraX > cam);
        assertTrue("the hero stays in view", p.attrs[8] - CGame.cameraX > 0 && p.attrs[8] - CGame.cameraX < 400);
    }

    /** The damage digits Enemy.addOffsetX puts among the scene effects. */
    static boolean effectShown() throws Exception {
        Object[] fx = (Object[]) SaveSlotTest.peek(SpriteEffect.class, "sceneEffects");
        for (int i = 0; i < fx.length; i++) {
            if (fx[i] != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void b_blowsDamageAnEnemyWithTheNumberShown() throws Exception {
        final Enemy e = (Enemy) CGame.actors[2];
        int hp = e.motion[2];
        boolean shown = false;
        long end = System.currentTimeMillis() + 20000;
        while (e.motion[2] == hp && System.currentTimeMillis() < end) {
            approach(e, 30);
            for (int i = 0; i < 3 && e.motion[2] == hp; i++) {
                Emulator.press(-5);
            }
            shown = effectShown();
        }
        assertTrue("enemy HP down", e.motion[2] < hp);
        assertTrue("the damage number shown", shown);
    }

    @Test
    public void c_aKilledEnemyDropsLootThatPickUpCollects() throws Exception {
        BattleUnit p = CGame.player;
        int exp = p.chargeProgress, level = p.motion[0];
        for (int slot = 2; slot <= 4 && Companion.drops.isEmpty(); slot++) { // drops are rolled (50 % each)
            kill(slot);
            Thread.sleep(1500); // the death effect, then the drops
        }
        assertTrue("something dropped", !Companion.drops.isEmpty());
        Bullet b = (Bullet) Companion.drops.elementAt(0);
        int money = CGame.money, owned = p.inventory.size() + p.petsById.size();
        short[] box = b.getCollisionBox();
        walkTo((box[0] + box[2]) / 2, (box[1] + box[3]) / 2, (box[2] - box[0]) / 2, (box[3] - box[1]) / 2);
        Emulator.press(-5);
        Thread.sleep(500);
        assertTrue("picked up " + p.attrs[8] + "," + p.attrs[9] + " box " + box[0] + "," + box[1] + "," + box[2] + "," + box[3] + " st " + b.attrs[3], !Companion.drops.contains(b));
        assertTrue("gold or an item gained", CGame.money > money || p.inventory.size() + p.petsById.size() > owned);
        assertTrue("EXP gained from the kills", p.chargeProgress > exp || p.motion[0] > level);
    }

    @Test
    public void d_enoughExpGivesALevelUp() throws Exception {
        final BattleUnit p = CGame.player;
        final int level = p.motion[0];
        int maxHp = p.motion[3], points = p.motion[11];
        p.addExperience(p.triggerThreshold - p.chargeProgress);
        Emulator.waitFor("the level-up", new Emulator.Check() {
            public boolean holds() { return p.motion[0] == level + 1; }
        });
        assertEquals("EXP starts again", 0, p.chargeProgress);
        assertTrue("more max HP", p.motion[3] > maxHp);
        assertEquals("two stat points", points + 2, p.motion[11]);
    }

    @Test
    public void e_thePortalLeadsToTheTown() throws Exception {
        Actor portal = CGame.actors[11];
        walkTo(portal.attrs[10] + 20, portal.attrs[9], 10, 30);
        Emulator.waitFor("the town (stage 3)", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && CGame.sceneId == 3; }
        });
        Actor back = CGame.actors[2];
        assertTrue("the town's own actors", back instanceof Portal && back.attrs[10] == 20);
    }

    /** Through the town's west portal back to stage 0, whose actors come back fresh. */
    static void backToStage0() throws Exception {
        Actor portal = CGame.actors[2];
        walkTo(portal.attrs[10] + 20, portal.attrs[9], 10, 30);
        Emulator.waitFor("stage 0", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && CGame.sceneId == 0; }
        });
    }

    /** Learned and put on hotkey slot 0 (key 1) as frame 4 does; key 1 casts it: MP spent, the enemy hurt. */
    @Test
    public void f_aSkillOnItsHotkeyCostsMpAndHurts() throws Exception {
        backToStage0();
        final BattleUnit p = CGame.player;
        UpgradeItem s = p.skills[0];
        assertTrue("skill learned", s.purchase());
        s.markSlot(0);
        Enemy e = (Enemy) CGame.actors[2];
        int hp = e.motion[2];
        while (Math.abs(e.attrs[8] - p.attrs[8]) > 30 || Math.abs(e.attrs[9] - p.attrs[9]) > 8) {
            approach(e, 20); // it walks on its patrol
        }
        final int mp = p.motion[4], cost = s.getValue();
        CGame.instance.keyPressed(49);
        Emulator.waitFor("the skill cast", new Emulator.Check() {
            public boolean holds() { return p.attrs[3] >= 11 && p.attrs[3] <= 22; }
        });
        CGame.instance.keyReleased(49);
        assertTrue("MP spent: " + mp + " -> " + p.motion[4] + " cost " + cost, p.motion[4] <= mp - cost && cost > 0);
        Thread.sleep(1500);
        assertTrue("the enemy hurt: " + hp + " -> " + e.motion[2], e.motion[2] < hp);
    }
}
