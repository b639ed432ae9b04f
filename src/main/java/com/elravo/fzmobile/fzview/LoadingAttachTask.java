/*
 * Re-attaches the FzClient bridge to the loading web view and shows it; the progress indicator is
 * shown only while lastHash is zero, that is, on the built-in loading page.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

class LoadingAttachTask implements Runnable {
    final LoadingFzViewController controller;
    LoadingAttachTask(LoadingFzViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.getWebView().addJavascriptInterface(controller, "FzClient");
        controller.getWebView().setVisibility(View.VISIBLE);
        controller.getFzView().getProgressLoading().setVisibility(controller.lastHash != 0 ? View.INVISIBLE : View.VISIBLE);
        controller.getWebView().requestLayout();
    }
}
