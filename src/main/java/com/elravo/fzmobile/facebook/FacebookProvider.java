package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * Abstracts the Facebook login so that either SDK style can be used.
 */
public interface FacebookProvider {
    /** Starts the Facebook authorization process using the specified permissions and callback. */
    public void authorize(Activity activity, List permissions, FacebookCallback callback);

    /** Must be called from onActivityResult. */
    @SuppressWarnings("UnusedDeclaration")
    public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent);

    /** Returns the access token. */
    @SuppressWarnings("UnusedDeclaration")
    public String getAccessToken();
}
