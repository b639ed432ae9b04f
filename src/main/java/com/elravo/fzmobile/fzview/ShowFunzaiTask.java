/*
 * Navigates to a location. It starts the loading screen if neither that screen nor the main view
 * is showing. With a logged-in service it opens the location in the main view; without one it
 * stores the location as pending and resets the main controller. Any exception is logged.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.Constants;

import java.util.logging.Level;

class ShowFunzaiTask implements Runnable {
    final FzView view;
    private final Constants.Location location;
    private final String url;
    ShowFunzaiTask(FzView view, Constants.Location location, String url) {
        this.view = view;
        this.location = location;
        this.url = url;
    }

    @Override
    public void run() {
        try {

            if (!view.webViewLoading.isShown() && view.webViewMain.getVisibility() != View.VISIBLE) {
                view.observable.notifyLoadingStarted();
                view.controllerLoading.loadLoadingTemplate(location);
            }

            if (view.fzService != null && view.fzService.isLoggedIn()) {
                // Opens only when the main view is hidden or the location differs from the last
                // one, so a second request for the location already shown does nothing.
                if (view.webViewMain.getVisibility() != View.VISIBLE || location != view.lastLocation) {
                    view.lastLocation = location;
                    view.controllerMain.showFunzai(location, url);

                    view.pendingLocation = null;
                    view.pendingUrl = null;
                }
            } else {
                // Stored for ServiceInitTask to replay once the service reports it is initialised.
                view.pendingLocation = location;
                view.pendingUrl = url;
                view.controllerMain.resetState();
            }

        } catch (Exception e) {
            view.logger.log(Level.SEVERE, "Unexpected exception at FzView.showFunzai().loadUrl", e);
        }
    }
}
