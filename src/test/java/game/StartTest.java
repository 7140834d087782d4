package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLoadingAndIntroToTheMainMenu() throws Exception {
        Emulator.startGame();
        Emulator.waitFor("the story intro after loading", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 1; }
        });
        Emulator.press(48); // key 0 skips the intro
        Emulator.waitFor("the main menu", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 2 && MainMenu.screenState == 0; }
        });
        // Half a second of waiting shows that the menu does not advance on its own.
        Thread.sleep(500);
        assertEquals("the main menu stays on its own", 2, CGame.gameState);
    }

    /** Outlined text (the popups' labels) is ringed on both sides of a stroke: the outline lies left and right of each bar of "H". */
    @Test
    public void outlinedTextIsRingedOnBothSides() throws Exception {
        Emulator.startGame();
        Emulator.waitFor("the font loaded", new Emulator.Check() {
            // Either the intro or the menu means loading, and with it the font, is done.
            public boolean holds() { return CGame.gameState == 1 || CGame.gameState == 2; }
        });
        Image img = Image.createImage(12, 12);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 12, 12);
        // Anchor 20 is Graphics.TOP | LEFT (16 + 4): the text's top-left corner is at (0, 0).
        Geometry.drawOutlinedText(g, "H ", 0, 0, 20, 0xFF0000, 0x00FF00);
        int[] row = new int[12];
        img.getRGB(row, 0, 12, 0, 3, 12, 1); // the glyph's row 3: bars in columns 1 and 5
        // Green outline, red bar, green outline on each side of both bars. Column 3, between the
        // two rings, stays black.
        int[] expected = { 0x00FF00, 0xFF0000, 0x00FF00, 0, 0x00FF00, 0xFF0000, 0x00FF00 };
        for (int x = 0; x < expected.length; x++) {
            // Masks off the alpha byte, so only the colour is compared.
            assertEquals("column " + x, expected[x], row[x] & 0xFFFFFF);
        }
    }
}
