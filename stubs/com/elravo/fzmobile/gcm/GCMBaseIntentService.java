// Stand-in for the GCM client helper library's GCMBaseIntentService (Google Cloud Messaging, not
// available here). Written from its subclass GCMIntentService: an IntentService that hands the
// GCM service's registration, message, deleted-messages and error intents to its callbacks.
package com.elravo.fzmobile.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String name) {
        super(name);
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onMessage(Context context, Intent message);

    protected abstract void onDeletedMessages(Context context, int total);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /**
     * Called when the GCM service is not available for now; returning true asks it to register
     * again.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                int total = 0;
                try {
                    total = Integer.parseInt(intent.getStringExtra("total_deleted"));
                } catch (NumberFormatException ignored) {
                }
                onDeletedMessages(context, total);
            } else {
                onMessage(context, intent);
            }
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String regId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        if (regId != null) {
            GCMRegistrar.setRegistrationId(context, regId);
            onRegistered(context, regId);
        } else if (intent.getStringExtra("unregistered") != null) {
            String oldId = GCMRegistrar.getRegistrationId(context);
            GCMRegistrar.setRegistrationId(context, "");
            onUnregistered(context, oldId);
        } else if (error != null) {
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                if (onRecoverableError(context, error)) {
                    // This stub registers again at once on SERVICE_NOT_AVAILABLE; the GCM
                    // library's class instead schedules the retry with an alarm and a growing
                    // back-off delay.
                    GCMRegistrar.register(context, getSenderIds(context));
                }
            } else {
                onError(context, error);
            }
        }
    }
}
