/*
 * Reports whether a package is installed by asking the PackageManager for its info.
 */
package com.elravo.fzmobile.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether another app is installed on the device.
 */
public final class AppChecker {

    private AppChecker() {
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // A null context or package name counts as not installed instead of throwing.
        if (context == null || packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
