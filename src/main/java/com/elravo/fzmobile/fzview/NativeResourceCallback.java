/*
 * Passes resource loads to native code: without a path it sends "" and flag 0, and with a path it
 * sends flag 1.
 */
package com.elravo.fzmobile.fzview;

class NativeResourceCallback implements NativeHelper.ResourceCallback {

  @Override
  public void onLoaded(String url) {
    NativeHelper.nativeResourceLoadedCallback(url, "", 0);
  }

  @Override
  public void onLoaded(String url, String path) {
    NativeHelper.nativeResourceLoadedCallback(url, path, 1);
  }
}
