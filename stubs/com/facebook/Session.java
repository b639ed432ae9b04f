// Stand-in for the Facebook SDK's Session (sign-in service). Opening starts the sign-in activity
// for a result; the host hands that result back through onActivityResult: a result with an access
// token opens the session, any other result closes it. Callbacks hear each change of state.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {
    /** The sign-in activity's action, and the extras it is started with and answers with. */
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_APPLICATION_ID = "client_id";
    public static final String EXTRA_PERMISSIONS = "scope";
    public static final String EXTRA_LEGACY = "legacy";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    public static final int DEFAULT_REQUEST_CODE = 0xface;

    private static Session activeSession;

    private final String applicationId;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private OpenRequest pendingRequest;
    private String accessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public void openForPublish(OpenRequest request) {
        if (state != SessionState.CREATED) {
            throw new UnsupportedOperationException("Session is already opening or open: " + state);
        }
        pendingRequest = request;
        if (request.callback != null) {
            callbacks.add(request.callback);
        }
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_APPLICATION_ID, applicationId);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, request.permissions);
        intent.putExtra(EXTRA_LEGACY, request.legacy);
        changeState(SessionState.OPENING);
        request.activity.startActivityForResult(intent, request.requestCode);
    }

    /** Returns true when the result belonged to this session's open request. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (pendingRequest == null || requestCode != pendingRequest.requestCode) {
            return false;
        }
        pendingRequest = null;
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            accessToken = token;
            changeState(SessionState.OPENED);
        } else {
            changeState(SessionState.CLOSED_LOGIN_FAILED);
        }
        return true;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void changeState(SessionState newState) {
        state = newState;
        // a callback may remove itself while it is called
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, null);
        }
    }

    public static class Builder {
        private String applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setTokenCachingStrategy(NonCachingTokenCachingStrategy strategy) {
            // a non-caching strategy: nothing is loaded into the session or saved from it
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static class OpenRequest {
        final Activity activity;
        final int requestCode = DEFAULT_REQUEST_CODE;
        ArrayList<String> permissions = new ArrayList<String>();
        StatusCallback callback;
        boolean legacy;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public void setIsLegacy(boolean legacy) {
            this.legacy = legacy;
        }
    }
}
