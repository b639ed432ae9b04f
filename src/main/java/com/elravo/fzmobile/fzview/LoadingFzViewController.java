/*
 * Controls the loading screen: builds its HTML from a per-location template kept in secure
 * preferences, and shows or hides it by posting tasks. lastHash remembers which template is
 * displayed, so the same one isn't reloaded, and zero means the built-in page. Closing cancels the
 * main view's load, hides the screen and tells observers.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.ErrorPageHtml;
import com.elravo.fzmobile.util.PrefsStorage;
import com.elravo.fzmobile.webview.FzWebView;
import com.elravo.fzmobile.webview.WebViewListener;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingFzViewController extends BaseViewController implements WebViewListener {

  private static final String SETTINGS_KEY = "loadingSettings";
  private static final String TEMPLATE_KEY = "tpl";

  private static final String CLOSE_URL_PREFIX = "close://";
  private final Logger logger = Logger.getLogger("LoadingFzViewController");

  /**
   * Hash of the custom template last shown, or 0 for the built-in page; the attach and page tasks
   * read it to choose the progress indicator's visibility.
   */
  int lastHash;

  public LoadingFzViewController(FzView fzView) {
    super(fzView);

    String loadingData = ErrorPageHtml.getLoadingHtml();
    lastHash = 0;

    getWebView().setListener(this);
    getWebView().loadDataWithBaseURL("", loadingData, "text/html", "UTF-8", null);
    getWebView().addJavascriptInterface(this, "FzClient");
  }

  public void loadLoadingTemplate(Constants.Location location) {
    String template = null;

    String settings = PrefsStorage.loadSecureString(getFzView().getContext(), SETTINGS_KEY, null);
    // The settings are a JSON object keyed by location; each entry gives, under "tpl", the secure
    // key of the template and, under other keys, the secure keys of placeholder values.
    if (settings != null && !settings.equals("") && !settings.equals("null")) {
      try {
        JSONObject json = new JSONObject(settings);
        if (json.has(location.toString())) {
          JSONObject locationData = json.getJSONObject(location.toString());
          if (locationData.has(TEMPLATE_KEY)) {
            template = PrefsStorage.loadSecureString(getFzView().getContext(), locationData.optString(TEMPLATE_KEY), null);
            if (template != null && !template.equals("")) {
              Iterator it = locationData.keys();
              while (it.hasNext()) {
                String key = it.next().toString();
                if (!key.equals(TEMPLATE_KEY)) {
                  // Each other key k replaces every {{k}} with its stored value, or with nothing
                  // if absent; e.g. {"tpl":"t1","title":"s2"} fills {{title}} with the string
                  // stored as s2.
                  String placeholder = "{{" + key + "}}";
                  String val = PrefsStorage.loadSecureString(getFzView().getContext(), locationData.optString(key), null);
                  if (val == null) val = "";
                  template = template.replace(placeholder, val);
                }
              }
              // A template left empty after substitution counts as no template.
              if (template.equals("")) template = null;
            }
          }
        }
      } catch (JSONException e) {
        logger.log(Level.SEVERE, "Exception occur on parsing loading map", e);
      }
    }

    // With no template, a screen showing a custom page goes back to the built-in page and lastHash
    // resets to 0. If the built-in page is already shown, or the template's hash equals lastHash,
    // null is passed, and LoadingPageTask then just shows what is already loaded.
    if (template == null) {
      if (lastHash != 0){
        template = ErrorPageHtml.getLoadingHtml();
        lastHash = 0;
      }
    } else {
      int hash = template.hashCode();
      if (hash != lastHash){
        lastHash = hash;
      }else{
        template = null;
      }
    }

    showLoadingHtml(template);
  }

  public void reloadLoading(){
    showLoadingHtml(null);
  }

  private void showLoadingHtml(String template) {
    getFzView().postRunnable(new LoadingPageTask(this, template));
  }

  public boolean isLoadingVisible() {
    return getLoadingView().getVisibility() == View.VISIBLE;
  }

  public void hideLoading() {
    getFzView().postRunnable(new LoadingHideTask(this));
  }

  @JavascriptInterface
  public void onLoadingClose() {
    getFzView().getControllerMain().cancelLoading();
    hideLoading();
    getFzView().getObservable().notifyLoadingClosed();
    logger.log(Level.FINE, "onLoadingClose");
  }

  View getLoadingView() {
    return getFzView().getLoadingWrapper();
  }

  @Override
  public boolean shouldIntercept() {
    final boolean loadVisible = isLoadingVisible();
    // When the loading screen is visible, intercepting closes it and returns true; otherwise
    // nothing happens and false is returned.
    if (loadVisible) {
      onLoadingClose();
    }
    return loadVisible;
  }

  @Override
  public void onPageFinished(FzWebView view, String url) {
    getWebView().postDelayed(new LoadingAttachTask(this), 200);
  }

  @Override
  public void onPageStarted(FzWebView view, String url, Bitmap favicon) {
  if (url != null && url.startsWith(CLOSE_URL_PREFIX)){
        onLoadingClose();
    }
  }

  @Override
  public void onProgressChanged(FzWebView view, String url, int progress) {
      getWebView().setVisibility(View.VISIBLE);
  }

  @Override
  protected FzWebView getWebView() {
    return getFzView().getWebViewLoading();
  }
}
