package unnamed;

/**
 * Receives the result of a platform request: type is the id of the server's return record (or 1
 * and 2 when the client answers a login or verify check by itself).
 */
public interface GameListener {
    /**
     * The message of the response may be null, so a handler cannot count on text.
     */
    void onResponse(int type, Response response);
}
