/*
 * Adds a web view wrapper to a container at a set index and can give it focus, as a runnable so
 * the view change can be posted and run later.
 */
package com.elravo.fzmobile.fzview;

import android.view.ViewGroup;

class AddViewTask implements Runnable {
    final FzView view;

    private final ViewGroup container;
    private final WebViewWrapper child;
    private final int index;
    private final boolean requestFocus;

    AddViewTask(FzView view, ViewGroup container, WebViewWrapper child, int index, boolean requestFocus) {
        this.view = view;
        this.container = container;
        this.child = child;
        this.index = index;
        this.requestFocus = requestFocus;
    }

    @Override
    public void run() {
        container.addView(child, index);
        // Focus is requested only after the child is in the container.
        if (requestFocus) child.requestFocus();
    }
}
