/*
 * Finds a device-wide fzUDID by first reading it from this app's preferences and, if it is absent
 * there, asking each installed service that answers the GETFZUDID action in turn, then keeping the
 * value most services reported. loadUdidForKey starts the search. Each bound service answers in
 * onServiceConnected, which unbinds it and calls bindNextService, so services are queried one at a
 * time until the pending list runs out. The result lives in the static cachedUdid and is written
 * back under prefKey(host). The static initialized flag, written under LOCK, turns true when a
 * value is found locally or the walk ends, and getUDID, saveUdid and awaitInitialized all depend
 * on it.
 */
package com.elravo.fzmobile.fzudid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.elravo.fzmobile.exception.SdkAuthException;

import java.net.URI;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

final public class FzUdidManager implements ServiceConnection {

    /**
     * Preferences Storage Name
     */
    public static final String PREFS_NAME = "funzay_prefs";

    public static final String KEY_PREFIX = "fzudid";

    private final Logger logger = Logger.getLogger("FzUDID Manager");

    private final Context context;

    private final Random random;

    /**
     * Counts how many services reported each fzUDID: String keys, Integer values.
     */
    private Map udidCounts;

    /**
     * ResolveInfo entries still to be bound, consumed from index 0 by bindNextService.
     */
    private List pendingServices;

    /**
     * Set when a queried service belongs to this app's own package; if none does by the end of the
     * walk, failNotRegistered throws.
     */
    private boolean ownServiceFound;

    /**
     * Sent to each service as the host extra so the remote side reads the same preference key; the
     * result is also stored under this key.
     */
    private String host;

    /**
     * Monitor for initialized: writers set it and call notifyAll under this lock, and
     * awaitInitialized waits on it.
     */
    private static final Object LOCK = new Object();

    public static boolean enabled = true;

    /**
     * Shared by all managers and static accessors; null until a value is found locally, voted or
     * saved.
     */
    private static String cachedUdid = null;

    private static boolean initialized = false;


    private FzUdidManager(final Context context, final String host) {

        this.context = context;

        this.random = new Random();
        this.udidCounts = new HashMap();
        this.host = host;
        synchronized (LOCK) {
            // A new load marks the state uninitialized, so getUDID and saveUdid throw until this
            // search completes.
            initialized = false;
        }
    }

    /**
     * Reads the fzUDID from a bound service, counts it and moves on to the next service.
     */
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder raw) {
        final Parcel outgoing = Parcel.obtain();
        final Parcel incoming = Parcel.obtain();
        try {
            // The service must echo this random value first; a reply whose first int differs is
            // ignored.
            final int check = random.nextInt();
            outgoing.writeInt(check);

            // Transaction code 1; the reply is read as the echoed int followed by a nullable
            // string.
            raw.transact(1, outgoing, incoming, 0);

            if (check == incoming.readInt()) {
                final String fzUdid = incoming.readString();
                if (fzUdid != null) {
                    logger.log(Level.FINE, "Received fzudid: " + fzUdid);
                    // For example, three services replying "a", "a" and "b" leave {a=2, b=1}.
                    if (udidCounts.containsKey(fzUdid))
                        udidCounts.put(fzUdid, (Integer) udidCounts.get(fzUdid) + 1);
                    else
                        udidCounts.put(fzUdid, 1);
                }
            }
        } catch (final RemoteException ex) {

            logger.log(Level.FINE, "Error occured on getting fzudid from service", ex);
        } finally {
            // Both parcels are recycled whether or not the transaction failed.
            outgoing.recycle();
            incoming.recycle();
        }
        // The service is unbound and the walk goes on even when its reply was rejected or the call
        // threw.
        context.unbindService(this);
        bindNextService();
    }


    @Override
    public void onServiceDisconnected(final ComponentName className) {
    }

    /**
     * Writes the static cachedUdid, not a parameter, under prefKey(host); commit writes
     * synchronously.
     */
    private static void storeUdid(final Context context, final String host) {

        final Logger logger = Logger.getLogger("FzUDID Manager");

        logger.log(Level.INFO, "Loading fzudid saving to store");
        final SharedPreferences prefs = context.getSharedPreferences(FzUdidManager.PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();

        edit.putString(prefKey(host), cachedUdid);
        edit.commit();

    }

    /**
     * For example, host "42" gives "fzudid:42"; FzUDID_service builds the same key from the host
     * extra.
     */
    public static String prefKey(final String host) {

        return KEY_PREFIX + ":" + host;
    }

    /**
     * Binds the head of pendingServices and returns. The next step comes from onServiceConnected,
     * or at once by recursion when binding fails. An empty list finishes the search.
     */
    private void bindNextService() {

        if (!pendingServices.isEmpty()) {
            logger.log(Level.FINE, "Trying service " + (((ResolveInfo) pendingServices.get(0)).loadLabel(context.getPackageManager())));
            final ServiceInfo serviceInfo = ((ResolveInfo) pendingServices.get(0)).serviceInfo;
            pendingServices.remove(0);

            if (context.getPackageName().equals(serviceInfo.packageName)) {
                ownServiceFound = true;
            }

            final Intent intent = new Intent();
            final ComponentName cn = new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name);
            intent.setComponent(cn);
            // The action is set alongside the explicit component because the service's onBind
            // returns the fzUDID binder only for this action.
            intent.setAction(FzUDID_service.ACTION_GET_FZUDID);

            intent.putExtra(FzUDID_service.HOST_EXTRA_KEY, this.host);

            try {
                // A service that cannot be bound sends no callback: the walk goes on without it.
                if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                    bindNextService();
                }
            } catch (final Exception e) {
                bindNextService();
            }
        } else {
            // This throws IllegalStateException, so voting, storing and marking initialized are
            // skipped when this app's own service was not among the matches.
            if (!this.ownServiceFound) {
                failNotRegistered();
            }
            pickMostVoted();
            if (cachedUdid == null) {
                logger.log(Level.FINE, "FzUDID not found locally");
            } else {
                // Only a voted value is persisted, under this manager's host key.
                storeUdid(this.context, this.host);
            }
            synchronized (LOCK) {
                // initialized is set even when no fzUDID was found, so getUDID can then return
                // null.
                initialized = true;
                LOCK.notifyAll();
            }
        }
    }

    /**
     * cachedUdid is left unchanged when no service reported a value.
     */
    private void pickMostVoted() {
        if (!this.udidCounts.isEmpty()) {
            // CountComparator orders keys by descending count, so firstKey is the most-reported
            // fzUDID; ids with equal counts compare as equal and only one of them remains in the
            // TreeMap.
            final TreeMap sortedData = new TreeMap(new CountComparator());

            sortedData.putAll(udidCounts);
            cachedUdid = (String) sortedData.firstKey();
        }
    }

    /**
     * Getting UDID from Funzay
     *
     * @throws SdkAuthException fzdUDID no ready
     */
    public static String getUDID() throws SdkAuthException {
        if (!isInitialized())
            throw new SdkAuthException("FzUDID didn't initialized");
        // Can be null after a completed search that found nothing.
        return cachedUdid;
    }

    /**
     *
     * @param context application or main activity context
     * @param udid fzUDID to store
     * @param uri Url of game
     */
    public static void saveUdid(final Context context, final String udid, final URI uri) throws SdkAuthException {
        if (!isInitialized())
            throw new SdkAuthException("You can store new fzUDID only after trying to find it in local storage");
        cachedUdid = udid;
        // Stored under uriKey(uri), the same key that loadUdid(uri) reads.
        storeUdid(context, uriKey(uri));
    }

    /**
     * @return true if initialized FzUdidManager, otherwise false
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Load UDID from Funzay
     *
     * @param context application or main activity context
     * @param uri Url of game
     */
    public static void loadUdid(final Context context, final URI uri) {
        // The host key is derived from the URI's hash; see uriKey.
        loadUdidForKey(context, uriKey(uri));
    }

    /**
     * Load UDID from Funzay
     *
     * @param context application or main activity context
     * @param host    Key of {@link #loadUdid}
     */
    public static void loadUdidForKey(final Context context, final String host) {
        final FzUdidManager manager = new FzUdidManager(context, host);
        final SharedPreferences prefs = context.getSharedPreferences(FzUdidManager.PREFS_NAME, Context.MODE_PRIVATE);
        // A locally stored value takes precedence; services are queried only when this key is
        // absent.
        cachedUdid = prefs.getString(FzUdidManager.prefKey(host), null);
        if (cachedUdid == null) {
            manager.pendingServices = context.getPackageManager().queryIntentServices(new
                    Intent(FzUDID_service.ACTION_GET_FZUDID), 0);
            manager.logger.log(Level.FINE, manager.pendingServices.size() + " services matches FzUDID");
            if (manager.pendingServices != null) {
                manager.ownServiceFound = false;
                // With an empty list the walk goes straight to the finishing branch, which throws
                // because no own service was seen.
                manager.bindNextService();
            } else {
                failNotRegistered();
            }
        } else {
            manager.logger.log(Level.FINE, "FzUDID found in local storage: " + cachedUdid);
            synchronized (LOCK) {
                initialized = true;
                LOCK.notifyAll();
            }
        }
    }

    /**
     * a method that gives an exception, if you didn't add a service to the manifest
     */
    public static void failNotRegistered() {
        throw new IllegalStateException("Service com.elravo.fzmobile.fzudid.FzUDID_service not registered in manifest");
    }

    /**
     * Awaiting initialized of FzUdidManager; an interrupt ends the wait early and stays set
     */
    public static void awaitInitialized() {
        // The state is checked again inside the lock, so a notifyAll issued between the outer
        // check and wait is not missed; the loop also covers spurious wakeups.
        while (!isInitialized()) {
            synchronized (LOCK) {
                if (!isInitialized()) {
                    try {
                        LOCK.wait();
                    } catch (final InterruptedException e) {
                        // The caller cancels the wait; the interrupt stays set for it.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Orders fzUDIDs by descending number of services that reported them.
     */
    private class CountComparator implements Comparator {

        @Override
        public int compare(final Object o1, final Object o2) {
            // A larger count for o1 returns -1 and puts it first; with counts a=2 and b=1,
            // compare(a, b) is -1.
            return ((Integer) udidCounts.get(o1)) < ((Integer) udidCounts.get(o2)) ? 1 :
                    ((Integer) udidCounts.get(o1)) == ((Integer) udidCounts.get(o2)) ? 0 : -1;
        }
    }

    public static String uriKey(final URI uri) {
        // The key is the decimal String of the URI text's hashCode, which can be negative and then
        // starts with a minus sign.
        return Integer.toString(uri.toString().hashCode());
    }

}
