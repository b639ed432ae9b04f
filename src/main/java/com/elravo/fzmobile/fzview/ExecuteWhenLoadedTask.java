package com.elravo.fzmobile.fzview;

class ExecuteWhenLoadedTask implements Runnable {

  final MainViewController host;

  private final String script;

  ExecuteWhenLoadedTask(MainViewController host, String script) {
    this.host = host;
    this.script = script;

  }

  @Override
  public void run() {
    // Only run the script once the main web view has a page
    String currentUrl = host.getFzView().getWebViewMain().getUrl();
    if (null != currentUrl && !currentUrl.equals("")) {
      host.getWebView().runScript(script);
    }
  }
}
