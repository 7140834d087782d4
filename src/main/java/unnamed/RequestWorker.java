/*
 * Worker thread that takes HttpRequests off an HttpCommunicator's shared queue one at a time and
 * runs each through HttpCommunicator.performRequest, waiting on the communicator's lock while the
 * queue is empty.
 */
package unnamed;

final class RequestWorker extends Thread {
    private HttpCommunicator communicator;
    volatile boolean busy;

    RequestWorker(HttpCommunicator communicator) {
        this.communicator = communicator;
        this.busy = false;
    }

    @Override
    public final void run() {
        HttpRequest request;
        while (HttpCommunicator.isRunning(communicator)) {
            synchronized(HttpCommunicator.getLock(communicator)) {
                // The empty check repeats after every wakeup, and a stop seen after waking ends
                // the thread.
                while (HttpCommunicator.getQueue(communicator).size() == 0) {
                    try {
                        HttpCommunicator.getLock(communicator).wait();
                    } catch (InterruptedException e) {
                    }
                    if (!HttpCommunicator.isRunning(communicator)) {
                        return;
                    }
                }
                request = (HttpRequest) HttpCommunicator.getQueue(communicator).firstElement();
                // At normal priority, a request with retry count 1 stays at the head of the queue;
                // the worker sleeps 400 ms and checks again.
                if (getPriority() == Thread.NORM_PRIORITY && request.getRetryCount() == 1) {
                    try {
                        Thread.sleep(400L);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                HttpCommunicator.getQueue(communicator).removeElement(request);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            // busy is volatile, so other threads see this write.
            this.busy = false;
            HttpCommunicator.performRequest(this.communicator, request, this);
        }
    }

}
