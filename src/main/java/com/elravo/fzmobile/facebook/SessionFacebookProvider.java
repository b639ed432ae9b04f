package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;

import java.util.List;

/**
 * Login through the Session-based SDK. Each authorize call uses a fresh non-caching session, and
 * the previously active session is restored afterwards.
 */
public class SessionFacebookProvider implements FacebookProvider {
    /**
     * Starts as an empty string, not null, until a session opens.
     */
    volatile String accessToken = "";
    volatile Session previousSession;

    private long lastAuthTime = 0;

    /**
     * Static, so the value is shared by every instance.
     */
    private static boolean legacyMode = false;

    /** Starts the Facebook authorization process using the specified permissions and callback. */
    @SuppressWarnings("unchecked")
    @Override
    public void authorize(Activity activity, List permissions, FacebookCallback callback) {
        // Create new session
        Session session = new Session.Builder(activity).setApplicationId("YOUR_FACEBOOK_APP_ID")
                .setTokenCachingStrategy(new NonCachingTokenCachingStrategy()).build();

        // Calls within 2 seconds return here, after a session was built but without it being used,
        // and with no callback.
        if (System.currentTimeMillis() - lastAuthTime < 2000) {
            return;
        }

        // mark the last authtime so we'll know when to ignore pending auth requests
        lastAuthTime = System.currentTimeMillis();

        // store the previous active session for use in the callback method later
        previousSession = Session.getActiveSession();

        // set the new session as the active one
        Session.setActiveSession(session);

        // The listener reports the result and restores previousSession.
        SessionStatusListener sessionStatusListener = new SessionStatusListener(this, callback);
        Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(sessionStatusListener);
        openRequest.setIsLegacy(legacyMode);

        // Opens for publish rather than read with the given permissions.
        session.openForPublish(openRequest);
    }

    /** Must be called from onActivityResult. */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // While a login is in progress, the active session is the one set by authorize.
        Session session = Session.getActiveSession();

        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }
}
