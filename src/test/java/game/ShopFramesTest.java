package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The elder's quest in the quest log (job 18), the town's NPC shop (job 17), driven by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopFramesTest {
    @BeforeClass
    public static void newGameInPlay() throws Exception {
        SystemMenuTest.startNewGame();
    }

    static void frame(final int f) throws Exception {
        Emulator.waitFor("frame " + f, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 17 && FrameMenu.currentFrame == f; }
        });
    }

    static int shopStep() throws Exception {
        return SaveSlotTest.peekInt(FrameMenu.class, "hasSelection");
    }

    /** Job 18: the elder next to the start gives quest 0 (and 100 gold); frame 7 row 0 opens the quest log listing it. */
    @Test
    public void a_questFromTheElderIsInTheQuestLog() throws Exception {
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
        assertTrue("the quest log lists quest 0: " + list, list != null && list.contains(ItemInfo.entries[0]));
        Emulator.press(-7);
        frame(7);
    }

    /** A gold drop on the ground (LootDrop) among the killed enemies' drops, or null. */
    static Bullet goldDrop() {
        for (int i = 0; i < Companion.drops.size(); i++) {
            if (Companion.drops.elementAt(i) instanceof LootDrop) {
                return (Bullet) Companion.drops.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Job 19: a rich player (99,990 gold) picks up a gold drop: the 100,000-gold achievement (4) is granted in play,
     * and frame 7's achievement list (row 2) opens on the slot's flags, which show it reached.
     */
    @Test
    public void b_achievementGrantedInPlayIsListed() throws Exception {
        final int slot = GameSaveStore.currentSlot - 1;
        assertTrue(!CGame.achievements[slot][4]);
        CGame.money = 99990;
        for (int enemy = 2; enemy <= 4 && goldDrop() == null; enemy++) {
            WorldTest.kill(enemy);
            Thread.sleep(1500);             // the death effect, then the drops
        }
        Bullet gold = goldDrop();
        assertTrue("gold dropped", gold != null);
        short[] box = gold.getCollisionBox();
        WorldTest.walkTo((box[0] + box[2]) / 2, (box[1] + box[3]) / 2, (box[2] - box[0]) / 2, (box[3] - box[1]) / 2);
        Emulator.press(-5);
        Emulator.waitFor("the gold picked up", new Emulator.Check() {
            public boolean holds() { return CGame.money >= 100000; }
        });
        assertTrue("achievement 4 granted", CGame.achievements[slot][4]);
        SystemMenuTest.openSystemRows();
        SystemMenuTest.down(2);
        Emulator.press(-5);
        Emulator.waitFor("the achievement list", new Emulator.Check() {
            public boolean holds() throws Exception { return FrameMenu.subState2 == 3; }
        });
        SystemMenuTest.down(4);             // the cursor on entry 4, drawn "(Have reached)" from the slot's flag
        assertEquals(4, SaveSlotTest.peekInt(FrameMenu.class, "extraOffset") + SaveSlotTest.peekInt(FrameMenu.class, "coinTotal"));
        Emulator.press(-7);
    }

    /** Talks to a town NPC whose shop opens on the mode page 23 (slot 1 the Merchant: buy / sell; slot 4 the Keeper:
     * deposit / withdraw), picks the row, then the first consumable and its quantity page.
     */
    static void openShop(int slot, int row) throws Exception {
        openShop(slot, row, 0);
    }

    /** The same on the shop's category tab (0 consumables, 1.. equipment); the Merchant may open frame 15 at once. */
    static void openShop(int slot, int row, int category) throws Exception {
        SystemMenuTest.pressUntil("play", -7, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4; }
        });
        Actor npc = CGame.actors[slot];
        WorldTest.walkTo(npc.attrs[8], npc.attrs[9], 24, 40);
        SystemMenuTest.pressUntil("the shop", -5, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 17 && (FrameMenu.currentFrame == 23 || FrameMenu.currentFrame == 15); }
        });
        if (FrameMenu.currentFrame == 23) {
            SystemMenuTest.down(row);
            Emulator.press(-5);
        }
        frame(15);
        for (int i = 0; i < category; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-5);                 // into the grid, its first item
        Emulator.waitFor("the first item shown", new Emulator.Check() {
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
        SystemMenuTest.pressUntil("play", -7, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4; }
        });
        CGame.activeScript = new short[]{7, 3, 0};   // the stage's portal script, to the town
        CGame.scriptPc = 0;
        CGame.setState((byte) 8);
        Emulator.waitFor("the town", new Emulator.Check() {
            public boolean holds() { return CGame.sceneId == 3 && CGame.gameState == 4; }
        });
        final BattleUnit p = CGame.players[0];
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
        final int paid = CGame.money;
        openShop(1, 1);                     // sell
        Emulator.press(-5);
        Emulator.waitFor("sold", new Emulator.Check() {
            public boolean holds() { return CGame.money > paid; }
        });
        assertEquals("the bag gave it up", bag, p.inventory.size());
    }

    /** Job 17, warehouse: a bought potion deposited with the Keeper leaves the bag for the store, and comes back. */
    @Test
    public void d_keeperDepositsAndWithdraws() throws Exception {
        final BattleUnit p = CGame.players[0];
        final int bag = p.inventory.size();
        openShop(1, 0);
        Emulator.press(-5);                 // buy one
        Emulator.waitFor("bought", new Emulator.Check() {
            public boolean holds() { return p.inventory.size() == bag + 1; }
        });
        Emulator.press(-5);
        Emulator.press(-7);
        Emulator.press(-7);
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
}
