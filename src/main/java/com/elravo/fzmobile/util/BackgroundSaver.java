/*
 * Passes a key/value pair to Signer.validate on a worker thread. DeviceInfo.getUdid blocks until
 * the UDID manager is initialized, so running this off the caller's thread keeps the caller from
 * waiting. The UDID may still be null.
 */
package com.elravo.fzmobile.util;

import android.content.Context;

import com.elravo.fzmobile.fzsecurity.Signer;

class BackgroundSaver implements Runnable {

    private final String key;
    private final String value;
    private final Context context;

    BackgroundSaver(String key, String value, Context context) {

        this.key = key;
        this.value = value;
        this.context = context;
    }

    @Override
    public void run() {

        new Signer().validate(DeviceInfo.getUdid(), key, value, context);
    }
}
