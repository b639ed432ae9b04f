/*
 * Holds cookies in memory, keyed by name, domain and path, and mirrors each change into a private
 * SharedPreferences file as one JSON string per cookie. The constructor reloads the saved cookies
 * and drops expired ones. The write methods update both copies under the object's lock, and commit
 * writes each change synchronously.
 */
package com.elravo.fzmobile.cookies;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookie store FzService and HttpManager share. Every cookie is also kept in the app's
 * preferences, so the store outlives the service; expired cookies are dropped.
 */
public class CookieStore2 implements CookieStore {

    private static final String PREFS_NAME = "cookie_store";

    private final SharedPreferences prefs;
    /**
     * Insertion-ordered, so getCookies returns cookies in the order first stored and a replaced
     * cookie keeps its place; keys match the preference keys.
     */
    private final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();

    public CookieStore2(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Entries that do not parse as a cookie are skipped in memory but stay in the preferences.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Cookie cookie = fromJson(String.valueOf(entry.getValue()));
            if (cookie != null) {
                cookies.put(entry.getKey(), cookie);
            }
        }
        // Also deletes the expired entries from the preferences.
        clearExpired(new Date());
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        if (cookie == null) {
            return;
        }
        String key = keyOf(cookie);
        // Adding an already expired cookie deletes any stored cookie with the same key.
        if (cookie.isExpired(new Date())) {
            cookies.remove(key);
            prefs.edit().remove(key).commit();
        } else {
            cookies.put(key, cookie);
            prefs.edit().putString(key, toJson(cookie)).commit();
        }
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        // Returns a copy, so callers can iterate over it while the store changes.
        return new ArrayList<Cookie>(cookies.values());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean removed = false;
        // One editor collects every removal and is committed once, and only if something was
        // removed.
        SharedPreferences.Editor editor = prefs.edit();
        for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Cookie> entry = it.next();
            if (entry.getValue().isExpired(date)) {
                it.remove();
                editor.remove(entry.getKey());
                removed = true;
            }
        }
        if (removed) {
            editor.commit();
        }
        return removed;
    }

    @Override
    public synchronized void clear() {
        cookies.clear();
        prefs.edit().clear().commit();
    }

    public synchronized void removeCookie(Cookie cookie) {
        String key = keyOf(cookie);
        cookies.remove(key);
        prefs.edit().remove(key).commit();
    }

    private static String keyOf(Cookie cookie) {
        // For example, name sid, domain example.com and path / give sid;example.com;/. A null
        // domain or path appears as null in the key.
        return cookie.getName() + ";" + cookie.getDomain() + ";" + cookie.getPath();
    }

    private static String toJson(Cookie cookie) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            // putOpt skips null values, so fromJson's null defaults restore a missing domain or
            // path as null.
            json.putOpt("domain", cookie.getDomain());
            json.putOpt("path", cookie.getPath());
            if (cookie.getExpiryDate() != null) {
                // Stored as epoch milliseconds; a session cookie has no expiry key and is restored
                // without one.
                json.put("expiry", cookie.getExpiryDate().getTime());
            }
            json.put("secure", cookie.isSecure());
            json.put("version", cookie.getVersion());
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    private static Cookie fromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // getString throws when the name is missing, so such an entry is read as null and
            // skipped.
            BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value", null));
            cookie.setDomain(json.optString("domain", null));
            cookie.setPath(json.optString("path", null));
            if (json.has("expiry")) {
                cookie.setExpiryDate(new Date(json.getLong("expiry")));
            }
            // Missing flags default to false and a missing version to 0.
            cookie.setSecure(json.optBoolean("secure"));
            cookie.setVersion(json.optInt("version"));
            return cookie;
        } catch (JSONException e) {
            return null;
        }
    }
}
