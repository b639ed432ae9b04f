package com.elravo.fzmobile.fzview;

import java.io.File;

/**
 * Runnable that reports an already prepared file to a listener, so the callback can be posted to
 * another thread.
 */
class FileReadyNotifier implements Runnable {
        private final NativeHelper.ResourceCallback listener;
        private final String resourceKey;
        private final File file;

        /**
         * Sets callback listener.
         *
         * @param listener callback listener
         * @param resourceKey resourceKey
         * @param file file prepared for the listener.
         */
        FileReadyNotifier(NativeHelper.ResourceCallback listener, String resourceKey, File file) {
            this.listener = listener;
            this.resourceKey = resourceKey;
            this.file = file;
        }

        @Override
        public void run() {
            // Only the success overload is called; the file is assumed to exist.
            listener.onLoaded(resourceKey, file.getAbsolutePath());
        }
    }
