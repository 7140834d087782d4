package unnamed;

/**
 * Holds one request's URL, body, method, listener and extra text. The method starts as GET and
 * extra starts as an empty string.
 */
public final class HttpRequest {
    public static String serviceBaseUrl  = "http://service.example/";

    public static String gameUrl         = "http://game.example/game/";

    public static String gameBaseUrl     = "http://game.example/game/";

    /**
     * Starts at 5. In this class it is only read, through getRetryCount.
     */
    private int retryCount = 5;

    private String url;

    private byte[] body;

    private RequestListener listener;

    private String method;

    private String extra = "";

    /**
     * Public and never set here, so it stays zero until a caller assigns it.
     */
    public long timestamp = 0L;

    public HttpRequest(String url, byte[] body, RequestListener resultListener) {
        this.url = url;
        this.body = body;
        this.listener = resultListener;
        this.method = "GET";
    }

    // get the retry count
    public final int getRetryCount() {
        return retryCount;
    }

    // get the HTTP method
    public final String getMethod() {
        return method;
    }

    // get the result listener
    public final RequestListener getListener() {
        return listener;
    }

    public final void setUrl(String u) {
        url = u;
    }

    // store a copy of the given body
    public final void setBody(byte[] v) {
        // The body is cleared first so that a null argument leaves no body at all.
        body = null;
        if (v != null) {
            body = new byte[v.length];
            System.arraycopy(v, 0, body, 0, body.length);
        }
    }

    // get a copy of the body
    public final byte[] getBody() {
        // Returns a fresh array, so callers cannot change the stored bytes. Returns null when
        // there is no body.
        byte[] v = null;
        if (body != null) {
            v = new byte[body.length];
            System.arraycopy(body, 0, v, 0, v.length);
        }
        return v;
    }

    public final String getUrl() {
        return url;
    }

    // set the HTTP method
    public final void setMethod(String flag) {
        method = flag;
    }

    public final String getExtra() {
        return extra;
    }

    // set the extra information (the error text that getExtra returns)
    public final void setErrorMessage(String text) {
        extra = text;
    }
}
