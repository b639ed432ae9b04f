/*
 * Runs after the service reports it is initialised. It binds each controller to its web view as
 * FzClient and loads the hidden scripts page. Then it replays a navigation left pending for login,
 * but only if the main or loading view is showing.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

class ServiceInitTask implements Runnable {
    final FzServiceCallback listener;
    ServiceInitTask(FzServiceCallback listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.view.webViewEvent.addJavascriptInterface(listener.view.controllerEvent, "FzClient");
        listener.view.webViewMain.addJavascriptInterface(listener.view.controllerMain, "FzClient");
        listener.view.webViewHidden.addJavascriptInterface(listener.view.controllerHidden, "FzClient");
        listener.view.webViewNotification.addJavascriptInterface(listener.view.controllerNotification, "FzClient");

        listener.view.controllerHidden.loadHiddenPage();

        if (listener.view.pendingLocation != null && (listener.view.webViewMain.getVisibility() == View.VISIBLE || listener.view.controllerLoading.isLoadingVisible())) {
            // Clearing lastLocation makes a later check against it, like the one in
            // ShowFunzaiTask, treat the pending location as new.
            listener.view.lastLocation = null;
            listener.view.navigateTo(listener.view.pendingLocation, listener.view.pendingUrl);
        }
    }
}
