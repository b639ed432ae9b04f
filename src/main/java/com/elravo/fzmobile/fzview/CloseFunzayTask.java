/*
 * Hides the main web view and notifies observers of the hide, but only while that view is visible,
 * so a repeated close does nothing more. Any runtime failure along this chain is logged at SEVERE
 * and is not rethrown.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

import java.util.logging.Level;

class CloseFunzayTask implements Runnable {
    final BaseFzViewController owner;

    CloseFunzayTask(BaseFzViewController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            if (owner.getFzView().getWebViewMain().getVisibility() == View.VISIBLE) {
                owner.getFzView().getControllerMain().hideMainView();
                owner.LOGGER.log(Level.FINE,
                        "closeFunzay");
                owner.getFzView().getObservable().notifyHide();
            }
        } catch (RuntimeException ee) {
            owner.LOGGER.log(Level.SEVERE,  
                    "Some error at BaseFzViewController.closeFunzay",  
                    ee);
        }
    }
}
