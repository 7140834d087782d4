package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu's status, inventory, skill and companion frames, the level picker (jobs 12-15) and a suit worn (19), driven by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFramesTest {
    @BeforeClass
    public static void newGameInPlay() throws Exception {
        // Every test in this class continues from the state the earlier ones leave, in name order.
        SystemMenuTest.startNewGame();
        // The elder next to the start: "yes" gives 100 gold (and quest 0).
        SystemMenuTest.pressUntil("the elder's reward", -5, new Emulator.Check() {
            public boolean holds() { return CGame.gameVars[11] == 1 && CGame.gameState == 4; }
        });
        // Two levels gained (what EXP from kills brings): 10 stat points and 4 skill points.
        CGame.player.levelUp(2);
    }

    /** Back to play, then the left soft key opens the in-game menu on the status frame 1. */
    static void openMenu() throws Exception {
        // Back in play first, so the left soft key opens the menu rather than acting inside
        // another frame.
        ShopFramesTest.toPlay();
        Emulator.press(-6);
        frame(1);
    }

    static void frame(final int f) throws Exception {
        Emulator.waitFor("frame " + f, new Emulator.Check() {
            // State 17 is the in-game menu; the frame number alone would also match while the menu
            // is shut.
            public boolean holds() { return CGame.gameState == 17 && FrameMenu.currentFrame == f; }
        });
    }

    /** Job 12: the status frame opens focused on the first stat (attack); fire spends a point on it. */
    @Test
    public void a_statusSpendsAPointOnAStat() throws Exception {
        openMenu();
        final short[] m = CGame.players[0].motion;
        // m[38] holds the stat points, m[6] attack and m[34] the points counted on the first stat.
        final int points = m[38], atk = m[6], spent = m[34];
        assertTrue("points to spend", points > 0);
        Emulator.press(-5);
        // Points are waited on, since they change on the same frame as attack.
        Emulator.waitFor("a point spent", new Emulator.Check() {
            public boolean holds() { return m[38] == points - 1; }
        });
        assertEquals("attack raised (focus " + SaveSlotTest.peek(FrameMenu.class, "focusIndex") + ", stat counts " + m[34] + "," + m[35] + "," + m[36] + "," + m[37] + " from " + spent + ")", atk + 1, m[6]);
        assertEquals("counted on the stat", spent + 1, m[34]);
    }

    /** Job 13: armour bought from the town's Merchant; frame 2, equipment tab, its card's "equip", confirmed on the status preview. */
    @Test
    public void b_inventoryEquipsABoughtItem() throws Exception {
        ShopFramesTest.toTown();
        final BattleUnit p = CGame.players[0];
        ShopFramesTest.openShop(1, 0, 1);
        Emulator.press(-5);                 // buy
        Thread.sleep(300);
        // Equipment is empty at the start, so any element after the buy is the armour.
        assertTrue("equipment bought: " + SaveSlotTest.peek(FrameMenu.class, "messageText") + ", gold " + CGame.money, !p.equipment.isEmpty());
        final Item armour = (Item) p.equipment.elements().nextElement();
        // properties[6] is 1 once the item is worn, 0 before.
        assertEquals("not worn yet", 0, armour.properties[6]);
        // Fire closes the purchase message; the two backs leave the shop.
        Emulator.press(-5);
        Emulator.press(-7);
        Emulator.press(-7);
        openMenu();
        // Right moves from frame 1 to frame 2; two rights reach frame 4 further down.
        Emulator.press(-4);
        frame(2);
        Emulator.press(-5);                 // into the tabs (tab 0)
        Emulator.press(-4);                 // tab 1: equipment
        Emulator.press(-5);                 // its first cell
        Emulator.press(-5);                 // the item's card
        Emulator.press(-2);                 // option 1: equip
        Emulator.press(-5);
        frame(1);                           // the status preview
        Emulator.press(-5);                 // confirm
        Emulator.waitFor("the item worn", new Emulator.Check() {
            public boolean holds() { return armour.properties[6] == 1; }
        });
    }

    /** Job 14: frame 4, fire on skill 0 opens the learn prompt, fire learns it for its price, skill 1 beside it too; then upgrade and hotkey. */
    @Test
    public void c_skillsLearnUpgradeAndHotkey() throws Exception {
        openMenu();
        Emulator.press(-4);
        frame(2);
        Emulator.press(-4);
        frame(4);
        final BattleUnit p = CGame.players[0];
        final UpgradeItem s = p.skills[0];
        assertFalse(s.isLearned());
        // motion[11] holds the skill points; both skills are paid from them.
        final int points = p.motion[11], price = s.getCost();
        assertTrue("skill points " + points + " for price " + price, price > 0 && points >= price);
        Emulator.press(-5);                 // into the grid, skill 0
        Emulator.press(-5);                 // the learn prompt
        Emulator.press(-5);                 // learn
        Emulator.waitFor("the skill learned", new Emulator.Check() {
            public boolean holds() { return s.isLearned(); }
        });
        assertEquals("price paid", points - price, p.motion[11]);
        Emulator.press(-5);                 // closes the message
        Emulator.press(-4);                 // skill 1: its own learn prompt
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor("skill 1 learned", new Emulator.Check() {
            public boolean holds() { return p.skills[1].isLearned(); }
        });
        Emulator.press(-5);
        Emulator.press(-3);                 // back to skill 0
        // The two learns may use every point, so the upgrade is tried only with some left.
        if (p.motion[11] > 0) {
            final int left = p.motion[11], level = s.getLevel();
            Emulator.press(-5);             // the skill's options: 0 describe, 1 upgrade, 2 hotkey
            Emulator.press(-2);
            Emulator.press(-5);
            Emulator.waitFor("the skill upgraded", new Emulator.Check() {
                public boolean holds() { return s.getLevel() == level + 1; }
            });
            assertEquals("upgrade cost 1", left - 1, p.motion[11]);
            Emulator.press(-5);
        }
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-2);                 // option 2: hotkey
        Emulator.press(-5);
        Emulator.press(-2);                 // hotkey slot 1
        Emulator.press(-5);
        Emulator.waitFor("the hotkey set", new Emulator.Check() {
            // The hotkey slot holds the skill's bonus value plus 11.
            public boolean holds() { return p.actionCodes2[1] == s.getBonusValue() + 11; }
        });
    }

    /**
     * Job 15: frame 6, the left soft key sends out the shown companion; a locked pet first asks for its unlock
     * (a premium-shop item bought with the starting coins), then joins.
     */
    @Test
    public void d_companionIsSentOut() throws Exception {
        openMenu();
        // Left twice goes from frame 1 through frame 7 to frame 6.
        Emulator.press(-3);
        frame(7);
        Emulator.press(-3);
        frame(6);
        Emulator.press(-6);
        Thread.sleep(300);
        assertTrue("companions may join: " + SaveSlotTest.peek(FrameMenu.class, "messageText"), CGame.gameVars[9] != 0);
        // A pet already out skips the unlock.
        if (!(CGame.player.linkedUnit instanceof Companion)) {
            // Either flag being set counts as the unlock prompt showing.
            assertTrue("the unlock prompt", ((Boolean) SaveSlotTest.peek(FrameMenu.class, "keyHeld")).booleanValue()
                    || ((Boolean) SaveSlotTest.peek(FrameMenu.class, "recallConfirm")).booleanValue());
            final int coins = FrameMenu.coins;
            Emulator.press(-5);             // buy the unlock
            Emulator.waitFor("the unlock bought", new Emulator.Check() {
                public boolean holds() { return CGame.gameVars[45] != 0; }
            });
            assertTrue("coins paid", FrameMenu.coins < coins);
            // Capped at 20 presses; the assert below reports where the menu ended up.
            for (int i = 0; i < 20 && !(CGame.gameState == 17 && FrameMenu.currentFrame == 6 && !CGame.shopTipShown()); i++) {
                Emulator.press(-5);         // closes the shop's "bought" page
            }
            assertTrue("back on frame 6: state " + CGame.gameState + ", frame " + FrameMenu.currentFrame + ", tip " + CGame.shopTipShown(),
                    CGame.gameState == 17 && FrameMenu.currentFrame == 6);
            // The pet is now unlocked, so the soft key sends it out.
            Emulator.press(-6);
        }
        Emulator.waitFor("a companion joined", new Emulator.Check() {
            public boolean holds() { return CGame.player.linkedUnit instanceof Companion; }
        });
    }

    /**
     * Job 15: the town's level NPC (slot 5) opens frame 34 on its level; fire on the locked level keeps the picker.
     * Unlocked by a tap (2 coins), fire starts the level at normal: its enemies beaten walk through every level the
     * data holds at normal (achievement 18). Back in the town, the same level at hard has stronger enemies.
     */
    @Test
    public void e_levelPickerStartsItsStageAtTheChosenDifficulty() throws Exception {
        ShopFramesTest.toTown();
        // Levels 0 and 1 and the town (3) are excluded, as are levels past the trial's stages.
        final int level = CGame.actors[5].attrs[15];
        assertTrue("a level of ordinary enemies: " + level, level >= 2 && level < CGame.TRIAL_STAGES && level != 3);
        ShopFramesTest.talkTo(5, 34);
        Emulator.press(-5);
        Thread.sleep(300);
        assertTrue("locked: the picker stays", CGame.gameState == 17 && FrameMenu.currentFrame == 34 && CGame.sceneId == 3);
        FrameMenu.coins = 2;                // the unlock's price (d_ may have spent the starting coins on the pet)
        // Cell 7 of page 34 is the unlock cell; its centre is tapped in screen coordinates.
        short[] r = UiManager.getRect(34, 7);
        MainMenuTest.tap(r[0] + r[2] / 2 - UiManager.scrollX, r[1] + r[3] / 2 - UiManager.scrollY);
        // levelUnlocked starts at level 2: level 4 is index 2.
        assertTrue("unlocked by the tap", FrameMenu.levelUnlocked[level - 2]);
        final int hp = startLevel(level, 0);
        // A slot emptied or filled by a drop is skipped, so kill() only meets enemies.
        for (int slot = 2; slot < 4; slot++) {
            if (CGame.actors[slot] instanceof Enemy) { // the pet may have beaten it and a drop taken its slot
                WorldTest.kill(slot);
            }
        }
        Emulator.waitFor("achievement 18", new Emulator.Check() {
            // Achievements are kept per save slot, and slots count from 1.
            public boolean holds() { return CGame.achievements[GameSaveStore.currentSlot - 1][18]; }
        });
        Actor portal = CGame.actors[4];
        WorldTest.walkTo(portal.attrs[10] + 20, portal.attrs[9], 10, 30);
        Emulator.waitFor("the town", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && CGame.sceneId == 3; }
        });
        ShopFramesTest.talkTo(5, 34);
        // Right moves the picker to hard; startLevel checks the cursor landed there.
        Emulator.press(-4);                 // hard
        assertTrue("hard enemies are stronger", startLevel(level, 1) > hp);
    }

    /** Fire in frame 34 starts the level; the HP of its first enemy (slot 2) at the chosen difficulty. */
    static int startLevel(final int level, int difficulty) throws Exception {
        // partnerCursor holds the difficulty on frame 34: 0 normal, 1 hard.
        assertEquals(difficulty, FrameMenu.partnerCursor);
        Emulator.press(-5);
        Emulator.waitFor("the level", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && CGame.sceneId == level; }
        });
        // motion[3] is the value HP refills to, here the enemy's full HP.
        return CGame.actors[2].motion[3];
    }

    /** Buys from the town's Merchant the consumables at these cursor places (0 red potion, 2 chest, 3 attack orb). */
    static void buy(int[] places) throws Exception {
        ShopFramesTest.toTown();
        // Enough gold for every purchase, so each buy lowers money and the wait below ends.
        CGame.money = 1000;
        ShopFramesTest.openShop(1, 0);
        // places must ascend: the cursor position `at` carries over from one purchase to the next.
        for (int i = 0, at = 0; i < places.length; i++) {
            // One cell per step: back to the grid, right, fire into the next item's quantity page.
            for (; at < places[i]; at++) {
                Emulator.press(-7);         // back from the quantity page to the grid
                Emulator.press(-4);
                Emulator.press(-5);
            }
            final int gold = CGame.money;
            Emulator.press(-5);             // buy one
            // A purchase shows only as money falling.
            Emulator.waitFor("bought", new Emulator.Check() {
                public boolean holds() { return CGame.money < gold; }
            });
            Emulator.press(-5);             // closes the message
            // Reopens the quantity page, so the next back in the loop above lands on the grid.
            Emulator.press(-5);             // the quantity page again
        }
        ShopFramesTest.toPlay();
    }

    /** Frame 2, tab t, onto the bag's item with this key; fire opens its card on option 0. */
    static void cardOf(int tab, Item item) throws Exception {
        openMenu();
        Emulator.press(-4);
        frame(2);
        Emulator.press(-5);
        for (int i = 0; i < tab; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-5);                 // its first cell
        // Each list holds item keys in cell order, as the search below compares them with
        // getKey().
        int[][] lists = (int[][]) SaveSlotTest.peek(FrameMenu.class, "categoryItemCounts");
        int[] list = lists[tab];
        // With 3 gear items and 2 of category 4, the cells run gear 0 to 2, then the category-4
        // items at cells 3 and 4.
        if (tab == 1) {                     // the gear, then category 4 of the bag
            list = new int[lists[1].length + lists[4].length];
            System.arraycopy(lists[1], 0, list, 0, lists[1].length);
            System.arraycopy(lists[4], 0, list, lists[1].length, lists[4].length);
        }
        int at = 0;
        while (at < list.length && list[at] != item.getKey()) {
            at++;
        }
        assertTrue(item.getName() + " listed on tab " + tab, at < list.length);
        // One right per cell from the first cell reaches position `at`.
        for (; at > 0; at--) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
    }

    /** A piece of gear worn from frame 2: its card's option 1 "equip", confirmed on the status preview. */
    static void wear(final Item item) throws Exception {
        cardOf(1, item);
        Emulator.press(-2);                 // option 1: equip
        Emulator.press(-5);
        frame(1);
        Emulator.press(-5);                 // confirm
        Emulator.waitFor(item.getName() + " worn: " + SaveSlotTest.peek(FrameMenu.class, "messageText"), new Emulator.Check() {
            public boolean holds() { return item.properties[6] == 1; }
        });
    }

    /**
     * The first item of that type and id, or null when the bag has none.
     */
    static Item owned(Hashtable bag, int kind, int id) {
        for (Enumeration e = bag.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            if (item.getType() == kind && item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /** Job 13, use: a red potion bought from the Merchant, used from tab 0's card (option 1), restores 50 HP. */
    @Test
    public void f_inventoryUsesAPotion() throws Exception {
        buy(new int[]{0});
        final BattleUnit p = CGame.players[0];
        final Item potion = owned(p.inventory, 0, 0);
        // properties[2] is the stack count.
        final int count = potion.properties[2];
        // 60 below full, so the potion's 50 HP is not capped: a maximum of 200 goes to 140, and
        // the potion brings it to 190.
        p.motion[2] = (short) (p.motion[3] - 60);
        final int hp = p.motion[2];
        cardOf(0, potion);
        Emulator.press(-2);                 // option 1: use
        Emulator.press(-5);
        Emulator.waitFor("the potion used: " + SaveSlotTest.peek(FrameMenu.class, "messageText"), new Emulator.Check() {
            public boolean holds() { return p.motion[2] == hp + 50; }
        });
        assertEquals(count - 1, potion.properties[2]);
        // Read before closing the message, to compare the cursor after the right press.
        final int at = SaveSlotTest.peekInt(FrameMenu.class, "dragIndex");
        assertEquals(GameTexts.useItemResults[0], SaveSlotTest.closeMessage());
        Emulator.press(-4);                 // the grid keeps its tab: right moves on
        Emulator.waitFor("the cursor moved on after the use", new Emulator.Check() {
            public boolean holds() throws Exception { return SaveSlotTest.peekInt(FrameMenu.class, "dragIndex") == at + 1; }
        });
    }

    /**
     * Job 13, chests and inlay: a chest is listed on tab 1 after the gear; "open" (option 2), declining the essence orb,
     * fills the gauge and fire gives one of its contents: here a sword, which goes with the gear and is worn. Then an
     * attack orb inlaid in the sword (option 2) raises its level.
     */
    @Test
    public void g_inventoryOpensAChestAndInlaysAnOrb() throws Exception {
        buy(new int[]{2, 3});
        final BattleUnit p = CGame.players[0];
        final Item chest = owned(p.inventory, 0, 2);
        cardOf(1, chest);
        Emulator.press(-2);
        Emulator.press(-2);                 // option 2: open
        Emulator.press(-5);
        Emulator.press(-7);                 // no essence orb: open it as it is
        Emulator.waitFor("the gauge full", new Emulator.Check() {
            public boolean holds() throws Exception {
                // The gauge is full when activationFrame equals the bar's width.
                return SaveSlotTest.peekInt(FrameMenu.class, "activationFrame") == CGame.progressBar.getWidth();
            }
        });
        Thread.sleep(100); // the frame that filled the gauge makes its last roll after the count
        // The gauge's last roll is luck: it is set to the chest's first content, the sword this class wears.
        final Item got = Item.createChestContents((byte) Integer.parseInt(chest.getTableId()))[0];
        // Setting the private static result fixes the roll to the sword, so the rest of the test
        // knows what it gets.
        Field rolled = FrameMenu.class.getDeclaredField("frameSprite");
        rolled.setAccessible(true);
        rolled.set(null, got);
        Emulator.press(-5);
        Emulator.waitFor("the chest opened", new Emulator.Check() {
            public boolean holds() { return !p.inventory.contains(chest); }
        });
        assertTrue(got.getName() + " with the gear", got.getType() == 1 && p.equipment.contains(got));
        wear(got);

        final Item sword = owned(p.equipment, 1, 0), orb = owned(p.inventory, 0, 8);
        final int level = sword.properties[4], orbs = orb.properties[2];
        cardOf(1, sword);
        Emulator.press(-2);
        Emulator.press(-2);                 // option 2: inlay
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor("the orb inlaid: " + SaveSlotTest.peek(FrameMenu.class, "messageText"), new Emulator.Check() {
            public boolean holds() { return sword.properties[4] == level + 1; }
        });
        // The last orb leaves the bag; otherwise the stack drops by one.
        assertTrue("the orb spent", orbs == 1 ? !p.inventory.contains(orb) : orb.properties[2] == orbs - 1);
    }

    /**
     * Jobs 12 and 14 by touch: a tap on a stat (page 1, cell 36) spends a point; the reset cell (cell 43) unlearns the
     * skills learned in c_ and gives back all their skill points, with the stat points spent in a_ and by the tap.
     */
    @Test
    public void h_statTapSpendsAndTheResetRefundsStatAndSkillPoints() throws Exception {
        final BattleUnit p = CGame.players[0];
        final UpgradeItem s = p.skills[0];
        assertTrue(s.isLearned() && p.skills[1].isLearned());
        int back = 0;
        for (int i = 0; i < 2; i++) {
            // Each skill gives back level - 1 plus column 6 of its type's record: level 2 with a 3
            // there gives back 4.
            back += p.skills[i].getLevel() - 1 + GameData.firstRecordStats[p.skills[i].getTypeIndex()][6];
        }
        final int points = p.motion[11];
        // The four stat counts start at 10 each, so counts 12, 10, 10, 10 mean 2 points spent.
        final int statPoints = p.motion[38], spent = p.motion[34] + p.motion[35] + p.motion[36] + p.motion[37] - 40;
        final int attack = p.motion[34];
        openMenu();
        short[] t = Cursor.getRect(1, 36);   // a tap on the first stat spends a point on it
        MainMenuTest.tap(t[0] + t[2] / 2 - Cursor.scrollX, t[1] + t[3] / 2 - Cursor.scrollY);
        Emulator.waitFor("a point spent by touch", new Emulator.Check() {
            public boolean holds() { return p.motion[34] == attack + 1 && p.motion[38] == statPoints - 1; }
        });
        short[] r = Cursor.getRect(1, 43);
        MainMenuTest.tap(r[0] + r[2] / 2 - Cursor.scrollX, r[1] + r[3] / 2 - Cursor.scrollY);
        Emulator.waitFor("the skill unlearned", new Emulator.Check() {
            public boolean holds() { return !s.isLearned(); }
        });
        assertEquals("skill levels", 0, s.getLevel() + p.skills[1].getLevel());
        assertEquals("skill points back", points + back, p.motion[11]);
        // The tap's point was taken from statPoints and is refunded with the rest: (statPoints -
        // 1) + (spent + 1).
        assertEquals("stat points back", statPoints + spent, p.motion[38]);
    }

    /**
     * Job 19: ordinary gear in the four suit slots (cloth armour, cap, shoes, ring) makes no set; the suit shop's second
     * suit (items 54-57, as it hands them over) worn piece by piece from frame 2 grants its achievement (12).
     */
    @Test
    public void i_aFullSuitWornGrantsItsAchievement() throws Exception {
        final BattleUnit p = CGame.players[0];
        final boolean[] got = CGame.achievements[GameSaveStore.currentSlot - 1];
        // The first four are the ordinary pieces; 54 to 57 are the suit. No set is granted until
        // the eighth piece is worn.
        int[] ids = {2, 3, 4, 5, 54, 55, 56, 57};
        Item[] pieces = new Item[ids.length];
        for (int i = 0; i < ids.length; i++) {
            pieces[i] = Item.create((short) 1, (short) ids[i], new int[]{0, 0, 0});
            p.addEquipment(pieces[i], false, null);
        }
        for (int i = 0; i < ids.length; i++) {
            assertFalse("a set granted before suit 1 is full", got[11] || got[12]);
            wear(pieces[i]);
        }
        assertTrue("the set's achievement", got[12]);
    }

    /**
     * Job 12: two points spent by keys on the second stat (from 10 to 12) give its every-4th bonus (motion[39]); the
     * reset cell takes that bonus back with the points.
     */
    @Test
    public void p_resetTakesBackTheSecondStatsEveryFourthBonus() throws Exception {
        final short[] m = CGame.players[0].motion;
        openMenu();
        // Focus 1 is the second stat; each -2 press moves the focus down.
        while (SaveSlotTest.peekInt(FrameMenu.class, "focusIndex") != 1) {
            Emulator.press(-2);
        }
        final int bonus = m[39], each2nd = m[7], points = m[38];
        assertEquals("the second stat at its start (h_ reset it)", 10, m[35]);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor("two points spent", new Emulator.Check() {
            public boolean holds() { return m[35] == 12; }
        });
        // 12 is the second stat's first multiple of 4 above 10, so exactly one bonus is added.
        assertEquals("the bonus granted at 12", bonus + 1, m[39]);
        short[] r = Cursor.getRect(1, 43);
        MainMenuTest.tap(r[0] + r[2] / 2 - Cursor.scrollX, r[1] + r[3] / 2 - Cursor.scrollY);
        Emulator.waitFor("the reset", new Emulator.Check() {
            public boolean holds() { return m[35] == 10; }
        });
        assertEquals("points back", points, m[38]);
        assertEquals("every-2nd bonus taken back", each2nd, m[7]);
        assertEquals("every-4th bonus taken back", bonus, m[39]);
    }

    /** Job 15: with three companions, right on frame 6 shows each of them in turn (a third one joins as a new game adds them). */
    @Test
    public void q_rightCyclesThroughEveryCompanion() throws Exception {
        Hashtable pets = CGame.player.storage;
        // Needs at least one blueprint with attrs[0] == 10; the index wraps until three companions
        // are held.
        for (int i = 0; pets.size() < 3; i++) {
            Actor b = CGame.blueprints[i % CGame.blueprints.length];
            if (b != null && b.attrs[0] == 10) {
                Companion c = new Companion();
                c.attrs = CGame.copy(b.attrs);
                c.initState();
                // Ids follow the count: with one pet held, the new one gets id 2 under the key
                // "2".
                c.id = pets.size() + 1;
                pets.put(String.valueOf(c.id), c);
            }
        }
        openMenu();
        Emulator.press(-3);
        frame(7);
        Emulator.press(-3);
        frame(6);
        // companionMode 1 means the frame shows the companion row that right cycles.
        assertEquals("on the companion row", 1, SaveSlotTest.peekInt(FrameMenu.class, "companionMode"));
        java.util.Set seen = new java.util.HashSet();
        // One right per companion; a set of what is shown counts the distinct ones.
        for (int i = 0; i < pets.size(); i++) {
            Emulator.press(-4);
            seen.add(SaveSlotTest.peek(FrameMenu.class, "companion"));
        }
        assertEquals("companions shown", pets.size(), seen.size());
    }
}
