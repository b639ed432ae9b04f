/*
 * Loads one queued URI into the controller's notification web view. The controller posts this task
 * through FzView.postRunnable. The callback passed in receives the page's events, such as the show
 * and done signals that the queue worker relies on.
 */
package com.elravo.fzmobile.fzview;

import java.net.URI;

import com.elravo.fzmobile.webview.FzWebView;
import com.elravo.fzmobile.webview.LoadUrlCallback;

class LoadUrlTask implements Runnable {
        final ViewQueueController controller;
        private final URI uri;
        private final LoadUrlCallback callback;

        LoadUrlTask(ViewQueueController controller, URI uri, LoadUrlCallback callback) {
            this.controller = controller;
            this.uri = uri;
            this.callback = callback;
        }

        @Override
        public void run() {
            final FzWebView webView = controller.getWebView();
            webView.loadUri(uri, callback);
        }
    }
