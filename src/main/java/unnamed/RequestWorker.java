package unnamed;

final class RequestWorker extends Thread {
    private HttpCommunicator queue;
    volatile boolean busy;

    RequestWorker(HttpCommunicator appQueue) {
        this.queue = appQueue;
        this.busy = false;
    }

    @Override
    public final void run() {
        HttpRequest request;
        while (HttpCommunicator.isRunning(queue)) {
            synchronized(HttpCommunicator.getLock(queue)) {
                while (HttpCommunicator.getQueue(queue).size() == 0) {
                    try {
                        HttpCommunicator.getLock(queue).wait();
                    } catch (InterruptedException e) {
                    }
                    if (!HttpCommunicator.isRunning(queue)) {
                        return;
                    }
                }
                request = (HttpRequest) HttpCommunicator.getQueue(queue).firstElement();
                if (getPriority() == Thread.NORM_PRIORITY && request.getRetryCount() == 1) {
                    try {
                        Thread.sleep(400L);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                HttpCommunicator.getQueue(queue).removeElement(request);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            this.busy = false;
            HttpCommunicator.performRequest(this.queue, request, this);
        }
    }

}
