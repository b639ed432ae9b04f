/*
 * Runs FzService under Robolectric through ServiceControllers, with an FzView inside an Activity
 * bound to it and an OverlayServer acting as the game host. setUp stores a player id and registers
 * a bound FzUDID_service, so the service can look up its id. Every controller made through create
 * is destroyed in tearDown. Listener events land on a queue drained by next, which keeps the main
 * looper running, because bound-service callbacks are delivered there. Further tests cover pausing
 * the worker thread, an interrupted login, the debug config file, and cookies that outlive the
 * service.
 */
package com.elravo.fzmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.elravo.fzmobile.ErrorMessages;
import com.elravo.fzmobile.common.FzLogHandler;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzudid.FzUDID_service;
import com.elravo.fzmobile.fzudid.FzUdidManager;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.util.PrefsStorage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import standin.OverlayServer;

@RunWith(RobolectricTestRunner.class)
public class FzServiceTest {

    /** A listener bound like FzView's own: records what the service tells it. */
    static final class Events extends FzServiceListener.Stub {
        /**
         * Unbounded, so a callback on any thread adds without blocking; each event becomes a short
         * string such as init or error:5.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

        @Override
        public void onError(int errorCode) {
            queue.add("error:" + errorCode);
        }

        @Override
        public void onInit() {
            queue.add("init");
        }

        @Override
        public void onPushTokenUpdated() {
            queue.add("token");
        }
    }

    private Application app;
    private OverlayServer server;
    /**
     * Every controller a test creates, kept so tearDown can destroy each one.
     */
    private final List<ServiceController<FzService>> services = new ArrayList<ServiceController<FzService>>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new OverlayServer();
        PrefsStorage.saveString(app, "inGamePlayerId", "player-1");
        // From here on, any bindService for FzUDID_service gets this binder, so the id lookup is
        // answered inside the run.
        Intent udid = new Intent(FzUDID_service.ACTION_GET_FZUDID);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FzUDID_service.class),
                Robolectric.buildService(FzUDID_service.class, udid).create().get().onBind(udid));
    }

    @After
    public void tearDown() {
        for (ServiceController<FzService> service : services) {
            service.destroy();
        }
        server.close();
    }

    private void offline() {
        // With a null active network the connectivity check reports no connection, so a started
        // worker does not reach the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private Settings settings() {
        // Settings whose host is the local server; the key game-key is what the login check below
        // expects to see as consumerKey.
        return new Settings("game-key", "game-secret", server.host().toString(), "1.0", "7", false);
    }

    private ServiceController<FzService> create(Intent intent) {
        ServiceController<FzService> controller = Robolectric.buildService(FzService.class, intent).create();
        services.add(controller);
        return controller;
    }

    private static FzServiceInterface binder(ServiceController<FzService> controller) {
        // Wraps the service's binder in the AIDL proxy, the same interface a bound client uses.
        return FzServiceInterface.Stub.asInterface(controller.get().onBind(null));
    }

    /** Waits for the next event, running the main looper meanwhile (bound services answer there). */
    private static String next(Events events, long timeoutMs) throws InterruptedException {
        // Polls in 50 ms steps and idles the main looper between polls, until an event arrives or
        // the deadline passes. A final idle runs anything the event posted. Returns null on
        // timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        String event;
        while ((event = events.queue.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS)) == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return event;
    }

    /** FzView in an Activity, bound to the given service. */
    private FzView onScreen(ServiceController<FzService> controller, Intent start) {
        // FzView binds to FzService when attached; this makes that bind return this controller's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FzService.class),
                controller.get().onBind(start));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FzView view = new FzView(activity);
        activity.setContentView(view);
        // Idling runs the bind's connection callback, so the view's listener is registered before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static WebView child(FzView view, int index) {
        // The view's first child is a container of WebViews; the tests treat index 0 as the hidden
        // page and index 2 as the main page.
        return (WebView) ((ViewGroup) view.getChildAt(0)).getChildAt(index);
    }

    private static String shownData(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        // Null when loadDataWithBaseURL was never called on that WebView.
        return data != null ? data.data : null;
    }

    /** FzView on screen, FzService started with Settings; the listeners hear the login's outcome. */
    @Test
    public void startWithSettingsEndsInInitOrErrorAndFzViewShowsItsPage() throws Exception {
        Intent start = new Intent(app, FzService.class).putExtra("KEY_SETTINGS", settings());
        ServiceController<FzService> controller = create(start);
        FzView view = onScreen(controller, start);
        // The one listener present is the one FzView added through its binding.
        assertEquals(1, controller.get().listeners.size());

        Events events = new Events();
        binder(controller).addListener(events);
        // showFunzay is requested before startCommand, so a show is pending when the login's
        // outcome arrives.
        view.getController().showFunzay();
        shadowOf(Looper.getMainLooper()).idle();
        controller.startCommand(0, 1);

        // Either outcome of the login is accepted; each branch checks what that outcome implies.
        String event = next(events, 30000);
        assertNotNull("service told its listeners nothing", event);
        WebView hidden = child(view, 0);
        WebView main = child(view, 2);
        if (event.equals("init")) {
            assertTrue(binder(controller).isLoggedIn());
            // The login hit /v2/init with the game key as consumerKey plus a sig, and the hidden
            // WebView then loaded /scripts.
            OverlayServer.Request login = server.requests("/v2/init").get(0);
            assertEquals("game-key", login.query().get("consumerKey"));
            assertNotNull(login.query().get("sig"));
            assertEquals(server.host().resolve("/scripts").toString(), shadowOf(hidden).getLastLoadedUrl());
        } else {
            // The error branch expects code 2 from the listener and the text of
            // ErrorMessages.getMessage(1) on the main page.
            assertEquals("error:2", event);
            assertFalse(binder(controller).isLoggedIn());
            assertTrue(shownData(main), shownData(main).contains(ErrorMessages.getMessage(1)));
        }

        // A second start without the extra runs on the stored settings (offline: its worker only waits).
        offline();
        // Created after offline(), and with no Settings extra, yet getHost still matches the
        // server.
        ServiceController<FzService> again = create(new Intent(app, FzService.class));
        again.startCommand(0, 2);
        assertEquals(server.host().toString(), binder(again).getHost());
    }

    /** What FzView shows for what its service listener hears: the error page, or the hidden page and the waiting location. */
    @Test
    public void fzViewShowsErrorPageOnErrorAndHiddenPageAndLocationOnInit() throws Exception {
        Intent start = new Intent(app, FzService.class).putExtra("KEY_SETTINGS", settings());
        ServiceController<FzService> controller = create(start);
        FzView view = onScreen(controller, start);
        // The only listener is FzView's own; calling it directly lets the test choose each event.
        FzServiceListener viewListener = (FzServiceListener) controller.get().listeners.get(0);
        controller.get().listeners.clear(); // this test alone speaks to the view's listener
        WebView hidden = child(view, 0);
        WebView main = child(view, 2);
        offline();

        // Idling runs what the view posted in answer to the call.
        viewListener.onError(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no error page without a pending showFunzay", shownData(main));

        view.getController().showFunzay();
        shadowOf(Looper.getMainLooper()).idle();
        // With showFunzay pending, the same code 3 now puts ErrorMessages.getMessage(2) on the
        // main page.
        viewListener.onError(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownData(main).contains(ErrorMessages.getMessage(2)));

        // startCommand hands over the settings, and state is set to AUTHORIZED so that onInit is
        // handled as after a login without one being made.
        controller.startCommand(0, 1);
        controller.get().state = FzService.AuthState.AUTHORIZED;
        viewListener.onInit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.host().resolve("/scripts").toString(), shadowOf(hidden).getLastLoadedUrl());
        String page = shadowOf(main).getLastLoadedUrl();
        // The main page's URL starts with the host and carries a density parameter.
        assertTrue(page, page.startsWith(server.host().toString()) && page.contains("density="));
    }

    /** A paused worker waits on its lock, even when the network comes back, until it is resumed. */
    @Test
    public void pausedWorkerWaitsUntilResumed() throws Exception {
        offline();
        ServiceController<FzService> controller = create(
                new Intent(app, FzService.class).putExtra("KEY_SETTINGS", settings()));
        FzServiceInterface binder = binder(controller);
        Events events = new Events();
        binder.addListener(events);
        controller.startCommand(0, 1);
        // Offline from the start, the worker reports error:5 and then waits with a timeout, which
        // shows as TIMED_WAITING.
        assertEquals("error:5", next(events, 10000));
        assertTrue(workerIs(Thread.State.TIMED_WAITING));

        binder.onPause();
        assertTrue(binder.isPaused());
        // While paused, a connectivity broadcast brings no event within 500 ms, and the worker
        // waits with no timeout.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(next(events, 500));
        assertTrue(workerIs(Thread.State.WAITING));

        // Resuming lets the worker try again; still offline, it reports error:5 once more.
        binder.onResume();
        assertFalse(binder.isPaused());
        assertEquals("error:5", next(events, 2000));
    }

    /** An interrupt ends the login's wait for a signature (none comes under a run) and stays set for the caller. */
    @Test
    public void interruptEndsTheLoginsWaitForASignature() throws Exception {
        // The id is loaded and the looper idled first, so the lookup has run before init starts.
        FzUdidManager.loadUdid(app, server.host());
        shadowOf(Looper.getMainLooper()).idle();
        // The interrupt flag is set before init. init ends with InterruptedIOException, and
        // Thread.interrupted returning true shows the flag survived; that call also clears it for
        // the rest of the run.
        Thread.currentThread().interrupt();
        try {
            new SessionInitializer(app, settings().getGameValuesProvider()).init(server.host());
            fail("init went on waiting");
        } catch (InterruptedIOException expected) {
            assertTrue(Thread.interrupted());
        }
    }

    /** Whether a thread running FzService.run reaches the state within two seconds. */
    private static boolean workerIs(Thread.State state) throws InterruptedException {
        // Up to 100 rounds 20 ms apart. Each round scans every live thread's stack for a frame of
        // FzService.run and compares that thread's state.
        for (int i = 0; i < 100; i++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement element : thread.getStackTrace()) {
                    if (element.getClassName().equals(FzService.class.getName()) && element.getMethodName().equals("run")
                            && thread.getState() == state) {
                        return true;
                    }
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * An enabled debug config ("ictest") in the app's own folder overrides the host, adds its cookie and
     * installs FzLogHandler; one in shared storage, which other apps can write, is not read.
     */
    @Test
    public void debugConfigFileOverridesHostAndCookies() throws Exception {
        // The root logger's handlers and level are saved, because an enabled log_enabled config
        // adds FzLogHandler to it; finally restores them so later tests log as before.
        Logger root = Logger.getLogger("");
        Handler[] handlers = root.getHandlers();
        Level level = root.getLevel();
        try {
            // External storage is marked mounted so the shared-storage file can be written.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            File config = new File(app.getFilesDir(), "ictest");
            Settings elsewhere = new Settings("game-key", "game-secret", "http://127.0.0.1:9", "1.0", "7", false);
            offline();

            // An enabled config in external storage alone leaves the given host in place.
            FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "ictest"),
                    "{\"enabled\":true,\"host\":\"" + server.host() + "\"}");
            ServiceController<FzService> shared = create(new Intent(app, FzService.class).putExtra("KEY_SETTINGS", elsewhere));
            shared.startCommand(0, 1);
            assertEquals("http://127.0.0.1:9", binder(shared).getHost());

            // The app's own file with enabled false is ignored too.
            FileUtils.writeStringToFile(config, "{\"enabled\":false,\"host\":\"" + server.host() + "\"}");
            ServiceController<FzService> off = create(new Intent(app, FzService.class).putExtra("KEY_SETTINGS", elsewhere));
            off.startCommand(0, 1);
            assertEquals("http://127.0.0.1:9", binder(off).getHost());

            // Enabled, with log_enabled and a cookie list: the host is replaced, the cookie is
            // added, and FzLogHandler becomes the root logger's last handler.
            FileUtils.writeStringToFile(config, "{\"enabled\":true,\"log_enabled\":true,\"host\":\"" + server.host()
                    + "\",\"cookie\":[{\"name\":\"XDEBUG_SESSION\",\"value\":\"ide\"}]}");
            ServiceController<FzService> on = create(new Intent(app, FzService.class).putExtra("KEY_SETTINGS", elsewhere));
            on.startCommand(0, 1);
            assertEquals(server.host().toString(), binder(on).getHost());
            assertTrue(binder(on).getCookies().contains("XDEBUG_SESSION=ide"));
            assertTrue(root.getHandlers()[root.getHandlers().length - 1] instanceof FzLogHandler);
        } finally {
            for (Handler handler : root.getHandlers()) {
                root.removeHandler(handler);
            }
            for (Handler handler : handlers) {
                root.addHandler(handler);
            }
            root.setLevel(level);
        }
    }

    /** A cookie the server sets comes back on the next request, and after the service is created again. */
    @Test
    public void serverCookieComesBackAndOutlivesTheService() throws Exception {
        ServiceController<FzService> first = create(new Intent(app, FzService.class));
        String base = server.host().toString();
        // A request to /v2/init makes the server issue a session, whose value sessions() reports.
        HttpManager.getInstance().get(base + "/v2/init?consumerKey=k&sig=s");
        String session = server.sessions().get(0);

        HttpManager.getInstance().get(base + "/news");
        // The next request sends exactly that cookie, with nothing else in the header.
        assertEquals("session=" + session, server.requests("/news").get(0).header("Cookie"));

        // services is cleared so tearDown does not destroy the first service a second time.
        first.destroy();
        services.clear();
        ServiceController<FzService> second = create(new Intent(app, FzService.class));
        // The second service is a new instance, yet the cookie still goes out and getCookies lists
        // it.
        HttpManager.getInstance().get(base + "/games");
        assertEquals("session=" + session, server.requests("/games").get(0).header("Cookie"));
        assertTrue(binder(second).getCookies().contains("session=" + session));

        // The WebView's cookie for the host, its value a padded token, is carried over at start.
        offline();
        // The cookie is set on CookieManager under the host name alone, and the offline start
        // copies it into the service's cookies.
        CookieManager.getInstance().setCookie(server.host().getHost(), "token=YWJjZA==");
        ServiceController<FzService> third = create(new Intent(app, FzService.class).putExtra("KEY_SETTINGS", settings()));
        third.startCommand(0, 1);
        assertTrue(binder(third).getCookies().contains("token=YWJjZA=="));
    }
}
