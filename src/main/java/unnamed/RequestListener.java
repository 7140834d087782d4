/*
 * Callback pair through which an HttpRequest reports success or failure, passing the request
 * itself.
 */
package unnamed;

public interface RequestListener {
    void onSuccess(HttpRequest req);

    void onError(HttpRequest req);
}
