/*
 * Handles GCM registration and message callbacks: messages go to PushMessager, while errors and
 * unregistration are only logged.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;

import com.elravo.fzmobile.util.PrefsStorage;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GCMIntentService extends GCMBaseIntentService {

	private final Logger logger = Logger.getLogger("GCMIntentService");

	public GCMIntentService() {
		super("");
	}

	@Override
	protected String[] getSenderIds(Context context) {
		// Supplies one sender id, read from secure preferences under gcm_sender_id, using the
		// default when nothing is stored.
		return new String[] { PrefsStorage.loadSecureString(context,
				"gcm_sender_id", "") };
	}

	@Override
	protected void onMessage(Context context, Intent message) {
		PushMessager.onMessageHandler(context, message);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
		logger.log(Level.INFO, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		logger.log(Level.INFO, "Received recoverable error: " + errorId);
		// Only logs here; whether to retry is left to the base class's answer.
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// As in the ADM handler, each new registration resets the registered-on-server flag to
		// false.
		PushRegistrar.setRegisteredOnServer(context, false);
		logger.log(Level.FINE, "Device registered in GCM with id " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		logger.log(Level.FINE, "Device unregistered in GCM");
	}

}
