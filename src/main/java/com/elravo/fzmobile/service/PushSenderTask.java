package com.elravo.fzmobile.service;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpResult;
import com.elravo.fzmobile.http.NameValuePair;
import com.elravo.fzmobile.http.ResultCode;
import com.elravo.fzmobile.util.PrefsStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the stored push confirmations (the "_PK" of each tapped push) to the push callback and
 * forgets the ones the callback accepted.
 */
class PushSenderTask implements Runnable {

	private static final String SEPARATOR = ", ";

	private final Logger logger = Logger.getLogger("PushSenderTask");
	private final FzService service;

	PushSenderTask(FzService service) {
		this.service = service;
	}

	@Override
	public void run() {
		// One sender at a time, so a confirmation is not sent twice by two taps.
		synchronized (PushSenderTask.class) {
			String pushIds = PrefsStorage.loadSecureString(service, FzService.PUSHES_CONFIRM_KEY, "");
			if (pushIds.equals("")) {
				return;
			}
			List params = new ArrayList();
			for (String pushId : pushIds.split(SEPARATOR)) {
				params.add(new NameValuePair("_PK", pushId));
			}
			try {
				HttpResult result = HttpManager.getInstance().getWithParams(
						Constants.GCM_CLICK_CALLBACK_URI.toString(), params);
				if (result.resultCode != ResultCode.OK) {
					logger.log(Level.WARNING, "Push confirmations not accepted: " + result.statusCode);
					return;
				}
			} catch (IOException e) {
				logger.log(Level.INFO, "Push confirmations not sent", e);
				return;
			}
			// Taps stored meanwhile were appended after the ones just sent.
			String stored = PrefsStorage.loadSecureString(service, FzService.PUSHES_CONFIRM_KEY, "");
			if (stored.startsWith(pushIds + SEPARATOR)) {
				PrefsStorage.saveString(service, FzService.PUSHES_CONFIRM_KEY,
						stored.substring(pushIds.length() + SEPARATOR.length()));
			} else {
				PrefsStorage.removeString(service, FzService.PUSHES_CONFIRM_KEY);
			}
		}
	}
}
