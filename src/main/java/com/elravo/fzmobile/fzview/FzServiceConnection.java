/*
 * Tracks the binding to the remote service. On connect it stores the service interface, then syncs
 * cookies, registers the listener and sends the push token; on disconnect it clears the reference,
 * and fzService stays null until the next connect.
 */
package com.elravo.fzmobile.fzview;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elravo.fzmobile.service.FzServiceInterface;

class FzServiceConnection implements ServiceConnection {

    final FzView view;

    FzServiceConnection(FzView view) {
        this.view = view;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        view.fzService = FzServiceInterface.Stub.asInterface(service);
        view.syncCookies();

        view.registerListener();

        view.sendPushToken();
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
        view.fzService = null;
    }
}
