package com.elravo.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.elravo.gistat2.log.CustomLog;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;

/**
 * Small device and text helpers for the statistics: time, digests, network and device state.
 */
public class CommonHelper
{
    public final static String TAG = CommonHelper.class.getSimpleName();

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"};

    /**
     * Seconds since 1970-01-01 UTC.
     */
    public static long getCurrentUnixTime()
    {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * MD5 of the UTF-8 bytes of s, as 32 lowercase hex digits.
     */
    public static String getMD5(String s)
    {
        return digestHex("MD5", s);
    }

    /**
     * SHA-1 of the UTF-8 bytes of s, as 40 lowercase hex digits.
     */
    public static String getSha1(String s)
    {
        return digestHex("SHA-1", s);
    }

    private static String digestHex(String algorithm, String s)
    {
        try
        {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash)
            {
                hex.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            CustomLog.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    /**
     * The first address of a network interface that is not a loopback one; IPv4 or IPv6 (without
     * its zone) as asked, "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4)
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                {
                    if (address.isLoopbackAddress())
                        continue;
                    boolean isIPv4 = address instanceof Inet4Address;
                    String text = address.getHostAddress();
                    if (useIPv4 && isIPv4)
                        return text;
                    if (!useIPv4 && !isIPv4)
                    {
                        int zone = text.indexOf('%');
                        return zone < 0 ? text : text.substring(0, zone);
                    }
                }
            }
        }
        catch (Exception e)
        {
            CustomLog.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    /**
     * The name of the mobile network operator, "" when unknown.
     */
    public static String getCarrierName(Context context)
    {
        try
        {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = manager.getNetworkOperatorName();
            return name != null ? name : "";
        }
        catch (Exception e)
        {
            CustomLog.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    /**
     * True when the system is built with test keys or an su binary is present.
     */
    public static boolean isRooted()
    {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
            return true;
        for (String path : SU_PATHS)
        {
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean checkInternetConnection(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
