/*
 * Makes the notification web view visible and resumes it, but only when it is not already visible,
 * so repeated show requests do not resume it twice. A layout pass is requested every time.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.webview.FzWebView;

class ShowViewTask implements Runnable {
        final ViewQueueController controller;

        ShowViewTask( ViewQueueController controller) {
            super();
            this.controller = controller;
        }

        @Override
        public void run() {
            final FzWebView webView = controller.getWebView();
            if (webView.getVisibility() != View.VISIBLE) {
                webView.setVisibility(View.VISIBLE);
                controller.resumeWebView();
            }
            webView.requestLayout();
        }
    }
