/*
 * Copies the service's session cookies into the main web view, but only while the service reports
 * a logged-in user; a failed remote call is logged and ends the copy.
 */
package com.elravo.fzmobile.fzview;

import android.os.RemoteException;

import java.util.List;
import java.util.logging.Level;

class CookieSyncTask implements Runnable {


    final FzView view;

    CookieSyncTask(FzView view) {
        this.view = view;
    }

    @Override
    public void run() {
        try {
            if (view.fzService.isLoggedIn()) {
                List<String> cookies = view.fzService.getCookies();
                String host = view.fzService.getHost();
                for (String cookie : cookies) {
                    // Every cookie is set against the one host the service reports.
                    view.webViewMain.setCookie(host, cookie);
                }
            }
        } catch (RemoteException e) {
            view.logger.log(Level.SEVERE, "Unexpected exception", e);
        }
    }
}
