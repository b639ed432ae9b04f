package com.elravo.fzmobile.fzview;

/**
 * Reloads the hidden page after the retry delay.
 */
class HiddenRetryTask implements Runnable {
    final HiddenRetryThread task;
    HiddenRetryTask(HiddenRetryThread task) {
        this.task = task;
    }
    @Override
    public void run() {
        task.thread.loadHiddenPage();
    }
}
