/*
 * Asks the main controller, reached through the host's FzView, to hide its main view.
 */
package com.elravo.fzmobile.fzview;

class RefreshMainTask implements Runnable {

  final MainViewController host;

  RefreshMainTask(MainViewController host) {
    this.host = host;
  }

  @Override
  public void run() {
    host.getFzView().getControllerMain().hideMainView();
  }
}
