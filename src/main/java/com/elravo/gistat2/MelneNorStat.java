/*
 * Collects gameplay, payment, social and device metrics into signed requests and hands them to a
 * request sender or to buffers that a scheduler flushes. init must run first: it restores
 * persisted values and buffers, creates the scheduler, request storage and sender, and queues a
 * one-shot job that asks the main server for a worker server address. Once a well-formed address
 * arrives, user, identifier and new-user reports are sent. onResume and onSuspend bracket a game
 * session: resume reloads queued requests and starts sending once the worker address is known,
 * while suspend reports the session length and writes every buffer back to private files.
 */
package com.elravo.gistat2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.elravo.gistat2.customevent.CustomEventParams;
import com.elravo.gistat2.log.CustomLog;
import com.elravo.gistat2.log.CustomLogListener;
import com.elravo.helpers.CommonHelper;
import com.elravo.helpers.IOHelper;
import com.elravo.helpers.UDIDHelper;
import com.elravo.helpers.udid.UserUDID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONObject;

public final class MelneNorStat {

	/*
	 *	Field definition section
	 */

	static final String TAG = MelneNorStat.class.getSimpleName();
	static final String VERSION_SDK = "1.3.3";
	/**
	 * Capacity handed to the request storage created in init.
	 */
	static final long MAX_REQUEST_LIMIT = 300;
	/**
	 * Seconds in one day, the divisor used by getCurrentUnixTimeDay.
	 */
	static final long SEC_PER_DAY =86400;// 24*60*60;
	/**
	 * 120 * 1000 milliseconds, passed to the scheduler job that flushes accrual, custom event and
	 * purchase buffers.
	 */
	static final long TIMEOUT_ALL =120 * 1000; //	 2 minutes
	static final String[] MAIN_SERVER_URLS = {"http://sdknode-1.devtodev.com:8090/"};
	/**
	 * Index into MAIN_SERVER_URLS. init resets it to 0, and initWorkerServerList moves it forward
	 * when a connection cannot be opened.
	 */
	static int MAIN_SERVER_URL = 0;
	/**
	 * Empty until a worker address is loaded from SHARE_URL or received from the main server. The
	 * resume polling task does nothing while it stays empty.
	 */
	static String WORKER_SERVER_URL = "";

	/**
	 * File names under which state is saved and restored through IOHelper and the request storage.
	 */
	static final String SHARE_DELAYED ="D2DStatDelayedStorage202";
	static final String SHARE_REQUEST ="D2DStatRequestStorage202";
	static final String SHARE_PURCHASES ="D2DStatPurchasesStorage202";
	static final String SHARE_URL ="D2DStatURLStorage202";
	static final String SHARE_ACCRUAL ="D2DStatAccrualStorage202";
	static final String SHARE_EVENT ="D2DStatEventStorage202";

	static final int SDK_VERSION = 202;

	/**
	 * Keys into mValuesForDelayedMetrics.
	 */
	private static final String DV_CURRENT_LEVEL ="current_level";
	private static final String DV_RESUME_TIME ="resume_time";
	private static final String DV_DEVICE_INFO_TIME ="device_info_time";
	private static final String DV_INGAME_PAYMENT_DAY ="ingame_payment_day";


	public static final int TUTORIAL_COMPLETED = 1;
	public static final int TUTORIAL_PASSED = 2;

	public static final String SN_FACEBOOK = "fb";
	public static final String SN_GPLUS = "gplus";
	public static final String SN_TWITTER = "twitter";
	public static final String SN_VK = "vk";

	public static final String SN_REASON_OTHER = "other";
	public static final String SN_REASON_START_PLAYING = "playing";
	public static final String SN_REASON_ACHIEVEMENT_DONE = "ad";
	public static final String SN_REASON_LEVELUP = "levelup";
	public static final String SN_REASON_REFERRAL_CODE_SHARED = "rcs";
	public static final String SN_REASON_SCREENSHOT = "ss";
	public static final String SN_REASON_HELP_REQUEST = "help";
	public static final String SN_REASON_QUEST = "quest";
	public static final String SN_REASON_BUILDING_UPGRADE = "bldupg";
	public static final String SN_REASON_BUILDING_NEW = "bldnew";
	public static final String SN_REASON_COLLECTION_CHARGED = "colch";

	public static final int GS_START_UNKNOWN = 0;
	public static final int GS_START_NEW = 1;
	public static final int GS_START_RESUMED = 2;

	public static final int GS_END_UNKNOW = 0;
	public static final int GS_END_SUSPENDED = 3;
	public static final int GS_END_CLOSED = 4;
	public static final int GS_END_TERMINATED = 5;

	static final String METRIC_AGE ="ag";
	static final String METRIC_CHEATER ="ch";
	static final String METRIC_COORDINATES ="cr";
	static final String METRIC_GAME_PAYMENT ="gp";
	static final String METRIC_GENDER ="gr";
	static final String METRIC_INSTALLATION ="is";
	static final String METRIC_INGAME_PURCHASE ="ip";
	static final String METRIC_LEVELUP ="lu";
	static final String METRIC_GAMESESSION ="gs";
	static final String METRIC_DEVICE_INFO ="di";
	static final String METRIC_TUTORIAL ="tu";
	static final String METRIC_REAL_PAYMENT ="rp";
	static final String METRIC_SN_POST ="sp";
	static final String METRIC_SN_CONNECT ="sc";
	static final String METRIC_ONLINE ="on";
	static final String METRIC_UDIDS ="ud";
	static final String METRIC_NEWUPDATE ="nu";
	static final String METRIC_USER_UPDATE ="uu";
	static final String METRIC_CURRENCY_ACCRUAL ="ca";
	static final String METRIC_CUSTOM_EVENT ="ce";

	/**
	 * Start type given to onResume, kept until onSuspend reports it in the game session metric.
	 */
	private static int mSessionStartEventID = 0;

	protected static String mApplicationKey ="";
	protected static String mApplicationSecretKey ="";
	private static String mCustomUDID;

	/**
	 * Current level, last resume time and other values that must outlive a process restart. They
	 * are persisted under SHARE_DELAYED.
	 */
	protected static HashMap<String,Long> mValuesForDelayedMetrics = new HashMap<String,Long>();

	protected static MelneNorStatScheduler mScheduler = null;
	private static MelneNorStatRequestStorage mRequestStorage;
	private static MelneNorStatRequestSender mRequestSender;
	protected static MelneNorStatIngamePurchase mPurchases = null;
	protected static MelneNorStatPremiumAccrual mAccrual = null;
	protected static MelneNorStatCustomEvent mEvents = null;
	protected static boolean isInited = false;
	/**
	 * Lets onResume and onSuspend ignore repeated calls. UNKNOWN matches neither state, so the
	 * first resume and the first suspend both run.
	 */
	private static SDKShutdownState SDK_SHUTDOWN_STATE = SDKShutdownState.UNKNOWN;

	private static Context mContext;

	static TimeDelegate timeDelegate = null;

	/**
	 * Schedules a job that flushes the accrual, custom event and purchase buffers in that order.
	 * Each send has its own try block, so an exception in one does not stop the others. Does
	 * nothing while the scheduler is null.
	 */
	private static void addTimeJob(){
		if(mScheduler != null)
		{
			MelneNorStatSchedulerRunnable addInfo = new MelneNorStatSchedulerRunnable() {
				@Override
				public void run() {
					try
					{
						if(mAccrual!=null)
							mAccrual.send();
					}
					catch (Exception e)
					{
						CustomLog.e(TAG, e.getMessage(), e);
					}

					try
					{
						if(mEvents!=null)
							mEvents.send();
					}
					catch (Exception e)
					{
						CustomLog.e(TAG, e.getMessage(), e);
					}
					try
					{
						if(mPurchases!=null)
							mPurchases.send();
					}
					catch (Exception e)
					{
						CustomLog.e(TAG, e.getMessage(), e);
					}
				}
			};
			MelneNorStatSchedulerJob job = new MelneNorStatSchedulerJob(addInfo, 0L, TIMEOUT_ALL, true);
			mScheduler.addJob(job);
		}
	}

	/**
	 * Ignored before init or when eventName is null. This overload passes no parameters.
	 */
	public static void endCustomEvent(String eventName, int goalState)
	{
		if(mEvents!=null && eventName!=null)
			mEvents.endCustomEvent(eventName, goalState, null);
	}

	public static void endCustomEvent(String eventName, int goalState, CustomEventParams parameters)
	{
		if(mEvents!=null && eventName!=null)
			mEvents.endCustomEvent(eventName, goalState, parameters);
	}

	protected static String getAppKey() {
		return mApplicationKey;
	}

	/**
	 * Returns -1 when the key is absent. initDelayedValues stores 1 as the starting level.
	 */
	protected static long getCurrentLevel()
	{
		Long res = mValuesForDelayedMetrics.get(DV_CURRENT_LEVEL);
		return res!=null?res.longValue()	:	-1;
	}
	
	/**
	 * Uses the delegate set through setTimeDelegate when there is one, so all timestamps in the
	 * requests can come from a host-supplied clock.
	 */
	public static long getCurrentUnixTime()
	{
		return timeDelegate != null ? timeDelegate.getCurrentUnixTime() : CommonHelper.getCurrentUnixTime();
	}

	/**
	 * Whole days since the epoch, for example 172800 / 86400 = 2.
	 */
	protected static long getCurrentUnixTimeDay()
	{
		return getCurrentUnixTime() / SEC_PER_DAY;
	}

	/**
	 * Method for return the custom udid generated for this device
	 * @return String
	 */
	protected static String getCustomUDID() {
		return mCustomUDID;
	}

	/**
	 * Returns 0 after onSuspend has cleared the value, the stored time while a session is open,
	 * and 1 only if the key is missing from the map.
	 */
	public static long getLastResumeTime()
	{
		if(mValuesForDelayedMetrics.get(MelneNorStat.DV_RESUME_TIME) != null)
		{
			return mValuesForDelayedMetrics.get(MelneNorStat.DV_RESUME_TIME).longValue();
		}
		else
		{
			return 1;
		}
	}
	
	protected static MelneNorStatRequestSender getRequestSender() {
		return mRequestSender;
	}
	
	protected static MelneNorStatRequestStorage getRequestStorage() {
		return mRequestStorage;
	}
	
	protected static String getSecretKey() {
		return mApplicationSecretKey;
	}
	
	public static int getUnsendedRequestCount()
	{
		// Returns 0 before init, when no storage exists yet.
		return mRequestStorage != null ? mRequestStorage.size() : 0;
	}

	/**
	 * Runs only once, because isInited becomes true only after every step succeeds. If any step
	 * throws, the exception is logged and a later call starts over. The delayed values are
	 * restored before the scheduler exists, and the worker request is queued last.
	 */
	public static void init(Context context, String applicationKey, String applicationSecretKey) {
		if(!isInited){
			try {
				MAIN_SERVER_URL = 0;
				mContext = context;
				mApplicationKey = applicationKey;
				mApplicationSecretKey = applicationSecretKey;
				mCustomUDID = UDIDHelper.getCustomUDID(context);

				// Defaults first, then the stored map replaces them (with defaults again if it is
				// empty), then the result is written back.
				initDelayedValues();
				loadDelayedValues();
				saveDelayedValues();

				mScheduler = MelneNorStatScheduler.create();
				mRequestStorage = new MelneNorStatRequestStorage(MAX_REQUEST_LIMIT);
				mRequestSender = new MelneNorStatRequestSender(mRequestStorage);
				// Restores the buffers that onSuspend saved under their share names.
				mPurchases = IOHelper.loadObjectFromFile(context, SHARE_PURCHASES, MelneNorStatIngamePurchase.class);
				mAccrual = IOHelper.loadObjectFromFile(context, SHARE_ACCRUAL, MelneNorStatPremiumAccrual.class);
				mEvents = IOHelper.loadObjectFromFile(context, SHARE_EVENT, MelneNorStatCustomEvent.class);
				addTimeJob();
				// Null makes the task build a fresh signed request for the worker address.
				initWorkerServerList(null);
				isInited= true;
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Starting values: level 1 and zero for the resume time, device info time and payment day.
	 */
	protected static void initDelayedValues() {
		mValuesForDelayedMetrics.put(DV_CURRENT_LEVEL, (long)1);
		mValuesForDelayedMetrics.put(DV_RESUME_TIME, (long)0);
		mValuesForDelayedMetrics.put(DV_DEVICE_INFO_TIME, (long)0);
		mValuesForDelayedMetrics.put(DV_INGAME_PAYMENT_DAY, (long)0);
	}

	/**
	 * Queues a one-shot task that fetches the worker server address. A null pRequest builds a new
	 * signed request. A non-null one is the already signed string reused when retrying against the
	 * next main server URL.
	 */
	protected static void initWorkerServerList(final String pRequest){
		if(mScheduler != null){
			MelneNorStatSchedulerRunnable newTask = new MelneNorStatSchedulerRunnable() {
				@Override
				public void run() {
					// Starts from the address cached in SHARE_URL, or from an empty string when
					// none was saved.
					WORKER_SERVER_URL = IOHelper.loadObjectFromFile(mContext, SHARE_URL, String.class);
					if(WORKER_SERVER_URL == null)
						WORKER_SERVER_URL ="";

					// TreeMap keeps the parameters sorted by key when they are handed to the
					// request builder.
					TreeMap<String, String> map = new TreeMap<String, String>();
					map.put(MelneNorStatRequestBuilder.PARAM_APPKEY, String.valueOf(mApplicationKey));
					map.put(MelneNorStatRequestBuilder.PARAM_FUNCTION, "get_worker_server_url");

					String fullUrlString = pRequest;

					if(fullUrlString == null){
						fullUrlString = MelneNorStatRequestBuilder.buildSignedRequest(map, String.valueOf(mApplicationKey), mApplicationSecretKey);
					}

					StringBuilder urlString = new StringBuilder();
					urlString.append(MAIN_SERVER_URLS[MAIN_SERVER_URL]);
					urlString.append(MelneNorStatRequestBuilder.PATH_WEB);
					urlString.append(fullUrlString);
					URL url = null;
					URLConnection connection = null;
					try
					{
						CustomLog.e(TAG,urlString.toString());
						url = new URL(urlString.toString());
						connection = url.openConnection();
					}
					catch (Exception e)
					{
						CustomLog.e(TAG, e.getMessage(), e);
						// Moves to the next main server only while one remains. With the single
						// entry now in MAIN_SERVER_URLS, length - 1 is 0, so no retry happens.
						if(MAIN_SERVER_URL<MAIN_SERVER_URLS.length-1)
						{
							MAIN_SERVER_URL++;
							initWorkerServerList(fullUrlString);
							return;
						}
					}

					// Joins all response lines without separators, so a one-line body such as an
					// address is kept exactly.
					StringBuilder res = new StringBuilder();
					try 
					{
						InputStream in = connection.getInputStream();
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
						{
							String line = null;

							while((line = reader.readLine()) != null)
							{
								res.append(line);
							}
						}
					}
					catch (Exception e)
					{
						CustomLog.e(TAG,e.getMessage(),e);
					}

					// the worker url is accepted only in the form http://ip:port
					if(res.toString().matches("http\\:\\/\\/\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\:\\d{2,5}")){

						if(WORKER_SERVER_URL == "" || WORKER_SERVER_URL == res.toString())
						{
							WORKER_SERVER_URL = res.toString();
						}
						else
						{
							WORKER_SERVER_URL = res.toString();
						}
						IOHelper.saveObjectToFile(mContext, WORKER_SERVER_URL, SHARE_URL, Context.MODE_PRIVATE);

						onUpdateUserData();
						onSendUDIDs();
						onNewUserData();
					}else{
						CustomLog.e(TAG, "Can't receive worker server url.");
					}
				}
				};


				// Zero delays and false, so the fetch runs once rather than with the periodic
				// flush settings.
				MelneNorStatSchedulerJob job = new MelneNorStatSchedulerJob(newTask, 0L, 0L, false);
				mScheduler.addJob(job);				
		}
	}

	protected static void loadDelayedValues() 
	{
		// Replaces the whole map with the stored object. If it holds no entries, the defaults are
		// put back in.
		mValuesForDelayedMetrics = (HashMap<String,Long>) IOHelper.loadObjectFromFile(mContext, SHARE_DELAYED, HashMap.class);
		if (mValuesForDelayedMetrics.size() == 0)
		{
			initDelayedValues();
		}
	}

	public static void onCurrencyAccrual(float currencyAmount, String accrualType, String paymentCurrencyCode)
	{
		// Only buffers the accrual. It reaches the server when the periodic job or the resume task
		// calls mAccrual.send.
		if(mAccrual != null && accrualType!=null && paymentCurrencyCode!=null)
			mAccrual.put(currencyAmount, accrualType, paymentCurrencyCode);	
	}

	/**
	 * Returns whatever mEvents.put returns, or 0 when the call is ignored before init or for a
	 * null name.
	 */
	public static int onCustomEvent(String eventName, CustomEventParams parameters, boolean forceSend)
	{
		if(mEvents != null && eventName!=null)
			return mEvents.put(eventName, parameters, forceSend);
		return 0;
	}

	public static int onCustomEvent(String eventName,boolean forceSend)
	{
		if(mEvents != null && eventName!=null)
			return mEvents.put(eventName, null, forceSend);
		return 0;
	}

    public static void onCustomEvent(String eventName)
    {
        if(mEvents != null && eventName!=null)
            mEvents.put(eventName, null, false);
    }

    public static void onCustomEvent(String eventName, CustomEventParams parameters)
    {
        if(mEvents != null && eventName!=null)
            mEvents.put(eventName, parameters, false);
    }

	/**
	 * Reports a finished session as its start time, current level, length in seconds, and start
	 * and end types. For example, a resume time of 1000 and a current time of 1600 give a length
	 * of "600". A resume time of 0 means no open session, so nothing is added. The request goes
	 * into storage rather than straight to the sender.
	 */
	private static void onGamesessionEvent(int gsStartType, int gsEndType) {

		long lastResume = mValuesForDelayedMetrics.get(DV_RESUME_TIME).longValue();

		if (lastResume > 0) 
		{
			long diff = getCurrentUnixTime() - lastResume;

			String request = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_GAMESESSION, lastResume, getCurrentLevel(), Long.toString(diff), String.valueOf(gsStartType), String.valueOf(gsEndType));

			mRequestStorage.add(new MelneNorStatRequest(request, true, true));
		}

	}

	public static void onIngamePurchase(String productID, String productType, int purchaseCount, float averageItemPrice, String paymentCurrencyCode)
	{
		// The level is narrowed to int for the purchase buffer.
		if(mPurchases != null && productID!=null && productType!=null && paymentCurrencyCode != null)
			mPurchases.put((int)MelneNorStat.getCurrentLevel(), new MelneNorStatIngamePurchase.MelneNorStatIngamePurchaseData(productID, productType, purchaseCount, averageItemPrice, paymentCurrencyCode));
	}

	public static void onLevelUp(long levelId) {
		if(mRequestSender != null){
			// The level is stored first, so getCurrentLevel in the request below already returns
			// the new level and the level field and value both carry it.
			mValuesForDelayedMetrics.put(DV_CURRENT_LEVEL, levelId);
			String request = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_LEVELUP, getCurrentUnixTime(), getCurrentLevel(), Long.toString(getCurrentLevel()));
			mRequestSender.sendRequest(new MelneNorStatRequest(request, true, true), null, null);
		}
	}

	/**
	 * Sends a POST whose JSON body holds the IP address, carrier, OS release, a rooted flag and
	 * the user agent. If collecting one field throws, the fields after it are left out but the
	 * request is still sent.
	 */
	private static void onNUHandlerFinish(String userAgent){

		JSONObject jo = new JSONObject();

		try
		{
			jo.put("ip",CommonHelper.getIPAddress(true));
			jo.put("carrier",CommonHelper.getCarrierName(mContext));
			jo.put("os","Android " + Build.VERSION.RELEASE);
			jo.put("isjailbreak", CommonHelper.isRooted()?1:0);
			jo.put("user_agent", userAgent);
		}
		catch (Exception e) 
		{
			CustomLog.e("MelneNor",e.getMessage(), e);
		}

		String fullUrlString = MelneNorStatRequestBuilder.buildSignedRequest(
				METRIC_NEWUPDATE, 
				getCurrentUnixTime(), 
				getCurrentLevel());

		MelneNorStatRequest request = new MelneNorStatRequest(MelneNorStatRequest.MelneNorStatRequestMethod.POST, fullUrlString, true, true);
		try {
			// Encoded with the platform default charset.
			request.setPostData(jo.toString().getBytes());
		} catch (IOException e) {
			CustomLog.e("MelneNor",e.getMessage(), e);
		}

		mRequestSender.sendRequest(request,null,null);		
	}

	private static void onNewUserData() {
		if(mRequestSender != null){
			// Uses the JVM http.agent property as the user agent.
			onNUHandlerFinish(System.getProperty("http.agent"));
		}
	}

	public static void onRealPayment(String purchaseID, float price, String paymentCurrencyCode, String productID) {
		// Skipped before init or when any of the string arguments is null.
		if(purchaseID!=null && paymentCurrencyCode != null && productID != null && mRequestSender != null){
			String request = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_REAL_PAYMENT, getCurrentUnixTime(), getCurrentLevel(), purchaseID, String.valueOf(price), paymentCurrencyCode, productID);
			mRequestSender.sendRequest(new MelneNorStatRequest(request, true, true), null, null);
		}
	}

	public static void onResume() {
		// 0 is GS_START_UNKNOWN.
		onResume(0);
	}

	/**
	 * Reloads requests saved by onSuspend and records the resume time that onGamesessionEvent and
	 * onSuspend later read. It reloads any missing buffer from file and keeps the start type for
	 * the session report. When online, it sends an online ping right away.
	 */
	public static void onResume(int gsResumeType) {
		try
		{
			if(!SDK_SHUTDOWN_STATE.equals(SDKShutdownState.RESUMED))
			{
				SDK_SHUTDOWN_STATE = SDKShutdownState.RESUMED;

				mRequestStorage.load(mContext, SHARE_REQUEST);
				mValuesForDelayedMetrics.put(DV_RESUME_TIME, getCurrentUnixTime());

				if(mPurchases==null) mPurchases = IOHelper.loadObjectFromFile(mContext, SHARE_PURCHASES, MelneNorStatIngamePurchase.class);
				if(mAccrual==null) mAccrual = IOHelper.loadObjectFromFile(mContext, SHARE_ACCRUAL, MelneNorStatPremiumAccrual.class);
				if(mEvents==null) mEvents = IOHelper.loadObjectFromFile(mContext, SHARE_EVENT, MelneNorStatCustomEvent.class);

				mSessionStartEventID = gsResumeType;
				if(CommonHelper.checkInternetConnection(mContext)){
					onUserOnlineState();
					// Polls until WORKER_SERVER_URL is filled in, then starts the sender, flushes
					// accruals, and removes its own job so it stops polling.
					MelneNorStatSchedulerRunnable newTask = new MelneNorStatSchedulerRunnable() {
						@Override
						public void run() {
							if(WORKER_SERVER_URL != "")
							{
								mRequestSender.start();

								try{mAccrual.send();}
								catch(Exception e){CustomLog.e(TAG, e.getMessage(), e);}

								mScheduler.removeJob(getSchedulerJob());
							}
						}};

						// Repeats every 2000 ms until the task removes itself.
						MelneNorStatSchedulerJob job = new MelneNorStatSchedulerJob(newTask, 0L, 2000L, true);
						mScheduler.addJob(job);
				}

				if(mScheduler==null)
				{
					mScheduler = MelneNorStatScheduler.create();
					addTimeJob();
				}

			}
		}
		catch (Exception e) {
			CustomLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Sends a POST with device and user identifiers as JSON. The MAC, mat and iOS keys are sent as
	 * empty strings. The IMEI is added only when READ_PHONE_STATE is granted. An exception while
	 * collecting fields drops the fields after it but still sends the rest.
	 */
	private static void onSendUDIDs(){
		if(mRequestSender != null){

			JSONObject jo = new JSONObject();
			try {
				jo.put("mac_address", UDIDHelper.getMac(mContext));
				jo.put("mat_id", "");
				jo.put("ios_ifv", "");
				jo.put("ios_ifa", "");
				jo.put("d2d_udid", UDIDHelper.getCustomUDID(mContext));
				jo.put("custom_udid", UserUDID.getUserUDID(mContext));
				if(mContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
					jo.put("imei", ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
				jo.put("os_id", android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			} catch (Exception e) {
				CustomLog.e("MelneNor", e.getMessage(), e);
			}
			String fullUrlString = MelneNorStatRequestBuilder.buildSignedRequest(
					METRIC_UDIDS, 
					getCurrentUnixTime(), 
					getCurrentLevel());

			MelneNorStatRequest request = new MelneNorStatRequest(MelneNorStatRequest.MelneNorStatRequestMethod.POST, fullUrlString, true, true);
			try {
				request.setPostData(jo.toString().getBytes());
			} catch (IOException e) {
				CustomLog.e("MelneNor",e.getMessage(), e);
			}

			mRequestSender.sendRequest(request,null,null);
		}
	}

	public static void onSocialNetworkConnect(String socialNetworkProvider){
		if(socialNetworkProvider != null && mRequestSender != null){
			String request = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_SN_CONNECT, getCurrentUnixTime(), getCurrentLevel(), socialNetworkProvider);
			mRequestSender.sendRequest(new MelneNorStatRequest(request, true, true), null, null);
		}
	}

	public static void onSocialNetworkPost(String socialNetworkProvider, String socialNetworkPostReason){
		if(socialNetworkProvider!=null && socialNetworkPostReason!=null && mRequestSender != null){
			String request = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_SN_POST, getCurrentUnixTime(), getCurrentLevel(), socialNetworkProvider, socialNetworkPostReason);
			mRequestSender.sendRequest(new MelneNorStatRequest(request, true, true), null, null);
		}
	}

	@SuppressWarnings("deprecation")
	public static void onSuspend(int gsSuspendType) {
		try
		{
			if(!SDK_SHUTDOWN_STATE.equals(SDKShutdownState.SUSPENDED))
			{
				SDK_SHUTDOWN_STATE = SDKShutdownState.SUSPENDED;

				mRequestSender.stop();
				onGamesessionEvent(mSessionStartEventID,gsSuspendType);
				// Timed custom events get the span from the resume time to now, so this must run
				// before the reset below.
				mEvents.updateTimeEvents(mValuesForDelayedMetrics.get(DV_RESUME_TIME).longValue(),getCurrentUnixTime());
				mValuesForDelayedMetrics.put(DV_RESUME_TIME, (long)0);

				mRequestStorage.save(mContext, SHARE_REQUEST);
				mRequestStorage.clear();

				saveDelayedValues();

				IOHelper.saveObjectToFile(mContext, mPurchases, SHARE_PURCHASES, Context.MODE_PRIVATE);
				IOHelper.saveObjectToFile(mContext, mAccrual, SHARE_ACCRUAL, Context.MODE_PRIVATE);
				IOHelper.saveObjectToFile(mContext, mEvents, SHARE_EVENT, Context.MODE_PRIVATE);
			}
		}
		catch (Exception e) {
			Log.d("MelneNor","",e);
		}
	}

	public static void onTutorialCompleted(int tutorialState) {
		if(mRequestSender != null){
			String request = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_TUTORIAL, getCurrentUnixTime(), getCurrentLevel(), Integer.toString(tutorialState));
			mRequestSender.sendRequest(new MelneNorStatRequest(request, true, true), null, null);
		}
	}

	private static void onUpdateUserData(){

		if(mRequestSender != null){
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// Height first, for example "1920x1080" for a 1920-pixel-tall, 1080-pixel-wide
			// portrait display.
			String resolution = new StringBuilder().append(metrics.heightPixels).append("x").append(metrics.widthPixels).toString();
			// Fallback version, sent when the package lookup fails.
			String packageVersion = "0.5";
			try {
				packageVersion = mContext
						.getPackageManager()
						.getPackageInfo(mContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				CustomLog.e(TAG, e.getMessage(), e);
			}

			String request = MelneNorStatRequestBuilder.buildSignedRequest(
					MelneNorStat.METRIC_USER_UPDATE, 
					getCurrentUnixTime(), 
					getCurrentLevel(), 
					Locale.getDefault().toString(), 
					Build.MODEL, 
					Build.VERSION.RELEASE, 
					resolution, 
					String.valueOf(metrics.densityDpi), 
					UDIDHelper.getMac(mContext), 
					MelneNorStat.VERSION_SDK, 
					packageVersion);

			mRequestSender.sendRequest(new MelneNorStatRequest(request, true, true), null, null);
		}

	}

	private static void onUserOnlineState() {
		// Reached only from onResume, after init has created the sender.
		String request = MelneNorStatRequestBuilder.buildSignedRequest(MelneNorStat.METRIC_ONLINE, getCurrentUnixTime(), getCurrentLevel());
		mRequestSender.sendRequest(new MelneNorStatRequest(request, true, true), null, null);
	}

	/**
	 * Writes the whole map to SHARE_DELAYED in private mode.
	 */
	protected static void saveDelayedValues()
	{
		IOHelper.saveObjectToFile(mContext, mValuesForDelayedMetrics, SHARE_DELAYED, Context.MODE_PRIVATE);
	}

	public static void setAge(int age) {
		// Each setter here builds one signed request and sends it straight away. All of them are
		// skipped before init, while the sender is null.
		if(mRequestSender != null){
			String request = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_AGE, getCurrentUnixTime(), getCurrentLevel(), String.valueOf(age));
			mRequestSender.sendRequest(new MelneNorStatRequest(request, true, true), null, null);
		}
	}

	public static void setCheater(boolean isCheater) {
		if(mRequestSender != null){
			// Encoded as "1" or "0".
			String request = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_CHEATER, getCurrentUnixTime(), getCurrentLevel(), isCheater?"1":"0");
			mRequestSender.sendRequest(new MelneNorStatRequest(request, true, true), null, null);
		}
	}

	public static void setGender(int gender) {
		if (mRequestSender != null) {
			String request = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_GENDER, getCurrentUnixTime(), getCurrentLevel(), String.valueOf(gender));
			mRequestSender.sendRequest(new MelneNorStatRequest(request, true, true), null, null);
		}
	}

	public static void setLatitudeAndLongitude(double latitude, double longitude) {
		if (mRequestSender != null) {
			String request = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_COORDINATES, getCurrentUnixTime(), getCurrentLevel(), Double.toString(latitude), Double.toString(longitude));
			mRequestSender.sendRequest(new MelneNorStatRequest(request, true, true), null, null);
		}
	}

	public static void setLogListener(CustomLogListener logListener)
	{
		// A null listener is ignored, and any listener set earlier stays in place.
		if(logListener!=null)
			CustomLog.setLogListener(logListener);
	}

	/**
	 * Method for set a delegate that supplies the current unix time
	 * @param timeDelegate: TimeDelegate
	 */
	public static void setTimeDelegate(TimeDelegate timeDelegate) {
		// Passing null returns getCurrentUnixTime to CommonHelper's clock.
		MelneNorStat.timeDelegate = timeDelegate;
	}

	/**
	 * Method for set user specific custom udid from application
	 * @param customUdid: String
	 */
	public static void setUserUDID(String customUdid){
		// Needs the context from init, so the call is a no-op before init.
		if(mContext!=null){
			UserUDID.setUserUDID(customUdid);
			UserUDID.saveCustomUdid(mContext);
		}
	}

	/**
	 * Method for get user specific custom udid from application
	 */
	public static String getUserUDID(){
		// Returns an empty string before init.
		return mContext != null ? UserUDID.getUserUDID(mContext):"";
	}

	/**
	 * Last lifecycle call made, used to skip a resume or suspend that repeats the previous one.
	 */
	private enum SDKShutdownState
	{
		UNKNOWN,
		RESUMED,
		SUSPENDED		
	}

	/**
	 * Supplies Unix time in seconds, the unit that getCurrentUnixTimeDay divides by SEC_PER_DAY.
	 */
	public interface TimeDelegate {
		public long getCurrentUnixTime();
	}
}
