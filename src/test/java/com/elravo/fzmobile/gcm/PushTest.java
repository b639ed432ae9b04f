/*
 * Drives push handling from three sides under Robolectric: GCMIntentService turning a received
 * message into a system notification whose tap goes through FzService and sends a confirmation
 * over HTTPS, FzView's receiver turning the same broadcast into a script on its hidden page, and
 * registration through the manifest's ADM receiver until the token reaches that page. startGame
 * and readyHiddenPage build the service, the view and the ready hidden page the last two tests
 * need, reaching by reflection the steps that a server login would otherwise trigger. The service
 * controller is the only state shared across a test and is destroyed afterwards.
 */
package com.elravo.fzmobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceListener;
import com.elravo.fzmobile.util.PrefsStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.PushEventServer;

/** Conscrypt off: the JDK's own TLS then runs on both ends of the push callback. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushTest {

    /**
     * The action push messages arrive under; message() builds every test intent with it.
     */
    private static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startGame; tests that never start the game leave it null, hence the check in
     * tearDown.
     */
    private ServiceController<FzService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** The push callback's stand-in on 127.0.0.1:443; the run trusts its key store (see the pom's argLine). */
    private static PushEventServer startPushApi() throws Exception {
        // Fails early with a clear message when the run lacks the trust store the HTTPS
        // confirmation needs to accept this server.
        assertNotNull("the run sets javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore"));
        return new PushEventServer(new File(System.getProperty("javax.net.ssl.trustStore")),
                System.getProperty("javax.net.ssl.trustStorePassword"), 443);
    }

    /**
     * The game's part: FzService started with Settings (push on) and FzView on screen, bound to it.
     * The machine has no network for the service: it registers for push, says error 5 and waits.
     */
    private FzView startGame() throws Exception {
        // No active network: the service cannot log in, so its own traffic stays out of these
        // tests.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent start = new Intent(app, FzService.class)
                .putExtra("KEY_SETTINGS", new Settings("key", "secret", "http://localhost:8080", "1.0", "1", true));
        service = Robolectric.buildService(FzService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FzService.class), service.get().onBind(start));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FzView view = new FzView(activity);
        activity.setContentView(view);
        // The start command comes after the view is on screen and bound; idle then runs what both
        // posted on the main looper.
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * What the logged-in service tells the view (the login's signature is hidden code that gives
     * none here), then the scripts page saying it is ready.
     */
    private WebView readyHiddenPage(FzView view) throws Exception {
        // listeners is private; onInit is called directly on its first entry, the step a
        // successful login would trigger.
        Field listeners = FzService.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((FzServiceListener) ((List<?>) listeners.get(service.get())).get(0)).onInit();
        shadowOf(Looper.getMainLooper()).idle();
        // The hidden WebView is found by position, the first child of the view's first child
        // group, so this ties the test to FzView's layout.
        WebView hidden = (WebView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        pageSays(hidden, "fzclient_ready");
        return hidden;
    }

    private static void pageSays(WebView webView, String message) throws Exception {
        // The object registered under JAVASCRIPT_OBJECT_NAME is fetched from the shadow and
        // onJsMessage is called by reflection, as the page's script would call it.
        Object client = shadowOf(webView).getJavascriptInterface(FzView.JAVASCRIPT_OBJECT_NAME);
        Method onJsMessage = client.getClass().getMethod("onJsMessage", String.class);
        onJsMessage.setAccessible(true);
        onJsMessage.invoke(client, message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent message(String sender, String text) {
        return new Intent(GCM_RECEIVE).putExtra("sender", sender).putExtra("fzmessage", text);
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** A push to GCMIntentService, its notification, the tap through FzService and the confirmation. */
    @Test
    public void funzayPushPostsNotificationWhoseTapOpensUrlAndSendsConfirmation() throws Exception {
        PushEventServer pushApi = startPushApi();
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // A message from any sender but the expected one posts no notification.
            Robolectric.buildIntentService(GCMIntentService.class, message("someone", "Hi")).create().handleIntent();
            assertEquals(0, shadowOf(nm).size());

            // The title becomes the notification title, url the link the tap opens and _PK the key
            // confirmed afterwards.
            Intent push = message("funzay", "Your castle is ready").putExtra("title", "Castle")
                    .putExtra("url", "https://example.org/promo").putExtra("_PK", "pk-7");
            Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
            assertEquals(1, shadowOf(nm).size());
            Notification notification = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("Castle", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Your castle is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            ShadowPendingIntent tap = shadowOf(notification.contentIntent);
            // The tap targets a service, so opening the link and confirming both go through
            // FzService.
            assertTrue(tap.isService());

            // Holding the sender's lock keeps the stored confirmation in place until it is checked.
            synchronized (Class.forName("com.elravo.fzmobile.service.PushSenderTask")) {
                // Starting FzService with the notification's saved intent plays the user's tap.
                Robolectric.buildService(FzService.class, tap.getSavedIntent()).create().startCommand(0, 1);
                Intent opened = shadowOf(app).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals("https://example.org/promo", opened.getDataString());
                // The push key is stored as pending confirmation, so it survives until the request
                // goes out.
                assertEquals("pk-7", PrefsStorage.loadSecureString(app, "pushesConfirm", ""));
            }
            waitFor(() -> pushApi.opened.contains("pk-7"));
            // The confirmation is a GET on the open-event path carrying the push key as _PK.
            assertEquals("GET /event/open/?_PK=pk-7", pushApi.requests.get(0));
            // Once the confirmation is sent, the stored key is cleared.
            waitFor(() -> PrefsStorage.loadSecureString(app, "pushesConfirm", "").isEmpty());
        } finally {
            pushApi.stop();
        }
    }

    /** A push whose image and sound extras are plain names, with no scheme, still posts its notification. */
    @Test
    public void pushWithSchemelessImageAndSoundStillPostsItsNotification() throws Exception {
        Intent push = message("funzay", "Gift").putExtra("img_uri", "gift.png").putExtra("sound_uri", "chime");
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** FzView's receiver turns the GCM broadcast into a notification script on the hidden page. */
    @Test
    public void gcmBroadcastBecomesNotificationScriptOnHiddenPage() throws Exception {
        FzView view = startGame();
        WebView hidden = readyHiddenPage(view);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        // The package_name extra names this installed package, and the script is expected to offer
        // runApp for it.
        shadowOf(app.getPackageManager()).installPackage(other);

        app.sendBroadcast(message("funzay", "Castle attacked!").putExtra("title", "Alert")
                .putExtra("img_uri", "res:/drawable/android:star_on").putExtra("package_name", "com.other.game"),
                "com.google.android.c2dm.permission.SEND");
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(hidden).getLastEvaluatedJavascript();
        // The res: image becomes an inline base64 PNG used as the span's background, and the title
        // is shown in red ahead of the text.
        assertTrue(script, script.startsWith(";Notification.notifyCustom('<span style=\"background:url(data:image/png;base64,"));
        assertTrue(script, script.contains("<span style=\"color:red\">Alert</span> Castle attacked!<script>"));
        assertTrue(script, script.contains("FzClient.runApp(\"com.other.game\");"));

        Intent sale = message("funzay", "Sale").putExtra("url", "https://example.org/sale");
        app.sendBroadcast(sale, "com.google.android.c2dm.permission.SEND");
        shadowOf(Looper.getMainLooper()).idle();
        script = shadowOf(hidden).getLastEvaluatedJavascript();
        // With no title or image the text comes first, and a url extra makes the click call
        // openURL.
        assertTrue(script, script.startsWith(";Notification.notifyCustom('Sale<script>"));
        assertTrue(script, script.contains("FzClient.openURL(\"https://example.org/sale\");"));
        // Its click hides the system notification PushMessager posts for the same push (titled with the app's label).
        Robolectric.buildIntentService(GCMIntentService.class, sale).create().handleIntent();
        // The id may be negative, hence -? in the pattern; it must match a notification
        // GCMIntentService actually posted for the same push.
        Matcher id = Pattern.compile("hideNotificationById\\((-?\\d+)\\)").matcher(script);
        assertTrue(script, id.find());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Integer.parseInt(id.group(1))));
    }

    /** The manifest picks ADM, the service registers, the device's id is kept and reaches the page. */
    @Test
    public void registrationFromManifestReachesTheHiddenPage() throws Exception {
        FzView view = startGame();
        // The device's ADM service answers the registration; Android hands it to the manifest's receiver.
        Intent registration = null;
        // The registration broadcast may come later, so its intent is polled for up to 200 times
        // at 50 ms.
        for (int i = 0; i < 200 && registration == null; i++) {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("com.amazon.device.messaging.intent.REGISTRATION".equals(sent.getAction())) {
                    registration = sent;
                }
            }
            Thread.sleep(50);
        }
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(registration, 0);
        // Exactly one manifest receiver handles the registration action; it is created by class
        // name and handed the intent as Android would.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, registration);
        Intent answer = shadowOf(app).getNextStartedService();
        // Services started before the handler's intent are skipped until the one aimed at
        // ADMMessageHandler.
        while (!ADMMessageHandler.class.getName().equals(answer.getComponent().getClassName())) {
            answer = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildIntentService(ADMMessageHandler.class, answer).create().handleIntent();
        String regId = answer.getStringExtra("registration_id");
        // Handling the intent stores its registration id: the device counts as registered, but not
        // yet on the server.
        assertEquals(regId, PushRegistrar.getRegistrationId(app));
        assertTrue(PushRegistrar.isRegistered(app));
        assertFalse(PushRegistrar.isRegisteredOnServer(app));

        WebView hidden = readyHiddenPage(view);
        // What the logged-in worker does on each round.
        Method sendPushToken = FzService.class.getDeclaredMethod("sendPushToken");
        sendPushToken.setAccessible(true);
        sendPushToken.invoke(service.get());
        shadowOf(Looper.getMainLooper()).idle();
        // The stored id reaches the page as a jsBridge.updatePushToken call.
        assertEquals("jsBridge.updatePushToken('" + regId + "');", shadowOf(hidden).getLastEvaluatedJavascript());

        // The page's success reply is what marks the token as registered on the server.
        pageSays(hidden, "rpc_token_update_sucess");
        assertTrue(PushRegistrar.isRegisteredOnServer(app));
    }
}
