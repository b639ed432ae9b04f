/*
 * Hides the loading wrapper, requests layout so the change is drawn, and pauses the loading web
 * view; LoadingPageTask reverses these steps when the screen is shown again.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

class LoadingHideTask implements Runnable {
    final LoadingFzViewController controller;

    LoadingHideTask(LoadingFzViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.getLoadingView().setVisibility(View.INVISIBLE);
        controller.getLoadingView().requestLayout();
        controller.pauseWebView();
    }
}
