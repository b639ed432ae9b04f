package com.elravo.fzmobile.webview;

import java.util.logging.Level;

/** Task which loads html into a WebView with the given base url */
class LoadWithBaseUrlTask implements Runnable {
    /**
     * The view doubles as the logger source; both calls in run() need it non-null.
     */
    final FzWebView view;
    private final String baseUrl;
    private final String html;

    LoadWithBaseUrlTask(FzWebView view, String baseUrl, String html) {
        this.view = view;
        this.baseUrl = baseUrl;
        this.html = html;
    }

    @Override
    public void run() {
        view.logger.log(Level.FINE, baseUrl + " loaded with ajax");

        // Null encoding and null history URL leave both to the WebView's defaults. Must run on the
        // thread that owns the view.
        view.loadDataWithBaseURL(baseUrl, html, "text/html", null, null);
    }
}
