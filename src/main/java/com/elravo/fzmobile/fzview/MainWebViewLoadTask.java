/*
 * Opens a URL in the main web view from a posted task. A hidden main view is first made visible
 * and resumed, and afterwards the main controller is re-attached as the FzClient bridge.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.webview.FzWebView;

class MainWebViewLoadTask implements Runnable {
    final BaseFzViewController controller;
    private final String url;

    MainWebViewLoadTask(BaseFzViewController controller, String url) {
        this.controller = controller;
        this.url = url;
    }

    @Override
    public void run() {
        FzWebView wv = controller.getFzView().getWebViewMain();
        // force open main surface
        if (wv.getVisibility() != View.VISIBLE) {
            wv.setVisibility(View.VISIBLE);
            controller.getFzView().getControllerMain().resumeWebView();
        }
        wv.openUrl(url);
        wv.addJavascriptInterface(controller.getFzView().getControllerMain(), "FzClient");
    }
}
