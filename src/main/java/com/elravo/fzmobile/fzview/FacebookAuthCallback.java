/*
 * Reports the result of a Facebook login back to JavaScript through the owning task's controller.
 * On success the callback receives the access token as a double-quoted string, as in ;cb("tok");,
 * and on error it receives null.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.facebook.FacebookCallback;

class FacebookAuthCallback implements FacebookCallback {

  final FacebookAuthorizeTask owner;

  private final String callbackName;

  FacebookAuthCallback(FacebookAuthorizeTask owner, String callbackName) {
    this.owner = owner;
    this.callbackName = callbackName;
  }

  @Override
  public void onSuccess() {

    String param = "\"" + owner.host.facebookProvider.getAccessToken() + "\"";
    String scriptToLoad = ";" + callbackName + "(" + param + ");";
    owner.host.executeScript(scriptToLoad);
  }

  @Override
  public void onError() {
    String scriptToLoad = ";" + callbackName + "(null);";
    owner.host.executeScript(scriptToLoad);

  }
}
