/*
 * Runs HTTP requests for a client one at a time. Callers add requests to a bounded queue guarded
 * by a shared monitor, and start creates a RequestWorker thread that is given this instance;
 * static accessors expose the queue, lock and running flag within the package. performRequest
 * opens each connection, either directly or through a fixed gateway address with the real host in
 * a header, and adds device headers from the MobileClient. It follows redirects, retries once with
 * the gateway setting flipped, and reports to the request's listener. Setting the worker's busy
 * flag, as cancel does, makes an in-flight request stop without calling the listener.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpCommunicator {
    private RequestWorker worker;
    private volatile boolean running;
    /**
     * Empty array used only as a monitor for queue access and wait/notify.
     */
    private int[] lock;
    /**
     * Maximum number of queued requests; enqueue drops any request beyond it without notice.
     */
    private final int capacity = 20;
    private Vector queue;
    /**
     * Static, so all instances share it; it is written back only after a successful request, so
     * the gateway choice that worked is reused next time.
     */
    private static boolean useProxy;
    private MobileClient deviceInfo;

    public HttpCommunicator(MobileClient clientInfo) {
        running = false;
        lock = new int[0];
        queue = new Vector(capacity);
        deviceInfo = clientInfo;
    }

    static Vector getQueue(HttpCommunicator httpCommunicator) {
        return httpCommunicator.queue;
    }

    /**
     * Each pass of the do-while loop is one attempt: continue restarts the loop for a redirect or
     * a retry, and break ends it after cleanup.
     */
    static void performRequest(HttpCommunicator httpCommunicator, HttpRequest request, RequestWorker worker) {
        int responseCode;
        boolean failed;
        // One result object serves every attempt; an error message or body set on it goes to
        // onError or onSuccess at the end.
        HttpRequest result = new HttpRequest(null, null, null);
        RequestListener requestListener = request.getListener();
        DataInputStream dataInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        OutputStream outputStream = null;
        HttpConnection httpConnection = null;
        // Local copy, so flipping it on retry only becomes global once a request succeeds.
        boolean isProxy = useProxy;
        int redirectCount = 0;
        boolean retried = false;
        do {
            HttpConnection connection = null;
            responseCode = 0;
            failed = false;
            try {
                String url = request.getUrl();
                if (isProxy) {
                    // go through the gateway and pass the real host in a header
                    int prefixLength = "http://".length();
                    int pathStart = url.indexOf('/', prefixLength);
                    String realHost;
                    String realUrl;
                    if (pathStart < 0) {
                        realHost = url.substring(prefixLength);
                        realUrl = "";
                    } else {
                        realHost = url.substring(prefixLength, pathStart);
                        realUrl = url.substring(pathStart);
                    }
                    url = (new StringBuffer()).append("http://10.0.0.172:80").append(realUrl).toString();
                    connection = (HttpConnection) Connector.open(url);
                    connection.setRequestProperty("X-Online-Host", realHost);
                } else {
                    connection = (HttpConnection) Connector.open(url);
                }
                connection.setRequestMethod(request.getMethod());
                connection.setRequestProperty("Q-UA", httpCommunicator.deviceInfo.getUserAgent());
                connection.setRequestProperty("screen", httpCommunicator.deviceInfo.getScreenSize());
                connection.setRequestProperty("bigchar", httpCommunicator.deviceInfo.getLargeFontSize());
                connection.setRequestProperty("midchar", httpCommunicator.deviceInfo.getMediumFontSize());
                connection.setRequestProperty("smlchar", httpCommunicator.deviceInfo.getSmallFontSize());
                httpConnection = connection;
                if (request.getMethod().equals("POST")) {
                    byte[] body = request.getBody();
                    connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                    outputStream = connection.openOutputStream();
                    outputStream.write(body);
                }
                try {
                    // Waits three seconds before reading the status when the user agent contains
                    // "wtk" anywhere after its first character.
                    if (httpCommunicator.deviceInfo.getUserAgent().indexOf("wtk") > 0)
                        Thread.sleep(3000L);
                    responseCode = connection.getResponseCode();
                } catch (Throwable throwable) {
                    // Redirects also set retried, so after any redirect a failure here is rethrown
                    // to the outer handlers rather than retried.
                    if (!retried) {
                        // try once more with the gateway setting flipped
                        isProxy = isProxy ? false : true;
                        try {
                            if (outputStream != null)
                                outputStream.close();
                            httpConnection.close();
                            Thread.sleep(80L);
                        }
                        catch (Throwable ignored) {
                        }
                        retried = true;
                        continue;
                    }
                    throw throwable;
                }
                // A cancelled request closes its streams and returns without calling either
                // listener.
                if (worker.busy) {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        }
                        catch (IOException ex) {
                        }
                    }
                    if (httpConnection != null) {
                        try {
                            httpConnection.close();
                        }
                        catch (IOException ex) {
                        }
                    }
                    return;
                }
                // Redirects are followed with the method forced to GET, so a POST body is not sent
                // again; after 16 redirects a further 301 or 302 falls into the failure branch
                // below.
                if ((responseCode == 302 || responseCode == 301) && redirectCount < 16) {
                    String newUrl = connection.getHeaderField("Location");
                    if (newUrl == null)
                        throw new IOException("Redirect failed!");
                    try {
                        if (outputStream != null)
                            outputStream.close();
                        httpConnection.close();
                        Thread.sleep(80L);
                    }
                    catch (Throwable ignored) {
                    }
                    request.setUrl(newUrl);
                    request.setMethod("GET");
                    retried = true;
                    redirectCount++;
                    continue;
                } else if (responseCode != 200 && responseCode != 206) {
                    failed = true;
                    // the status line is built but not used
                    new StringBuffer().append(responseCode).append(" ").append(connection.getResponseMessage()).toString();
                    result.setErrorMessage("\u7f51\u7edc\u8fde\u63a5\u9047\u5230\u672a\u77e5\u9519\u8bef, \u8bf7\u7a0d\u540e\u518d\u8bd5!");
                } else {
                    ByteArrayOutputStream byteOut;
                    boolean tooLarge;
                    dataInputStream = connection.openDataInputStream();
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    byteOut = byteArrayOutputStream;
                    tooLarge = false;
                    byte[] buffer = new byte[1024];
                    int count;
                    // Reads until read returns 0 or -1.
                    while ((count = dataInputStream.read(buffer)) > 0) {
                        // The bytesReceived field counts bytes received, and it keeps adding up across
                        // redirects and retries of the same request.
                        request.bytesReceived += count;
                        // The cap is 409600 bytes (400 × 1024). Each chunk also checks running and
                        // busy, so stop or cancel aborts the read by throwing IOException.
                        if (request.bytesReceived < 409600L) {
                            if (!httpCommunicator.running || worker.busy)
                                throw new IOException("HttpCommunicator closed or msg caceled!");
                            byteOut.write(buffer, 0,
                                    count);
                            continue;
                        }
                        tooLarge = true;
                        break;
                    }
                    byteOut.flush();
                    byte[] responseBody = byteArrayOutputStream.toByteArray();
                    // Over the cap the request fails, and no new error message is set here.
                    if (tooLarge) {
                        failed = true;
                    } else {
                        result.setBody(responseBody);
                    }
                }
            } catch (IllegalArgumentException e) {
                result.setErrorMessage("\u7f51\u7edc\u8fde\u63a5\u9047\u5230\u975e\u6cd5\u9519\u8bef, \u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u8bbe\u7f6e\u518d\u8bd5!");
                failed = true;
            } catch (ConnectionNotFoundException e) {
                result.setErrorMessage("\u65e0\u6cd5\u627e\u5230\u6307\u5b9a\u7f51\u7edc\u8fde\u63a5, \u8bf7\u7a0d\u540e\u518d\u8bd5!");
                failed = true;
            } catch (IOException e) {
                // When cancelled, failed stays false and the busy check before onSuccess applies,
                // so neither listener runs.
                if (!worker.busy) {
                    failed = true;
                    result.setErrorMessage("\u8fde\u63a5\u8d85\u65f6,\u8bf7\u91cd\u8bd5.");
                }
            } catch (SecurityException e) {
                result.setErrorMessage("\u8fde\u63a5\u9519\u8bef,\u8bf7\u91cd\u8bd5.");
                failed = true;
            } catch (Throwable e) {
                result.setErrorMessage("\u7f51\u5173\u8fde\u63a5\u9047\u5230\u672a\u77e5\u9519\u8bef, \u8bf7\u786e\u8ba4\u540e\u518d\u8bd5!");
                failed = true;
            }
            // Runs only on the break path; the retry and redirect paths close their own stream and
            // connection before continuing.
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                }
                catch (IOException ex) {
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (IOException ex) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ex) {
                }
            }
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                }
                catch (IOException ex) {
                }
            }
            // A pass that reaches this point ends the loop; only the explicit continue statements
            // repeat it.
            break;
        } while (true);
        // The listener is called on the worker thread, and anything it throws is printed rather
        // than passed on.
        if (failed) {
            try {
                requestListener.onError(result);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return;
        }
        // Makes the gateway setting used by this request global, including one flipped by a retry.
        if (useProxy != isProxy)
            useProxy = isProxy;
        try {
            // Also skips onSuccess if cancel ran after the body was read.
            if (!worker.busy)
                requestListener.onSuccess(result);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    static boolean isRunning(HttpCommunicator httpCommunicator) {
        return httpCommunicator.running;
    }

    static int[] getLock(HttpCommunicator httpCommunicator) {
        return httpCommunicator.lock;
    }

    /**
     * Does nothing while already running; otherwise it makes a new worker each time.
     */
    public final void start() {
        if (!running) {
            running = true;
            worker = new RequestWorker(this);
            worker.setPriority(Thread.NORM_PRIORITY);
            worker.start();
        }
    }

    public final void enqueue(HttpRequest request) {
        synchronized (lock) {
            // When the queue is full the request is dropped; notifyAll wakes a thread waiting on
            // the lock.
            if (queue.size() < capacity) {
                queue.addElement(request);
                lock.notifyAll();
            }
        }
    }

    /**
     * running is cleared first so that an in-progress read loop aborts; clearing the queue and
     * notifying wakes a waiting worker so it sees the new state.
     */
    public final void stop() {
        running = false;
        synchronized (lock) {
            queue.removeAllElements();
            lock.notifyAll();
        }
    }

    /**
     * Requires start to have been called, since it sets busy on the current worker; pending
     * requests are discarded as well.
     */
    public final void cancel() {
        synchronized (lock) {
            queue.removeAllElements();
            lock.notifyAll();
        }
        worker.busy = true;
    }

}
