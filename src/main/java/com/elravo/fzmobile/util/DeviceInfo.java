/*
 * Static helpers that read device and user details: locale, model, OS release, UDID, carrier,
 * advertising ID, Android ID and account email. Each call asks the platform again and caches
 * nothing. getUdid blocks until FzUdidManager has initialized. getAdvertisingId does blocking Play
 * Services I/O. Callers that must stay responsive should call both from a worker thread.
 */
package com.elravo.fzmobile.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.elravo.fzmobile.exception.SdkAuthException;
import com.elravo.fzmobile.fzudid.FzUdidManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public final class DeviceInfo {
	
    public static String getLanguage2() {

        return Locale.getDefault().getLanguage();
    }
    
    public static String getLocale() {
    	
    	return Locale.getDefault().toString();
    }
    
    public static String getDeviceModel() {

        // Joins brand and model with a space; brand "Google" and model "Pixel" give "Google
        // Pixel".
        return MessageFormat.format("{0} {1}", Build.BRAND, Build.MODEL);
    }
    
    public static String getOsVersion() {

        return Build.VERSION.RELEASE;
    }
    
    /**
     * Blocks until the UDID manager is initialized (or the thread is interrupted); returns null
     * instead of throwing when no UDID can be obtained.
     */
    public static String getUdid() {

        FzUdidManager.awaitInitialized();
        String deviceid = null;
        
        try {
        	
            // If this throws SdkAuthException, the exception is dropped and deviceid stays null.
            deviceid = FzUdidManager.getUDID();
        } catch (SdkAuthException e) {
        }
        
        return deviceid;
    }
    
    public static String getCarrierName(Context context) {

        // Requires a Context that can supply the telephony service.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }
    
	public static String getAdvertisingId(Context context) {
		Logger logger = Logger.getLogger("AdvertisingClient");
		try {
			// The ID is requested only when Play Services reports SUCCESS. Any failure, including
			// being called on the main thread, which AdvertisingIdClient rejects, is caught below,
			// and the method returns null.
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
				AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				if (advertisingInfo != null)
					return advertisingInfo.getId();
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Can't get advertising info");
		}
		return null;
	}
	
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAccountEmail(Context context) {
		AccountManager am = AccountManager.get(context);
		Pattern emailAddr = Patterns.EMAIL_ADDRESS;
		// Google accounts are checked first, then every account the AccountManager exposes. The
		// first name that matches the e-mail pattern wins, and null is returned when none matches.
		for (Account account: am.getAccountsByType("com.google")) {
	        if (emailAddr.matcher(account.name).matches()) {
	            return account.name;
	        }
	    }
		for (Account account: am.getAccounts()) {
	        if (emailAddr.matcher(account.name).matches()) {
	            return account.name;
	        }
	    }
		return null;
	}

	public static void sleepMillis(long interval) {
		try {
			// An interrupt ends the sleep early and is swallowed, so the caller cannot tell a full
			// sleep from a shortened one.
			Thread.sleep(interval);
		} catch(InterruptedException e) {
			
		}
	}
}
