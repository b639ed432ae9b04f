/*
 * Turns an incoming push intent into a system notification that, when tapped, starts FzService
 * with a LAUNCH action carrying any _PK, url and package_name extras. onMessageHandler filters
 * messages by sender and takes the title, text, large image, sound and small icon from extras,
 * manifest meta-data or app defaults. It then builds the notification with the API that matches
 * the running SDK level. checkForSmallImage and handleSoundUri resolve assets: and res: URIs and
 * return null on any failure, so the caller falls back to defaults. The class has only static
 * members and cannot be instantiated.
 */
package com.elravo.fzmobile.gcm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.elravo.fzmobile.service.FzService;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushMessager {

	private static final Logger logger = Logger.getLogger("GCMIntentService");

	@SuppressLint("NewApi")
	public static void onMessageHandler(Context context, Intent message) {
		
		if (message.hasExtra("fzmessage")) {
			System.out.println(message.getStringExtra("fzmessage"));
		}
		// A message is shown only if it has text in fzmessage or alert and a sender extra equal to
		// the literal checked here; fzmessage wins when both are present.
		if ((message.hasExtra("fzmessage")||message.hasExtra("alert")) && message.hasExtra("sender")
				&& "funzay".equals(message.getStringExtra("sender"))) {
			// The title defaults to the app label and is replaced by a title extra when one is
			// present.
			String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
			String fzMessage = "";
			if (message.hasExtra("fzmessage")) {
				fzMessage = message.getStringExtra("fzmessage");
			} else if (message.hasExtra("alert")) {
				fzMessage = message.getStringExtra("alert");
			}
			logger.log(Level.INFO, "Got GCM message " + fzMessage); 
			Intent intent = new Intent("com.elravo.fzmobile.c2dm.intent.LAUNCH")
					.setClass(context.getApplicationContext(),
							FzService.class);
			if (message.hasExtra("_PK")) {
				intent.putExtra("_PK", message.getStringExtra("_PK"));
			}
			if (message.hasExtra("url")) {
				intent.putExtra("url", message.getStringExtra("url"));
			}
			if (message.hasExtra("package_name")) {
				intent.putExtra("package_name", message.getStringExtra("package_name"));
			}
			if (message.hasExtra("title")) {
				title = message.getStringExtra("title");
			}
			
			// A request code taken from the current time gives each message its own PendingIntent,
			// so one notification's extras are not reused for another.
			PendingIntent contentIntent = PendingIntent.getService(context,
					(int) (System.currentTimeMillis() % Integer.MAX_VALUE),
					intent, 0);
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Bitmap bitmap = null;
			// The large image comes from img_uri when that resolves, and otherwise from the app
			// icon decoded as a bitmap.
			if (message.hasExtra("img_uri")) {
				bitmap = checkForSmallImage(context,
						message.getStringExtra("img_uri"));
			}

			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						context.getApplicationInfo().icon);
			}

			Uri sound = null;
			if (message.hasExtra("sound_uri")) {
				sound = handleSoundUri(context, message.getStringExtra("sound_uri"));
			}
			int notificationIcon = 0;
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (ai.metaData != null) {
					// getInt gives 0 when the meta-data key is missing, and lookup failures also
					// leave 0, which selects the app icon below.
					notificationIcon = ai.metaData.getInt("com.elravo.fzmobile.NotificationIcon");
				}
			} catch (Exception e) {				
			}
			if (notificationIcon == 0) { 
				notificationIcon =  context
						.getApplicationInfo().icon;
			}
			// Devices before Honeycomb use the Notification constructor and setLatestEventInfo;
			// newer ones use Notification.Builder.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Notification notification = new Notification(notificationIcon,
						fzMessage, System.currentTimeMillis() + 1000);
				try {
					// throws when the vibrate permission is unknown
					context.getPackageManager()
							.getPermissionInfo(
									Manifest.permission.VIBRATE,
									PackageManager.GET_PERMISSIONS);
					notification.defaults = Notification.DEFAULT_VIBRATE
							| Notification.DEFAULT_LIGHTS;
				} catch (Exception e) {
					notification.defaults = Notification.DEFAULT_LIGHTS;
				}
				notification.setLatestEventInfo(context, title, fzMessage,
						contentIntent);
				notification.flags |= Notification.FLAG_AUTO_CANCEL
						| Notification.FLAG_SHOW_LIGHTS;
				// If no sound resolved, the system default notification sound is used.
				notification.sound = sound != null ? sound
						: Settings.System.DEFAULT_NOTIFICATION_URI;
				// The id is the hash of the text plus the title, so a message with the same text
				// and title replaces the earlier notification, while others stack.
				nm.notify((fzMessage + title).hashCode(), notification);
			} else {
				Notification.Builder notificationBuilder = new Notification.Builder(
						context)
						.setSmallIcon(notificationIcon).setContentText(fzMessage);
				if (bitmap != null) {
					notificationBuilder.setLargeIcon(bitmap);
				}
				notificationBuilder.setContentTitle(title);
				try {
					// throws when the vibrate permission is unknown
					context.getPackageManager()
							.getPermissionInfo(
									Manifest.permission.VIBRATE,
									PackageManager.GET_PERMISSIONS);
					notificationBuilder
							.setDefaults(Notification.DEFAULT_VIBRATE
									| Notification.DEFAULT_LIGHTS);
				} catch (Exception e) {
					notificationBuilder
							.setDefaults(Notification.DEFAULT_LIGHTS);
				}
				notificationBuilder
						.setSound(sound != null ? sound
								: Settings.System.DEFAULT_NOTIFICATION_URI);
				notificationBuilder.setContentIntent(contentIntent);
				notificationBuilder.setAutoCancel(true);
				// Builder.build() exists only from Jelly Bean on, so older builders use
				// getNotification().
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					nm.notify((fzMessage + title).hashCode(),
							notificationBuilder.getNotification());
				} else {
					nm.notify((fzMessage + title).hashCode(),
							notificationBuilder.build());
				}
			}
		}
	}

	private static Bitmap checkForSmallImage(Context context, String value) {

		Bitmap image = null;
		Uri uri = Uri.parse(value);
		if ("assets".equalsIgnoreCase(uri.getScheme())) {
			AssetManager am = context.getAssets();
			try (InputStream is = am.open(uri.getPath().replaceFirst("^/", ""))) {
				image = BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Can't load image from assets for push", e);
			}
		} else if ("res".equalsIgnoreCase(uri.getScheme())) {
			try {
				List<String> segments = uri.getPathSegments();

				String resource = segments.get(1);
				String type = segments.get(0);

				image = BitmapFactory.decodeResource(context
						.getResources(), context.getResources().getIdentifier(
						resource, type, context.getApplicationContext()
								.getPackageName()));
			} catch (Exception e) {
				logger.log(Level.WARNING, "Can't load image from resources for push", e);
			}
		}
		// Any other scheme, or any failure, returns null.
		return image;
	}

	private static Uri handleSoundUri(Context context, String soundId) {

		Uri soundUri = null;
		Uri uri = Uri.parse(soundId);
		if ("res".equalsIgnoreCase(uri.getScheme())) {
			try {
				List<String> segments = uri.getPathSegments();

				String sound = segments.get(1);
				String type = segments.get(0);
				// throws when the resource does not exist
				context.getResources().getResourceName(
						context.getResources().getIdentifier(sound, type,
								context.getApplicationContext().getPackageName()));

				soundUri = Uri.parse("android.resource://"
						+ context.getApplicationContext().getPackageName()
						+ "/" + type + "/" + sound);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Can't load sound from resources for push", e);
			}
		}
		// Only res: URIs are supported; any other scheme gives null, which the caller replaces
		// with the default sound.
		return soundUri;
	}
	
	/**
	 * The throwing private constructor keeps this a static-only utility.
	 */
	private PushMessager() {
		throw new UnsupportedOperationException();
	}
}
