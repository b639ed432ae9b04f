package com.elravo.fzmobile.webview;

/**
 * Hears how one page load started with {@link FzWebView#loadUri(java.net.URI, LoadUrlCallback)}
 * ends: onShow once the page has loaded, onDone when the load failed and there is nothing to show.
 */
public interface LoadUrlCallback {
    void onShow();

    void onDone();
}
