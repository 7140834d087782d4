package unnamed;

/**
 * Holds one request's URL, body, method, listener and error message. The method starts as GET and
 * errorMessage starts as an empty string.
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

    private String errorMessage = "";

    /**
     * Public and never set here, so it stays zero until a caller assigns it.
     */
    public long bytesReceived = 0L;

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

    public final void setUrl(String newUrl) {
        url = newUrl;
    }

    // store a copy of the given body
    public final void setBody(byte[] data) {
        // The body is cleared first so that a null argument leaves no body at all.
        body = null;
        if (data != null) {
            body = new byte[data.length];
            System.arraycopy(data, 0, body, 0, body.length);
        }
    }

    // get a copy of the body
    public final byte[] getBody() {
        // Returns a fresh array, so callers cannot change the stored bytes. Returns null when
        // there is no body.
        byte[] copy = null;
        if (body != null) {
            copy = new byte[body.length];
            System.arraycopy(body, 0, copy, 0, copy.length);
        }
        return copy;
    }

    public final String getUrl() {
        return url;
    }

    // set the HTTP method
    public final void setMethod(String newMethod) {
        method = newMethod;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    // set the error text that getErrorMessage returns
    public final void setErrorMessage(String text) {
        errorMessage = text;
    }
}
