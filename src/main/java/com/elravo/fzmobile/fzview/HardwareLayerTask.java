/*
 * Switches the whole FzView between a hardware and a software layer as a posted runnable; the flag
 * fixed at construction picks which one, and no paint is passed.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

class HardwareLayerTask implements Runnable {
    final BaseFzViewController controller;
    private final boolean hardwareEnabled;

    HardwareLayerTask(BaseFzViewController controller, boolean hardwareEnabled) {
        this.controller = controller;
        this.hardwareEnabled = hardwareEnabled;
    }

    @Override
    public void run() {
        controller.getFzView().setLayerType(hardwareEnabled ?
                View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }
}
