/*
 * Adapts the SDK's legacy dialog listener to FacebookCallback: completion becomes onSuccess, and
 * each of the three failure outcomes becomes onError.
 */
package com.elravo.fzmobile.facebook;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

class LegacyDialogListener implements Facebook.DialogListener {
    private final FacebookCallback callback;
    final LegacyFacebookProvider provider;

    LegacyDialogListener(LegacyFacebookProvider provider, FacebookCallback callback) {
        this.provider = provider;
        this.callback = callback;
    }

    /**
     * The returned bundle is ignored; LegacyFacebookProvider reads the token from its Facebook
     * object.
     */
    @Override
    public void onComplete(Bundle values) {
        callback.onSuccess();
    }

    @Override
    public void onFacebookError(FacebookError e) {
        callback.onError();
    }

    @Override
    public void onError(DialogError e) {
        callback.onError();
    }

    /**
     * A user cancel is reported the same way as an error.
     */
    @Override
    public void onCancel() {
        callback.onError();
    }
}
