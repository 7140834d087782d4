package game;

/**
 * Title menu touch row 8: opens the game-centre link (the recommend URL of /bin/l1.bin) off the
 * UI thread, after the same short pause the key path in MainMenu.update uses.
 */
public final class ShopThread extends Thread {

    public void run() {
        try {
            // An interrupted pause or a failed open is swallowed, and the thread just ends.
            Thread.sleep(100L);
            Shop.openRecommend(1);
        } catch (Exception e) {
        }
    }
}
