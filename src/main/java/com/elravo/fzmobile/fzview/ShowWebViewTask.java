/*
 * Makes the host's web view visible, requests a new layout and downward focus, then notifies
 * observers that the view is shown.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

class ShowWebViewTask implements Runnable {

  final MainViewController host;

  ShowWebViewTask(MainViewController host) {
    this.host = host;

  }

  @Override
  public void run() {
    host.getWebView().setVisibility(View.VISIBLE);
    host.getWebView().requestLayout();
    host.getWebView().requestFocus(View.FOCUS_DOWN);
    host.getFzView().getObservable().notifyShow();
  }
}
