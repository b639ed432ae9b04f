/*
 * Drives one scripted session of GameActivity under Robolectric and prints what the SDK produced.
 * The public run() sets up the OverlayServer and AnalyticsServer and resets NativeEngine. The
 * private run then connects FzService and FzUDID_service to bindService, queues the service's
 * listener calls, starts the activity and plays overlay, level, purchase and push actions. It
 * waits for the login's outcome and the analytics metrics, then reads the view's web views and the
 * hidden controller's pending scripts by reflection, along with posted notifications and each
 * server's logged requests. The only assertion is that some listener call arrived within 40
 * seconds.
 */
package com.example.game;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;

import com.elravo.fzmobile.fzudid.FzUDID_service;
import com.elravo.fzmobile.fzview.FzController;
import com.elravo.fzmobile.fzview.NativeEngineShadow;
import com.elravo.fzmobile.fzview.NativeHelper;
import com.elravo.fzmobile.gcm.GCMIntentService;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.service.FzServiceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AnalyticsServer;
import standin.NativeEngine;
import standin.OverlayServer;

/**
 * The example's run: Android (Robolectric) runs GameActivity against the stand-ins of the game's
 * server, the analytics servers and the native engine, and prints what the SDK did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeEngineShadow.class)
public class ExampleRunTest {

    /**
     * Prefixes each printed line with [example] so the run's own output can be told apart from
     * other output.
     */
    private static void say(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Runs the tasks queued on the main looper, so work the SDK posted to the UI thread takes
     * effect before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OverlayServer overlay = new OverlayServer();
        overlay.putResource("/static/castle.png", "castle-texture".getBytes("UTF-8"));
        AnalyticsServer analytics = new AnalyticsServer(GameActivity.ANALYTICS_KEY, GameActivity.ANALYTICS_SECRET, 8090);
        // NativeEngine keeps static state, so it is reset before each run.
        NativeEngine.reset();
        // The service is created before the activity so its binder can be handed to bindService.
        // The finally block destroys it and closes both servers even when the run throws.
        ServiceController<FzService> fzService = Robolectric.buildService(FzService.class).create();
        try {
            run(app, overlay, analytics, fzService);
        } finally {
            fzService.destroy();
            overlay.close();
            analytics.stop();
        }
    }

    private void run(Application app, OverlayServer overlay, AnalyticsServer analytics,
                     ServiceController<FzService> fzService) throws Exception {
        // Android's part: the game's manifest names its version; the push sender holds its permission.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");

        // Android's part: the SDK's services answer bindService.
        IBinder binder = fzService.get().onBind(null);
        ComponentName fz = new ComponentName(app, FzService.class);
        // Any bindService with an intent matching this component gets FzService's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(fz), fz, binder);
        ComponentName ids = new ComponentName(app, FzUDID_service.class);
        Intent udid = new Intent(FzUDID_service.ACTION_GET_FZUDID).setComponent(ids);
        // FzUDID_service is created with the same intent it is bound with, and its binder is
        // registered for intents carrying ACTION_GET_FZUDID and its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(udid, ids,
                Robolectric.buildService(FzUDID_service.class, udid).create().get().onBind(udid));
        // Filled from whichever thread the service calls its listeners on; the poll after the push
        // blocks on it.
        final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        // The listener is registered before the activity starts, so an outcome reported as soon as
        // the service starts is still heard.
        FzServiceInterface.Stub.asInterface(binder).addListener(new FzServiceListener.Stub() {
            public void onError(int code) { heard.add("onError(" + code + ")"); }
            public void onInit() { heard.add("onInit()"); }
            public void onPushTokenUpdated() { heard.add("onPushTokenUpdated()"); }
        });

        // The game starts; Android runs the service it started.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class,
                new Intent(app, GameActivity.class).putExtra(GameActivity.EXTRA_HOST, overlay.host().toString())).setup();
        GameActivity game = controller.get();
        FzController fzController = game.fzView.getController();
        Intent started = null;  // bindService counts as a start too: the game's own start is the last one
        // Drains every recorded start and keeps the last one naming FzService. For example, the
        // sequence bind FzService, bind FzUDID_service, then the game's startService yields the
        // game's start.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started = fz.equals(i.getComponent()) ? i : started;
        }
        // The game's own intent, with its KEY_SETTINGS extra, is delivered to onStartCommand by
        // hand, with flags 0 and start id 1.
        fzService.withIntent(started).startCommand(0, 1);
        say("game started " + started.getComponent().getShortClassName() + "; it now answers host "
                + FzServiceInterface.Stub.asInterface(binder).getHost());

        // The player actions run right after start, before the login's outcome is awaited. idle()
        // then lets the controller's posted work run before its counters are printed.
        game.openOverlay();
        fzController.setNotificationsAllowed(true);
        fzController.setPushesAllowed(true);
        game.levelUp(2);
        game.bought("gems_100", "order-1", 0.99);
        idle();
        say("controller: events " + fzController.getNumberOfEvents() + ", news " + fzController.getNumberOfNews()
                + ", notifications allowed " + fzController.getNotificationsAllowed()
                + ", pushes allowed " + fzController.getPushesAllowed());

        // A push arrives: Android hands it to the SDK's push service and to the running game's receivers.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("sender", "funzay").putExtra("title", "Castle").putExtra("fzmessage", "Your castle is ready");
        // handleIntent runs the push service on the test thread. It gets a copy of the intent, so
        // whatever it does to its intent does not reach the broadcast below.
        Robolectric.buildIntentService(GCMIntentService.class, new Intent(push)).create().handleIntent();
        // The broadcast reaches the game's registered receivers only when idle() runs the main
        // looper.
        app.sendBroadcast(push);
        idle();

        // The engine asks for a resource.
        NativeHelper.loadResource("/static/castle.png");
        NativeEngine.awaitCalls(1, 10000);

        say("waiting for the login's outcome");
        // Takes the first listener call within 40 seconds. poll returns null on timeout, which the
        // assertion at the end reports.
        String outcome = heard.poll(40, TimeUnit.SECONDS);
        say("service listener: " + outcome);
        // Ten rounds of idle with 100 ms sleeps in between, about one second in all, give work
        // posted from other threads time to reach the main looper.
        for (int i = 0; i < 10; i++, Thread.sleep(100)) {
            idle();  // the view's own listener hears it too, and posts what it shows
        }
        say("controller: udid " + fzController.getUDID());
        for (String metric : new String[]{"on", "lu", "rp"}) {
            analytics.await(metric, 15000);
        }
        // Pausing runs GameActivity.onPause, which pauses the FzView; isPaused then reads the
        // service's running flag.
        controller.pause();
        say("game paused; its service is paused: " + FzServiceInterface.Stub.asInterface(binder).isPaused());

        for (String name : new String[]{"Hidden", "Event", "Main", "Loading", "Notification"}) {
            // The five web views are private fields of FzView, read by name, e.g. webViewHidden.
            WebView view = (WebView) field(game.fzView, "webView" + name);
            ShadowWebView web = shadowOf(view);
            // A page loaded from data is shown as its visible text; otherwise the last loaded URL
            // is printed, which is null if the view loaded nothing.
            String page = web.getLastLoadDataWithBaseURL() == null ? web.getLastLoadedUrl()
                    : "local page: " + text(web.getLastLoadDataWithBaseURL().data);
            say("web view " + name + " (" + (view.isShown() ? "shown" : "hidden") + "): " + page);
        }
        say("hidden page ran: " + shadowOf((WebView) field(game.fzView, "webViewHidden")).getLastEvaluatedJavascript());
        // The game's calls the hidden page has not taken yet (it takes them once it says it is ready).
        for (Object script : (List<?>) field(field(game.fzView, "controllerHidden"), "pendingScripts")) {
            say("hidden page queue: " + oneLine(script.toString()));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            say("notification posted: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (NativeEngine.Resource r : NativeEngine.resources()) {
            say("engine heard: resource " + r.key() + " status " + r.status() + " at " + r.path());
        }
        for (OverlayServer.Request r : overlay.requests()) {
            say("overlay server got: " + r.method + " " + r.uri);
        }
        for (AnalyticsServer.Request r : analytics.requests()) {
            // The TreeMap orders parameters by name so the printout is stable; the parameter s is
            // left out of what is printed.
            Map<String, String> params = new TreeMap<>(r.params());
            params.remove("s");
            say("analytics " + r.server() + " got: " + r.method() + " " + params + (r.signed() ? "" : " (bad signature)")
                    + (r.body() != null ? " " + oneLine(r.body()) : ""));
        }

        // The activity is stopped and destroyed before the assertion, so onDestroy runs even when
        // no outcome arrived.
        controller.stop().destroy();
        assertNotNull("the service told its listeners nothing", outcome);
    }

    /**
     * Looks only at fields declared by the owner's own class; a field inherited from a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The text a page shows (styles, scripts and tags left out), on one line. */
    private static String text(String html) {
        // \1 matches the closing tag of the same name, and (?is) ignores case and lets the dot
        // cross lines. For example, <b>Hi</b><script>x()</script> becomes " Hi  " and then Hi.
        return oneLine(html.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>|<[^>]*>", " "));
    }

    private static String oneLine(String s) {
        s = s.replaceAll("\\s+", " ").trim();
        // Collapses whitespace runs to one space and cuts long text. For example, a 200-character
        // string becomes its first 120 characters plus "...", 123 characters in all.
        return s.length() > 120 ? s.substring(0, 120) + "..." : s;
    }
}
