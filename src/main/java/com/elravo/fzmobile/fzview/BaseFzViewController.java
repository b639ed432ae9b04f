/*
 * Bridges JavaScript in the web views to native Android features. Pages either call the
 * @JavascriptInterface methods directly or send a JSON command that command() parses and
 * dispatchCommand() routes by name. Names that match no branch go to the observable as unknown
 * messages. Replies are asynchronous: a reply method builds a script that calls the callback name
 * taken from params, then passes it to executeScript. buildFunzayUri and applyZoom build the page
 * address and set the web view's scaling for the main controller.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.ErrorMessages;
import com.elravo.fzmobile.ErrorPageHtml;
import com.elravo.fzmobile.util.DeviceInfo;
import com.elravo.fzmobile.util.PrefsStorage;
import com.elravo.fzmobile.common.PlayerInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseFzViewController extends BaseViewController {

  /**
   * Command names checked by dispatchCommand. The other names it handles are the plain method
   * names of this class, such as "openURL" or "retry".
   */
  public static final String CAN_OPEN_URL = "canOpenURL";
  public static final String CAN_RUN_NATIVE_SCRIPT = "canRunNativeScript";
  public static final String GET_RENDERER_VERSION = "getRendererVersion";
  public static final String EXECUTE_JS_INVISIBLE_WEBVIEW = "executeJSInInvisibleWebView";
  public static final String EXECUTE_JS_MAIN_WEBVIEW = "executeJSInMainWebView";
  public static final String LOAD_EVENT = "loadEvent";
  public static final String GET_PLAYER_INFO = "getPlayerInfo";
  public static final String ON_NEWS_COUNT_CHANGE = "onNewsCountChange";
  /**
   * JSON keys of a command message: the method name string and the parameter array.
   */
  public static final String METHOD_KEY = "method";
  public static final String PARAMS_KEY = "params";
  public static final String PERSISTENT_STORAGE_GET = "persistentStorageGet";
  public static final String RUN_NATIVE_SCRIPT = "runNativeScript";
  public static final String SUPPORT_EXTRA_GET = "supportExtraGet";
  public static final String SHOW_NOTIFICATION_DATA = "showNotificationData";
  public static final String IS_PUSHES_ALLOWED = "isPushesAllowed";
  public static final String IS_NOTIFICATIONS_ALLOWED = "isNotificationsAllowed";
  public static final String SHARE_DATA = "shareData";
  public static final String GET_MOBILE_OPERATOR = "getMobileOperator";

  // Matches dotted package names such as "com.example.app"
  private static final String PACKAGE_NAME_PATTERN_TEXT =
      "([a-z0-9]*)\\.([a-z0-9]*\\.)*([a-zA-Z0-9]*)";
  private static final String SHARED_IMAGE = "SharedImage";

  /**
   * Used with find(), and every group may be empty, so any name containing a dot matches, e.g.
   * "x.y" or even ".". A name without a dot is reported as not openable.
   */
  private static final Pattern PACKAGE_NAME_PATTERN = Pattern.compile(PACKAGE_NAME_PATTERN_TEXT);
  /**
   * Logger.getLogger returns the same logger for the same name, so all instances log through one
   * "BaseFzViewController" logger.
   */
  final Logger LOGGER = Logger.getLogger("BaseFzViewController");

  public BaseFzViewController(FzView fzView) {
    super(fzView);
  }

  /**
   * The server change is posted to the FzView as a ServiceStartTask rather than run on the
   * JavaScript bridge thread that calls this method.
   */
  @JavascriptInterface
  public void changeDevelopmentServer(String server) {
    getFzView().postRunnable(new ServiceStartTask(this, server));
  }

  @JavascriptInterface
  public void closeFunzay() {
    getFzView().postRunnable(new CloseFunzayTask(this));
  }

  /**
   * Expects a message such as {"method":"retry","params":[]}. Both keys are required, so a message
   * missing either one, or one that is not JSON, is logged as invalid and dropped.
   */
  @JavascriptInterface
  public void command(String message) {
    try {
      JSONObject jsonObject = new JSONObject(message);
      String method = jsonObject.getString(METHOD_KEY);
      JSONArray params = jsonObject.getJSONArray(PARAMS_KEY);
      if (null != method) {
        dispatchCommand(method, params);
      }

    } catch (JSONException ex) {
      LOGGER.log(Level.SEVERE, "Invalid command: " + message, ex);
    }
  }

  @JavascriptInterface
  public void getUserData(String userData) {
    LOGGER.log(Level.FINE, "Base user data: " + userData);
    getFzView().getObservable().notifyUserData(userData);
  }

  @JavascriptInterface
  public int getWebviewHeight() {
    return getFzView().getHeightMeasured();
  }

  @JavascriptInterface
  public int getWebviewWidth() {
    return getFzView().getWidthMeasured();
  }

  /**
   * Cancels a status-bar notification by the id it was posted with. An id with no matching
   * notification has no effect.
   */
  @JavascriptInterface
  public void hideNotificationById(int id) {
    NotificationManager notificationManager =
        (NotificationManager) getActivityContext().getSystemService(
            Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(id);
  }

  /**
   * Stores the count as a string under "events_number" before notifying listeners, so the stored
   * value is already updated when they run.
   */
  @JavascriptInterface
  public void onEventsCountChange(int eventsCount) {
    LOGGER.log(Level.FINE, "Events count changed: " + eventsCount);
    PrefsStorage.saveString(getActivityContext(), "events_number", Integer.toString(eventsCount));
    getFzView().getObservable().notifyEventsCountChange(eventsCount);
  }

  /**
   * This controller's class name is passed as the event source so the receiving controller can
   * tell the sender apart.
   */
  @JavascriptInterface
  public void onJsMessage(String message) {
    LOGGER.log(Level.FINE, "JsMessage: " + message);
    getFzView().getController().dispatchEvent(getClass().getName(), message);
  }

  @JavascriptInterface
  public void onLoadingClose() {
    getFzView().getControllerLoading().onLoadingClose();
  }

  /**
   * Any RuntimeException, including ActivityNotFoundException when no app can handle the URI, is
   * logged and swallowed.
   */
  @JavascriptInterface
  public void openURL(String url) {
    LOGGER.log(Level.FINE, "openURL");
    try {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      browserIntent.setData(Uri.parse(url));
      getActivityContext().startActivity(browserIntent);
    } catch (RuntimeException ex) {
      LOGGER.log(Level.SEVERE, "Some error at BaseFzViewController.openURL", ex);
    }
  }

  @JavascriptInterface
  public void persistentStorageSet(String key, String value) {
    // Only the key is logged, never the value.
    LOGGER.log(Level.WARNING, "persistentStorageSet " + key);
    PrefsStorage.saveString(getFzView().getContext(), key, value);
  }

  @JavascriptInterface
  public void persistentStorageSecureSet(String key, String value) {
    LOGGER.log(Level.WARNING, "persistentStorageSecureSet " + key);
    PrefsStorage.saveSecureString(getFzView().getContext(), key, value);
  }

  @JavascriptInterface
  public void queueNotification(String data) {
    getFzView().getControllerNotification().showNotification(data);
    LOGGER.log(Level.WARNING, "queueNotification");
  }

  @JavascriptInterface
  public void nextNotification() {
    getFzView().getControllerNotification().showNextNotification();
  }

  @JavascriptInterface
  public void retry() {
    getFzView().getControllerMain().retry();
  }

  /**
   * getLaunchIntentForPackage returns null for a package that is not installed or has no launcher
   * activity, and in that case nothing is started.
   */
  @JavascriptInterface
  public void runApp(String package_name) {
    try {
      LOGGER.log(Level.FINE, "runAp " + package_name);
      Context context = getActivityContext();
      Intent appintent = context.getPackageManager()
          .getLaunchIntentForPackage(package_name);
      if ((null != context) && (null != appintent)) {
        context.startActivity(appintent);
      }
    } catch (RuntimeException ex) {
      LOGGER.log(Level.SEVERE, "Some error at BaseFzViewController.runApp", ex);
    }
  }

  @JavascriptInterface
  public void setResource(String name, int status) {
    LOGGER.log(Level.FINE, "setResourceString" + name + status);
    getFzView().getObservable().notifyResource(name, status);
  }

  @SuppressLint("NewApi")
  @JavascriptInterface
  public void setHardwareLayerEnabled(boolean isEnabled) {
    // View.post runs the task on the UI thread, where the layer type of the view may be changed.
    getFzView().post(new HardwareLayerTask(this, isEnabled));
  }

  /**
   * Fills the ERROR_MESSAGE, RETRY and BACK_TO_GAME placeholders of the error page template, in
   * that order, with the error text and localized labels. The finished HTML is then loaded into
   * the main web view through a posted MainWebViewLoadTask.
   */
  @JavascriptInterface
  public void showErrorPage(final String error) {

    final String retry = ErrorMessages.getMessage(ErrorMessages.MESSAGE_RETRY);
    final String backToGame = ErrorMessages.getMessage(ErrorMessages.MESSAGE_BACK_TO_GAME);
    final String errorPage =
        ErrorPageHtml.buildErrorPage().replace("ERROR_MESSAGE", error).replace("RETRY", retry)
            .replace("BACK_TO_GAME", backToGame);
    getFzView().postRunnable(new MainWebViewLoadTask(this, errorPage));
  }

  /**
   * The overloads default the path to "" and the referrer to null. All three end in
   * FzView.navigateTo with a Location built from the path.
   */
  @JavascriptInterface
  public void showFunzay() {
    showFunzay("", null);
  }

  @JavascriptInterface
  public void showFunzay(String fzPath) {
    showFunzay(fzPath, null);
  }

  @JavascriptInterface
  public void showFunzay(String fzPath, String comeFromEnergy) {
    Constants.Location location = new Constants.Location(fzPath);
    getFzView().navigateTo(location, comeFromEnergy);
  }

  /**
   * Resolves path against the service host. An absolute path such as "/notifications/welcome"
   * replaces any path the host has, while a relative one is appended to the host's base. Any
   * failure is only logged.
   */
  @JavascriptInterface
  public void showNotification(String path) {
    try {
      URI host = new URI(getFzView().getFzService().getHost());
      host = host.resolve(path);
      getFzView().getControllerNotification().loadNotification(host);
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Unexpected exception at BaseFzViewController.showNotification", ex);
    }
  }

  @JavascriptInterface
  public void showWelcome() {
    showNotification("/notifications/welcome");
  }

  /**
   * Routes a parsed command by exact, case-sensitive name. Constant names go to the reply and
   * handler methods below, which read params themselves. Plain method names reuse the public
   * interface methods, and those that take arguments are skipped silently when too few params are
   * given; for example, persistentStorageSet needs two. showFunzay is the exception: it defaults
   * its path to "" and its referrer to null. Any other name reaches the observable with params as
   * JSON text.
   */
  protected void dispatchCommand(String method, JSONArray params) {
    LOGGER.log(Level.FINE, "command: calling method " + method);
    if (method.equals(PERSISTENT_STORAGE_GET)) {
      replyPersistentStorageGet(params);
    } else if (method.equals(SUPPORT_EXTRA_GET)) {
      replySupportExtraGet(params);
    } else if (method.equals(EXECUTE_JS_INVISIBLE_WEBVIEW)) {
      executeInInvisibleWebView(params);
    } else if (method.equals(EXECUTE_JS_MAIN_WEBVIEW)) {
      executeInMainWebView(params);
    } else if (method.equals(CAN_OPEN_URL)) {
      replyCanOpenUrl(params);
    } else if (method.equals(LOAD_EVENT)) {
      loadEvent(params);
    } else if (method.equals(CAN_RUN_NATIVE_SCRIPT)) {
      replyCanRunNativeScript(params);
    } else if (method.equals(GET_RENDERER_VERSION)) {
      replyRendererVersion(params);
    } else if (method.equals(RUN_NATIVE_SCRIPT)) {
      runNativeScript(params);
    } else if (method.equals(GET_PLAYER_INFO)) {
      replyPlayerInfo(params);
    } else if (method.equals(SHOW_NOTIFICATION_DATA)) {
      showNotificationData(params);
    } else if (method.equals(IS_PUSHES_ALLOWED)) {
      replyPushesAllowed(params);
    } else if (method.equals(IS_NOTIFICATIONS_ALLOWED)) {
      replyNotificationsAllowed(params);
    } else if (method.equals(SHARE_DATA)) {
      shareData(params);
    } else if (method.equals(GET_MOBILE_OPERATOR)) {
      replyMobileOperator(params);
    } else if (method.equals(ON_NEWS_COUNT_CHANGE)) {
      updateNewsCount(params);
    } else if (method.equals("closeFunzay")) {
      closeFunzay();
    } else if (method.equals("getUserData")) {
      if (params.length() > 0) {
        getUserData(params.optString(0));
      }
    } else if (method.equals("onEventsCountChange")) {
      if (params.length() > 0) {
        onEventsCountChange(params.optInt(0));
      }
    } else if (method.equals("onJsMessage")) {
      if (params.length() > 0) {
        onJsMessage(params.optString(0));
      }
    } else if (method.equals("onLoadingClose")) {
      onLoadingClose();
    } else if (method.equals("openURL")) {
      if (params.length() > 0) {
        openURL(params.optString(0));
      }
    } else if (method.equals("persistentStorageSet")) {
      if (params.length() > 1) {
        persistentStorageSet(params.optString(0), params.optString(1));
      }
    } else if (method.equals("queueNotification")) {
      if (params.length() > 0) {
        queueNotification(params.optString(0));
      }
    } else if (method.equals("retry")) {
      retry();
    } else if (method.equals("runApp")) {
      if (params.length() > 0) {
        runApp(params.optString(0));
      }
    } else if (method.equals("showErrorPage")) {
      if (params.length() > 0) {
        showErrorPage(params.optString(0));
      }
    } else if (method.equals("showFunzay")) {
      String path = (params.length() > 0) ? params.optString(0) : "";
      String referrer = (params.length() > 1) ? params.optString(1) : null;
      showFunzay(path, referrer);
    } else if (method.equals("showNotification")) {
      if (params.length() > 0) {
        showNotification(params.optString(0));
      }
    } else if (method.equals("showWelcome")) {
      showWelcome();
    } else {
      getFzView().getObservable().notifyUnknownJsMessage(method, params.toString());
    }
  }

  /**
   * Every reply in this class goes through here. The script is posted as a HiddenScriptTask for
   * this controller instead of being run directly.
   */
  protected void executeScript(final String script) {
    getFzView().postRunnable(new HiddenScriptTask(this, script));
  }

  /**
   * Runs params[0] as a script through the given controller, either the hidden one or the main
   * one. A missing first param is logged, and nothing runs.
   */
  protected void executeInWebView(JSONArray params, BaseFzViewController controller) {
    try {
      controller.executeScript(params.getString(0));
    } catch (JSONException ex) {
      LOGGER.log(Level.SEVERE, "BaseFzViewController.executeJsInWebView unexpected json exception",
          ex);
    }
  }

  protected Context getActivityContext() {
    return getFzView().getContext();
  }

  /**
   * Calls back with PlayerInfo.toString() inserted as-is, or with the literal null when there is
   * no info. For example, callback "cb" with no info runs ";cb(null);". The leading semicolon ends
   * any statement that comes before the call.
   */
  private void replyPlayerInfo(JSONArray params) {
    if (params.length() > 0) {
      String callbackName = params.optString(0);
      PlayerInfo info = getFzView().getObservable().getPlayerInfo();
      String infoString = "null";
      if (null != info) {
        infoString = info.toString();
      }
      String script = MessageFormat.format(";{0}({1});", callbackName, infoString);
      executeScript(script);
    }
  }

  /**
   * Answers false when there is no FzView, and sends nothing when the callback name is empty. For
   * example, callback "cb" with notifications allowed runs ";cb(true);".
   */
  private void replyNotificationsAllowed(JSONArray params) {
    if (params.length() > 0) {
      String callbackName = params.optString(0);
      boolean result = false;
      FzView view = getFzView();
      if (null != view) {
        result = view.getController().getNotificationsAllowed();
      }
      if (null != callbackName && (callbackName.length() > 0)) {
        executeScript(";" + callbackName + "(" + Boolean.toString(result) + ");");
      }
    }
  }

  /**
   * Same shape as replyNotificationsAllowed, but reads the pushes flag.
   */
  private void replyPushesAllowed(JSONArray params) {
    if (params.length() > 0) {
      String callbackName = params.optString(0);
      boolean result = false;
      FzView view = getFzView();
      if (null != view) {
        result = view.getController().getPushesAllowed();
      }
      if (null != callbackName && (callbackName.length() > 0)) {
        executeScript(";" + callbackName + "(" + Boolean.toString(result) + ");");
      }
    }
  }

  /**
   * As a side effect, resets the main view's zoom to 1 first. It then resolves a query against the
   * service host carrying the screen density and the comeFrom marker. News and clans locations go
   * into the path, and clans also adds the player's id, URL-encoded name and scores when they are
   * known; any other location becomes the fragment. For example, density 480, no comeFromEnergy
   * and location X give "?density=480&comeFrom=gameX"'s fragment form
   * "?density=480&comeFrom=game#X". comeFromEnergy is appended right after "game" with no
   * separator.
   */
  URI buildFunzayUri(Constants.Location location, String comeFromEnergy) throws
      URISyntaxException, RemoteException {
    getFzView().getControllerMain().applyZoom(1f);
    URI site = new URI(getFzView().getFzService().getHost());
    DisplayMetrics metrics = getActivityContext().getResources().getDisplayMetrics();
    // MessageFormat would print a null argument as "null", so it is replaced by an empty string.
    if (null == comeFromEnergy) {
      comeFromEnergy = "";
    }

    if (location.equals(Constants.Location.PAGE_NEWS)) {
      site = site
          .resolve(MessageFormat.format("{0}?density={1}&comeFrom=game{2}", location,
              metrics.densityDpi, comeFromEnergy));
    } else if (location.equals(Constants.Location.PAGE_CLANS)) {
      PlayerInfo playerInfo = getFzView().getObservable().getPlayerInfo();
      String playerInfoString = "";
      if (null != playerInfo) {
        // Long.toString stops MessageFormat from adding locale digit grouping, so an id of 1234567
        // stays "1234567" rather than "1,234,567".
        playerInfoString = MessageFormat
            .format("&user_id={0}&user_name={1}&user_scores={2}",
                Long.toString(playerInfo.getUserId()),
                Uri.encode(playerInfo.getUsername()),
                Long.toString(playerInfo.getScores()));
      }
      site = site
          .resolve(MessageFormat.format("{0}?density={1}&comeFrom=game{2}{3}", location,
              metrics.densityDpi, comeFromEnergy,
              playerInfoString));
    } else {
      site = site.resolve(MessageFormat
          .format("?density={0}&comeFrom=game{1}#{2}", metrics.densityDpi,
              comeFromEnergy, location));
    }
    return site;
  }

  /**
   * params are [array of package names, callback name]. Each name maps to true only when a
   * launcher activity of exactly that package is installed; for example, ["com.a.b","nodot"] can
   * give {"com.a.b":true,"nodot":false}. The callback name is read after the loop, so if it is
   * missing nothing is sent.
   */
  private void replyCanOpenUrl(JSONArray params) {
    try {
      JSONArray packageNames = params.getJSONArray(0);
      JSONObject result = new JSONObject();
      for (int i = 0; i < packageNames.length(); i++) {
        String packageName = packageNames.getString(i);
        if (PACKAGE_NAME_PATTERN.matcher(packageName).find()) {
          Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
          mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

          List<ResolveInfo> packages = getActivityContext().getPackageManager()
              .queryIntentActivities(mainIntent, 0);
          result.put(packageName, false);
          for (ResolveInfo info : packages) {
            if (info.activityInfo.packageName.equals(packageName)) {
              result.put(packageName, true);
            }
          }
        } else {
          result.put(packageName, false);
        }
      }
      String callbackName = params.getString(1);
      String resultString = result.toString();
      // JSONObject.toString escapes "/" as "\/", and this turns such slashes back into plain ones
      // before the object is inlined as the callback argument.
      resultString = resultString
          .replace("\\/", "/");
      executeScript(MessageFormat.format(";{0}({1});", callbackName, resultString));
    } catch (JSONException e) {
      LOGGER.log(Level.SEVERE, "BaseFzViewController.canOpenUrl unexpected json exception", e);
    }
  }

  /**
   * Reports true only when the native renderer version is above 0. If the callback name is
   * missing, the JSON error is logged.
   */
  private void replyCanRunNativeScript(JSONArray params) {
    try {
      boolean result = false;
      if (NativeHelper.getRendererVersion() > 0) {
        result = true;
      }
      String callbackName = params.getString(0);
      executeScript(";" + callbackName + "(" + Boolean.toString(result) + ");");
    } catch (JSONException e) {
      LOGGER.log(Level.SEVERE, "BaseFzViewController.canRunNativeScript unexpected json exception",
          e);
    }
  }

  /**
   * Sends the raw version number; for example, version 3 gives ";cb(3);". An empty callback name
   * sends nothing.
   */
  private void replyRendererVersion(JSONArray params) {
    if (params.length() > 0) {
      String callbackName = params.optString(0);
      int rendererVersion = NativeHelper.getRendererVersion();
      if (null != callbackName && !callbackName.equals("")) {
        executeScript(";" + callbackName + "(" + rendererVersion + ");");
      }
    }
  }

  private void executeInInvisibleWebView(JSONArray params) {
    executeInWebView(params, getFzView().getControllerHidden());
  }

  private void executeInMainWebView(JSONArray params) {
    executeInWebView(params, getFzView().getControllerMain());
  }

  /**
   * params are [resource, success callback]. The resource is resolved against FzView's host URI,
   * so a relative path lands under the host's base path. Any failure, including a missing param,
   * is logged, and nothing is loaded.
   */
  private void loadEvent(JSONArray params) {
    try {
      String resource = params.getString(0);
      String successCallback = params.getString(1);

      String fullUrl = getFzView().getHost().resolve(resource).toString();
      getFzView().getControllerEvent().loadEventWithCallback(fullUrl, successCallback);

    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "BaseFzViewController.loadEvent unexpected exception", ex);
    }
  }

  private void showNotificationData(JSONArray params) {
    if (params.length() > 0) {
      String data = params.optString(0);
      getFzView().getControllerNotification().displayNotificationData(data);
    }
  }

  /**
   * params are [key, callback, optional flag]. A third param equal to "true" selects the fallback
   * loader. The default is the string "null", so a missing key with callback cb runs
   * ";cb('null');" and JavaScript gets a string, not null. The value goes through
   * FzController.escapeJs before it is wrapped in single quotes.
   */
  private void replyPersistentStorageGet(JSONArray params) {
    try {
      String key = params.getString(0);
      String result = "null";
      if (params.length() > 2 && "true".equals(params.getString(2))) {
        result = PrefsStorage.loadSecureStringFallback(getFzView().getContext(), key, "null");
      } else {
        result = PrefsStorage.loadSecureString(getFzView().getContext(), key, "null");
      }
      result = FzController.escapeJs(result);
      String callbackName = params.getString(1);
      executeScript(";" + callbackName + "('" + result + "');");
    } catch (JSONException e) {
      LOGGER.log(Level.SEVERE, "BaseFzViewController.persistentStorageGet unexpected json exception",
          e);
    }
  }

  /**
   * params are [resource, optional source, optional success callback]. Absent optional params are
   * passed on as null, and an empty params array does nothing.
   */
  private void runNativeScript(JSONArray params) {
    if (params.length() > 0) {
      String resource = params.optString(0);
      String resourceSource = null;
      if (params.length() > 1) {
        resourceSource = params.optString(1);
      }
      String successCallbackName = null;
      if (params.length() > 2) {
        successCallbackName = params.optString(2);
      }
      getFzView().getControllerEvent().runResourceWithCallback(resource, resourceSource,
          successCallbackName);
    }
  }

  /**
   * A zoom above 1 enlarges the web view's layout by the zoom factor, centers it with negative
   * margins and scales it down by 1/zoom. The page is then laid out in a larger area but covers
   * the original screen area. A zoom of 1 or less restores match-parent size, zero margins and
   * scale 1. For example, 1000x600 at zoom 2 gives a 2000x1200 layout, margins of -500 and -300,
   * and scale 0.5. Nothing changes below Honeycomb, or when the current scale already equals the
   * target.
   */
  @SuppressLint("NewApi")
  void applyZoom(float zoomLevel) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      float factor = 1;
      if (zoomLevel > 1) {
        factor = 1f / zoomLevel;
      }
      if ((getWebView().getScaleX() != factor) || (getWebView().getScaleY() != factor)) {
        FrameLayout.LayoutParams layoutParams =
            (FrameLayout.LayoutParams) getWebView().getLayoutParams();
        layoutParams.width =
            (zoomLevel > 1) ? (int) (getWebviewWidth() * zoomLevel) : FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height =
            (zoomLevel > 1) ? (int) (getWebviewHeight() * zoomLevel) : FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.leftMargin = (zoomLevel > 1) ? (getWebviewWidth() - layoutParams.width) / 2 : 0;
        layoutParams.topMargin =
            (zoomLevel > 1) ? (getWebviewHeight() - layoutParams.height) / 2 : 0;

        getWebView().setScaleX(factor);
        getWebView().setScaleY(factor);
        getWebView().setLayoutParams(layoutParams);
      }
    }
  }

  /**
   * params are [text, optional image URI, optional script]. With a non-empty image, a
   * ShareImageTask is executed with the intent, the image URI and the script. Otherwise a
   * plain-text chooser with the localized share title opens right away.
   */
  private void shareData(JSONArray params) {
    if (params.length() > 0) {
      String text = params.optString(0);
      String image = null;
      if (params.length() > 1) {
        image = params.optString(1);
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      String script = null;
      if (params.length() > 2) {
        script = params.optString(2);
      }
      if (null != image && (0 != image.length())) {
        Uri imageUri = Uri.parse(image);
        new ShareImageTask(this, imageUri, script).execute(shareIntent);

      } else {
        shareIntent.setType("text/plain");
        getActivityContext().startActivity(Intent.createChooser(shareIntent,
            ErrorMessages.getMessage(ErrorMessages.MESSAGE_SHARE)));
      }
    }
  }

  /**
   * params are [callback]. The carrier name is placed inside single quotes; for example, carrier X
   * gives ";cb('X');".
   */
  private void replyMobileOperator(JSONArray params) {
    try {
      String operatorName = DeviceInfo.getCarrierName(getActivityContext());
      String callbackName = params.getString(0);
      executeScript(";" + callbackName + "('" + operatorName + "');");
    } catch (JSONException e) {
      LOGGER
          .log(Level.SEVERE, "BaseFzViewController.getOperatorName unexpected json exception",
              e);
    }
  }

  /**
   * Reads the "supportExtra" preference, defaulting to the string "null", and escapes and quotes
   * it the same way replyPersistentStorageGet does.
   */
  private void replySupportExtraGet(JSONArray params) {
    try {
      String result = "null";
      result = PrefsStorage.loadSecureString(getFzView().getContext(), "supportExtra", "null");
      result = FzController.escapeJs(result);
      String callbackName = params.getString(0);
      executeScript(";" + callbackName + "('" + result + "');");
    } catch (JSONException e) {
      LOGGER.log(Level.SEVERE,
          "BaseFzViewController.supportExtraGet unexpected json exception", e);
    }
  }

  /**
   * Negative counts are clamped to 0, so -3 is stored under "news_number" and reported as 0. A
   * param that cannot be read as a number becomes 0 through optInt.
   */
  private void updateNewsCount(JSONArray params) {
    if (params.length() > 0) {
      int newsCount = params.optInt(0);
      newsCount = Math.max(0, newsCount);
      PrefsStorage.saveString(getActivityContext(), "news_number", Integer.toString(newsCount));
      getFzView().getObservable().notifyNewsUpdate(newsCount);
    }
  }
}
