/*
 * Builds device and install identifiers from several sources. getCustomUDID returns a UUID kept in
 * a private file: it looks in this app's own files, then at the same relative path under other
 * installed apps' data directories, and only then creates a new random one and saves it.
 * getGeneratedUDID hashes the Android ID, IMEI and system serial number with SHA-1 and caches the
 * hex result in static fields for the life of the process. The hardware lookups catch their own
 * exceptions and fall back to an empty string or a fixed MAC rather than throwing.
 */
package com.elravo.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elravo.gistat2.log.CustomLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.UUID;

public class UDIDHelper
{
    /**
     * One name serves the local read, the search under other apps' data directories and the save,
     * which is what makes those paths line up.
     */
    private final static String STORE_FOR_UDID = "store_for_udid";
    private static final String DEFAULT_MAC = "00:00:00:00:00:02";
    private static String UDID = null;
    private static String SERIALNO = null;
    private static String IMEI = null;
    /**
     * Once non-null this is never recomputed, even when it holds "" because hashing failed.
     */
    private static String CURRENT_HASH;
    public final static String TAG = UDIDHelper.class.getSimpleName();

    /*
     * UDID блок
     */

    /**
     * Попытаться найти UDID.
     *
     * @param context
     * @param file
     * @return
     */
    private static String findUDIDInOtherApps(Context context, String file)
    {
        // Starts as this app's own file; the finally block reads whichever file this points to
        // last.
        File fl = context.getFileStreamPath(file);

        try
        {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = null;
            try
            {
                appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            // Example: with a dataDir of D and a file at D/files/store_for_udid, the relative part
            // becomes /files/store_for_udid, which is then tried under each other app's dataDir.
            String appRelativePath = fl.getCanonicalPath();
            if (appInfo != null && appRelativePath.startsWith(appInfo.dataDir))
            {
                appRelativePath = appRelativePath.substring(appInfo.dataDir.length());
                // now check in all other applications
                File appFile;
                // The first installed app whose directory holds the file wins, in the order the
                // package manager lists them.
                for (ApplicationInfo info : pm.getInstalledApplications(0))
                {
                    appFile = new File(info.dataDir, appRelativePath);
                    if (appFile.exists())
                    {
                        fl = appFile;
                        break;
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // A return inside finally takes precedence over the catch's return null, so even after
            // an IOException the current file is read if it exists.
            if (fl.exists())
            {
                return IOHelper.loadString(fl);
            }
        }
        return null;
    }

    private static String getAndroidID(Context context)
    {
        String androidID;

        try
        {
            androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidID == null)
                androidID = "";
        }
        catch (Exception e)
        {
            androidID = "";
        }

        return androidID;
    }

    /**
     * Получить UDID пользователя приложения, используя незащищожденный метод.
     *
     * @param context
     * @return
     */
    public static String getCustomUDID(Context context)
    {
        String udid;
        udid = loadUDIDLocally(context, STORE_FOR_UDID);
        CustomLog.i(TAG, "local udid is " + udid);
        if (udid == null)
        {
            udid = findUDIDInOtherApps(context, STORE_FOR_UDID);
            CustomLog.i(TAG, "udid from other apps is " + udid);
            if (udid == null)
            {
                udid = UUID.randomUUID().toString();
                CustomLog.i(TAG, "new random udid is " + udid);
            }
            // The save happens only when nothing was found locally, so the next call takes the
            // local path; a UDID found in another app is copied into this app's file.
            IOHelper.saveString(context, STORE_FOR_UDID, udid);
        }
        return udid;
    }

    private static String loadUDIDLocally(Context context, String file)
    {
        File fl = context.getFileStreamPath(file);
        if (fl.exists())
        {
            return IOHelper.loadString(fl);
        }
        else
        {
            return null;
        }
    }

    public static String getGeneratedUDID(Context context)
    {
        // The three parts are fetched once and kept, so later changes to them do not alter the
        // cached hash.
        if (CURRENT_HASH == null)
        {
            if (UDID == null)
                UDID = getAndroidID(context);
            if (IMEI == null)
                IMEI = getImei(context);
            if (SERIALNO == null)
                SERIALNO = getSerialNo();

            // Parts are joined without separators, and unavailable ones add an empty string.
            CURRENT_HASH = getSHA1String(UDID + IMEI + SERIALNO);
        }
        return CURRENT_HASH;
    }

    private static String getHEXString(byte[] hash)
    {
        StringBuilder hex = new StringBuilder();

        // Each byte becomes two lowercase hex digits, so a SHA-1 digest of 20 bytes gives 40
        // characters.
        for (int i = 0; i < hash.length; i++)
        {
            // The mask keeps four bits after the shift sign-extends; for byte 0xAB this gives 10,
            // written as 'a'.
            int txt = (hash[i] >>> 4) & 0x0f;
            for (int j = 0; j < 2; j++)
            {
                if (txt >= 0 && txt <= 9)
                    hex.append((char) (txt + '0'));
                else
                    hex.append((char) (txt - 10 + 'a'));
                // The second pass uses the low nibble, 11 for 0xAB, giving 'b' and so "ab".
                txt = hash[i] & 0x0F;
            }
        }
        return hex.toString();
    }

    public static String getHashCustomUDID_Mac(Context context)
    {
        // The result is the two hashes joined by an underscore, MAC hash first.
        return String.format("%s_%s", CommonHelper.getSha1(getMac(context)), CommonHelper.getSha1(getCustomUDID(context)));
    }

    /*
     * Hash private block
     */
    private static String getImei(Context context)
    {
        String imei = "";
        try
        {
            TelephonyManager telephonyManger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManger.getDeviceId() != null)
                imei = telephonyManger.getDeviceId();
        }
        catch (Exception ignored)
        {
        }
        return imei;
    }

    public static String getMac(Context context)
    {
        // This fallback is returned when Wi-Fi info is unavailable, reports no address, or any
        // step throws.
        String mac = DEFAULT_MAC;
        try
        {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            if (wifiInf.getMacAddress() != null)
                mac = wifiInf.getMacAddress();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return mac;
    }

    private static String getSHA1String(String s)
    {
        String res = "";
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 encodes each char as one byte, so s.length() matches the array length
            // passed to update.
            byte[] bytes = s.getBytes("iso-8859-1");
            digest.update(bytes, 0, s.length());
            res = getHEXString(digest.digest());
        }
        catch (Exception ignored)
        {
        }
        return res;
    }

    private static String getSerialNo()
    {
        StringBuilder serial = new StringBuilder();
        java.lang.Process proc = null;
        try
        {
            // Output lines of getprop are appended without newlines; any failure leaves an empty
            // or partial string.
            proc = Runtime.getRuntime().exec("/system/bin/getprop ro.serialno");
            DataInputStream in = new DataInputStream(proc.getInputStream());
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
            {
                String txt;
                while ((txt = reader.readLine()) != null || reader.read() != -1)
                {
                    serial.append(txt);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // The process is destroyed whether or not reading succeeded.
            if (proc != null)
                proc.destroy();
        }
        return serial.toString();
    }

    public static String getSystemUDID(Context context)
    {
        // Reads the Settings.System table with the ANDROID_ID key name; getString returns null
        // when the key is absent there.
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
