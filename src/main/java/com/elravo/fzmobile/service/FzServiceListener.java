package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What FzService tells its listeners. Written in the shape of an AIDL stub; only listeners of the
 * app's own process are served.
 */
public interface FzServiceListener extends IInterface {

    void onError(int errorCode) throws RemoteException;

    void onInit() throws RemoteException;

    void onPushTokenUpdated() throws RemoteException;

    abstract class Stub extends Binder implements FzServiceListener {
        private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static FzServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof FzServiceListener) ? (FzServiceListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
