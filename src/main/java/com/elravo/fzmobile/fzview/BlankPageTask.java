/*
 * Clears the notification web view once nothing is queued: it loads an empty page, hides the view,
 * requests a new layout and then asks the controller to pause the web view.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.webview.FzWebView;

class BlankPageTask implements Runnable {
        final ViewQueueController controller;

        BlankPageTask(ViewQueueController controller) {
            super();
            this.controller = controller;
        }

        @Override
        public void run() {
            final FzWebView webView = controller.getWebView();
            webView.loadUrl("about:blank");
            webView.setVisibility(View.INVISIBLE);
            webView.requestLayout();
            controller.pauseWebView();
        }
        
    }
