/*
 * Holds app-wide constants: error codes, blank-page markers, preference and push keys, host URIs
 * and the Location path type. URI fields are built by parseUri during class initialization, so a
 * malformed literal leaves that field null after a logged error instead of making the class fail
 * to load. Location wraps a site path and compares by that path, so an instance built at runtime
 * matches the predefined pages.
 */
package com.elravo.fzmobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Constants {
	/**
	 * Returns the parsed URI, or null when the string is not valid URI syntax. The log entry does
	 * not include the exception or the input string.
	 */
	private static URI parseUri(String url) {
		URI result = null;
		try {
			result = new URI(url);
		} catch (URISyntaxException e) {
			Logger logger = Logger.getLogger("URI parser");
			logger.log(Level.SEVERE, "Some error on parsing String to URI");
		}

		return result;
	}

	public static final int ERROR_CODE_CONNECT_TIMEOUT = 1;
	/**
	 * Each code is the previous one plus one, so the codes run from 1 to 5 in declaration order,
	 * and a code inserted in the middle shifts every code after it.
	 */
	public static final int ERROR_CODE_AUTHORIZE = ERROR_CODE_CONNECT_TIMEOUT + 1;
	public static final int ERROR_CODE_HOST_NOT_FOUND = ERROR_CODE_AUTHORIZE + 1;
	public static final int ERROR_CODE_IO = ERROR_CODE_HOST_NOT_FOUND + 1;
	public static final int ERROR_CODE_NETWORK_UNAVAILABLE = ERROR_CODE_IO + 1;

	public static final String EMPTY_HTML_URL = "about:blank";
	public static final String EMPTY_HTML = "<html><body></body></html>";
	
	public static final String DEFAULT_DATA_ROOT = "file://android_assets/";

	public static final String KEY_SETTINGS = "KEY_SETTINGS";
	public static final String KEY_XLD_COOKIE = "KEY_XLD_COOKIE";

	public static final String GCM_SENDER_ID = "gcm_sender_id";
	public static final String PUSH_TOKEN = "push_token";
	public static final String NEWS_NUMBER = "news_number";
	public static final String EVENTS_NUMBER = "events_number";

	public static final String HIDDEN_PATH = "/scripts";

	public static final int VERSION = 20902;

	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	public static final String FUNZAY_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Production uses https, while the RC and test hosts use plain http.
	 */
	public static final URI HOST_URI_PRODUCTION = parseUri("https://mobile.publisher.example");
	public static final URI HOST_URI_RC = parseUri("http://rcmobile.publisher.example");
	public static final URI HOST_URI_TEST = parseUri("http://testmobile.publisher.example");

	public static final URI GCM_CLICK_CALLBACK_URI = parseUri("https://apipush.my.ru/event/open/");

	public static final String EVENTS_PATH = "/events/push/";

	/**
	 * Value type for a site path; toString returns the raw path, so a Location can be concatenated
	 * straight onto a host string.
	 */
	public static class Location {
		public final static Location PAGE_SUPPORT_FAQ = new Location("/support/faq");
		public final static Location PAGE_SUPPORT_NEW = new Location("/support/new");
		public final static Location PAGE_SUPPORT_HISTORY = new Location("/support/history");
		public final static Location PAGE_GAMES = new Location("/games");
		public final static Location PAGE_NEWS_FEED = new Location("/newsfeed");
		public final static Location PAGE_PROFILE = new Location("/profile");
		public final static Location PAGE_CLANS = new Location("/clans");
		public final static Location PAGE_NEWS = new Location("/news");
		public final static Location PAGE_EMPTY = new Location("");

		private final String path;

		public Location(String path) {
			this.path = path;
		}

		@Override
		public String toString() {
			return this.path;
		}
		
		@Override
		public boolean equals(Object o) {
			// Two separate instances with the same path are equal, so new
			// Location("/games").equals(PAGE_GAMES) is true; a subclass instance also passes the
			// instanceof test.
			return o instanceof Location && this.path.equals(((Location) o).path);
		}

		/**
		 * From the path, as equals, so equal Locations land in the same hash bucket.
		 */
		@Override
		public int hashCode() {
			return this.path == null ? 0 : this.path.hashCode();
		}
	}
}
