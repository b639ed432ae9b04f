package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The interface FzService offers to the views bound to it. Written in the shape of an AIDL stub;
 * only binding inside the app's own process is served.
 */
public interface FzServiceInterface extends IInterface {

    boolean isLoggedIn() throws RemoteException;

    String getHost() throws RemoteException;

    /**
     * Cookies of the service's store as "name=value" strings.
     */
    List<String> getCookies() throws RemoteException;

    void onPause() throws RemoteException;

    void onResume() throws RemoteException;

    boolean isPaused() throws RemoteException;

    void addListener(FzServiceListener listener) throws RemoteException;

    abstract class Stub extends Binder implements FzServiceInterface {
        private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service's own interface for a binder of this process, else null.
         */
        public static FzServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof FzServiceInterface) ? (FzServiceInterface) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
