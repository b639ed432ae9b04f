// Stand-in for Google Play services' GooglePlayServicesUtil: this build carries no Play services,
// so the check always reports the service as missing.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
