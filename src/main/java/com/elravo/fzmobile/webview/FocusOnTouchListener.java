package com.elravo.fzmobile.webview;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives the WebView focus on touch so that inputs inside its page can take keyboard input.
 */
class FocusOnTouchListener implements View.OnTouchListener {
    final FzWebView view;

    FocusOnTouchListener(FzWebView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only DOWN and UP request focus; MOVE and CANCEL never change focus.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // on touch down or up, give the web view focus if necessary
                if (!v.hasFocus()) {
                    v.requestFocus();
                }
                // Returning false lets the WebView's own touch handling still run after this
                // listener.
                break;
        }

        // no, don't consume the touch
        return false;
    }
}
