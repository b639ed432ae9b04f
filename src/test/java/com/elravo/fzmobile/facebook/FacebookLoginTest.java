/*
 * Drives the page's fbconnect command under Robolectric. A started FzService and an FzUDID_service
 * are bound, an FzView shows its main page, and the test calls the main view's FzClient interface
 * by reflection, as the page would. It then checks which sign-in activity is started and which
 * callback script reaches the page once the result is handed back through FzView.onActivityResult.
 * It covers the session provider, including a repeat within two seconds, and the legacy provider.
 */
package com.elravo.fzmobile.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzudid.FzUDID_service;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.service.FzService;
import com.facebook.Session;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** The page's fbconnect command, run through FzView's main page and the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    private Activity activity;
    private FzView fzView;
    private WebView mainView;
    private Object fzClient;
    private ServiceController<FzService> service;

    @Before
    public void showMainPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent udid = new Intent(FzUDID_service.ACTION_GET_FZUDID);
        // A bind to FzUDID_service gets the binder of a service instance built from the same
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FzUDID_service.class),
                Robolectric.buildService(FzUDID_service.class, udid).create().get().onBind(udid));
        Intent start = new Intent(app, FzService.class).putExtra("KEY_SETTINGS",
                new Settings("game-key", "game-secret", "http://localhost/", "1.0", "7", false));
        // With no active network the service takes the error path that puts the main view, with
        // its FzClient, on screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service = Robolectric.buildService(FzService.class, start).create();
        // The bind to FzService reaches this same created service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FzService.class),
                service.get().onBind(start));

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fzView = new FzView(activity);
        activity.setContentView(fzView);
        fzView.getController().showFunzay();
        // Runs the main-looper tasks queued so far, such as those showFunzay posted.
        idle();
        // no network: the service reports an error and the main view shows the error page, with FzClient
        service.startCommand(0, 1);
        // The main view appears asynchronously, so the loop sleeps and drains the main looper
        // until it is found, for at most 30 seconds (30_000_000_000 ns).
        long end = System.nanoTime() + 30_000_000_000L;
        while ((mainView = findMainView(fzView)) == null && System.nanoTime() < end) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(mainView);
        // a WebView reports the page's url; ShadowWebView only one given as the history url
        shadowOf(mainView).pushEntryToHistory(shadowOf(mainView).getLastLoadDataWithBaseURL().baseUrl);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the WebView whose FzClient JavaScript interface is a
     * MainViewController. It stores that interface in fzClient on the way, so fbconnect can call
     * it.
     */
    private WebView findMainView(View view) {
        if (view instanceof WebView) {
            Object client = shadowOf((WebView) view).getJavascriptInterface("FzClient");
            if (client != null && client.getClass().getSimpleName().equals("MainViewController")) {
                fzClient = client;
                return (WebView) view;
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findMainView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page calls FzClient.command(json). */
    private void fbconnect(String callback) throws Exception {
        Method command = fzClient.getClass().getMethod("command", String.class);
        // setAccessible lets the reflective call go through even when the class is not public.
        command.setAccessible(true);
        // The params hold the callback name and a list of two permission names.
        command.invoke(fzClient, "{\"method\":\"fbconnect\",\"params\":[\"" + callback
                + "\",[\"email\",\"publish_actions\"]]}");
        idle();
    }

    /** Hands the sign-in activity's result back the way the game does. */
    private String finishSignIn(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // The request code must be the one the sign-in was started with, so it is taken from the
        // recorded start.
        fzView.onActivityResult(started.requestCode, resultCode, data);
        idle();
        // The callback reaches the page as the last script evaluated in the main view.
        return shadowOf(mainView).getLastEvaluatedJavascript();
    }

    private static Intent token(String token) {
        return new Intent().putExtra(Session.EXTRA_ACCESS_TOKEN, token);
    }

    @Test
    public void fbconnectCallsBackWithTheTokenOrNullAndDropsARepeatWithinTwoSeconds() throws Exception {
        fbconnect("onLogin");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Session.ACTION_LOGIN, started.intent.getAction());
        // A second fbconnect right after the first starts no second sign-in, because it is a
        // repeat within two seconds.
        fbconnect("onLoginAgain");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A successful result's token reaches the callback as a quoted string.
        assertEquals(";onLogin(\"TOKEN\");", finishSignIn(started, Activity.RESULT_OK, token("TOKEN")));

        // a fresh provider has no request within the last two seconds
        fzView.getController().setFacebookProvider(new SessionFacebookProvider());
        fbconnect("onLogin2");
        started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled sign-in calls back with null.
        assertEquals(";onLogin2(null);", finishSignIn(started, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void legacyProviderCallsBackWithTheTokenOrNull() throws Exception {
        fzView.getController().setFacebookProvider(new LegacyFacebookProvider());

        fbconnect("onLogin");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(";onLogin(\"LEGACY\");", finishSignIn(started, Activity.RESULT_OK, token("LEGACY")));

        fzView.getController().setFacebookProvider(new LegacyFacebookProvider());
        fbconnect("onLogin2");
        started = shadowOf(activity).getNextStartedActivityForResult();
        // An OK result whose intent holds no token also calls back with null.
        assertEquals(";onLogin2(null);", finishSignIn(started, Activity.RESULT_OK, new Intent()));
    }
}
