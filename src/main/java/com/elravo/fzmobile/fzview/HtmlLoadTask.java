/*
 * Loads a queued HTML string into the controller's web view, using the view's host as base URL so
 * relative links resolve against it. It then posts a task that shows the view.
 */
package com.elravo.fzmobile.fzview;

class HtmlLoadTask implements Runnable {
    final QueueWorker worker;
    private final Object html;

    HtmlLoadTask( QueueWorker worker, Object html) {
        super();
        this.worker = worker;
        this.html = html;
    }

    @Override
    public void run() {
        worker.controller.getWebView().loadDataWithBaseURL(worker.controller.getFzView().getHost().toString(),
                html.toString(), "text/html", null, null);
        try {
            worker.controller.postShowView();
        } catch (InterruptedException ex) {
        }
    }
}
