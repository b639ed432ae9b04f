/*
 * Relays remote service callbacks to the FzView. An error becomes an error page, initialisation
 * syncs cookies and posts the setup task, and a refreshed push token is sent again.
 */
package com.elravo.fzmobile.fzview;

import android.os.RemoteException;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.ErrorMessages;
import com.elravo.fzmobile.service.FzServiceListener;

class FzServiceCallback extends FzServiceListener.Stub {

    final FzView view;
    FzServiceCallback(FzView view) {
        this.view = view;
    }

    @Override
    public void onError(int errorCode) throws RemoteException {
        // Errors that arrive with no navigation pending are ignored.
        if (view.pendingLocation != null) {
            //показываем ошибку только если непосредственно перед этим было запущено показ прелоадера
            if (!view.webViewLoading.isShown()) return;

            // The authorisation error code selects the auth-required message; any other code
            // selects the page-inaccessible one.
            view.controllerMain.showErrorPage(ErrorMessages.getMessage((errorCode == Constants.ERROR_CODE_AUTHORIZE)
                    ? ErrorMessages.MESSAGE_AUTH_REQUIRED : ErrorMessages.MESSAGE_PAGE_INACCESSIBLE));
        }
    }
    @Override
    public void onInit() throws RemoteException {
        view.syncCookies();
        view.post(new ServiceInitTask(this));
    }

    @Override
    public void onPushTokenUpdated() throws RemoteException {
        view.sendPushToken();
    }
}
