/*
 * Persists strings and serialized objects in the "default" SharedPreferences file, alongside a
 * second store reached through Signer and keyed by the UDID. loadSecureString reads the
 * preferences first. If the key is missing there, it reads the value via Signer.transform and
 * moves it into the preferences. loadSecureStringFallback moves values in the opposite direction.
 * Objects are Java-serialized, encoded as letters 'a' to 'p', and saved under "object_" + name.
 */
package com.elravo.fzmobile.util;

import android.content.Context;

import com.elravo.fzmobile.exception.SdkAuthException;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUdidManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PrefsStorage {

	private static String PREFS_NAME = "default";
	private static String OBJECT_KEY_PREFIX = "object_";

	/**
	 * commit writes to disk synchronously, and the class-level lock serializes this with the other
	 * synchronized writers.
	 */
	public static synchronized void saveString(Context context, String name, String value) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putString(name, value).commit();
	}

    public static synchronized void saveSecureString(Context context, String name, String value) {

        try {

            // When the UDID is not yet available, getUDID throws. The write is then retried on a
            // new thread through BackgroundSaver, which waits for initialization, so this method
            // may return before the value is handed over.
            new Signer().validate(FzUdidManager.getUDID(), name, value, context);

        } catch (SdkAuthException e) {

            new Thread(new BackgroundSaver(name, value, context)).start();
        }
    }

    public static String loadSecureString(Context context, String name, String defValue) {

        // A null default marks the key as absent from the preferences.
        String retValue = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(name, null);

        if (retValue == null) {

            try {
                retValue = new Signer().transform(FzUdidManager.getUDID(), name, null, context);

                if (retValue != null) {

                    // Copies the value into the preferences and then passes null for the same key
                    // to saveSecureString, so later calls are served from the preferences.
                    saveString(context, name, retValue);
                    saveSecureString(context, name, null);
                } else {

                    retValue = defValue;
                }
            } catch (SdkAuthException e) {

                // If the UDID is not ready, the default is returned without waiting for it.
                retValue = defValue;
            }
        }

        return retValue;
    }

    public static String loadSecureStringFallback(Context context, String name, String defValue) {

        // getUdid blocks until the UDID manager is initialized and may return null, which is
        // passed on to transform.
        String retValue = new Signer().transform(DeviceInfo.getUdid(), name, null, context);

        if (retValue == null) {

            retValue = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(name, null);

            if (retValue != null) {

                // The value goes to saveSecureString, and putString with a null value removes the
                // key from the preferences, which completes the move.
                saveSecureString(context, name, retValue);
                saveString(context, name, null);
            } else {

                retValue = defValue;
            }
        }

        return retValue;
    }

	public static synchronized void removeString(Context context, String name) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.edit().remove(name).commit();
	}

	/**
	 * Written with plain saveString; loadObject reads through loadSecureString, which checks the
	 * preferences first and so finds this entry.
	 */
	public static void saveObject(Context context, String name, Serializable object) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			oos.close();
			byte[] bb = bos.toByteArray();
			StringBuffer sb = new StringBuffer();
			// each byte is stored as two letters 'a'..'p', one per nibble
			for(int i=0; i<bb.length; i++) {
				// High then low nibble, each added to 97. Byte 0x3A gives 'd','k'. Negative bytes
				// work because &0xf drops the sign bits, so (byte)0xF0 gives 'p','a'.
				sb.append((char)(97+(bb[i]>>4&0xf)));
				sb.append((char)(97+(bb[i]&0xf)));
			}
			saveString(context, OBJECT_KEY_PREFIX+name, sb.toString());
		} catch (IOException e) {
			Logger logger = Logger.getLogger("IOHelper");
			// Failures are logged and not rethrown, so the caller is not told that nothing was
			// saved.
			logger.log(Level.SEVERE, "Unable to save object", e);
		}
	}

	public static Serializable loadObject(Context context, String name) throws FileNotFoundException, IOException, ClassNotFoundException {
		String str = loadSecureString(context, OBJECT_KEY_PREFIX+name, null);
		// A missing or empty entry is reported as FileNotFoundException.
		if(str == null || str.equals(""))
			throw new FileNotFoundException("Object "+name+" not found");
		try {
			byte[] bb = new byte[str.length()/2];
			for(int i=0; i<str.length(); i+=2) {
				// Reverses the encoding: 'd','k' gives 3<<4 plus 10, which is 58 (0x3A). 'p','a'
				// gives 240, which wraps to -16 (0xF0) as a byte.
				bb[i/2] = (byte)(((char)(str.charAt(i)-97))<<4);
				bb[i/2] += (byte)(str.charAt(i+1)-97);
			}
				
			ByteArrayInputStream bis = new ByteArrayInputStream(bb);
			ObjectInputStream ois = new ObjectInputStream(bis);
			Serializable obj = (Serializable)ois.readObject();
			ois.close();
			return obj;
		} catch (IOException e) {
			Logger logger = Logger.getLogger("IOHelper");
			logger.log(Level.SEVERE, "Unable to load object", e);
			// Logged and then rethrown, so the caller still sees the original failure.
			throw e;
		} catch (ClassNotFoundException e) {
			Logger logger = Logger.getLogger("IOHelper");
			logger.log(Level.SEVERE, "Unable to load object", e);
			throw e;
		}
	}

	public static void removeObject(Context context, String name) {
		// Removes only the preferences key; any copy held through Signer is not touched here.
		removeString(context, OBJECT_KEY_PREFIX+name);
	}
}
