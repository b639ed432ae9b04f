/*
 * Relays the page events of a queued notification to its worker. A done event sets the done flag
 * and wakes the waiting worker thread. A show event posts a task that makes the web view visible.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.webview.WebViewAdapter;

class QueueWorkerListener extends WebViewAdapter {
    final QueueWorker worker;

    QueueWorkerListener( QueueWorker worker) {
        super();
        this.worker = worker;
    }

    @Override
    public void onDone() {
        worker.controller.wakeWorker();
    }

    @Override
    public void onShow() {
        try {
            worker.controller.postShowView();
        } catch (InterruptedException ex) {
        }
    }
}
