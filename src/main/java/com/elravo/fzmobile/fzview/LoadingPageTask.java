/*
 * Shows the loading screen. With a template it hides the web view, loads the HTML, re-attaches
 * FzClient and shows the progress indicator; with null it shows what is already loaded. Either way
 * the wrapper is shown and the web view resumed.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

class LoadingPageTask implements Runnable {
    final LoadingFzViewController controller;

    private final String template;

    LoadingPageTask(LoadingFzViewController controller, String template) {
        this.controller = controller;
        this.template = template;
    }

    @Override
    public void run() {
        if (template != null) {
            // Stays invisible until a later page callback, such as LoadingAttachTask after the
            // page finishes, makes it visible.
            controller.getWebView().setVisibility(View.INVISIBLE);
            controller.getWebView().loadDataWithBaseURL("", template, "text/html", "UTF-8", null);
            controller.getWebView().addJavascriptInterface(controller, "FzClient");
            controller.getFzView().getProgressLoading().setVisibility(View.VISIBLE);
        } else {
            controller.getWebView().setVisibility(View.VISIBLE);
            controller.getFzView().getProgressLoading().setVisibility(controller.lastHash == 0 ? View.VISIBLE : View.INVISIBLE);
        }
        controller.getLoadingView().setVisibility(View.VISIBLE);
        controller.getLoadingView().requestLayout();
        controller.resumeWebView();
    }
}
