package com.elravo.fzmobile.fzudid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.elravo.fzmobile.util.DeviceInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FzUdid GetterService<br/>
 * You need to add it to the manifest:
 * &#x3C;service android:exported="true" android:name="com.elravo.fzmobile.fzudid.FzUDID_service"&#x3E;
 * 	&#x3C;intent-filter&#x3E;&#x3C;action android:name="com.elravo.fzmobile.GETFZUDID"&#x3E;&#x3C;/action&#x3E;&#x3C;/intent-filter&#x3E;
 * &#x3C;/service&#x3E;
 */
public final class FzUDID_service extends Service {
	public static final String ACTION_GET_FZUDID = "com.elravo.fzmobile.GETFZUDID";

	public static final String HOST_EXTRA_KEY = "fzudid_host";

	@Override
	public IBinder onBind(Intent intent) {
		if (FzUDID_service.ACTION_GET_FZUDID.equals(intent.getAction())) {
			return new FzUdidBinder(this, intent);
		}
		return new Binder();
	}

	private static class FzUdidBinder extends Binder {
		private String storedUdid;

		public FzUdidBinder(final Context context, final Intent intent) {
			final SharedPreferences prefs = context.getSharedPreferences(
					FzUdidManager.PREFS_NAME, Context.MODE_PRIVATE);
			this.storedUdid = prefs.getString(FzUdidManager
					.prefKey(intent.getStringExtra(HOST_EXTRA_KEY)), null);
			Logger.getLogger("FzUDID_manager")
					.log(Level.FINE,
							"Loading fzudid from " + context.getPackageName()
									+ " store " + storedUdid);

		}

		@Override
		public boolean onTransact(final int code, final Parcel data,
				final Parcel reply, final int flags) {
			reply.writeInt(data.readInt());
			reply.writeString(storedUdid);
			return true;
		}
	}

	/**
	 * Function to getting fzUDID from Funzay SDK.<br/>
     * @return String with fzUDID
	 * */
	public static final String getUDIDOnReady() {
		return DeviceInfo.getUdid();
	}

	/**
	 * Function to get fzUDID found by {@link FzUdidManager}.
	 * @throws Exception if FzUdidManager is not initialized yet
	 * */
	public static final String getUDID() throws Exception {
		return FzUdidManager.getUDID();
	}
}
