package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.webview.FzWebView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

class EventLoadUrlTask implements Runnable {
    final EventViewController controller;

    private final String url;
    EventLoadUrlTask(EventViewController controller, String url) {
        this.controller = controller;

        this.url = url;
    }

    @Override
    public void run() {
        FzWebView webViewEvent = controller.getWebView();
        controller.resumeWebView();
        try {
            webViewEvent.loadUri(new URI(url));
        } catch (URISyntaxException e) {
            controller.logger.log(Level.SEVERE, "Unexpected exception", e);
            // As for a page that fails to load: the event is over and the next may run.
            controller.closeEvent();
        }
    }
}
