/*
 * Stops any page load in progress in the host's web view.
 */
package com.elravo.fzmobile.fzview;

class StopLoadingTask implements Runnable {

  final MainViewController host;

  StopLoadingTask(MainViewController host) {
    this.host = host;

  }

  @Override
  public void run() {
    host.getWebView().stopLoading();
  }
}
