// Stand-in for the older Facebook SDK's Facebook object (sign-in service). authorize starts the
// sign-in activity for a result; the host hands that result back through authorizeCallback: a
// result with an access token completes the dialog, any other result cancels it.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;

public class Facebook {
    public static final String TOKEN = Session.EXTRA_ACCESS_TOKEN;

    public static final int DEFAULT_AUTH_ACTIVITY_CODE = 0xfb;

    private final String appId;
    private String accessToken;
    private int authActivityCode;
    private DialogListener authDialogListener;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        authorize(activity, permissions, DEFAULT_AUTH_ACTIVITY_CODE, listener);
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        authDialogListener = listener;
        authActivityCode = activityCode;
        Intent intent = new Intent(Session.ACTION_LOGIN);
        intent.putExtra(Session.EXTRA_APPLICATION_ID, appId);
        intent.putStringArrayListExtra(Session.EXTRA_PERMISSIONS, new ArrayList<String>(Arrays.asList(permissions)));
        activity.startActivityForResult(intent, activityCode);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (authDialogListener == null || requestCode != authActivityCode) {
            return;
        }
        DialogListener listener = authDialogListener;
        authDialogListener = null;
        String token = data == null ? null : data.getStringExtra(TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            accessToken = token;
            listener.onComplete(data.getExtras());
        } else {
            // Any result without RESULT_OK and a token reaches onCancel here. The older Facebook
            // SDK instead passes an error carried in the result's extras to onError or
            // onFacebookError, so this stub never calls those two.
            listener.onCancel();
        }
    }

    public String getAccessToken() {
        return accessToken;
    }
}
