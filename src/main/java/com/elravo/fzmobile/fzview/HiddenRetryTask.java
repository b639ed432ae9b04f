package com.elravo.fzmobile.fzview;

/**
 * Reloads the hidden page after the retry delay.
 */
class HiddenRetryTask implements Runnable {
    final HiddenRetryThread retryThread;
    HiddenRetryTask(HiddenRetryThread retryThread) {
        this.retryThread = retryThread;
    }
    @Override
    public void run() {
        retryThread.controller.loadHiddenPage();
    }
}
