package game;

/**
 * Title menu row 7 (touch cell 9): opens the platform's home page (result code 10) through
 * ServerClient. The pages carry no answer for the game, so the game waits for none.
 */
public final class RankThread extends Thread {

    public void run() {
        // The thread ends as soon as onResult returns; nothing reads a result.
        ServerClient.client.onResult(1, 10);
    }
}
