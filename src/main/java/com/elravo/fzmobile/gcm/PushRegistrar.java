/*
 * Picks Amazon Device Messaging (ADM) or GCM as the push backend and sends every registration call
 * to the one chosen. checkManifest must run first: it checks this package's ADM permission and
 * broadcast receivers, then stores the result in the shared static pushState. If no problem was
 * found it selects ADM; otherwise it selects GCM when GCMRegistrar.checkManifest does not throw,
 * and none when it does. Every other public method branches on pushState, so before selection, or
 * with none, they do nothing or return false or an empty string.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.elravo.fzmobile.util.PrefsStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushRegistrar {
	private static final String TAG = "PushRegistrar";

    private static final int STATE_NONE = 0;
    private static final int STATE_ADM = 1;
    private static final int STATE_GCM = 2;

    /**
     * Written only by checkManifest and read by every other method; it stays STATE_NONE until
     * checkManifest has run.
     */
    private static int pushState = STATE_NONE;

    /**
     * In ADM mode the ADM constructor is the probe: an Error, such as a missing class, or any
     * Exception becomes UnsupportedOperationException. In STATE_NONE this returns without checking
     * anything.
     */
    public static void checkDevice(Context context) {
        if (pushState == STATE_GCM) {
            GCMRegistrar.checkDevice(context);
        } else if (pushState == STATE_ADM) {
            try {
                new ADM(context);
            } catch (final Error e) {
                throw new UnsupportedOperationException(
                        "Device does not have package com.amazon.device.messaging.ADM");
            } catch (final Exception e) {
                throw new UnsupportedOperationException(
                        "Device does not have package com.amazon.device.messaging.ADM");
            }
        }
    }

    /**
     * Problems are collected instead of thrown, so one pass can report every gap and still fall
     * back to GCM.
     */
    public static void checkManifest(Context context) {
        final List<String> problems = new ArrayList<String>();
        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        // The permission name is built from the package, so package com.example.app needs
        // com.example.app.permission.RECEIVE_ADM_MESSAGE.
        final String ADM_PERMISSION_RECEIVE = packageName + ".permission.RECEIVE_ADM_MESSAGE";
        try {
            packageManager.getPermissionInfo(ADM_PERMISSION_RECEIVE, PackageManager.GET_PERMISSIONS);
        } catch (final NameNotFoundException e) {
            problems.add("IllegalStateException(Application does not define permission " + ADM_PERMISSION_RECEIVE);
        }
        ActivityInfo[] receivers;
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
            receivers = packageInfo.receivers;
        } catch (final NameNotFoundException e) {
            problems.add("IllegalStateException(Could not get receivers for package " + packageName + ")");
            receivers = null;
        }
        // Receivers are null after a failed lookup, which records a second problem and skips the
        // per-action checks.
        if ((receivers == null) || (receivers.length == 0)) {
            problems.add("IllegalStateException(No receiver for package " + packageName + ")");
        } else {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "number of receivers for " + packageName + ": "
                        + receivers.length);
            }
            // Holds the class names of receivers guarded by the ADM SEND permission; checkReceiver
            // tests each resolved receiver against this set.
            final Set<String> allowedReceivers = new HashSet<String>();
            for (final ActivityInfo receiver : receivers) {
                if ("com.amazon.device.messaging.permission.SEND".equals(receiver.permission)) {
                    allowedReceivers.add(receiver.name);
                }
            }
            if (allowedReceivers.isEmpty()) {
                problems.add("IllegalStateException(No receiver allowed to receive com.amazon.device.messaging.permission.SEND)");
            }
            checkReceiver(context, allowedReceivers, "com.amazon.device.messaging.intent.REGISTRATION", problems);
            checkReceiver(context, allowedReceivers, "com.amazon.device.messaging.intent.RECEIVE", problems);
        }

        // Any single problem rules out ADM, even if it concerns only one action.
        if (problems.isEmpty()) {
            pushState = STATE_ADM;
        } else {
            // ADM manifest setup is incomplete, fall back to GCM
            try {
                GCMRegistrar.checkManifest(context);
                pushState = STATE_GCM;
            } catch (final Exception e) {
                e.printStackTrace();
                pushState = STATE_NONE;
            }
        }
        // Problems are logged only when GCM was not selected, which means neither backend could be
        // used.
        if (!problems.isEmpty() && pushState != STATE_GCM) {
            for (int i = 0; i < problems.size(); i++) {
                Log.e(TAG, problems.get(i));
            }
        }
    }
    /**
     * Resolves the receivers in this package for the action and adds one problem if there are
     * none. It also adds one problem for each receiver that is not in the allowed set. For
     * example, if two receivers match and only one is guarded, one problem is added.
     */
    private static void checkReceiver(Context context, Set<String> allowedReceivers, String action, List<String> problems) {
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        final Intent intent = new Intent(action);
        intent.setPackage(packageName);
        final List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);

        if (receivers.isEmpty()) {
            problems.add("IllegalStateException(No receivers for action " + action);
        }
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Found " + receivers.size() + " receivers for action " + action);
        }
        // make sure receivers match
        for (final ResolveInfo receiver : receivers) {
            final String name = receiver.activityInfo.name;
            if (!allowedReceivers.contains(name)) {
                problems.add("IllegalStateException(Receiver "
                        + name + " is not set with permission " + "com.amazon.device.messaging.permission.SEND");
            }
        }
    }

    public static boolean isRegistered(Context context)
    {
        if (pushState == STATE_ADM)
        {
            try {
                ADM adm = new ADM(context);
                // A null or empty ADM registration ID counts as not registered. Any throw from ADM
                // also yields false.
                return !(adm.getRegistrationId() == null || adm.getRegistrationId().equals(""));
            } catch (Exception | Error e) {
                return false;
            }
        }
        else if (pushState == STATE_GCM)
        {
            return GCMRegistrar.isRegistered(context);
        }
        return false;
    }

    public static void setRegisteredOnServer(Context context, boolean flag)
    {
        if (pushState == STATE_ADM)
        {
            // For ADM, the server flag is kept in PrefsStorage under AmazonRegistrationState as
            // the string "true" or "false".
            PrefsStorage.saveString(context, "AmazonRegistrationState", Boolean.toString(flag));
        }
        else if (pushState == STATE_GCM) {
            GCMRegistrar.setRegisteredOnServer(context, flag);
        }
    }

    public static boolean isRegisteredOnServer(Context context) {
        if (pushState == STATE_ADM)
        {
            // A missing value defaults to "false". parseBoolean returns true only for "true",
            // ignoring case.
            return Boolean.parseBoolean(PrefsStorage.loadSecureString(context, "AmazonRegistrationState", "false"));
        }
        else if (pushState == STATE_GCM) {
            return GCMRegistrar.isRegisteredOnServer(context);
        }
        return false;
    }

    /**
     * senderIds are used only by GCM. For ADM, failures are swallowed and nothing is returned, so
     * the caller cannot tell whether registration started.
     */
    public static void register(Context context, String... senderIds) {
        if (pushState == STATE_ADM)
        {
            try {
                new ADM(context).startRegister();
            } catch (Exception | Error e) {
            }
        }
        else if (pushState == STATE_GCM)
        {
            GCMRegistrar.register(context, senderIds);
        }
    }

    public static void unregister(Context context) {
        if (pushState == STATE_ADM)
        {
            try {
                // As with register, any ADM failure is ignored silently.
                new ADM(context).startUnregister();
            } catch (Exception | Error e) {
            }
        }
        else if (pushState == STATE_GCM)
        {
            GCMRegistrar.unregister(context);
        }
    }

    public static String getRegistrationId(Context context) {
        if (pushState == STATE_ADM)
        {
            // Starts as the empty string so a throwing ADM yields "". If ADM itself returns null,
            // that null is passed through.
            String result = "";
            try {
                result = new ADM(context).getRegistrationId();
            } catch (Error | Exception e) {

            }
            return result;
        }
        else if (pushState == STATE_GCM)
        {
            return GCMRegistrar.getRegistrationId(context);
        }
        return "";
    }

    /**
     * Throws so the class cannot be instantiated; all state and behaviour are static.
     */
    private PushRegistrar() {
        throw new UnsupportedOperationException();
    }
}
