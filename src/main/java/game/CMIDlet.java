package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its loop; the billing (Shop) and the platform
 * client (ServerClient) are set up once the instance is known.
 */
public final class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    /** The game's screen (the CGame canvas), which the platform client returns to. */
    public static Displayable gameScreen;

    public CMIDlet() {
        instance = this;
    }

    protected final void startApp() {
        instance = this;
        // gameScreen is null only on the first start; startApp runs again after every pause, so
        // the canvas and its loop are built only once.
        if (gameScreen == null) {
            CGame game = new CGame();
            gameScreen = game;
            Display.getDisplay(this).setCurrent(game);
            game.start();
            new Shop(instance);
            ServerClient.init();
        } else {
            Display.getDisplay(this).setCurrent(gameScreen);
            // Undoes the pause flag that pauseApp sets.
            MainMenu.paused = false;
        }
    }

    protected final void pauseApp() {
        MainMenu.paused = true;
        Music.stopAll();
    }

    public final void destroyApp(boolean unconditional) {
        // Ends the game loop.
        CGame.running = false;
        Music.stopAll();
    }
}
