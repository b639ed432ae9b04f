package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

/**
 * Listener with empty implementations of all methods, so users need not implement each of them.
 */
public class EmptyWebViewListener implements WebViewListener {
    /**
     * Returning false means the default listener never intercepts anything.
     */
    @Override
    public boolean shouldIntercept() {
        return false;
    }

    @Override
    public void onProgressChanged(FzWebView view, String url, int progress) {

    }

    @Override
    public void onPageFinished(FzWebView view, String url) {

    }

    @Override
    public void onPageStarted(FzWebView view, String url, Bitmap favicon) {

    }
}
