package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.letang.framework.plugin.cz.LTCharge;

/** The premium shop against the billing stand-in (always unpaid), and "more games". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    /** Charges the game asked the billing stand-in for; the spy answers as the stand-in does (unpaid). */
    static int charges;

    /** Taps the middle of a UI layout cell where it is drawn now, as the touch screen does. */
    static void tap(int layout, int cell) throws InterruptedException {
        // r holds x, y, width, height; the tap goes to the centre, e.g. 100,40,60,20 gives 130,50.
        short[] r = UiManager.getRectRelative(layout, cell);
        CGame.instance.pointerPressed(r[0] + r[2] / 2, r[1] + r[3] / 2);
        CGame.instance.pointerReleased(r[0] + r[2] / 2, r[1] + r[3] / 2);
        // Gives the game time to handle the release before the next step.
        Thread.sleep(240);
    }

    /** Job 21: the title's "more games" corner (layout 40 cell 8) hands the recommend URL to the device. */
    @Test
    public void a_moreGamesOpensTheRecommendUrl() throws Exception {
        Emulator.startGame();
        Emulator.waitFor("the story intro", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 1; }
        });
        // 48 is the 0 key; it skips the story intro, as in SaveSlotTest.start.
        Emulator.press(48);
        Emulator.waitFor("the main menu", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 2 && MainMenu.screenState == 0; }
        });
        tap(40, 8);
        Emulator.waitFor("a platform request", new Emulator.Check() {
            public boolean holds() { return !Emulator.requestedUrls.isEmpty(); }
        });
        // Exactly one request: a second would mean one tap opened the URL twice.
        assertEquals(1, Emulator.requestedUrls.size());
        assertTrue((String) Emulator.requestedUrls.get(0), ((String) Emulator.requestedUrls.get(0)).startsWith("http"));
        assertEquals("the title was left", 2, CGame.gameState);
    }

    /**
     * Job 20: the gift shop (frame 29) sells with coins: one buy spends the 5 starting coins (page 38),
     * the next finds too few (page 39, "need more"); its recharge button asks the billing stand-in,
     * which stays unpaid, so the coins stay at 0 and nothing is granted.
     */
    @Test
    public void b_tooFewCoinsNeedMoreAndRechargeStaysUnpaid() throws Exception {
        SystemMenuTest.startNewGame();
        // Installed before the shop is reached; the spy counts, then calls through, so the answer
        // stays unpaid.
        Shop.charge = new LTCharge() {
            public boolean startCharge() {
                charges++;
                return super.startCharge();
            }
        };
        // The five starting coins pay for exactly one 5-coin item.
        assertEquals(5, FrameMenu.coins);
        // To the town as its portal's script does ("7 3"), then right to the gift-shop NPC (x 440 on) and talk.
        ShopFramesTest.toTown();
        // x 450 is past 440, where the NPC starts; y stays the hero's own.
        WorldTest.walkTo(450, CGame.player.attrs[9], 10, 100);
        SystemMenuTest.pressUntil("the gift shop", -5, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 17 && FrameMenu.currentFrame == 29; }
        });
        SystemMenuTest.down(4);             // row 4: shop item 8 (break the level limit), 5 coins
        Emulator.press(-5);
        Emulator.waitFor("the bought page", new Emulator.Check() {
            public boolean holds() { return Shop.showBuyService; }
        });
        assertEquals(0, FrameMenu.coins);
        assertTrue(Shop.s_isItemBought[8]);
        Emulator.press(-5);                 // closes page 38, back in the shop
        Emulator.waitFor("the gift shop again", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 17 && !CGame.shopTipShown(); }
        });

        // A bought one-off item is not sold again: only "Purchase successful!", no need-more page.
        Emulator.press(-5);
        // There is no state that shows a need-more page will not come, so a fixed wait stands in.
        Thread.sleep(500);
        assertEquals(17, CGame.gameState);
        assertFalse(Shop.showNeedMore);
        Emulator.waitFor("the message", new Emulator.Check() {
            public boolean holds() { return ButtonArea.textDone; }
        });
        Emulator.press(-5);                 // closes it

        // Two ups go from row 4 to row 2.
        Emulator.press(-1);
        Emulator.press(-1);                 // row 2: shop item 3 (double EXP), 5 coins
        Emulator.press(-5);
        Emulator.waitFor("the need-more page", new Emulator.Check() {
            public boolean holds() { return Shop.showNeedMore; }
        });
        assertEquals(0, FrameMenu.coins);
        assertFalse("granted without coins", Shop.s_isItemBought[3]);
        // No charge may happen before the recharge tap.
        assertEquals(0, charges);

        tap(39, 3);                         // the need-more page's recharge button
        Emulator.waitFor("the billing stand-in asked", new Emulator.Check() {
            public boolean holds() { return charges > 0; }
        });
        // Extra wait, so a second charge from the same tap would still be counted.
        Thread.sleep(300);
        assertEquals("one charge per tap", 1, charges);
        assertEquals("unpaid, yet coins rose", 0, FrameMenu.coins);
        assertFalse("granted without payment", Shop.s_isItemBought[3]);
    }
}
