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
        // A short hold is followed by 450 ms, so the next press is not read as a double tap, which
        // would start a run. A long hold is followed by only 60 ms.
        Thread.sleep(ms < 200 ? 450 : 60);
    }

    /** Walks with the direction keys until the hero stands within rx, ry px of x, y (or the stage changes, or a tip stops the world). */
    static void walkTo(int x, int y, int rx, int ry) throws Exception {
        BattleUnit p = CGame.player;
        int scene = CGame.sceneId;
        long end = System.currentTimeMillis() + 30000;
        // Leaving the stage, leaving play, or a shop tip all end the walk without an error.
        while (System.currentTimeMillis() < end && CGame.gameState == 4 && CGame.sceneId == scene && !CGame.shopTipShown()) {
            solvePuzzle(); // a fire press next to the story NPC opens it, and the world stands still
            // The hero is lined up vertically before moving sideways. Hold time grows with
            // distance: for dx = 100 the hold is 400 ms, for dx = 40 it is 150 ms, and for dx = 10
            // it is 60 ms.
            int dx = x - p.attrs[8], dy = y - p.attrs[9];
            if (Math.abs(dy) > ry) {
                hold(dy < 0 ? -1 : -2, Math.abs(dy) < 16 ? 60 : 80);
            } else if (Math.abs(dx) > rx) {
                hold(dx < 0 ? -3 : -4, Math.abs(dx) < 16 ? 60 : Math.abs(dx) < 80 ? 150 : 400);
            } else {
                return;
            }
        }
        // Here the loop ended by a stage change, a state change or a tip, and not by timeout, so
        // the walk counts as done.
        if (CGame.sceneId != scene || CGame.gameState != 4 || CGame.shopTipShown()) {
            return;
        }
        // Only for the failure message: each actor within 80 px with its slot, class, position,
        // flags and state.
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
        // attrs[16] == 1 means facing right, as petFollows shows. A 1 ms tap turns the hero only
        // when he faces away from t.
        if (dx != 0 && (dx > 0) != (CGame.player.attrs[16] == 1)) {
            hold(dx < 0 ? -3 : -4, 1);
        }
    }

    /** Fights actor slot with fire until it is out of play. */
    static void kill(int slot) throws Exception {
        Enemy e = (Enemy) CGame.actors[slot];
        long end = System.currentTimeMillis() + 40000;
        // Flag 8192 marks an actor out of play. The loop gives up after 40 s and leaves the
        // verdict to the assertion below.
        while (!e.hasFlag(8192) && System.currentTimeMillis() < end) {
            solvePuzzle();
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

    /**
     * Starts the one game that every later test in this class goes on playing.
     */
    @Test
    public void a_walkMovesTheHeroAndTheCameraFollows() throws Exception {
        newGame();
        BattleUnit p = CGame.player;
        int x = p.attrs[8], cam = CGame.cameraX;
        hold(-4, 2500);
        assertTrue("walked right", p.attrs[8] > x + 100);
        assertTrue("the camera followed", CGame.cameraX > cam);
        // The hero's x, taken relative to the camera, must stay between 0 and 400.
        assertTrue("the hero stays in view", p.attrs[8] - CGame.cameraX > 0 && p.attrs[8] - CGame.cameraX < 400);
    }

    /** The damage digits Enemy.addHp puts among the scene effects. */
    static boolean effectShown() throws Exception {
        // Any non-null slot counts, because the digits are the effects a blow adds.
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
        // Effects are sampled every 10 ms during each press and after it, because the digits
        // vanish after a few frames.
        while (e.motion[2] == hp && System.currentTimeMillis() < end) {
            approach(e, 30);
            for (int i = 0; i < 3 && e.motion[2] == hp; i++) {
                CGame.instance.keyPressed(-5);
                for (int t = 0; t < 24; t++) { // the digits last a few frames only
                    shown |= effectShown();
                    Thread.sleep(10);
                }
                CGame.instance.keyReleased(-5);
            }
            for (int t = 0; t < 24; t++) {
                shown |= effectShown();
                Thread.sleep(10);
            }
        }
        assertTrue("enemy HP down", e.motion[2] < hp);
        assertTrue("the damage number shown", shown);
    }

    /** Items owned: kinds of equipment, and pieces of the others (a picked-up potion may join a stack). */
    static int owned(BattleUnit p) {
        int n = p.equipment.size();
        for (java.util.Enumeration e = p.inventory.elements(); e.hasMoreElements();) {
            n += ((Item) e.nextElement()).properties[2];
        }
        return n;
    }

    @Test
    public void c_aKilledEnemyDropsLootThatPickUpCollects() throws Exception {
        BattleUnit p = CGame.player;
        boolean killed = false; // here: b_'s blows may have killed one, a jar broken on the way drops too
        // The loop goes on to the next slot while nothing has been killed yet or nothing has
        // dropped. It stops after slot 4.
        for (int slot = 2; slot <= 4 && (!killed || Companion.drops.isEmpty()); slot++) { // drops are rolled (50 % each)
            if (CGame.actors[slot] instanceof Enemy && CGame.actors[slot].motion[2] > 0) {
                kill(slot);
                killed = true;
                Thread.sleep(1500); // the death effect, then the drops
            }
        }
        assertTrue("something dropped", !Companion.drops.isEmpty());
        Bullet b = (Bullet) Companion.drops.lastElement(); // the newest: a drop left lying 400 ticks is gone
        int money = CGame.money, owned = owned(p);
        short[] box = b.getCollisionBox();
        // The target is the box centre, with half the box as tolerance, so any point inside the
        // box will do. A box of 100,50,116,60 gives 108,55 within 8,5.
        walkTo((box[0] + box[2]) / 2, (box[1] + box[3]) / 2, (box[2] - box[0]) / 2, (box[3] - box[1]) / 2);
        // A press while a step ends is taken as a blow, and each press picks up one of the drops stacked there.
        for (int i = 0; i < 6 && Companion.drops.contains(b); i++) {
            Emulator.press(-5);
            Thread.sleep(1000);
        }
        assertTrue("picked up " + p.attrs[8] + "," + p.attrs[9] + " box " + box[0] + "," + box[1] + "," + box[2] + "," + box[3] + " st " + b.attrs[3], !Companion.drops.contains(b));
        assertTrue("gold or an item gained: " + b.getClass().getSimpleName() + " kind " + b.motion[14] + " id " + b.motion[15] + ", gold " + money + " -> " + CGame.money + ", items " + owned + " -> " + owned(p), CGame.money > money || owned(p) > owned);
        // b_'s blows may have killed them all already: EXP since the new game (level 1, EXP 0) has only kills to come from.
        assertTrue("EXP gained from the kills: " + p.experience + ", level " + p.motion[0] + ", kills " + CGame.killCount, p.experience > 0 || p.motion[0] > 1);
    }

    @Test
    public void d_enoughExpGivesALevelUp() throws Exception {
        final BattleUnit p = CGame.player;
        final int level = p.motion[0];
        int maxHp = p.motion[3], points = p.motion[11];
        // Exactly the missing EXP is added. With expToNextLevel 100 and experience 30, that is 70.
        p.addExperience(p.expToNextLevel - p.experience);
        Emulator.waitFor("the level-up", new Emulator.Check() {
            public boolean holds() { return p.motion[0] == level + 1; }
        });
        assertEquals("EXP starts again", 0, p.experience);
        assertTrue("more max HP", p.motion[3] > maxHp);
        assertEquals("two stat points", points + 2, p.motion[11]);
    }

    @Test
    public void e_thePortalLeadsToTheTown() throws Exception {
        toTown();
        Actor back = CGame.actors[2];
        assertTrue("the town's own actors", back instanceof Portal && back.attrs[10] == 20);
        // Slots are numbered from 1, so the achievement row is slot - 1.
        assertTrue("the prelude ended: achievement 21", CGame.achievements[GameSaveStore.currentSlot - 1][21]);
    }

    /** Through stage 0's portal (slot 11) into the town (stage 3). */
    static void toTown() throws Exception {
        Actor portal = CGame.actors[11];
        walkTo(portal.attrs[10] + 20, portal.attrs[9], 10, 30);
        Emulator.waitFor("the town (stage 3)", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && CGame.sceneId == 3; }
        });
    }

    /** Through the town's west portal back to stage 0, whose actors come back fresh. */
    static void backToStage0() throws Exception {
        Actor portal = CGame.actors[2];
        walkTo(portal.attrs[10] + 20, portal.attrs[9], 10, 30);
        Emulator.waitFor("stage 0", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && CGame.sceneId == 0; }
        });
    }

    /** One of stage 0's plain enemies (slots 2 to 4; a freed slot may hold a drop) still alive. */
    static Enemy anEnemy() {
        for (int i = 2; i <= 4; i++) {
            if (CGame.actors[i] instanceof Enemy && !CGame.actors[i].hasFlag(8192) && CGame.actors[i].motion[2] > 0) {
                return (Enemy) CGame.actors[i];
            }
        }
        throw new AssertionError("no enemy left");
    }

    /** Out of play, or for a Chaser beaten (it then walks off the view's edge, which the map's left end may keep it from). */
    static boolean beaten(Actor a) {
        // A beaten Chaser may keep its actor in play, so HP ≤ 0 counts as beaten too.
        return a.hasFlag(8192) || a instanceof Chaser && a.motion[2] <= 0;
    }

    /** The HP of stage 0's plain enemies (slots 2 to 4) still in play, together. */
    static int enemyHp() {
        int hp = 0;
        for (int i = 2; i <= 4; i++) {
            if (CGame.actors[i] instanceof Enemy && !CGame.actors[i].hasFlag(8192)) {
                // Negative HP counts as 0, so an overkill does not lower the sum for the enemies
                // still standing.
                hp += Math.max(0, CGame.actors[i].motion[2]);
            }
        }
        return hp;
    }

    /** A blow next to the story NPC (slot 10) replays its script, which ends in the combo puzzle; its keys close it. */
    static void solvePuzzle() throws Exception {
        // Keys are pressed only while the puzzle is active. Once it closes, the rest never reach
        // the game.
        int[] keys = {50, 52, 54, 56, 54, 54, 54, 54}; // "2468", "6666" as StoryTest types them
        for (int i = 0; i < keys.length && ComboPuzzle.active; i++) {
            Emulator.press(keys[i]);
        }
    }

    /** Fights actor a with fire until it is beaten, as kill does for an enemy. */
    static void fight(Actor a) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!beaten(a) && System.currentTimeMillis() < end) {
            solvePuzzle();
            if (CGame.gameState != 4) {
                Emulator.press(-5);
                continue;
            }
            approach(a, 30);
            for (int i = 0; i < 4; i++) {
                Emulator.press(-5);
            }
        }
        assertTrue(a.getClass().getSimpleName() + " " + a.attrs[1] + " beaten: state " + a.attrs[3] + " flags " + a.attrs[2] + " at " + a.attrs[8] + "," + a.attrs[9], beaten(a));
    }

    /**
     * Each kind stage 0 holds acts and can be beaten: an Enemy whose attack frames fire Missiles, the Chaser,
     * the Bomber (a jar) and the Boss; their blows knock the hero into the air and he lands again; blows in a
     * row count a combo, which ends once the HUD's combo bar runs out.
     */
    @Test
    public void f_eachKindOfEnemyActsAndCanBeBeaten() throws Exception {
        backToStage0();
        final BattleUnit p = CGame.player;
        final Actor[] kinds = {CGame.actors[4], CGame.actors[5], CGame.actors[6], CGame.actors[7]};
        assertTrue(kinds[0] instanceof Enemy && kinds[1] instanceof Chaser && kinds[2] instanceof Bomber && kinds[3] instanceof Boss);
        final int[] x0 = new int[kinds.length];
        // Index 0 is airborne, 1 landed, 2 missile, and 3 to 6 are the moves of kinds 0 to 3.
        final boolean[] seen = new boolean[3 + kinds.length]; // airborne, landed, missile, moved per kind
        final int[] combo = new int[1];
        for (int i = 0; i < kinds.length; i++) {
            // Position packed into one int: x 120, y 45 gives 120045. This is only compared for
            // change, which holds while y stays below 1000.
            x0[i] = kinds[i].attrs[8] * 1000 + kinds[i].attrs[9];
        }
        Thread watch = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    seen[0] |= p.airborne;
                    // Each landed blow adds 50, so comboMeter / 50 is the blow count: 150 means 3.
                    combo[0] = Math.max(combo[0], p.comboMeter / 50);
                    // Landing counts only after being airborne, and not in states 25 or 26.
                    seen[1] |= seen[0] && !p.airborne && p.attrs[3] != 25 && p.attrs[3] != 26;
                    for (int i = 1; i < CGame.actors.length; i++) {
                        seen[2] |= CGame.actors[i] instanceof Missile && !CGame.actors[i].hasFlag(8192);
                    }
                    for (int i = 0; i < kinds.length; i++) {
                        seen[3 + i] |= kinds[i].attrs[8] * 1000 + kinds[i].attrs[9] != x0[i];
                    }
                    try { Thread.sleep(5); } catch (InterruptedException e) { return; }
                }
            }
        };
        watch.start();
        try {
            for (int i = 0; i < kinds.length; i++) {
                fight(kinds[i]);
            }
        } finally {
            // Interrupted in finally, so the watcher thread does not outlive a failed fight.
            watch.interrupt();
        }
        assertTrue("the hero knocked into the air", seen[0]);
        assertTrue("and landed", seen[1]);
        // seen[5], the jar, is not required to move.
        assertTrue("the enemy, the chaser and the boss moved", seen[3] && seen[4] && seen[6]);
        assertTrue("blows in a row counted as a combo (HUD): " + combo[0], combo[0] >= 2 && p.peakMeter >= 2);
        Emulator.waitFor("the combo over once its bar ran out", new Emulator.Check() {
            public boolean holds() { return p.comboMeter == 0; }
        });
        Emulator.waitFor("the missiles fired (if any) gone", new Emulator.Check() {
            public boolean holds() {
                for (int i = 1; i < CGame.actors.length; i++) {
                    if (CGame.actors[i] instanceof Missile && !CGame.actors[i].hasFlag(8192)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Learned and put on hotkey slot 0 (key 1) as frame 4 does; key 1 casts it: MP spent, the enemy hurt. */
    @Test
    public void g_aSkillOnItsHotkeyCostsMpAndHurts() throws Exception {
        toTown(); // and back: stage 0's enemies afresh
        backToStage0();
        final BattleUnit p = CGame.player;
        final UpgradeItem s = p.skills[0];
        assertTrue("skill learned", s.purchase());
        s.markSlot(0);
        int spent = -1, casts = 0;
        boolean hurt = false;
        long end = System.currentTimeMillis() + 60000;
        while (!hurt && System.currentTimeMillis() < end) {
            solvePuzzle();
            if (CGame.gameState != 4) {
                Emulator.press(-5); // a dialog met on the way
                continue;
            }
            Enemy e = anEnemy();
            approach(e, 16); // it walks on its patrol
            // A cast is tried only within 30 px across and 8 px up or down, with the skill ready
            // (progress 0).
            if (Math.abs(e.attrs[8] - p.attrs[8]) > 30 || Math.abs(e.attrs[9] - p.attrs[9]) > 8 || s.getProgress() != 0) {
                continue;
            }
            int mp = p.motion[4], hp = enemyHp();
            CGame.instance.keyPressed(49);
            boolean cast = false;
            for (int i = 0; i < 25 && !cast; i++) { // not taken while the hero reels from a blow
                Thread.sleep(20);
                // Hero states 11 to 22 are the cast.
                cast = p.attrs[3] >= 11 && p.attrs[3] <= 22;
            }
            CGame.instance.keyReleased(49);
            if (cast) {
                casts++;
                // The MP spent is taken from the first cast only.
                spent = spent < 0 ? mp - p.motion[4] : spent;
                Thread.sleep(1000);
                hurt = enemyHp() < hp;
            }
        }
        assertTrue("MP spent: " + spent + " for " + s.getValue(), spent >= s.getValue() && s.getValue() > 0);
        assertTrue("an enemy hurt by the skill (" + casts + " casts)", hurt);
    }

    /** Waits until the pet stands where Companion.update puts it: 20 px behind the hero, 10 px above, facing his way. */
    static void petFollows(final Companion pet, String where) throws Exception {
        final BattleUnit p = CGame.player;
        Emulator.waitFor("the pet beside the hero " + where, new Emulator.Check() {
            public boolean holds() {
                // The pet must hold its own actor slot. With the hero at x 100 facing right
                // (attrs[16] == 1), the pet stands at 80.
                return CGame.actors[pet.attrs[1]] == pet && pet.attrs[8] == p.attrs[8] + (p.attrs[16] == 1 ? -20 : 20)
                        && pet.attrs[9] == p.attrs[9] - 10 && pet.attrs[16] == p.attrs[16];
            }
        });
    }

    /**
     * A pet sent out (BattleUnit.attachPartner, as frame 6 does) follows the hero as he walks, also into the next
     * stages, and acts: with a (non-treasure) pet out each landed blow adds 2 to the combo meter besides the 50.
     */
    @Test
    public void h_aPetSentOutFollowsIntoEachStageAndActs() throws Exception {
        final BattleUnit p = CGame.player;
        final Companion pet = (Companion) p.storage.get("1");
        // The combo bonus checked below needs a pet whose kind is not 3.
        assertTrue("a halo pet", pet.motion[14] != 3);
        p.attachPartner(pet);
        hold(-4, 600);
        petFollows(pet, "walking right");
        hold(-3, 600);
        petFollows(pet, "walking left");
        toTown();
        petFollows(pet, "in the town");
        backToStage0();
        petFollows(pet, "back in stage 0");
        boolean bonus = false;
        long end = System.currentTimeMillis() + 30000;
        while (!bonus && System.currentTimeMillis() < end) {
            solvePuzzle();
            if (CGame.gameState != 4) {
                Emulator.press(-5); // a dialog met on the way
                continue;
            }
            approach(anEnemy(), 30);
            for (int i = 0; i < 4 && !bonus; i++) {
                Emulator.press(-5);
                // Blows add 50 and the pet adds 2, so 52 is not a multiple of 50 and shows the
                // bonus.
                bonus = p.comboMeter % 50 != 0;
            }
        }
        assertTrue("the pet's bonus on the combo meter", bonus);
    }

    /** Whether Bullet2's pool has held a shot: a slot once taken keeps its bullet's sprite (the effect sprite) when spent. */
    static boolean shotMade() {
        for (int i = 0; i < Bullet2.pool.length; i++) {
            // Compared by identity with the effect sprite.
            if (Bullet2.pool[i].state[3] == CGame.effectSprite) {
                return true;
            }
        }
        return false;
    }

    /**
     * An enemy with bullet id 0 (Enemy attrs[22], a ranged enemy's field) whose AI picks its ranged attack (state 8)
     * whenever the hero is in reach: at the attack's end it shoots, its bullet made from Bullet2's templates.
     */
    @Test
    public void i_aRangedEnemyShootsABullet() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!shotMade() && System.currentTimeMillis() < end) {
            Enemy e = anEnemy(); // another one if the pet's or the hero's blows beat it
            // The six chances are saved here and restored in finally, and attrs[22] is set back to
            // -1. The enemy then acts as before even after a timeout or a failed assertion.
            short[] chances = new short[6]; // flee, melee, ranged, chase, wander, special
            System.arraycopy(e.motion, 28, chances, 0, 6);
            e.attrs[22] = 0;
            for (int i = 28; i <= 32; i++) {
                e.motion[i] = 0;
            }
            e.motion[33] = 100;
            try {
                while (!shotMade() && System.currentTimeMillis() < end && !beaten(e) && e.motion[2] > 0) {
                    solvePuzzle();
                    if (CGame.gameState != 4) {
                        Emulator.press(-5); // a dialog met on the way
                        continue;
                    }
                    // walkTo's steps, one at a time: a hero it keeps hitting gets nowhere, and may stop once it shot
                    int dx = e.attrs[8] - CGame.player.attrs[8], dy = e.attrs[9] - CGame.player.attrs[9];
                    if (Math.abs(dy) > 8) {
                        hold(dy < 0 ? -1 : -2, 80);
                    } else if (Math.abs(dx) > 30) {
                        hold(dx < 0 ? -3 : -4, 150);
                    } else {
                        // In reach: the hero waits for the shot.
                        Thread.sleep(100);
                    }
                }
            } finally {
                e.attrs[22] = -1;
                System.arraycopy(chances, 0, e.motion, 28, 6);
            }
        }
        assertTrue("the enemy shot a bullet", shotMade());
    }

    /**
     * Past the prelude (stage 3 reached) a cast takes the skill's MP cost once: the largest MP drop over three casts
     * (MP may come back within one) is the cost. Cast in the town, where no enemy strikes the waiting hero.
     */
    @Test
    public void j_aCastTakesTheSkillsMpCostOnce() throws Exception {
        toTown();
        final BattleUnit p = CGame.player;
        final UpgradeItem s = p.skills[0];
        assertTrue("stage 3 reached", CGame.stage >= 3);
        int most = -1;
        for (int n = 0; n < 3; n++) {
            long until = System.currentTimeMillis() + 30000;
            // Waits for the skill to be ready, the hero standing (state ≤ 2) and enough MP, for at
            // most 30 s per cast.
            while (!(s.getProgress() == 0 && p.attrs[3] <= 2 && p.motion[4] >= s.getValue())) {
                assertTrue("the skill ready, the hero standing: progress " + s.getProgress() + " state " + p.attrs[3] + " MP " + p.motion[4] + " HP " + p.motion[2] + " game " + CGame.gameState, System.currentTimeMillis() < until);
                Thread.sleep(20);
            }
            int mp = p.motion[4];
            CGame.instance.keyPressed(49);
            boolean cast = false;
            // Polls about every 1 ms for up to 500 tries. MP is read 5 ms after the cast starts,
            // while the key is still held.
            for (int i = 0; i < 500 && !cast; i++) {
                Thread.sleep(1);
                cast = p.attrs[3] >= 11 && p.attrs[3] <= 22;
            }
            Thread.sleep(5);
            int spent = mp - p.motion[4];
            CGame.instance.keyReleased(49);
            if (cast) {
                // The largest drop is kept: if 1 MP came back during a cast costing 10, that
                // reading shows 9.
                most = Math.max(most, spent);
            }
            Thread.sleep(1000);
        }
        assertEquals("MP taken by a cast", s.getValue(), most);
    }

    /**
     * A drop that falls on a wall tile (a jar broken against the bottom wall at the map's left end: its item falls 3 px
     * below it) is put on the nearest open tile around it, inside the map, where the hero picks it up.
     */
    @Test
    public void k_aDropOnAWallTileLandsOnAnOpenOne() throws Exception {
        backToStage0(); // stage 0's jar afresh
        BattleUnit p = CGame.player;
        Bomber jar = (Bomber) CGame.actors[6];
        // With a map height of 240 and a tile height of 16, y is 222.
        int y = CGame.map.getHeight() - CGame.map.getTileHeight() - 2; // the lowest open row; 3 px below is wall
        assertTrue(!CGame.map.isBlocked(24, y) && CGame.map.isBlocked(24, y + 3));
        jar.setPosition((short) 24, (short) y);
        fight(jar);
        Thread.sleep(1000); // its drops fall and lie
        Bullet item = null; // the jar adds its item, then its gold (which lies where the jar stood)
        // The search starts at 1 because the item is the drop just before the jar's gold, the
        // LootDrop lying at x 24.
        for (int i = 1; i < Companion.drops.size() && item == null; i++) {
            Bullet d = (Bullet) Companion.drops.elementAt(i), before = (Bullet) Companion.drops.elementAt(i - 1);
            if (d instanceof LootDrop && d.attrs[8] == 24 && !(before instanceof LootDrop)) {
                item = before;
            }
        }
        assertTrue("the jar's item dropped", item != null);
        // x > 0 keeps the item inside the map.
        assertTrue("the item on an open tile: " + item.attrs[8] + "," + item.attrs[9], item.attrs[8] > 0 && !CGame.map.isBlocked(item.attrs[8], item.attrs[9]));
        int owned = owned(p);
        short[] box = item.getCollisionBox();
        walkTo((box[0] + box[2]) / 2, (box[1] + box[3]) / 2, (box[2] - box[0]) / 2, (box[3] - box[1]) / 2);
        for (int i = 0; i < 6 && Companion.drops.contains(item); i++) {
            Emulator.press(-5);
            Thread.sleep(1000);
        }
        assertTrue("picked up: items " + owned + " -> " + owned(p), !Companion.drops.contains(item) && owned(p) > owned);
    }
}
