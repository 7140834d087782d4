package game;

/**
 * Title menu touch row 9: opens the platform's home page (result code 10) through ServerClient,
 * and marks the game as waiting for the platform's answer.
 */
public final class RankThread extends Thread {

    public void run() {
        ServerClient.client.onResult(1, 10);
        CGame.waitingForResponse = true;
    }
}
