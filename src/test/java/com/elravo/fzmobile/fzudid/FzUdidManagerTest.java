/*
 * Tests how FzUdidManager finds a game's UDID by walking the services that answer
 * ACTION_GET_FZUDID. Each service is bound under Robolectric to an FzUDID_service binder prepared
 * with a chosen stored id. The walk only ends once the main looper is idled, so each test calls
 * loadUdid, idles, and then reads getUDID; reading earlier throws SdkAuthException. The cases are:
 * a found id being taken and stored, no id at all, a majority among services, and services that
 * cannot be bound or answer without the check.
 */
package com.elravo.fzmobile.fzudid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.elravo.fzmobile.exception.SdkAuthException;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FzUdidManagerTest {
    private static final URI GAME = URI.create("http://game.example.com/");

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences store() {
        return app.getSharedPreferences(FzUdidManager.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The preference key under which the manager keeps the id for GAME.
     */
    private String gameKey() {
        return FzUdidManager.prefKey(FzUdidManager.uriKey(GAME));
    }

    /**
     * Registers, for the bind to `component` alone, the binder FzUDID_service gives for the game while
     * its store holds `udid` (as another app's store would); the store is emptied afterwards.
     */
    private void serviceHolding(ComponentName component, String udid) {
        // The binder is made while the store holds udid, then the store is cleared, so the id can
        // only come back through the binder, as if another app's store held it.
        store().edit().putString(gameKey(), udid).commit();
        Intent intent = new Intent(FzUDID_service.ACTION_GET_FZUDID)
                .putExtra(FzUDID_service.HOST_EXTRA_KEY, FzUdidManager.uriKey(GAME));
        IBinder binder = Robolectric.buildService(FzUDID_service.class, intent).create().get().onBind(intent);
        store().edit().clear().commit();
        // Registered for an intent naming the component, so only a bind to that component gets
        // this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(FzUDID_service.ACTION_GET_FZUDID).setComponent(component), component, binder);
    }

    @Test
    public void loadUdidTakesTheIdAServiceHoldsAndSaveUdidReplacesIt() throws Exception {
        serviceHolding(new ComponentName(app, FzUDID_service.class), "udid-1");

        // loadUdid only starts the walk; until the looper is idled, getUDID throws.
        FzUdidManager.loadUdid(app, GAME);
        try {
            FzUdidManager.getUDID();
            fail("getUDID before the walk ended");
        } catch (SdkAuthException expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("udid-1", FzUdidManager.getUDID());
        // The id taken from the service is also written to the local store.
        assertEquals("udid-1", store().getString(gameKey(), null));

        FzUdidManager.saveUdid(app, "udid-2", GAME);
        // After saveUdid, loading again gives udid-2 without idling the looper.
        FzUdidManager.loadUdid(app, GAME);
        assertTrue(FzUdidManager.isInitialized());
        assertEquals("udid-2", FzUdidManager.getUDID());
    }

    @Test
    public void withNoIdStoredGetUdidIsNullAfterTheWalk() throws Exception {
        serviceHolding(new ComponentName(app, FzUDID_service.class), null);

        FzUdidManager.loadUdid(app, GAME);
        shadowOf(Looper.getMainLooper()).idle();

        // With no id anywhere the walk still ends initialized, and nothing is written to the
        // store.
        assertTrue(FzUdidManager.isInitialized());
        assertNull(FzUdidManager.getUDID());
        assertNull(store().getString(gameKey(), null));
    }

    @Test
    public void theIdMostServicesReportWins() throws Exception {
        serviceHolding(new ComponentName(app, FzUDID_service.class), "shared");
        // Three services answer: the app's own and com.other.one report shared, com.other.two
        // reports single, so shared wins two to one.
        for (String pkg : new String[] {"com.other.one", "com.other.two"}) {
            ComponentName other = new ComponentName(pkg, FzUDID_service.class.getName());
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
            shadowOf(app.getPackageManager()).addIntentFilterForService(other,
                    new IntentFilter(FzUDID_service.ACTION_GET_FZUDID));
            serviceHolding(other, pkg.equals("com.other.two") ? "single" : "shared"); // the last one bound is outvoted
        }

        FzUdidManager.loadUdid(app, GAME);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("shared", FzUdidManager.getUDID());
    }

    /**
     * The walk passes over a service that cannot be bound and a reply that does not echo its check; a
     * waiter interrupted meanwhile returns with its interrupt still set.
     */
    @Test
    public void walkPassesUnboundAndUncheckedServicesAndAWaiterCanBeInterrupted() throws Exception {
        serviceHolding(new ComponentName(app, FzUDID_service.class), null);
        ComponentName[] others = {new ComponentName("com.other.one", "S"), new ComponentName("com.other.two", "S")};
        for (ComponentName other : others) {
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
            shadowOf(app.getPackageManager()).addIntentFilterForService(other,
                    new IntentFilter(FzUDID_service.ACTION_GET_FZUDID));
        }
        // The first extra service cannot be bound at all.
        shadowOf(app).declareComponentUnbindable(others[0]);
        // The second replies 0 and a string without echoing the manager's check, so its reply is
        // passed over.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(FzUDID_service.ACTION_GET_FZUDID).setComponent(others[1]), others[1], new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        reply.writeInt(0);
                        reply.writeString("unchecked");
                        return true;
                    }
                });

        FzUdidManager.loadUdid(app, GAME);
        // A one-element array lets the lambda hand its result back to the test thread.
        final boolean[] interrupted = new boolean[1];
        Thread waiter = new Thread(() -> {
            FzUdidManager.awaitInitialized();
            interrupted[0] = Thread.currentThread().isInterrupted();
        });
        waiter.setDaemon(true);
        waiter.start();
        // The walk has not ended, so awaitInitialized can only return through the interrupt, and
        // it must do so within five seconds with the flag still set.
        waiter.interrupt();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertTrue(interrupted[0]);

        // Only after idling does the walk end, with no id from any service.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FzUdidManager.isInitialized());
        assertNull(FzUdidManager.getUDID());
    }
}
