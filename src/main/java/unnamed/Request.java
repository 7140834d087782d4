package unnamed;

import java.util.Hashtable;

/**
 * One platform request: the path under the server's base URL (or a full http URL that is opened
 * in the phone's browser), its parameters, and the names of stored settings to send with it.
 */
public final class Request {
    /**
     * The url starts as "", so it is never null unless a caller sets it.
     */
    public String url = "";

    public Hashtable params;

    /**
     * paramKeys is null until setCache is called.
     */
    public String[] paramKeys;

    public short command;

    public boolean async;

    /**
     * keys is a '&'-separated list of setting names, e.g. "_uid&_sid".
     */
    public final void setCache(String keys) {
        paramKeys = StringUtil.splitAmpersand(keys);
    }
}
