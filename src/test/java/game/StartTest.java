package game;

import static org.junit.Assert.assertEquals;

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
        Thread.sleep(500);
        assertEquals("the main menu stays on its own", 2, CGame.gameState);
    }
}
