/*
 * Starts a session: gathers device and game parameters, signs them with the consumer secret, and
 * sends them to the init path of the given host. If the server's reply carries a device id that
 * differs from the local one, it stores that id. init drives the flow: buildParams, then sign in a
 * retry loop, then the HTTP request, then the JSON reply. The signature covers the parameters
 * before sig is appended, so sig never signs itself.
 */
package com.elravo.fzmobile.service;

import android.content.Context;
import android.util.DisplayMetrics;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exception.SdkAuthException;
import com.elravo.fzmobile.exception.SdkNetworkException;
import com.elravo.fzmobile.util.DeviceInfo;
import com.elravo.fzmobile.util.PrefsStorage;
import com.elravo.fzmobile.fzsecurity.KeyValuePair;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUdidManager;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpResult;
import com.elravo.fzmobile.http.NameValuePair;
import com.elravo.fzmobile.http.RequestHeaders;
import com.elravo.fzmobile.http.ResultCode;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionInitializer {
    private static final String INIT_PATH = "/v2/init";
    private static final String CONSUMER_KEY_PARAM = "consumerKey";
    private static final String DEVICE_MODEL_PARAM = "deviceModel";
    private static final String GAME_VERSION_PARAM = "gameVersion";
    private static final String LANGUAGE_PARAM = "language";
    private static final String LOCALE_PARAM = "locale";
    private static final String OS_VERSION_PARAM = "osVersion";
    private static final String OS_PARAM = "os";
    private static final String DENSITY_PARAM = "density";
    private static final String PLAYER_LEVEL_PARAM = "playerLevel";
    private static final String SDK_VERSION_PARAM = "sdkVersion";
    private static final String FZUDID_PARAM = "fzudid";
    private static final String SIG_PARAM = "sig";
    private static final String ANDROID_OS = "android";
    private static final String SUPPORT_ID_PARAM = "supportId";
    private static final String ADVERT_ID_PARAM = "advertId";
    private final Context context;
    private final GameValuesProvider gameValuesProvider;
	private static final String ANDROID_ID_PARAM = "androidId";
	private static final String EMAIL_PARAM = "email";

    /**
     * Both arguments are required up front because buildParams and sign rely on them at every
     * init.
     */
    public SessionInitializer(final Context context, final GameValuesProvider gameValuesProvider) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        if (gameValuesProvider == null) {
            throw new NullPointerException("gameValuesProvider must not be null");
        }
        this.context = context;
        this.gameValuesProvider = gameValuesProvider;
    }

    public void init(final URI host) throws SdkNetworkException, IOException {
        if (host == null) {
            throw new NullPointerException("host must not be null");
        }

        // The list must stay modifiable, because sig is added to it after signing.
        List<NameValuePair> params = buildParams();	
        int count = 0;
        String signature = null;
        // Signing may not be ready yet; retry with growing delays
        while (true) {
        	// Each attempt re-signs the same params, which are unchanged between tries.
        	signature = sign(params);
        	if (signature != null) {
        		break;
        	}
        	count++;
        	// Delays grow linearly from 200 ms. The eleventh failure still sleeps 2200 ms before
        	// throwing, so there are 11 attempts and 13.2 s of waiting in total.
        	long sleepTime = count * 200;
        	try {
				Thread.sleep(sleepTime);
				// The throw sits inside the try, but SdkNetworkException is not an
				// InterruptedException, so it leaves init unchanged.
				if (count > 10) {
					throw new SdkNetworkException("Signature con't be decrypted");
				}
			} catch (InterruptedException e) {
				// The caller cancels the wait: the interrupt stays set for it and login fails.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting for the signature");
			}        	
        }
        // Appended last, so it is sent but was not part of the signed input.
        params.add(new NameValuePair(SIG_PARAM, signature));

        // Resolving an absolute path replaces any path on host, so a host with path /api maps to
        // /v2/init on the same scheme and authority.
        final HttpResult result = HttpManager.getInstance().getWithHeaders(host.resolve(INIT_PATH).toString() , params, new RequestHeaders());
        // Any result code other than OK becomes an SdkNetworkException carrying the HTTP status
        // code.
        if (result.resultCode != ResultCode.OK) {
            final String message = MessageFormat.format("Http error ({0}) occured while trying to login ", result.statusCode);
            throw new SdkNetworkException(message);
        }
        // An empty body skips the JSON step. A body that is not valid JSON is printed and ignored,
        // so init still returns normally.
        if (!result.body.equals("")) {
            try {
                JSONObject jsonObj = new JSONObject(result.body);
                if (jsonObj.has("fzudid")) {
                	String udidFromServer = jsonObj.getString("fzudid");
                	try {
                		String localUdid = FzUdidManager.getUDID();
                		// An id is saved only when it is non-null and differs from the local one,
                		// so a repeated init with the same id writes nothing.
                		if (udidFromServer != null && !udidFromServer.equals(localUdid)) {
                    		FzUdidManager.saveUdid(context, udidFromServer, host);
                    	}
					} catch (SdkAuthException e) {
						// An auth failure while reading or saving the id reaches the caller as a
						// network failure with the same message.
						throw new SdkNetworkException(e.getMessage());
					}
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }    	
        }
    }

	/**
	 * Copies the parameters into KeyValuePair form in list order and asks Signer for a signature
	 * using the consumer secret. Signer's literal text null is turned into a real null, so init
	 * retries.
	 */
	private String sign(List<NameValuePair> params) {
        Signer signer = new Signer();
        ArrayList<KeyValuePair> keyValues = new ArrayList<KeyValuePair>();
        for (NameValuePair nameValuePair : params) {
            keyValues.add(new KeyValuePair(nameValuePair.getName(), nameValuePair.getValue()));
        }
        String signature = signer.compute(keyValues, gameValuesProvider.getConsumerSecret());        
        return "null".equals(signature)? null : signature;
	}

	/**
	 * Builds the parameters in a fixed order. Optional ones are left out entirely rather than sent
	 * empty.
	 */
	private List<NameValuePair> buildParams() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Density is the integer dpi as decimal text, for example 480.
        final String density = String.valueOf(metrics.densityDpi);

        final List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new NameValuePair(DEVICE_MODEL_PARAM, DeviceInfo.getDeviceModel()));
        params.add(new NameValuePair(LANGUAGE_PARAM, DeviceInfo.getLanguage2()));
        params.add(new NameValuePair(LOCALE_PARAM, DeviceInfo.getLocale()));
        params.add(new NameValuePair(OS_VERSION_PARAM, DeviceInfo.getOsVersion()));
        params.add(new NameValuePair(SDK_VERSION_PARAM, String.valueOf(Constants.VERSION)));
        // The advertising id takes priority. The Android id is added only when there is no
        // advertising id and it is non-empty, so at most one of the two is sent.
        String adId = DeviceInfo.getAdvertisingId(context);
        if (adId != null) {
        	params.add(new NameValuePair(ADVERT_ID_PARAM, adId));     	
        } else {
            String androidId = DeviceInfo.getAndroidId(context);
            if (androidId !=null && !androidId.equals("")) {
            	params.add(new NameValuePair(ANDROID_ID_PARAM, androidId));
            }
        }
        String udid = DeviceInfo.getUdid();
        if (udid != null && !udid.equals("")) {
        	params.add(new NameValuePair(FZUDID_PARAM, udid));
        }
        // The empty default means an absent support id is simply skipped.
        String supportId = PrefsStorage.loadSecureString(context, "inGamePlayerId", "");
        if (!supportId.equals("")) {
        	params.add(new NameValuePair(SUPPORT_ID_PARAM, supportId));
        }
        params.add(new NameValuePair(OS_PARAM, ANDROID_OS));
        params.add(new NameValuePair(DENSITY_PARAM, density));
		String email = DeviceInfo.getAccountEmail(context);
		// Any non-null email is added, even an empty one.
		if (email != null) {
			params.add(new NameValuePair(EMAIL_PARAM, email));
		}

        // The three game values are added without null checks, so whatever the provider returns is
        // passed on.
        params.add(new NameValuePair(CONSUMER_KEY_PARAM, gameValuesProvider.getConsumerKey()));
        params.add(new NameValuePair(GAME_VERSION_PARAM, gameValuesProvider.getGameVersion()));
        params.add(new NameValuePair(PLAYER_LEVEL_PARAM, gameValuesProvider.getPlayerLevel()));
    	return params;
	}
}
