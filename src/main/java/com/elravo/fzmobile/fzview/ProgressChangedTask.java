package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.webview.FzWebView;

/**
 * Hides the notification view after its page failed to load; the queue goes on when the load's
 * callback hears onDone.
 */
class ProgressChangedTask implements Runnable {
    final ViewQueueController controller;

    ProgressChangedTask(ViewQueueController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        final FzWebView webView = controller.getWebView();
        webView.setVisibility(View.INVISIBLE);
        controller.pauseWebView();
    }
}
