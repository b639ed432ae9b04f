/*
 * Makes the event view visible, requests layout for it and for the whole FzView so the change is
 * drawn, then tells observers the event is shown.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

class EventShowTask implements Runnable {
    final EventViewController controller;

    EventShowTask(EventViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.getWebView().setVisibility(View.VISIBLE);
        controller.getWebView().requestLayout();
        controller.getFzView().requestLayout();

        controller.getFzView().getObservable().notifyEventShown();
    }
}
