/*
 * Clears the host's error and URL-handled flags and resets the controller state. It then resets
 * the web view to mainUrl and hides it while keeping its layout space.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.webview.FzWebView;

class HideWebViewTask implements Runnable {

  final MainViewController host;

  HideWebViewTask(MainViewController host) {
    this.host = host;

  }

  @Override
  public void run() {
    host.hasError = false;
    host.urlHandled = false;

    FzWebView webView = host.getWebView();
    host.resetState();
    webView.reset(host.mainUrl);
    webView.setVisibility(View.INVISIBLE);
  }
}
