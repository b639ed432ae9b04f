/*
 * Runs as a bound and started Android service that keeps a background worker thread signing the
 * device in to a configured host and then keeping its cookie session fresh. onStartCommand either
 * handles a push-launch intent and stops, or loads settings (plus an optional debug config from
 * the app's files folder), copies WebView cookies for the host into the shared CookieStore2, and
 * starts or restarts the worker. The worker loop in run switches on the volatile AuthState:
 * NOT_AUTHORIZED retries login with capped doubling delays, and AUTHORIZED refreshes cookies and
 * reports the push token. Pausing and stopping go through two Flag objects, and listener callbacks
 * report errors, init and token updates.
 */
package com.elravo.fzmobile.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Flag;
import com.elravo.fzmobile.common.FzLogHandler;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.cookies.CookieStore2;
import com.elravo.fzmobile.exception.SdkNetworkException;
import com.elravo.fzmobile.fzudid.FzUdidManager;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.util.AppChecker;
import com.elravo.fzmobile.util.DeviceInfo;
import com.elravo.fzmobile.util.PrefsStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FzService extends Service implements Runnable {
	private static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * One minute; throttledRefresh never lets two worker restarts happen closer together than
	 * this.
	 */
	private static final long MIN_COOKIE_SYNC_INTERVAL_MS = 1 * 60 * 1000;
	/**
	 * Starting retry delay for tryAuthorize; it doubles after each failure up to
	 * RECONNECT_DELAY_MS.
	 */
	private static final long INITIAL_DELAY_MS = 1000;
	/**
	 * Used both as the cap on the login retry delay and as the longest wait on networkLock while
	 * offline.
	 */
	private static final long RECONNECT_DELAY_MS = 50000;

	static final String TEST_FILE_NAME = "ictest";
	/**
	 * When false, the worker loop stays alive but parks on pauseLock instead of doing work.
	 */
	volatile Flag runningFlag = new Flag(true);
    final Object pauseLock = new Object();
	/**
	 * When false, the worker loop ends; restartWorker replaces this object, so each thread reads
	 * its own copy through threadFlag.
	 */
	volatile Flag workingFlag = new Flag(true);
	/**
	 * Holds the Flag that was current when a worker thread started, so an old thread keeps seeing
	 * its own stopped flag after restartWorker swaps in a new one.
	 */
	private final ThreadLocal threadFlag = new ThreadLocal();

	public static final String SETTINGS_KEY = "ServiceSettings";
	private static final String COOKIE_KEY = "cookie";
	private static final String HOST_KEY = "host";
	private static final String ENABLED_KEY = "enabled";

	static final String PUSHES_CONFIRM_KEY = "pushesConfirm";
    private static final String PUSH_CLIENT_TOKEN_KEY = "pushClientToken";

    private volatile Settings settings;


    private final FzServiceInterface.Stub binder = new FzServiceBinder(this);
	/**
	 * Copy-on-write, so the notify loops can iterate while listeners are added or removed from
	 * other threads.
	 */
	List listeners = new CopyOnWriteArrayList();
	final Logger logger = Logger.getLogger(getClass().getSimpleName());

    /**
     * Splits at the first '=' only, so "sid=a=b" gives name "sid" and value "a=b"; input with no
     * '=' or empty input returns null. The domain is the current host name when one is known.
     */
    private Cookie parseCookie(String cookieStr) {
        Cookie result = null;
        if (!TextUtils.isEmpty(cookieStr)) {
            String[] parts = cookieStr.split("=", 2);
            if (parts.length == 2) {
                BasicClientCookie cookie = new BasicClientCookie(parts[0], parts[1]);
                if (getHost() != null) {
                    cookie.setDomain(getHost().getHost());
                }
                result = cookie;
            }
        }

        return result;
    }

    /**
     * Builds a cookie from the "name" and "value" members of a test-config entry and returns null
     * when either is absent.
     */
    private Cookie parseCookie(JSONObject json) throws JSONException {
        Cookie result = null;

        if (json.has("name") && json.has("value")) {
            BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.getString("value"));
            if (getHost() != null) {
                cookie.setDomain(getHost().getHost());
            }
            result = cookie;
        }

        return result;
    }

    private volatile boolean receiverRegistered;
	/**
	 * NOT_STARTED means no worker has been started; startWorker moves it to NOT_AUTHORIZED and a
	 * successful tryAuthorize to AUTHORIZED.
	 */
	volatile AuthState state = AuthState.NOT_STARTED;
	/**
	 * Time of the last throttled restart, compared against MIN_COOKIE_SYNC_INTERVAL_MS.
	 */
	private volatile long lastCookieSyncMs = 0;
	volatile CookieStore2 cookieStore;
	private volatile Thread workerThread;


	/**
	 * Does nothing.
	 */
	@Deprecated
	public void legacyStop() {
	}

	/**
	 * Stops the worker by clearing its flag and interrupting it, then detaches the connectivity
	 * receiver; calling it again does nothing because both steps are guarded.
	 */
	public void shutdown() {
		if (state != AuthState.NOT_STARTED) {
			workingFlag.setValue(false);
			workerThread.interrupt();
			state = AuthState.NOT_STARTED;
			logger.log(Level.INFO, "Service finished");
		}

		if (receiverRegistered) {
			unregisterReceiver(networkReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getBaseContext();

        // The same store is handed to HttpManager, so cookies added here and those received on
        // HTTP calls share one place.
        cookieStore = new CookieStore2(context);
        HttpManager.getInstance().setCookieStore(cookieStore);

        IntentFilter filter = new IntentFilter();
        filter.addAction(CONNECTIVITY_ACTION);
        // Registered once per service instance; shutdown uses receiverRegistered to unregister it
        // exactly once.
        registerReceiver(networkReceiver, filter);
        receiverRegistered = true;
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		shutdown();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);

		// A launch action comes from a tapped push: open the named package if installed, else an
		// http or https URL, else this app itself, then stop without starting the worker.
		if (intent != null && intent.getAction() != null
				&& "com.elravo.fzmobile.c2dm.intent.LAUNCH".equals(intent.getAction())) {
			Intent i;
			if (intent.hasExtra("package_name") && AppChecker.isAppInstalled(this, intent.getStringExtra("package_name"))) {
				i = getPackageManager().getLaunchIntentForPackage(intent.getStringExtra("package_name"));
			} else if (intent.hasExtra("url") && (intent.getStringExtra("url").startsWith("http://") || intent.getStringExtra("url").startsWith("https://"))) {
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url")));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			} else {
				i = getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			}
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);

            // Save confrimation about delivery gcm push
			if (intent.hasExtra("_PK")) {
				String pushId = intent.getStringExtra("_PK");
				// Appends the push id to a comma-separated list, for example stored "a" plus id
				// "b" becomes "a, b"; PushSenderTask runs on its own thread to send them.
				String oldPushIds = PrefsStorage.loadSecureString(this, PUSHES_CONFIRM_KEY, "");
				if (!oldPushIds.equals("")) {
					oldPushIds += ", ";
				}
				PrefsStorage.saveString(this, PUSHES_CONFIRM_KEY, oldPushIds + pushId);

                startPushSender();
            }

			// The launch path returns here, so settings, test config and the worker are left
			// untouched.
			stopSelf();
			return result;
		}

        startPushSender();

		// Debug mode applies only when a matching file exists and its JSON has "enabled" true;
		// otherwise the config is reset so parseTestHost falls back to the settings host.
		if (hasTestFiles()) {
            loadTestConfig();
			if (testConfig.optBoolean(ENABLED_KEY)) {
				applyTestCookies();
				setupLogging();
                // Clearing the server-registration mark makes sendPushToken report the token again
                // in debug mode.
                PushRegistrar.setRegisteredOnServer(getBaseContext(), false);
				logger.log(Level.SEVERE, "Warning! IC SDK works in debug mode.");
				Toast.makeText(this, "Warning! IC SDK works in debug mode. Server " + getHost(), Toast.LENGTH_LONG).show();
			} else {
                testConfig = new JSONObject();
            }
		}

        // Must run before the GCM check and getHost, which both read settings.
        loadSettings(intent);

		//Check GCM
		try {
			PushRegistrar.checkManifest(getApplicationContext());
		} catch (Exception e) {
            // The manifest error is logged only when GCM is enabled in the game values.
            if (settings.getGameValuesProvider().isGcmEnabled()) {
                logger.log(Level.SEVERE, "AndroidManifest not properly configured for GCM", e);
            }
		}

		retryDelayMs = INITIAL_DELAY_MS;

		// Without a host nothing is imported and no worker is started for this command.
		if (getHost() != null && getHost().toString().length() > 0) {
			CookieSyncManager.createInstance(getApplicationContext());
			String cookieStr = CookieManager.getInstance().getCookie(getHost().getHost());
			if (!TextUtils.isEmpty(cookieStr)) {
				// WebView returns cookies as "a=1; b=2"; each part is trimmed and parsed into the
				// shared store.
				Pattern pattern = Pattern.compile(";");
				String[] cookies = pattern.split(cookieStr);
				for (String cookie : cookies) {
                    Cookie c = parseCookie(cookie.trim());
                    if (c != null) cookieStore.addCookie(c);
                }
			}
			CookieSyncManager.getInstance().sync();

			// A second start command while a worker exists restarts it so it picks up the new
			// settings and cookies.
			if (state == AuthState.NOT_STARTED) {
				startWorker();
			} else {
				restartWorker();
			}

		}
		return result;
	}

    private void startPushSender() {
        PushSenderTask sendTask = new PushSenderTask(this);
        new Thread(sendTask).start();
    }

	private void setState(AuthState state) {
		this.state = state;
	}

	/**
	 * Sets both flags true before the thread starts so the new loop runs at once.
	 */
	private void startWorker() {
		state = AuthState.NOT_AUTHORIZED;
		workingFlag.setValue(true);
		runningFlag.setValue(true);
		workerThread = new Thread(this);
		workerThread.start();
		logger.log(Level.INFO, "Service started");
	}

    /**
     * Written by both onStartCommand and the worker, hence volatile.
     */
    private volatile long retryDelayMs;

	public void run() {
		// Captures the current workingFlag object for this thread; a later restartWorker sets this
		// object false and replaces the field, which ends this loop.
		threadFlag.set(workingFlag);

		//configure retry delay
		retryDelayMs = INITIAL_DELAY_MS;

        // Runs once per worker thread before the loop, using the host resolved at that time.
        FzUdidManager.loadUdid(this, getHost());
        configureGcm();

		while ((Boolean) ((Flag) threadFlag.get()).getValue()) {
            if ((Boolean) runningFlag.getValue()) {
                if (isNetworkAvailable()) {
                    try {
                        // NOT_STARTED has no case, so the loop only sleeps until the state
                        // changes.
                        switch (state) {
                            case AUTHORIZED:
                                throttledRefresh();
                                sendPushToken();
                                break;
                            case NOT_AUTHORIZED:
                                tryAuthorize();
                                break;
                        }
                    } catch (RuntimeException e) {
                        logger.log(Level.SEVERE, "Unexpected exception at Core.run", e);
                    }
                    // Ten seconds between passes, on top of any delay tryAuthorize or
                    // throttledRefresh already slept.
                    DeviceInfo.sleepMillis(10000);
                } else {
                    notifyError(Constants.ERROR_CODE_NETWORK_UNAVAILABLE);
                    logger.log(Level.WARNING, "Network is anawailable");
                    // While offline the loop waits at most RECONNECT_DELAY_MS, or less if
                    // networkLock is notified, before checking again.
                    synchronized (networkLock) {
                        try {
                            networkLock.wait(RECONNECT_DELAY_MS);
                        } catch (InterruptedException ignored) {}
                    }
                }
			} else {
                logger.log(Level.INFO,"Service thread paused");
                synchronized (pauseLock) {
                    try {
                        // Waits with no timeout; the loop resumes only after pauseLock is
                        // notified.
                        pauseLock.wait();
                    } catch (InterruptedException ignored) {}
                }
                logger.log(Level.INFO,"Service thread resumed");
            }
		}

		logger.log(Level.INFO, "Service thread stopped");
	}

    /**
     * A custom sender id always wins and is stored; otherwise GCM_SENDER_ID is stored only when
     * GCM is enabled. Registration runs only if GCM is enabled and the device is not yet
     * registered and passes checkDevice.
     */
    private void configureGcm() {
        String senderId= settings.getGameValuesProvider().getCustomGcmSenderID();
        Context context = getBaseContext();
		if (null != senderId && !senderId.equals("")) {
            PrefsStorage.saveString(context, "gcm_sender_id", senderId);
        } else if (settings.getGameValuesProvider().isGcmEnabled()) {
            senderId = GCM_SENDER_ID;
            PrefsStorage.saveString(context, "gcm_sender_id", GCM_SENDER_ID);
        }

        if (settings.getGameValuesProvider().isGcmEnabled() && !PushRegistrar.isRegistered(context)) {
            try {
                PushRegistrar.checkDevice(context);
            } catch (UnsupportedOperationException e) {
                logger.log(Level.SEVERE, "This device don't support GCM. Register request wasn't be sended.");
                return;
            }

            PushRegistrar.register(context, senderId);
        }
    }

    private void sendPushToken() {
        Context context = getBaseContext();
        // Runs only while the token is known locally but not yet on the server; the token is
        // stored and each listener is told, and an error from one listener does not stop the
        // others.
        if (PushRegistrar.isRegistered(context) && !PushRegistrar.isRegisteredOnServer(context)){
            String pushToken = PushRegistrar.getRegistrationId(context);

            PrefsStorage.saveString(context, "push_token", pushToken);

			for (Object listener : listeners) {
				try {
					((FzServiceListener) listener).onPushTokenUpdated();
				} catch (RemoteException e) {
					logger.log(Level.SEVERE, "Unexpected exception", e);
				}
			}
		}
    }

    /**
     * Acts only when clearExpired reports true. Example: last restart 20 s ago means a 40 s sleep
     * first. The timestamp is taken before the sleep, and the restart gives a fresh worker with a
     * new flag.
     */
    private void throttledRefresh() {
        if (clearExpiredCookies()) {
            long now = System.currentTimeMillis();
            long timeFromLastRequest = now - lastCookieSyncMs;
            if (timeFromLastRequest < MIN_COOKIE_SYNC_INTERVAL_MS) {
                try {
                    Thread.sleep(MIN_COOKIE_SYNC_INTERVAL_MS - timeFromLastRequest);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait; the method returns only if this thread's own
                    // flag is already false, otherwise it goes on to restart.
                    if (!(Boolean) ((Flag) threadFlag.get()).getValue()) return;
                }
            }

            lastCookieSyncMs = now;

            // Called from the worker itself: a new thread is started and this thread's captured
            // flag becomes false, so its loop exits after the current pass.
            restartWorker();
        }
    }

    /**
     * Each exception type maps to its own error code sent to listeners. Host-unreachable and
     * connect-timeout failures jump straight to the longest delay; other failures double it from 1
     * s: 1, 2, 4, 8, 16, 32, then 50 s.
     */
    private void tryAuthorize() {
        boolean loginSucceed = false;
        try {
            if (getHost() == null || getHost().toString().length() == 0) {
                throw new SdkNetworkException("Host not specified");
            }

            // The early returns below skip the retry sleep at the end, so those cases are polled
            // only every ten seconds by run.
            if (PrefsStorage.loadSecureString(getBaseContext(), "inGamePlayerId", "").length() == 0) {
                logger.log(Level.INFO, "Failed to authorize, because support id is not installed");
                return;
            }

            // Login needs a device id from FzUdidManager, the advertising id or the Android id.
            if (!FzUdidManager.enabled && DeviceInfo.getAdvertisingId(this) == null && DeviceInfo.getAndroidId(this) == null) {
                logger.log(Level.INFO, "Failed to authorize, because fzudid not supported and udid is null");
                return;
            }

            logger.log(Level.FINE, "Trying to log in");
            SessionInitializer initializer = new SessionInitializer(getApplicationContext(), settings.getGameValuesProvider());
            initializer.init(getHost());
            // A success resets the backoff so the next failure starts again at one second.
            retryDelayMs = INITIAL_DELAY_MS;
            setState(AuthState.AUTHORIZED);

            for (Object listener : listeners) {
                try {
                    ((FzServiceListener) listener).onInit();
                } catch (RemoteException e) {
                    logger.log(Level.SEVERE, "Unexpected exception", e);
                }
            }

            loginSucceed = true;

            logger.log(Level.FINE, "Log in succeed");
        } catch (SdkNetworkException e) {
            notifyError(Constants.ERROR_CODE_AUTHORIZE);
            logger.log(Level.WARNING, "Failed to authorize", e);
        } catch (HttpHostConnectException e) {
            notifyError(Constants.ERROR_CODE_HOST_NOT_FOUND);
            logger.log(Level.INFO, "Failed to authorize, because host is unavailable", e);
            retryDelayMs = RECONNECT_DELAY_MS;
        } catch (ConnectTimeoutException e) {
            notifyError(Constants.ERROR_CODE_CONNECT_TIMEOUT);
            logger.log(Level.INFO, "Failed to authorize due to connect timeout error", e);
            retryDelayMs = RECONNECT_DELAY_MS;
        } catch (IOException e) {
            notifyError(Constants.ERROR_CODE_IO);
            logger.log(Level.INFO, "Failed to authorize due to IOError", e);
        }
        //fail case
        if (!loginSucceed) {
            DeviceInfo.sleepMillis(retryDelayMs);
            retryDelayMs *= 2;
            retryDelayMs = Math.min(retryDelayMs, RECONNECT_DELAY_MS);
        }
    }

	/**
	 * A non-empty "host" from the debug config overrides the host in settings; null if neither is
	 * set.
	 */
	final URI getHost() {
        URI result = parseTestHost();
        if (result == null && settings != null) {
            result = settings.getHost();
        }
		return result;
	}


	/**
	 * Stops the old loop through its own flag and then starts a new thread with fresh flags, so
	 * old and new threads never share a flag.
	 */
	private void restartWorker() {
		workingFlag.setValue(false);
		workerThread.interrupt();
		workingFlag = new Flag(true);
		runningFlag = new Flag(true);
		startWorker();
	}


    private URI parseTestHost() {
        URI result = null;
        try {
            if (testConfig.has(HOST_KEY)) {
                String hostStr = testConfig.getString(HOST_KEY);
                // A missing or empty host gives null; a malformed one is logged and also gives
                // null.
                if (!hostStr.equals(""))
                    result =  new URI(hostStr);
            }
        } catch (JSONException e) {
        } catch (URISyntaxException e) {
            logger.log(Level.WARNING, "Wrong syntax of host in testic file");
        }
        return result;
    }

	private boolean clearExpiredCookies() {
		return cookieStore.clearExpired(new Date());
	}
    /**
     * Shared with NetworkReceiver, which gets this service, so the offline wait in run can end
     * early.
     */
    final Object networkLock = new Object();
    private final BroadcastReceiver networkReceiver = new NetworkReceiver(this);

	/**
	 * Needs a connected and available active network; without the network-state permission it
	 * assumes online so the worker keeps trying.
	 */
	final boolean isNetworkAvailable() {
		boolean result = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
			result = (info != null) && info.isConnected()  && info.isAvailable();
		} catch (SecurityException e) {
			logger.log(Level.WARNING, "Need to be permission ACCESS_NETWORK_STATE added in Manifest");
			result = true;
		}
		return result;
	}


    /**
     * Empty unless loadTestConfig read a valid file with "enabled" true; an empty object makes
     * parseTestHost return null.
     */
    private JSONObject testConfig = new JSONObject();


	/**
	 * Every listener gets the code, even if an earlier one throws RemoteException.
	 */
	private void notifyError(int code) {
		for (Object listener : listeners) {
			try {
				((FzServiceListener) listener).onError(code);
			} catch (RemoteException e) {
				logger.log(Level.SEVERE, "Unexpected exception on send error code", e);
			}
		}
	}

	private boolean hasTestFiles() {
		boolean result = false;
		// The app's own private folder: shared storage can be written by other apps.
		File f = getFilesDir();

		if (f!=null && f.isDirectory()) {
			// Only reports whether any file matches TestFileExistsFilter; loadTestConfig uses a
			// separate filter to pick the file it reads.
			File[] testFileArr = f.listFiles(new TestFileExistsFilter(this));
			if (testFileArr != null && testFileArr.length > 0) {
				result = true;
			}
		}
		return result;
	}

    /**
     * A Settings object in the intent wins and is saved, as a copy built from its game values, for
     * later starts that carry none. Without one the saved copy is loaded, and if loading fails the
     * previous settings field stays as it was.
     */
    private void loadSettings(Intent intent) {
		Settings configSettings = null;
		if (intent != null) {
			configSettings = (Settings) intent.getSerializableExtra("KEY_SETTINGS");
		}
		if (configSettings == null) {
			try {
				settings = (Settings)PrefsStorage.loadObject(getApplicationContext(), SETTINGS_KEY);
			} catch (FileNotFoundException e) {
				logger.log(Level.SEVERE, "Could not find service setting when the file should exist", e);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unexpected exception while loading service settings", e);
			}
		} else {
			GameValues gameValues = new GameValues(configSettings.getGameValuesProvider());
			Settings storedSettings = new Settings(gameValues);
			PrefsStorage.saveObject(getApplicationContext(), SETTINGS_KEY, storedSettings);

			settings = configSettings;
			logger.log(Level.FINE, "settings for intent " + gameValues);
		}
	}

	/**
	 * Reads the first file that matches TestFileFilter as JSON; any read or parse failure leaves
	 * an empty config.
	 */
	private void loadTestConfig() {
		File f = getFilesDir();

		if (f!=null && f.isDirectory()) {
			File[] testFileArr = f.listFiles(new TestFileFilter(this));
			if (testFileArr!=null && testFileArr.length > 0) {
				File testFile = testFileArr[0];
				try {
					String test = FileUtils.readFileToString(testFile);
					testConfig = new JSONObject(test);
					return;
				} catch (IOException e) {
					logger.log(Level.SEVERE, "IoError occured while loading test file");
				} catch (JSONException e) {
                    logger.log(Level.SEVERE, "Could not parse test file");
                }
			}
		}
        testConfig = new JSONObject();
	}

    /**
     * Removes the first XDEBUG_SESSION cookie from the store and from WebView, then adds the
     * cookies listed under "cookie", given as one object or an array of objects. Nothing happens
     * without a host.
     */
    private void applyTestCookies() {
        if (getHost() != null) {
            for (Cookie c : cookieStore.getCookies()) {
                if (c.getName().equals("XDEBUG_SESSION")) {
                    cookieStore.removeCookie(c);
                    CookieSyncManager.createInstance(getApplicationContext());
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookieStr = cookieManager.getCookie(getHost().getHost());
                    if (!TextUtils.isEmpty(cookieStr)) {
                        String[] cookies = Pattern.compile(";").split(cookieStr);
                        // WebView cookies are removed through removeSessionCookie and then set
                        // again one by one without XDEBUG_SESSION.
                        cookieManager.removeSessionCookie();
                        for (String cookie : cookies) {
                            if (!cookie.trim().startsWith("XDEBUG_SESSION")) {
                                cookieManager.setCookie(getHost().getHost(), cookie);
                            }
                        }
                        CookieSyncManager.getInstance().sync();
                    }
                    break;
                }
            }
            if (testConfig.has(COOKIE_KEY)) {
                try {
                    Object cookieObj = testConfig.get(COOKIE_KEY);
                    if (cookieObj instanceof JSONArray) {
                        JSONArray cookiesArr = (JSONArray) cookieObj;
                        if (cookiesArr.length() > 0) {
                            for (int index = 0; index < cookiesArr.length(); index++) {
                                Cookie cookie = parseCookie((JSONObject) cookiesArr.get(index));
                                if (cookie != null) cookieStore.addCookie(cookie);
                            }
                        }
                        // An array is handled completely here, so the single-object branch below
                        // runs only for a lone object.
                        return;
                    }

                    if (cookieObj instanceof JSONObject) {
                        Cookie cookie = parseCookie((JSONObject) cookieObj);
                        if (cookie != null) cookieStore.addCookie(cookie);
                    }

                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Sends all log levels to FzLogHandler; handlers other than one whose toString is "JSLOGGER"
     * are removed first. The handler gets "log_enabled" from the config, false if missing or not a
     * boolean.
     */
    private void setupLogging() {

        Logger rootLogger = Logger.getLogger("");
        Handler[] handlers = rootLogger.getHandlers();
        for (Handler h : handlers) {
            if (!h.toString().equals("JSLOGGER")) {
                rootLogger.removeHandler(h);
            }
        }

        rootLogger.setLevel(Level.ALL);
        Boolean needLog = false;
        try {
            if (testConfig.has("log_enabled")) {
                needLog = testConfig.getBoolean("log_enabled");
            }
        } catch (JSONException ignored) {
        }

        Handler handler = new FzLogHandler(needLog);
        handler.setLevel(Level.ALL);
        rootLogger.addHandler(handler);
    }

    enum AuthState {
		AUTHORIZED, NOT_AUTHORIZED, NOT_STARTED
	}

	/**
	 * Used by configureGcm when GCM is enabled and the game values give no custom sender id.
	 */
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

}
