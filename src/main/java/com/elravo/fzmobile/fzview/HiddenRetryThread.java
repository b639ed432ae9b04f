package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.util.DeviceInfo;

class HiddenRetryThread extends Thread {
    final HiddenFzViewController thread;
    HiddenRetryThread(HiddenFzViewController thread) {
        this.thread = thread;
    }
    @Override
    public void run() {
        DeviceInfo.sleepMillis(thread.retryDelay);
        thread.retryDelay *= HiddenFzViewController.RETRY_BACKOFF;
        if (thread.retryDelay > HiddenFzViewController.MAX_RETRY_DELAY)
            thread.retryDelay = HiddenFzViewController.MAX_RETRY_DELAY;
        if (thread.getFzView().isAlive()) {
            thread.getFzView().postRunnable(new HiddenRetryTask(this));
        }
    }
}
