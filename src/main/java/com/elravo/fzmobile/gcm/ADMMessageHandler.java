/*
 * Receives ADM registration and message callbacks and hands each incoming push message to
 * PushMessager, the same path that GCMIntentService uses.
 */
package com.elravo.fzmobile.gcm;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADMMessageHandler extends ADMMessageHandlerBase {
	/**
	 * The receiver passes this handler class to its base, so incoming ADM intents are routed to
	 * this handler.
	 */
	public static class Receiver extends ADMMessageReceiver {
		public Receiver() {
			super(ADMMessageHandler.class);
		}
	}

	private final Logger logger = Logger.getLogger("ADMMessageHandler");
	
	public ADMMessageHandler() {
		super("");
	}
	
	public ADMMessageHandler(String className) {
		super(className);
	}
	@Override
	protected void onRegistered(String registrationId) {
		// Each new registration id resets PushRegistrar's registered-on-server flag to false.
		PushRegistrar.setRegisteredOnServer(getBaseContext(), false);
		logger.log(Level.FINE, "Device registered in ADM with id " + registrationId);	
	}

	@Override
	protected void onUnregistered(String registrationId) {
		logger.log(Level.FINE, "Device unregistered in ADM");
	}

	@Override
	protected void onRegistrationError(String error) {
	}
	
	@Override
	protected void onMessage(Intent message) {
		PushMessager.onMessageHandler(getBaseContext(), message);
	}	
}
