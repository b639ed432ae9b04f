/*
 * Page event hooks for FzWebView; EmptyWebViewListener answers false to shouldIntercept and
 * ignores the rest.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

public interface WebViewListener {
    boolean shouldIntercept();
    void onProgressChanged(FzWebView view, String url, int progress);
    void onPageFinished(FzWebView view, String url);
    void onPageStarted(FzWebView view, String url, Bitmap favicon);
}
