// Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (not available here): an
// IntentService that keeps the registration id and hands registration, unregistration, error and
// message intents to its callbacks.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Dispatches REGISTRATION intents by extra, saving or clearing the id through ADM before
 * onRegistered or onUnregistered; RECEIVE intents reach onMessage, others are dropped.
 */
public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String error);

    protected abstract void onMessage(Intent message);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra("registration_id");
            if (regId != null) {
                ADM.setRegistrationId(this, regId);
                onRegistered(regId);
            } else if (intent.getStringExtra("unregistered") != null) {
                ADM.setRegistrationId(this, null);
                onUnregistered(intent.getStringExtra("unregistered"));
            } else if (intent.getStringExtra("error") != null) {
                onRegistrationError(intent.getStringExtra("error"));
            }
        } else if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        }
    }
}
