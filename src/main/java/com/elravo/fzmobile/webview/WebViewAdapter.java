package com.elravo.fzmobile.webview;

/**
 * LoadUrlCallback with empty methods, so users override only what they need.
 */
public abstract class WebViewAdapter implements LoadUrlCallback {
    @Override
    public void onShow() {
    }

    @Override
    public void onDone() {
    }
}
