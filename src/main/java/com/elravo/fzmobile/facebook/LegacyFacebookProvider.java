package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.facebook.android.Facebook;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Login through the older Facebook SDK object, which is created lazily on the first authorize
 * call.
 */
public class LegacyFacebookProvider implements FacebookProvider {
    private final Logger logger = Logger.getLogger("FacebookProvider3");

    /**
     * Null until the first authorize call; onActivityResult and getAccessToken handle that null
     * case.
     */
    private volatile Facebook facebook;
    private long lastAuthTime = 0;

    /** Starts the Facebook authorization process using the specified permissions and callback. */
    @SuppressWarnings("unchecked")
    @Override
    public void authorize(Activity activity, List permissions, FacebookCallback callback) {
        if (facebook == null) {
            // Created before the 2 second check, so even an ignored call leaves a usable object.
            facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        }

        // do not create new dialog if previous was created less than 2 seconds ago
        if (System.currentTimeMillis() - lastAuthTime < 2000) {
            // Repeated calls within 2000 ms are dropped silently, and the callback is never
            // invoked for them.
            return;
        }

        // mark the last authtime so we'll know when to ignore pending auth requests
        lastAuthTime = System.currentTimeMillis();

        LegacyDialogListener loginListener = new LegacyDialogListener(this, callback);

        // copy permissions from list to array
        String[] permissionsArray = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i += 1) {
            // Every element must be a String, or a ClassCastException is thrown here.
            permissionsArray[i] = (String)permissions.get(i);
        }

        // if launch mode is singleInstance, authorize with request code -1
        try {
            ActivityInfo currentActivityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            if (currentActivityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                // Authorizes with request code -1 for singleInstance activities, and skips the
                // default authorize below.
                facebook.authorize(activity, permissionsArray, -1, loginListener);
                return;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // If the activity info cannot be read, login falls through to the default authorize.
            logger.log(Level.SEVERE, "Could not extract activity launch mode", e);
        }

        // authorize
        facebook.authorize(activity, permissionsArray, loginListener);
    }

    /** Must be called from onActivityResult. */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent) {
        // nothing to do if authorize was never called
        if (facebook != null) {
            // Forwards the result to the SDK, which then calls the LegacyDialogListener.
            facebook.authorizeCallback(requestCode, responseCode, intent);
        }
    }

    @Override
    public String getAccessToken() {
        // Returns null before authorize has ever run.
        return facebook == null ? null : facebook.getAccessToken();
    }
}
