/*
 * Checks that CookieStore2 writes its cookies to preferences, so a new store loads them, and that
 * clearExpired drops expired ones there too.
 */
package com.elravo.fzmobile.cookies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CookieStore2Test {

    /**
     * A null expiry makes a session cookie, which survives both clearExpired calls below.
     */
    private static BasicClientCookie cookie(String name, String value, Date expiry) {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain("127.0.0.1");
        cookie.setPath("/");
        cookie.setExpiryDate(expiry);
        return cookie;
    }

    /** Expired cookies are dropped from memory and preferences; clearExpired says whether it dropped any. */
    @Test
    public void expiredCookiesAreDroppedAcrossRestarts() {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        CookieStore2 store = new CookieStore2(app);
        store.addCookie(cookie("session", "s1", null));
        store.addCookie(cookie("short", "x", new Date(now + 60000)));
        // Same name, domain and path as s1, so it replaces s1, as the final check for s2 shows.
        store.addCookie(cookie("session", "s2", null));
        store.addCookie(cookie("gone", "y", new Date(now - 1000)));

        // gone was already expired when added and was not kept, so at now nothing is cleared:
        // false, and two cookies load.
        assertFalse(store.clearExpired(new Date(now)));
        assertEquals(2, new CookieStore2(app).getCookies().size());

        // Two minutes on, short (one minute) has expired, so it is dropped and true comes back.
        assertTrue(store.clearExpired(new Date(now + 120000)));
        CookieStore2 restarted = new CookieStore2(app);
        assertEquals(1, restarted.getCookies().size());
        Cookie kept = restarted.getCookies().get(0);
        assertEquals("session", kept.getName());
        assertEquals("s2", kept.getValue());
        assertEquals("127.0.0.1", kept.getDomain());
    }
}
