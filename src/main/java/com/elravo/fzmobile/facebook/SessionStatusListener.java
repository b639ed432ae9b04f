/*
 * Follows the session opened by SessionFacebookProvider.authorize. On the first opened or closed
 * state, it reports the outcome, detaches itself and puts back the session that was active before
 * authorize.
 */
package com.elravo.fzmobile.facebook;

import com.facebook.Session;
import com.facebook.SessionState;

class SessionStatusListener implements Session.StatusCallback {
    private final FacebookCallback callback;
    final SessionFacebookProvider provider;

    SessionStatusListener(SessionFacebookProvider provider, FacebookCallback callback) {
        this.provider = provider;
        this.callback = callback;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // States that are neither opened nor closed are ignored, so the listener stays attached.
        if (state.isOpened()) {
            // extract the newly-updated access token
            provider.accessToken = session.getAccessToken();
            // The token is stored before onSuccess, so the callback can already read it.
            callback.onSuccess();
            session.removeCallback(this);
            // restore the previously active session
            Session.setActiveSession(provider.previousSession);
        }
        else if (state.isClosed()) {
            callback.onError();
            session.removeCallback(this);
            // restore the previously active session
            Session.setActiveSession(provider.previousSession);
        }
    }
}
