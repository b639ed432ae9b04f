/*
 * Serves FzServiceInterface calls by reading and changing its FzService's fields: the auth state,
 * host, cookie store, running flag, pause lock and listener list.
 */
package com.elravo.fzmobile.service;

import org.apache.http.cookie.Cookie;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers bound views from the state of its FzService.
 */
final class FzServiceBinder extends FzServiceInterface.Stub {

    private final FzService service;

    FzServiceBinder(FzService service) {
        this.service = service;
    }

    @Override
    public boolean isLoggedIn() {
        // Logged in means exactly the AUTHORIZED state; every other state answers false.
        return service.state == FzService.AuthState.AUTHORIZED;
    }

    @Override
    public String getHost() {
        URI host = service.getHost();
        // A service without a host answers null rather than the text null.
        return host != null ? host.toString() : null;
    }

    @Override
    public List<String> getCookies() {
        List<String> result = new ArrayList<String>();
        if (service.cookieStore != null) {
            for (Cookie cookie : service.cookieStore.getCookies()) {
                // Only the name and value are passed on; domain, path and expiry are dropped.
                result.add(cookie.getName() + "=" + cookie.getValue());
            }
        }
        return result;
    }

    @Override
    public void onPause() {
        service.runningFlag.setValue(false);
    }

    @Override
    public void onResume() {
        service.runningFlag.setValue(true);
        // The flag is set before notifyAll, so a thread woken on pauseLock sees running as true.
        synchronized (service.pauseLock) {
            service.pauseLock.notifyAll();
        }
    }

    @Override
    public boolean isPaused() {
        // Unboxes the flag's value, so a flag holding null throws NullPointerException.
        return !(Boolean) service.runningFlag.getValue();
    }

    @Override
    public void addListener(FzServiceListener listener) {
        // contains uses equals, so adding the same listener twice keeps a single entry.
        if (!service.listeners.contains(listener)) {
            service.listeners.add(listener);
        }
    }
}
