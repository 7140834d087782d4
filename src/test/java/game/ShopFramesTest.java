package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 17-19 by keys: NPC shop and warehouse, quest log and suit shop, an achievement granted in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopFramesTest {
    @BeforeClass
    public static void newGameInPlay() throws Exception {
        SystemMenuTest.startNewGame();
    }

    static void frame(final int f) throws Exception {
        Emulator.waitFor("frame " + f, new Emulator.Check() {
            // Both conditions must hold: the frame number alone does not show the menu, so state
            // 17 is required too.
            public boolean holds() { return CGame.gameState == 17 && FrameMenu.currentFrame == f; }
        });
    }

    static int shopStep() throws Exception {
        // Reads FrameMenu's int field "hasSelection" by reflection. The shop tests read it as the
        // page step: 1 is the item grid, 2 the quantity page.
        return SaveSlotTest.peekInt(FrameMenu.class, "hasSelection");
    }

    /** Job 18: the elder next to the start gives quest 0 (and 100 gold); frame 7 row 0 opens the quest log listing it. */
    @Test
    public void a_questFromTheElderIsInTheQuestLog() throws Exception {
        // Read before the talk, so the reward is checked as a difference from whatever gold the
        // game already holds.
        final int gold = CGame.money;
        SystemMenuTest.pressUntil("the elder's reward", -5, new Emulator.Check() {
            public boolean holds() { return CGame.gameVars[11] == 1 && CGame.gameState == 4; }
        });
        assertEquals("100 gold", gold + 100, CGame.money);
        assertEquals("quest 0 taken", 1, ItemInfo.entries[0].groupKey);
        SystemMenuTest.openSystemRows();
        Emulator.press(-5);
        frame(33);
        Vector list = (Vector) SaveSlotTest.peek(FrameMenu.class, "cartItems");
        boolean listed = list != null && list.contains(ItemInfo.entries[0]);
        // Back to play before the assert, so a failure still leaves the next test a game in play.
        toPlay();
        assertTrue("the quest log's Main tab lists quest 0 \"" + ItemInfo.entries[0].name + "\": " + list, listed);
    }

    /** Play in the town, reached as stage 0's portal script does ("7 3"). */
    static void toTown() throws Exception {
        toStage(3);
    }

    /** Play in stage id, reached as a portal's script does ("7 id"). */
    static void toStage(final int id) throws Exception {
        toPlay();
        // Already there: no script runs. toPlay has already brought the game to state 4, which the
        // wait below also needs.
        if (CGame.sceneId != id) {
            // The same words as a portal script, "7 id" and a closing 0, run from the start by
            // state 8.
            CGame.activeScript = new short[]{7, (short) id, 0};
            CGame.scriptPc = 0;
            CGame.setState((byte) 8);
            Emulator.waitFor("stage " + id, new Emulator.Check() {
                public boolean holds() { return CGame.sceneId == id && CGame.gameState == 4; }
            });
        }
    }

    /** Walks up to the NPC in slot and talks (fire) until its menu frame shows. */
    static void talkTo(int slot, final int frame) throws Exception {
        Actor npc = CGame.actors[slot];
        // Gets within 24 by 40 of the NPC's position, the same half-width and half-height form
        // used for the gold drop's box below.
        WorldTest.walkTo(npc.attrs[8], npc.attrs[9], 24, 40);
        SystemMenuTest.pressUntil("menu frame " + frame, -5, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 17 && FrameMenu.currentFrame == frame; }
        });
    }

    /** Back (right soft key) until play with no shop tip; fire closes messages or dialogs. */
    static void toPlay() throws Exception {
        // A 20-second limit, so a screen that never returns to play fails with its state and frame
        // instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        // State 4 alone is not enough: the shop tip can still be up in play.
        for (int i = 0; CGame.gameState != 4 || CGame.shopTipShown(); i++) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no way back to play: state " + CGame.gameState + ", frame " + FrameMenu.currentFrame);
            }
            // Every third press is fire, so i = 0 and 1 press back and i = 2 presses fire. Back
            // leaves menus, and fire closes the messages and dialogs that back does not.
            Emulator.press(i % 3 == 2 ? -5 : -7);
            Thread.sleep(100);
        }
    }

    /** A gold drop (LootDrop) among the drops, or null. */
    static Bullet goldDrop() {
        // Only the first LootDrop in the list counts.
        for (int i = 0; i < Companion.drops.size(); i++) {
            if (Companion.drops.elementAt(i) instanceof LootDrop) {
                return (Bullet) Companion.drops.elementAt(i);
            }
        }
        return null;
    }

    /** Job 19: with 99,999 gold a picked-up gold drop grants achievement 4 (100,000 gold), listed in frame 7 row 2. */
    @Test
    public void b_achievementGrantedInPlayIsListed() throws Exception {
        toPlay();
        // currentSlot starts at 1 and the achievement rows at 0, so slot 1 reads row 0.
        final int slot = GameSaveStore.currentSlot - 1;
        assertTrue(!CGame.achievements[slot][4]);
        // One short of 100,000, so a single gold pick-up of any size reaches the threshold.
        CGame.money = 99999;
        // Tries enemy slots 2 to 4 in turn and stops as soon as the gold reaches 100,000.
        for (int enemy = 2; enemy <= 4 && CGame.money < 100000; enemy++) {
            // Skips slots that hold no Enemy or that already carry flag 8192.
            if (!(CGame.actors[enemy] instanceof Enemy) || CGame.actors[enemy].hasFlag(8192)) {
                continue;
            }
            WorldTest.kill(enemy);
            Thread.sleep(1500);             // the death effect, then the drops
            Bullet gold = goldDrop();       // none dropped, or it lay 400 ticks and is gone: the next enemy's
            // Up to 5 tries. It stops once the drop leaves the list, whether picked up or expired.
            for (int i = 0; i < 5 && gold != null && Companion.drops.contains(gold); i++) {
                short[] box = gold.getCollisionBox();
                // Walks to the centre of the box {x1, y1, x2, y2} with its half sizes. For
                // example, {100, 50, 116, 60} gives the centre (108, 55) and half sizes 8 and 5.
                WorldTest.walkTo((box[0] + box[2]) / 2, (box[1] + box[3]) / 2, (box[2] - box[0]) / 2, (box[3] - box[1]) / 2);
                Emulator.press(-5);
                Thread.sleep(300);
            }
        }
        assertTrue("gold " + CGame.money, CGame.money >= 100000);
        assertTrue("achievement 4 granted", CGame.achievements[slot][4]);
        SystemMenuTest.openSystemRows();
        SystemMenuTest.down(2);
        Emulator.press(-5);
        Emulator.waitFor("the achievement list", new Emulator.Check() {
            public boolean holds() throws Exception { return FrameMenu.subState2 == 3; }
        });
        SystemMenuTest.down(4);             // the cursor on entry 4, drawn "(Have reached)" from the slot's flag
        // After four downs from entry 0, the two fields added together must point to entry 4.
        assertEquals(4, SaveSlotTest.peekInt(FrameMenu.class, "extraOffset") + SaveSlotTest.peekInt(FrameMenu.class, "coinTotal"));
        Emulator.press(-7);
    }

    /** Talks to a town NPC: mode page 23 (slot 1 Merchant: buy / sell; 4 Keeper: deposit / withdraw), row, first item, quantity. */
    static void openShop(int slot, int row) throws Exception {
        openShop(slot, row, 0);
    }

    /** The same on the shop's category tab (0 consumables, 1.. equipment); the Merchant may open frame 15 at once. */
    static void openShop(int slot, int row, int category) throws Exception {
        toPlay();
        Actor npc = CGame.actors[slot];
        WorldTest.walkTo(npc.attrs[8], npc.attrs[9], 24, 40);
        SystemMenuTest.pressUntil("the shop", -5, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 17 && (FrameMenu.currentFrame == 23 || FrameMenu.currentFrame == 15); }
        });
        // The row is chosen only on page 23. When the Merchant goes straight to frame 15, the row
        // argument is ignored.
        if (FrameMenu.currentFrame == 23) {
            SystemMenuTest.down(row);
            Emulator.press(-5);
        }
        frame(15);
        for (int i = 0; i < category; i++) {
            // One right press per tab, so category 2 takes two presses.
            Emulator.press(-4);
        }
        Emulator.press(-5);                 // into the grid, its first item
        Emulator.waitFor("the first item shown", new Emulator.Check() {
            // The step alone can turn 1 before the item's sprite is set, so the wait also checks
            // the sprite before the next fire.
            public boolean holds() throws Exception { return shopStep() == 1 && SaveSlotTest.peek(FrameMenu.class, "overlaySprite") != null; }
        });
        Emulator.press(-5);                 // the quantity page, 1
        Emulator.waitFor("the quantity page", new Emulator.Check() {
            public boolean holds() throws Exception { return shopStep() == 2; }
        });
    }

    /** Job 17: buy one consumable (gold falls, the bag holds it), then sell it (gold rises, the bag empties). */
    @Test
    public void c_npcShopBuysAndSells() throws Exception {
        toTown();
        final BattleUnit p = CGame.players[0];
        p.inventory.clear();                // b_'s pick-up may have taken random drops: the shop's potion is the only item
        final int gold = CGame.money, bag = p.inventory.size();
        openShop(1, 0);
        Emulator.press(-5);                 // buy
        Emulator.waitFor("bought", new Emulator.Check() {
            public boolean holds() { return CGame.money < gold; }
        });
        assertEquals("one item in the bag", bag + 1, p.inventory.size());
        Emulator.press(-5);                 // closes the message
        Emulator.press(-7);
        Emulator.press(-7);                 // out of the shop
        // The sale is measured against the gold left after the purchase.
        final int paid = CGame.money;
        openShop(1, 1);                     // sell
        Emulator.press(-5);
        Emulator.waitFor("sold", new Emulator.Check() {
            public boolean holds() { return CGame.money > paid; }
        });
        assertEquals("the bag gave it up", bag, p.inventory.size());
    }

    /** Job 17, warehouse: a potion deposited with the Keeper leaves the bag for the store, and comes back. */
    @Test
    public void d_keeperDepositsAndWithdraws() throws Exception {
        final BattleUnit p = CGame.players[0];
        final int bag = p.inventory.size();
        // Buys its own potion, so the deposit does not depend on what c_ left in the bag.
        openShop(1, 0);
        Emulator.press(-5);                 // buy one
        Emulator.waitFor("bought", new Emulator.Check() {
            public boolean holds() { return p.inventory.size() == bag + 1; }
        });
        Emulator.press(-5);
        Emulator.press(-7);
        Emulator.press(-7);
        // Consumables go into stackedItems. Equipment in d2_ is counted in itemsById instead.
        final int stored = MainMenu.stackedItems.size();
        openShop(4, 0);                     // deposit
        Emulator.press(-5);
        Emulator.waitFor("deposited", new Emulator.Check() {
            public boolean holds() { return p.inventory.size() == bag; }
        });
        assertEquals("in the store", stored + 1, MainMenu.stackedItems.size());
        Emulator.press(-5);
        Emulator.press(-7);
        Emulator.press(-7);
        openShop(4, 1);                     // withdraw
        Emulator.press(-5);
        Emulator.waitFor("withdrawn", new Emulator.Check() {
            public boolean holds() { return p.inventory.size() == bag + 1; }
        });
        assertEquals("out of the store", stored, MainMenu.stackedItems.size());
    }

    /** Trades once in a shop's category (openShop), waits for it, and leaves the shop. */
    static void trade(int slot, int row, int category, String what, Emulator.Check done) throws Exception {
        openShop(slot, row, category);
        Emulator.press(-5);
        Emulator.waitFor(what, done);
        Emulator.press(-5);                 // closes the message
        Emulator.press(-7);
        Emulator.press(-7);                 // out of the shop
    }

    /** Job 17, equipment: a sword bought from the Merchant sells for a quarter of its price; armour goes to the Keeper and back. */
    @Test
    public void d2_equipmentIsSoldDepositedAndWithdrawn() throws Exception {
        toTown();
        final Hashtable gear = CGame.players[0].equipment, store = MainMenu.itemsById;
        // Cleared so that "one" and "none" count only the piece traded here.
        gear.clear();                       // b_'s pick-up may have taken random equipment
        Emulator.Check one = new Emulator.Check() {
            public boolean holds() { return gear.size() == 1; }
        };
        Emulator.Check none = new Emulator.Check() {
            public boolean holds() { return gear.isEmpty(); }
        };
        trade(1, 0, 1, "the sword bought", one);
        Item sword = (Item) gear.elements().nextElement();
        assertEquals("Iron sword", sword.getName());
        int gold = CGame.money;
        trade(1, 1, 1, "the sword sold", none);
        // A right shift by 2 gives a quarter with the remainder dropped. For example, 150 gives
        // 37.
        assertEquals("a quarter of its price", gold + (sword.getLevelRequirement() >> 2), CGame.money);
        // Category 2 is the tab the armour is bought from.
        trade(1, 0, 2, "the armour bought", one);
        Item armour = (Item) gear.elements().nextElement();
        int stored = store.size();
        trade(4, 0, 2, "the armour deposited", none);
        assertEquals("in the store", stored + 1, store.size());
        assertTrue(store.contains(armour));
        trade(4, 1, 2, "the armour withdrawn", one);
        assertEquals("out of the store", stored, store.size());
        // The very object deposited comes back, not a copy.
        assertSame(armour, gear.elements().nextElement());
    }

    /**
     * Job 18: the Tailor (slot 8) opens the suit preview 36; fire: a suit's buy page 35, where fire buys
     * its four pieces for 5 gems and shows the result, which the next fire only closes; back: 36; back: play.
     */
    @Test
    public void e_suitPreviewAndShop() throws Exception {
        toTown();
        talkTo(8, 36);
        Emulator.press(-5);
        frame(35);
        // 10 gems covers one buy of 5, so 5 left after two fires proves the second fire only
        // closed the panel.
        FrameMenu.coins = 10;
        final Hashtable gear = CGame.players[0].equipment;
        final int pieces = gear.size();
        Emulator.press(-5);
        Emulator.waitFor("the result panel", new Emulator.Check() {
            public boolean holds() { return CGame.shopTipShown() && FrameMenu.currentFrame == 35; }
        });
        Emulator.press(-5);
        Emulator.waitFor("the panel closed", new Emulator.Check() {
            public boolean holds() { return !CGame.shopTipShown(); }
        });
        assertEquals("one buy paid once", 5, FrameMenu.coins);
        assertEquals("four pieces", pieces + 4, gear.size());
        Emulator.press(-7);
        frame(36);
        Emulator.press(-7);
        Emulator.waitFor("play", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4; }
        });
    }

    /**
     * Job 18, gifts: the Gift shop (slot 7) lists the gift row last (frame 29 row 5); fire opens the first
     * unclaimed pack (page 27). Nothing paid raises Shop.level to its cost, so the claim key gives nothing.
     */
    @Test
    public void f_giftRowOpensThePackUnpaidClaimGivesNothing() throws Exception {
        toTown();
        talkTo(7, 29);
        SystemMenuTest.down(5);
        // Six rows from 0 to 5: the gift row is the last.
        assertEquals("the cursor on the gift row", 5, FrameMenu.shopCursor);
        Emulator.press(-5);
        Emulator.waitFor("the pack page", new Emulator.Check() {
            public boolean holds() throws Exception { return SaveSlotTest.peekInt(FrameMenu.class, "giftPhase") == 3; }
        });
        int pack = SaveSlotTest.peekInt(FrameMenu.class, "giftSlot");
        final int gold = CGame.money, bag = CGame.player.inventory.size();
        // The claim key is -6, not fire.
        Emulator.press(-6);                 // the pack's claim key
        Emulator.waitFor("the refusal", new Emulator.Check() {
            public boolean holds() throws Exception { return Boolean.TRUE.equals(SaveSlotTest.peek(FrameMenu.class, "showMessage")); }
        });
        assertEquals("Currently unavailable", SaveSlotTest.peek(FrameMenu.class, "messageText"));
        // Nothing changes: the pack stays unclaimed, and the gold and the bag are as before.
        assertTrue("pack " + pack + " not claimed", !Shop.giftClaimed[pack]);
        assertEquals(gold, CGame.money);
        assertEquals(bag, CGame.player.inventory.size());
        toPlay();
    }

    /**
     * Job 18, exchange: ten red potions bought from the Merchant; the Trader (slot 9) opens frame 17,
     * whose row 0 takes the ten for 300 gold.
     */
    @Test
    public void g_exchangeTakesTenPotionsForGold() throws Exception {
        toTown();
        final BattleUnit p = CGame.players[0];
        // The stack count lives in properties[2] of the item keyed "0". With no such item the
        // count is 0.
        final int before = p.inventory.get("0") == null ? 0 : ((Item) p.inventory.get("0")).properties[2];
        openShop(1, 0);
        // Nine presses raise the quantity from 1 to 10.
        for (int i = 1; i < 10; i++) {
            Emulator.press(-4);             // quantity 10
        }
        Emulator.press(-5);
        Emulator.waitFor("ten bought", new Emulator.Check() {
            public boolean holds() { return p.inventory.get("0") != null && ((Item) p.inventory.get("0")).properties[2] == before + 10; }
        });
        Emulator.press(-5);
        Emulator.press(-7);
        Emulator.press(-7);
        toPlay();
        talkTo(9, 17);
        Thread.sleep(300);
        final int gold = CGame.money;
        Emulator.press(-5);                 // row 0: ten red potions
        Emulator.waitFor("paid", new Emulator.Check() {
            // Waits for any change, then checks the exact amount, so a wrong sum fails the assert
            // instead of timing out.
            public boolean holds() { return CGame.money != gold; }
        });
        assertEquals("300 gold for them", gold + 300, CGame.money);
        Item left = (Item) p.inventory.get("0");
        assertEquals("ten taken", before, left == null ? 0 : left.properties[2]);
        toPlay();
    }

    /**
     * Job 18, stage result: back in stage 0 (the town portal's script "7 0"), the Guard at its end
     * (slot 12) opens frame 18; its summary lines play in, then fire goes back to play.
     */
    @Test
    public void h_guardShowsTheStageResult() throws Exception {
        toStage(0);
        Actor guard = CGame.actors[12];
        WorldTest.walkTo(guard.attrs[8], guard.attrs[9], 24, 12);
        SystemMenuTest.pressUntil("the stage result", -5, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 17 && FrameMenu.currentFrame == 18; }
        });
        Emulator.waitFor("the summary lines", new Emulator.Check() {
            public boolean holds() throws Exception { return Boolean.TRUE.equals(SaveSlotTest.peek(FrameMenu.class, "animating")); }
        });
        assertEquals("the level line", CGame.player.motion[0], FrameMenu.cursorX);
        // groupKey 100 marks a finished quest, while 1 marks a quest taken.
        assertEquals("quest 0 finished by the Guard's script", 100, ItemInfo.entries[0].groupKey);
        assertEquals("the Sub quest 1 given", 1, ItemInfo.entries[1].groupKey);
        Emulator.press(-5);
        Emulator.waitFor("play", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4; }
        });
    }

    /** Fire on a quest log entry opens its details, which draw its name and not the other quest's; fire closes them. */
    static void details(ItemInfo own, ItemInfo other) throws Exception {
        Emulator.press(-5);
        Emulator.waitFor("the details", new Emulator.Check() {
            public boolean holds() throws Exception { return SaveSlotTest.peekInt(FrameMenu.class, "detailView") == 1; }
        });
        final StringBuffer drawn = new StringBuffer();
        // Restored before the assert, so a failure does not leave the native font off for later
        // drawing.
        TextRenderer.useNativeFont = false;     // text as drawString, which this Graphics records
        // Only drawString is overridden. Each string is recorded with a "|" after it, and all
        // other drawing does nothing.
        FrameMenu.drawScreen(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.append(text).append('|');
            }
        });
        TextRenderer.useNativeFont = true;
        assertTrue(own.name + "'s details: " + drawn, drawn.indexOf(own.name) >= 0 && drawn.indexOf(other.name) < 0);
        Emulator.press(-5);
    }

    /**
     * Job 18, quest log: Main lists quest 0 finished, with its own details, and with seven more Main
     * quests Down pages to the second page; the Sub tab (tapped) lists quest 1, with its own details;
     * key 0 on it goes to the title, which draws.
     */
    @Test
    public void i_questLogTabsDetailsPagingAndKey0() throws Exception {
        ItemInfo[] q = ItemInfo.entries;
        // Seven Main quests, 2 to 8, added to the finished quest 0, make eight on the Main tab.
        // Quest 1 is a Sub quest and is not among them.
        for (int i = 2; i < 9; i++) {
            q[i] = new ItemInfo();
            q[i].name = "Main " + i;
            q[i].groupKey = 1;
        }
        SystemMenuTest.openSystemRows();
        Emulator.press(-5);
        frame(33);
        Vector main = (Vector) SaveSlotTest.peek(FrameMenu.class, "cartItems");
        assertEquals(8, main.size());
        assertSame("finished first", q[0], main.elementAt(0));
        assertTrue(q[0].name, q[0].name.endsWith("(Finished)"));
        details(q[0], q[1]);
        // Six downs from entry 0 go past the first page.
        SystemMenuTest.down(6);
        assertEquals("Down pages", 1, SaveSlotTest.peekInt(FrameMenu.class, "allPageIndex"));
        short[] tab = UiManager.getRect(33, 15);
        // The rect is in layout coordinates. Taking away the scroll gives the screen point at the
        // tab's centre.
        CGame.instance.pointerPressed(tab[0] + tab[2] / 2 - UiManager.scrollX, tab[1] + tab[3] / 2 - UiManager.scrollY);
        // The release completes the tap, and its position is not used.
        CGame.instance.pointerReleased(0, 0);
        assertSame(q[1], ((Vector) SaveSlotTest.peek(FrameMenu.class, "equipItems")).elementAt(0));
        details(q[1], q[0]);
        Emulator.press(48);
        Emulator.waitFor("the title", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 2; }
        });
        Thread.sleep(300);
        // Paints the title into an offscreen 400 by 240 image. The test passes as long as painting
        // throws nothing.
        CGame.paintState(Image.createImage(400, 240).getGraphics(), CGame.gameState);
    }
}
