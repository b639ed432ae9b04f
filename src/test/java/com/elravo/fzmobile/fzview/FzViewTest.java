/*
 * Robolectric tests that drive FzView inside a plain Activity, bound to a real FzService that
 * starts without a network and so never logs in. setUp starts and binds the service and waits for
 * its first error. Only then does it build the view and attach a Recorder observer. Each test
 * calls the view, its controllers or their FzClient objects, and then idles the main looper so
 * that posted work runs. It then reads the results back from the ShadowWebView records (last
 * loaded URL, last evaluated script, last loaded data) and from the heard list, which the Recorder
 * fills and which tests share through the player field. Controllers register FzClient on the
 * hidden, event, main and notification views only after serviceInit. Game calls reach the scripts
 * page only after its ready message.
 */
package com.elravo.fzmobile.fzview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.ErrorMessages;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.service.FzServiceListener;
import com.elravo.fzmobile.util.PrefsStorage;
import com.elravo.fzmobile.webview.FzWebView;
import com.elravo.fzmobile.webview.TouchPassthroughView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * FzView in an Activity, bound to a started FzService whose host is HOST. The test machine has
 * no network for the service: its worker says so once (error 5) and waits, so the service stays
 * not logged in and quiet while a test runs.
 */
@RunWith(RobolectricTestRunner.class)
public class FzViewTest {

    /**
     * Base of every expected URL: the service gets it through Settings, and the assertions compare
     * loaded URLs against HOST plus a path, so both must change together.
     */
    private static final String HOST = "http://localhost:8080";

    private Application app;
    private ServiceController<FzService> service;
    private FzView view;
    /**
     * Observer events in the order heard, such as "events 3". It is a copy-on-write list so that
     * count and contains can iterate it while a callback appends.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();
    /**
     * Read by Recorder.getPlayerInfo and set by a test. It is volatile so a write from the test
     * thread is seen by any other thread that reads it; it stays null until set, so getPlayerInfo
     * answers null by default.
     */
    private volatile PlayerInfo player;

    /** The game's observer: records what it hears. */
    private final class Recorder implements FzObserver {
        /**
         * Answers from the test's field, so a test changes what the page's getPlayerInfo command
         * returns just by assigning player.
         */
        public PlayerInfo getPlayerInfo() { return player; }
        public void onUserReward(String title, int amount) { heard.add("reward"); }
        public void onShow() { heard.add("show"); }
        public void onHide() { heard.add("hide"); }
        public void onOfferShow() { heard.add("offerShow"); }
        public void onOfferHide() { heard.add("offerHide"); }
        public void onEventsCountChange(int count) { heard.add("events " + count); }
        public void onNewsUpdate(int count) { heard.add("news " + count); }
        public void onUserData(String json) { heard.add("userData"); }
        /**
         * Keeps the method and the raw params text, so a test can match the exact string, e.g.
         * "unknown launchRocket [1,\"a\"]".
         */
        public void didReceiveUnknownJSMessage(String method, String params) { heard.add("unknown " + method + " " + params); }
        public void onEventShown() { heard.add("eventShown"); }
        public void onEventClosed() { heard.add("eventClosed"); }
        public void onLoadingStarted() { heard.add("loadingStarted"); }
        public void onLoadingClosed() { heard.add("loadingClosed"); }
        public void onResource(String name, int status) { heard.add("resource"); }
    }

    /**
     * The order matters. Networking is turned off before the service exists, the binder is
     * registered before FzView binds, and the listener is added before startCommand so the first
     * error cannot be missed. The view is built only after the service has gone quiet.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent start = new Intent(app, FzService.class)
                .putExtra("KEY_SETTINGS", new Settings("key", "secret", HOST, "1.0", "1", false));
        service = Robolectric.buildService(FzService.class, start).create();
        // Robolectric hands this binder to any bindService call for the FzService component, so
        // the bind FzView makes in its constructor reaches the same service instance the test
        // created and later destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FzService.class),
                service.get().onBind(start));
        final BlockingQueue<Integer> errors = new LinkedBlockingQueue<Integer>();
        // Goes through the AIDL proxy as a real client would; the listener only queues error codes
        // for the poll below.
        FzServiceInterface.Stub.asInterface(service.get().onBind(start)).addListener(new FzServiceListener.Stub() {
            public void onError(int code) { errors.add(code); }
            public void onInit() { }
            public void onPushTokenUpdated() { }
        });
        service.startCommand(0, 1);
        // poll returns null after 10 seconds, so this fails both on a timeout and on a different
        // first code.
        assertEquals(Integer.valueOf(5), errors.poll(10, TimeUnit.SECONDS));

        // setup() takes the activity through create, start and resume, so the view is attached to
        // a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new FzView(activity);
        activity.setContentView(view);
        // The observer is added before idling, so callbacks posted while the view was being built
        // are recorded too.
        view.addObserver(new Recorder());
        idle();
    }

    @After
    public void tearDown() {
        // Undoes setShareable(true), which rotatableWrapsMainAndLoadingViews sets to make
        // NativeHelper.getFzView return this view.
        view.setShareable(false);
        // The notification worker runs on its own thread, so it is stopped before the service it
        // may use is destroyed.
        view.getControllerNotification().stop();
        service.destroy();
    }

    private static void idle() {
        // Runs only the tasks already due on the paused main looper; delayed tasks need idleFor,
        // as used for the loading page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowWebView web(WebView webView) {
        return shadowOf(webView);
    }

    private static String js(WebView webView) {
        // Only the most recent script is kept, so a test must assert after each call before the
        // next one overwrites it.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static String data(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        // null when nothing has been loaded with loadDataWithBaseURL on that web view.
        return data == null ? null : data.data;
    }

    /** The page's window.FzClient object of the web view. */
    private static Object jsObject(WebView webView) {
        // Returns the object added with addJavascriptInterface under that name, or null when none
        // is registered.
        return shadowOf(webView).getJavascriptInterface(FzView.JAVASCRIPT_OBJECT_NAME);
    }

    private static BaseFzViewController client(WebView webView) {
        // Throws ClassCastException if the registered object is not a controller.
        return (BaseFzViewController) jsObject(webView);
    }

    private static void command(BaseFzViewController client, String method, String params) {
        // Builds the message by concatenation: the method is not escaped and params must already
        // be JSON text. For example, "supportExtraGet" with "[\"cb\"]" gives
        // {"method":"supportExtraGet","params":["cb"]}.
        client.command("{\"method\":\"" + method + "\",\"params\":" + params + "}");
        // Answers are posted to the main thread, so idling here makes them visible to the
        // assertion that follows.
        idle();
    }

    /** What FzService tells the view's listener on log-in (here it cannot log in). */
    private void serviceInit() throws Exception {
        // Stands in for the log-in callback the service would send. The first test shows that
        // FzClient appears on the main view only after this call.
        new FzServiceCallback(view).onInit();
        idle();
    }

    /** Runs the main looper until the web view has loaded the url (the notification worker is a thread). */
    private static void awaitUrl(WebView webView, String url) throws InterruptedException {
        // Polls for up to five seconds of wall-clock time, idling every 20 ms, because the URL is
        // loaded from a task the worker thread posts. The final assert then reports the last URL
        // seen if the wanted one never came.
        long end = System.currentTimeMillis() + 5000;
        while (!url.equals(shadowOf(webView).getLastLoadedUrl()) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        // Only getUrl and isForMainFrame vary. The error test uses mainFrame to tell a page from a
        // sub-resource.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }

    /**
     * Counts exact matches only, so "events 3" is not counted as "events".
     */
    private int count(String event) {
        int n = 0;
        for (String e : heard) {
            if (e.equals(event)) n++;
        }
        return n;
    }

    /** The views and controllers, FzClient where the code registers it, pause and resume. */
    @Test
    public void buildsWebViewsAndControllersAndRegistersFzClient() throws Exception {
        // Tests rely on these indices: hidden 0, event 1, main 2, loading wrapper 3 and the touch
        // pass-through layer 4. The rotatable test reads index 2 again.
        ViewGroup container = (ViewGroup) view.getChildAt(0);
        assertSame(view.webViewHidden, container.getChildAt(0));
        assertSame(view.webViewEvent, container.getChildAt(1));
        assertSame(view.webViewMain, container.getChildAt(2));
        assertSame(view.webViewLoading, ((ViewGroup) container.getChildAt(3)).getChildAt(0));
        assertTrue(container.getChildAt(4) instanceof TouchPassthroughView);
        assertNotNull("FzService bound", view.getFzService());
        // Before log-in only the loading view has FzClient; the main view has none.
        assertSame(view.controllerLoading, jsObject(view.webViewLoading));
        assertNull(jsObject(view.webViewMain));

        serviceInit();
        assertSame(view.controllerEvent, client(view.webViewEvent));
        assertSame(view.controllerMain, client(view.webViewMain));
        assertSame(view.controllerHidden, client(view.webViewHidden));
        assertSame(view.controllerNotification, client(view.webViewNotification));
        // After log-in the hidden view loads the scripts page from the configured host.
        assertEquals(HOST + "/scripts", web(view.webViewHidden).getLastLoadedUrl());

        // Game calls wait for the scripts page's ready message, then reach it.
        view.getController().setPlayerLevel(1200);
        idle();
        // The call is held back, so nothing has been evaluated in the hidden view yet.
        assertNull(js(view.webViewHidden));
        client(view.webViewHidden).onJsMessage("fzclient_ready");
        idle();
        // The ready message flushes the held call into the page.
        assertEquals("jsBridge.setPlayerLevel(1200);", js(view.webViewHidden));
        // Numbers reach the page as JavaScript numbers, not in the device's number format; a call from
        // the game's thread runs on the view's thread.
        Thread game = new Thread(() -> view.getController().savePayment("gems", null, 2.0, null, 1490.0));
        game.start();
        game.join();
        // Right after join the last script is still the old one, which shows the call was posted
        // rather than run on the game's thread; idling runs it.
        assertEquals("jsBridge.setPlayerLevel(1200);", js(view.webViewHidden));
        idle();
        // Both doubles appear with a dot, e.g. 1490.0, whatever the device locale.
        assertEquals("jsBridge.savePayment('gems',null,2.0,null,1490.0);", js(view.webViewHidden));

        view.onPause();
        // Pausing the view also pauses the bound service, and resuming clears it, as the isPaused
        // checks show.
        assertEquals("onSDKPause();", js(view.webViewHidden));
        assertTrue(view.getFzService().isPaused());
        view.onResume();
        assertEquals("onSDKResume();", js(view.webViewHidden));
        assertFalse(view.getFzService().isPaused());

        // Placed at an offset in its parent, the view lays its web views out within its own bounds.
        view.layout(10, 20, 110, 220);
        // layout(10, 20, 110, 220) gives 100 by 200 pixels. The container sits at left 0 and
        // bottom 200, i.e. relative to the view itself, not to the parent offset.
        assertEquals(0, container.getLeft());
        assertEquals(200, container.getBottom());

        // Two views at once, as while an activity is recreated: the one detached takes only its own
        // push receiver along.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        FzView other = new FzView(next);
        next.setContentView(other);
        ((ViewGroup) view.getParent()).removeView(view);
        new FzServiceCallback(other).onInit();
        idle();
        client(other.webViewHidden).onJsMessage("fzclient_ready");
        // A push broadcast carrying a custom message must end up only in the view still attached,
        // as notifyCustom in its hidden page.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("sender", "funzay")
                .putExtra("fzmessage", "Hi"), "com.google.android.c2dm.permission.SEND");
        idle();
        // The second view has no tearDown of its own, so its notification worker is stopped here.
        other.getControllerNotification().stop();
        assertEquals(";Notification.notifyCustom('Hi');", js(other.webViewHidden));
    }

    /** showFunzay shows the loading view; its page closes by close://; a stored template replaces it. */
    @Test
    public void showFunzayShowsLoadingViewWithStoredTemplate() throws Exception {
        assertTrue(data(view.webViewLoading).contains("close://"));
        view.getController().showFunzay();
        idle();
        assertEquals(View.VISIBLE, view.getLoadingWrapper().getVisibility());
        assertEquals(View.VISIBLE, view.webViewLoading.getVisibility());
        assertTrue(heard.contains("loadingStarted"));

        assertTrue(web(view.webViewLoading).getWebViewClient().shouldOverrideUrlLoading(view.webViewLoading, "close://"));
        idle();
        assertEquals(View.INVISIBLE, view.getLoadingWrapper().getVisibility());
        assertTrue(heard.contains("loadingClosed"));

        // Settings map the location path "/news" to the preference keys of a template and a title.
        // The "{{title}}" placeholder is then filled with the stored "News", giving
        // "<h1>News</h1>".
        PrefsStorage.saveString(app, "loadingSettings", "{\"/news\":{\"tpl\":\"newsTpl\",\"title\":\"newsTitle\"}}");
        PrefsStorage.saveString(app, "newsTpl", "<h1>{{title}}</h1>");
        PrefsStorage.saveString(app, "newsTitle", "News");
        view.getController().showFunzay(Constants.Location.PAGE_NEWS);
        idle();
        assertEquals("<h1>News</h1>", data(view.webViewLoading));
        assertSame(view.controllerLoading, jsObject(view.webViewLoading));
        assertEquals(View.VISIBLE, view.getLoadingWrapper().getVisibility());
        // Once its page has loaded, the controller stays the page's FzClient.
        web(view.webViewLoading).getWebViewClient().onPageFinished(view.webViewLoading, "");
        // Advancing the clock by 200 ms also runs any delayed work that finishing the page
        // scheduled, before the interface is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertSame(view.controllerLoading, jsObject(view.webViewLoading));
        // A close URL with more after the scheme closes it as well.
        web(view.webViewLoading).getWebViewClient().shouldOverrideUrlLoading(view.webViewLoading, "close://done");
        idle();
        assertEquals(View.INVISIBLE, view.getLoadingWrapper().getVisibility());

        // Equal locations are one key.
        Map<Constants.Location, String> pages = new HashMap<Constants.Location, String>();
        pages.put(Constants.Location.PAGE_NEWS, "news");
        // A new Location built from the same path finds the PAGE_NEWS entry, so Location compares
        // and hashes by value.
        assertEquals("news", pages.get(new Constants.Location("/news")));
    }

    /** FzClient's command answers the page's callback; counters; an unknown method goes to the observers. */
    @Test
    public void commandsAnswerThePageCallback() throws Exception {
        serviceInit();
        BaseFzViewController client = client(view.webViewHidden);
        WebView page = view.webViewHidden;

        PrefsStorage.saveString(app, "color", "it's red");
        command(client, "persistentStorageGet", "[\"color\",\"cb\"]");
        // The value goes into a single-quoted JS string, so its apostrophe is escaped: it's red
        // becomes 'it\'s red'.
        assertEquals(";cb('it\\'s red');", js(page));
        PrefsStorage.saveString(app, "note", "a\\b\nc");
        command(client, "persistentStorageGet", "[\"note\",\"cb\"]");
        // A backslash is doubled and a newline becomes \n, so a\b, newline, c arrives as
        // 'a\\b\nc'.
        assertEquals(";cb('a\\\\b\\nc');", js(page));

        view.getController().setSupportExtra("vip");
        command(client, "supportExtraGet", "[\"cb\"]");
        assertEquals(";cb('vip');", js(page));

        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "com.other.game";
        game.activityInfo.name = "com.other.game.Main";
        // Registers com.other.game as a launchable app. canOpenURL then answers true for it and
        // false for the package that was never added.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), game);
        command(client, "canOpenURL", "[[\"com.other.game\",\"com.absent.game\"],\"cb\"]");
        assertEquals(";cb({\"com.other.game\":true,\"com.absent.game\":false});", js(page));

        view.getController().setPushesAllowed(true);
        command(client, "isPushesAllowed", "[\"cb\"]");
        assertEquals(";cb(true);", js(page));
        command(client, "isNotificationsAllowed", "[\"cb\"]");
        // Pushes and notifications are separate flags; only pushes were set.
        assertEquals(";cb(false);", js(page));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Op");
        command(client, "getMobileOperator", "[\"cb\"]");
        assertEquals(";cb('Op');", js(page));

        command(client, "getPlayerInfo", "[\"cb\"]");
        // With no player from the observer the callback gets JS null; once one is set it gets an
        // object with the keys user_id, user_name and user_scores.
        assertEquals(";cb(null);", js(page));
        player = new PlayerInfo(7, "Ann", 42);
        command(client, "getPlayerInfo", "[\"cb\"]");
        assertEquals(";cb({\"user_id\":7,\"user_name\":\"Ann\",\"user_scores\":42});", js(page));

        client.onEventsCountChange(3);
        // A negative news count is stored and reported as 0, as the asserts on getNumberOfNews and
        // "news 0" show.
        command(client, "onNewsCountChange", "[-2]");
        assertEquals(3, view.getController().getNumberOfEvents());
        assertEquals(0, view.getController().getNumberOfNews());
        assertTrue(heard.contains("events 3") && heard.contains("news 0"));

        // shareData with an image (here a data: URI) opens the chooser once the image is stored.
        command(client, "shareData", "[\"Look\",\"data:image/png;base64,iVBORw0KGgo=\"]");
        Intent chooser = null;
        // The chooser starts from another thread once the image is stored, so this polls up to 250
        // times, every 20 ms, for about five seconds in all.
        for (int i = 0; i < 250 && (chooser = shadowOf(app).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull("no chooser", chooser);
        // The chooser carries the actual share intent as its EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull("the image, stored world-readable, goes along", shared.getParcelableExtra(Intent.EXTRA_STREAM));
        // An image address without a scheme: the text is shared alone.
        command(client, "shareData", "[\"Look\",\"img/a.png\"]");
        for (int i = 0; i < 250 && (chooser = shadowOf(app).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        command(client, "launchRocket", "[1,\"a\"]");
        // heard.toString() is the failure message, showing everything heard if the match fails.
        assertTrue(heard.toString(), heard.contains("unknown launchRocket [1,\"a\"]"));

        // The main page's FzClient answers in the main page once that has a page.
        view.webViewMain.loadUrl(HOST + "/");
        command(client(view.webViewMain), "isNotificationsAllowed", "[\"mcb\"]");
        assertEquals(";mcb(false);", js(view.webViewMain));
    }

    /** showErrorPage in the device's language; closeFunzay hides a shown main view, once. */
    @Test
    @Config(qualifiers = "ru")
    public void errorPageInDeviceLanguageAndCloseFunzay() throws Exception {
        // The ru qualifier switches resources to Russian, so the page's button labels must come
        // from those resources while the message text is shown as passed.
        serviceInit();
        client(view.webViewHidden).showErrorPage("Нет связи");
        idle();
        assertEquals(View.VISIBLE, view.webViewMain.getVisibility());
        ShadowWebView.LoadDataWithBaseURL page = web(view.webViewMain).getLastLoadDataWithBaseURL();
        // The error page is loaded as data against the local base URL, not fetched from HOST.
        assertEquals(FzWebView.LOCAL_BASE_URL, page.baseUrl);
        assertTrue(page.data, page.data.contains(">повторить<") && page.data.contains(">назад<br/>в игру<")
                && page.data.contains(">Нет связи<"));
        assertSame(view.controllerMain, client(view.webViewMain));

        // The first close hides the view and loads about:blank; the second finds nothing shown and
        // must not report hide again.
        client(view.webViewMain).closeFunzay();
        idle();
        assertEquals(View.INVISIBLE, view.webViewMain.getVisibility());
        assertEquals("about:blank", web(view.webViewMain).getLastLoadedUrl());
        client(view.webViewMain).closeFunzay();
        idle();
        assertEquals(1, count("hide"));
    }

    /** The main view's load errors, as FzWebView reports them, show the error page for their code. */
    @Test
    public void mainPageLoadErrorShowsErrorPageForItsCode() throws Exception {
        view.getController().showFunzay();
        idle();
        // Set directly because the service never logs in here; the 401 retry needs a main URL to
        // go back to.
        view.controllerMain.mainUrl = URI.create(HOST + "/?density=160");
        WebViewClient client = web(view.webViewMain).getWebViewClient();

        // Each load error code picks its own message: authentication gives the auth-required text,
        // while a refused connection gives the page-inaccessible text.
        client.onReceivedError(view.webViewMain, WebViewClient.ERROR_AUTHENTICATION, "auth", HOST + "/");
        idle();
        assertTrue(data(view.webViewMain).contains(ErrorMessages.getMessage(ErrorMessages.MESSAGE_AUTH_REQUIRED)));

        client.onReceivedError(view.webViewMain, WebViewClient.ERROR_CONNECT, "refused", HOST + "/");
        idle();
        assertTrue(data(view.webViewMain).contains(ErrorMessages.getMessage(ErrorMessages.MESSAGE_PAGE_INACCESSIBLE)));

        // An HTTP 401 of the main page retries: not logged in, FzService is started again.
        while (shadowOf(app).getNextStartedService() != null) { }
        client.onReceivedHttpError(view.webViewMain, request(HOST + "/img.png", false),
                new WebResourceResponse("text/html", "UTF-8", 401, "Unauthorized", null, null));
        idle();
        // A 401 for an image in the page starts nothing.
        assertNull("a page's sub-resource is no page error", shadowOf(app).getNextStartedService());
        client.onReceivedHttpError(view.webViewMain, request(HOST + "/", true),
                new WebResourceResponse("text/html", "UTF-8", 401, "Unauthorized", null, null));
        idle();
        // A 401 of the main frame starts FzService again instead of showing the error page.
        assertEquals(FzService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("a retry shows no error page", View.INVISIBLE, view.webViewMain.getVisibility());

        // The local error page finishing hides the loading view.
        client.onPageFinished(view.webViewMain, FzWebView.LOCAL_BASE_URL);
        idle();
        assertEquals(View.INVISIBLE, view.getLoadingWrapper().getVisibility());

        // A cancel that a finished page has already closed: a late ready message closes nothing more.
        view.controllerMain.cancelLoading();
        client.onPageFinished(view.webViewMain, FzWebView.LOCAL_BASE_URL);
        view.controllerMain.showErrorPage("x");
        // The first argument is the controller class name; the second is the ready message the
        // main page sends.
        view.controllerMain.onJsMessage2(MainViewController.class.getName(), "main_view_ready");
        idle();
        assertEquals(View.VISIBLE, view.webViewMain.getVisibility());
    }

    /** The back key goes to the loading view, then the event view, then the main view. */
    @Test
    public void backKeyGoesToLoadingThenEventThenMainView() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        view.getController().showFunzay();
        idle();
        view.webViewEvent.setVisibility(View.VISIBLE);
        view.webViewMain.setVisibility(View.VISIBLE);

        // Each press closes only the topmost view: the loading view first, while the event view
        // stays visible.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        idle();
        assertEquals(View.INVISIBLE, view.getLoadingWrapper().getVisibility());
        assertEquals(View.VISIBLE, view.webViewEvent.getVisibility());
        assertTrue(heard.contains("loadingClosed"));

        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        idle();
        assertEquals(View.INVISIBLE, view.webViewEvent.getVisibility());
        assertTrue(heard.contains("eventClosed"));

        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        idle();
        // With only the main view left, back is passed to its page as HistoryBack().
        assertEquals("HistoryBack()", js(view.webViewMain));

        // The focused main web view asks its controller too.
        view.webViewMain.runScript("x");
        assertTrue(view.webViewMain.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        idle();
        assertEquals("HistoryBack()", js(view.webViewMain));

        view.webViewMain.setVisibility(View.INVISIBLE);
        // onKeyDown returns false here, so the key is left to the activity.
        assertFalse("nothing shown and no native engine: not handled", view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }

    /** loadEvent answers 122 while suspended (pushes not allowed) and 200 when free; shown and closed. */
    @Test
    public void loadEventAnswersByStateAndShowsAndClosesTheEvent() throws Exception {
        serviceInit();
        BaseFzViewController client = client(view.webViewHidden);
        command(client, "loadEvent", "[\"/events/1\",\"cb\"]");
        // Pushes are off by default, so the event is refused with 122 and not loaded.
        assertEquals(";cb(122);", js(view.webViewHidden));

        view.getController().setPushesAllowed(true);
        command(client, "loadEvent", "[\"/events/1\",\"cb\"]");
        assertEquals(";cb(200);", js(view.webViewHidden));
        assertEquals(HOST + "/events/1", web(view.webViewEvent).getLastLoadedUrl());
        command(client, "loadEvent", "[\"/events/2\",\"cb\"]");
        // While /events/1 is open a second event gets 121 and is not loaded.
        assertEquals(";cb(121);", js(view.webViewHidden));

        // The event page asks to be shown while pushes are off: it is shown when they are allowed again.
        EventViewController event = (EventViewController) client(view.webViewEvent);
        view.getController().setPushesAllowed(false);
        // Asked to show while pushes are off, the event stays hidden; allowing pushes later shows
        // it and reports eventShown.
        event.showEvent();
        idle();
        assertEquals(View.INVISIBLE, view.webViewEvent.getVisibility());
        view.getController().setPushesAllowed(true);
        idle();
        assertEquals(View.VISIBLE, view.webViewEvent.getVisibility());
        assertTrue(heard.contains("eventShown"));

        event.closeEvent();
        idle();
        assertEquals(View.INVISIBLE, view.webViewEvent.getVisibility());
        // Closing also blanks the event page so it stops running.
        assertEquals("about:blank", web(view.webViewEvent).getLastLoadedUrl());
        assertTrue(heard.contains("eventClosed"));

        // An event address that does not parse ends that event: the next one runs.
        event.dispatchEvent("http://bad host/");
        idle();
        command(client, "loadEvent", "[\"/events/3\",\"cb\"]");
        assertEquals(";cb(200);", js(view.webViewHidden));
    }

    /** Queued notification pages wait until allowed, then show one at a time. */
    @Test
    public void queuedNotificationsShowOnceAllowedOneAtATime() throws Exception {
        serviceInit();
        WebView note = view.webViewNotification;
        client(view.webViewHidden).showNotification("/n/1");
        client(view.webViewHidden).showNotification("/n/2");
        // Gives the worker thread time to act; with notifications not yet allowed, nothing may
        // load.
        Thread.sleep(200);
        idle();
        assertNull(web(note).getLastLoadedUrl());

        view.getController().setNotificationsAllowed(true);
        assertTrue(view.getController().getNotificationsAllowed());
        awaitUrl(note, HOST + "/n/1");
        // The page becomes visible only once it has finished loading.
        web(note).getWebViewClient().onPageFinished(note, HOST + "/n/1");
        idle();
        assertEquals(View.VISIBLE, note.getVisibility());
        Thread.sleep(200);
        idle();
        // The second queued page must not load while the first is still shown; nextNotification
        // releases it.
        assertEquals("the next waits for the first", HOST + "/n/1", web(note).getLastLoadedUrl());

        client(note).nextNotification();
        awaitUrl(note, HOST + "/n/2");

        // A page that fails to load is hidden and the queue goes on (here: to the blank page).
        web(note).getWebViewClient().onReceivedError(note, WebViewClient.ERROR_CONNECT, "refused", HOST + "/n/2");
        awaitUrl(note, "about:blank");
        assertEquals(View.INVISIBLE, note.getVisibility());
    }

    /** setRotatable wraps the main and loading views; the notification layer passes touches on. */
    @Test
    public void rotatableWrapsMainAndLoadingViews() throws Exception {
        view.setRotatable(true);
        idle();
        ViewGroup container = (ViewGroup) view.getChildAt(0);
        // With rotation on, the wrapper takes index 2 in place of the main view and holds it as
        // its delegate; the loading view is wrapped the same way inside its wrapper.
        WebViewWrapper main = (WebViewWrapper) container.getChildAt(2);
        assertSame(view.webViewMain, main.getDelegate());
        WebViewWrapper loading = (WebViewWrapper) ((ViewGroup) view.getLoadingWrapper()).getChildAt(0);
        assertSame(view.webViewLoading, loading.getDelegate());
        // The view switches to a software layer when rotatable.
        assertEquals(View.LAYER_TYPE_SOFTWARE, view.getLayerType());

        view.controllerMain.showErrorPage("x");
        idle();
        // An error page makes the wrapper visible, not only the web view inside it.
        assertEquals(View.VISIBLE, main.getVisibility());

        MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0);
        // false means the touch is not consumed, so it reaches the views below.
        assertFalse(view.webViewNotification.onTouchEvent(down));
        view.setShareable(true);
        assertSame(view, NativeHelper.getFzView());
    }
}
