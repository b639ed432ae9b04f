// Stand-in for Amazon Device Messaging's ADM client together with the device's ADM service (not
// available here). Written from PushRegistrar: startRegister issues an id and delivers it to the
// application's ADM receiver; the id is kept where ADMMessageHandlerBase stores it.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

    private static final String PREFS_NAME = "adm";
    private static final String KEY_REG_ID = "registrationId";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The id the application's handler stored, or null when the application is not registered. */
    public String getRegistrationId() {
        return prefs(context).getString(KEY_REG_ID, null);
    }

    public void startRegister() {
        deliver(new Intent(ACTION_REGISTRATION).putExtra("registration_id", UUID.randomUUID().toString()));
    }

    public void startUnregister() {
        String regId = getRegistrationId();
        if (regId != null) {
            deliver(new Intent(ACTION_REGISTRATION).putExtra("unregistered", regId));
        }
    }

    private void deliver(Intent intent) {
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        context.sendBroadcast(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (regId == null) {
            editor.remove(KEY_REG_ID);
        } else {
            editor.putString(KEY_REG_ID, regId);
        }
        editor.commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
