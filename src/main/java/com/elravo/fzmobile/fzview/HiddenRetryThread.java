/*
 * Waits for the controller's current retry delay on a background thread and grows that delay for
 * the next retry. Then, if the FzView is still alive, it posts a task that reloads the hidden
 * page.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.util.DeviceInfo;

class HiddenRetryThread extends Thread {
    final HiddenFzViewController controller;
    HiddenRetryThread(HiddenFzViewController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        DeviceInfo.sleepMillis(controller.retryDelay);
        controller.retryDelay *= HiddenFzViewController.RETRY_BACKOFF;
        if (controller.retryDelay > HiddenFzViewController.MAX_RETRY_DELAY)
            controller.retryDelay = HiddenFzViewController.MAX_RETRY_DELAY;
        if (controller.getFzView().isAlive()) {
            controller.getFzView().postRunnable(new HiddenRetryTask(this));
        }
    }
}
