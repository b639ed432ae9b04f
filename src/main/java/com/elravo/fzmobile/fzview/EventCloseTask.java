/*
 * Closes the event view in a fixed order: it blanks and hides the view, pauses it, drops the
 * hardware layer, tells observers, then starts the next queued event. A runtime failure in any
 * step is logged and the remaining steps are skipped.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.webview.FzWebView;

import java.util.logging.Level;

class EventCloseTask implements Runnable {
    final EventViewController controller;

    EventCloseTask(EventViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            FzWebView fwv = controller.getWebView();
            fwv.loadUrl("about:blank");
            // event view is now invisible
            fwv.setVisibility(View.INVISIBLE);
            fwv.requestLayout();

            controller.pauseWebView();
            controller.setHardwareLayerEnabled(false);

            controller.getFzView().getObservable().notifyEventClosed();

            // By this point closeEvent has already cleared busy, so dispatchEvent can start the
            // next queued URL instead of queuing it again.
            controller.drainPending();

            controller.logger.log(Level.FINE, "closeEvent");
        } catch (RuntimeException e) {
            controller.logger.log(Level.SEVERE, "Some error at EventViewController.closeEvent", e);
        }
    }
}
