package com.elravo.fzmobile.fzview;

/**
 * Asynchronous call of {@link NativeHelper#trimCache()}.
 */
class NativeUpdateTask implements Runnable {

    /**
     * Runs the cache trim off the calling thread.
     */
    NativeUpdateTask() {
    }

    @Override
    public void run() {
        NativeHelper.trimCache();
    }
}
