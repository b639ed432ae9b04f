package com.elravo.fzmobile.fzview;

import java.net.URI;

/**
 * Takes one item at a time, waits for a permit, shows it, waits until the page reports done, then
 * blanks if idle.
 */
class QueueWorker implements Runnable {
    final ViewQueueController controller;

    QueueWorker( ViewQueueController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public void run() {
        for (;;) {
            try {
                final Object object = controller.queue.take();
                // The item is already dequeued while the worker blocks here, so the queue size no
                // longer counts it.
                controller.permits.acquire();
                synchronized (controller.lock) {
                    controller.done = false;
                }
                if (object instanceof URI) {
                    URI uri = (URI) object;
                    controller.loadUri(uri, new QueueWorkerListener( this));
                } else if (object instanceof String) {
                    controller.getFzView().postRunnable(new HtmlLoadTask( this, object));
                }
                synchronized (controller.lock) {
                    try {
                        // Waits until the page reports done, also when it did so before this
                        // wait began. An interrupt during this wait is swallowed, so stop() only
                        // takes effect at the next take or acquire.
                        while (!controller.done) {
                            controller.lock.wait();
                        }
                    } catch (InterruptedException ex) {
                    }
                }
                controller.postBlankIfIdle();
            } catch (InterruptedException ex) {
                // Interrupts while running are ignored and the loop keeps going.
                if (!controller.running) {
                    return;
                }
            }
        }
    }
}
