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
        thread.retryDelay *= 1.5F;
        if (thread.retryDelay > 60000L)
            thread.retryDelay = 60000L;
        if (thread.getFzView().isAlive()) {
            thread.getFzView().postRunnable(new HiddenRetryTask(this));
        }
    }
}
