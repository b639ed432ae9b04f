package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exception.SdkAuthException;
import com.elravo.fzmobile.util.PrefsStorage;
import com.elravo.fzmobile.facebook.FacebookProvider;
import com.elravo.fzmobile.fzudid.FzUdidManager;
import com.elravo.fzmobile.fzview.observer.JsMessageListener;
import com.elravo.fzmobile.fzview.observer.ObserverRegistry;

import java.text.MessageFormat;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controller of Game and Funzay WebViews <br/>
 * Contains basic methods
 */
public final class FzController {

	private final FzView fzView;

	/**
	 * Hidden key for storing player support id
	 */
	public static final String SUPPORT_ID_KEY = "inGamePlayerId";

	/**
	 * Hidden key for storing player cheater
	 */
	public static final String IS_CHEATER_KEY = "inPlayerCheater";

	/**
	 * Hidden key for storing player extra-data
	 */
	public static final String SUPPORT_EXTRA_KEY = "supportExtra";

	private final Logger logger = Logger.getLogger("FzController");

	private ObserverRegistry observers = new ObserverRegistry();

	private volatile boolean pushesAllowed = false;

	/**
	 * Create new Controller
	 * 
	 * @param fzView
	 *            FzView
	 */
	public FzController(FzView fzView) {
		if (fzView == null)
			throw new NullPointerException("fzView must not be null");
		this.fzView = fzView;
	}

	/**
	 * Check if notifications enabled or disabled.
	 *
	 * @return <code>true</code> if option is enabled, <code>false</code> if it
	 *         is disabled.
	 */
	public boolean getNotificationsAllowed() {
		return fzView.getControllerNotification().isAllowed();
	}

	/**
	 * Getting number of events
	 * 
	 * @return Event count
	 */
	public int getNumberOfEvents() {
		return Integer.parseInt(PrefsStorage.loadSecureString(
				fzView.getContext(), "events_number", "0"));
	}

	/**
	 * Getting number of news
	 * 
	 * @return News count
	 */
	public int getNumberOfNews() {
		return Integer.parseInt(PrefsStorage.loadSecureString(
				fzView.getContext(), "news_number", "0"));
	}

	/**
	 * Getting status of pushes is allowed.
	 * 
	 * @return <code>true</code> if pushes allowed, <code>false</code> if not.
	 */
	public boolean getPushesAllowed() {
		return pushesAllowed;
	}

	/**
	 * Getting FzUdid of player from Funzay
	 * 
	 * @return FzUDID of player
	 * 
	 * @throws SdkAuthException
	 *             fzdUDID no ready
	 * */
	public String getUDID() throws SdkAuthException {
		return FzUdidManager.getUDID();

	}

	/**
	 * Requests user data from page.
	 */
	public void getUserData() {
		fzView.getControllerHidden().sendScript("jsBridge.getUserData();");
	}

	/**
	 * Saves payment of player
	 * 
	 * @param productId
	 *            ID of product
	 * @param orderId
	 *            ID of transaction (Order Id)
	 * @param version
	 *            Version
	 * @param oType
	 *            Order type, or null if not specified
	 * @param price
	 *            Price of Product
	 * */
	public void savePayment(final String productId, final String orderId,
			final Double version, final String oType, final Double price) {
		if (productId == null)
			throw new NullPointerException("productId must not be null");
		final String paramProductId = MessageFormat.format("''{0}''", escapeJs(productId));
		final String paramOrderId = orderId != null ? MessageFormat.format(
				"''{0}''", escapeJs(orderId)) : null;
		final String paramOType = oType != null ? MessageFormat.format(
				"''{0}''", escapeJs(oType)) : null;

		final String query = MessageFormat.format(
				"jsBridge.savePayment({0},{1},{2},{3},{4});", paramProductId,
				paramOrderId, String.valueOf(version), paramOType, String.valueOf(price));

		fzView.getControllerHidden().sendScript(query);
	}

	/**
	 * Marks player as cheater or not.
	 * 
	 * @param isCheater
	 *            <code>true</code> if player is cheater, <code>false</code> if not.
	 */

	public void setIsCheater(final boolean isCheater) {
		final String query = MessageFormat.format(
				"jsBridge.setIsCheater({0});", isCheater ? 1 : 0);

		fzView.getControllerHidden().sendScript(query);
		PrefsStorage.saveSecureString(this.fzView.getContext(),
				FzController.IS_CHEATER_KEY, isCheater ? "true" : "false");
	}

	/**
	 * Register FacebookProvider.
	 */
	public void setFacebookProvider(FacebookProvider facebookProvider) {
		fzView.getControllerMain().setFacebookProvider(facebookProvider);
	}

	/**
	 * Enable or disable showing notifications.
	 */
	public void setNotificationsAllowed(boolean notificationsAllowed) {
		fzView.getControllerNotification().setAllowed(notificationsAllowed);
	}

	/**
	 * Saves player level
	 * 
	 * @param playerLevel
	 *            Level of player
	 * */
	public void setPlayerLevel(final int playerLevel) {
		final String query = "jsBridge.setPlayerLevel(" + playerLevel + ");";
		fzView.getControllerHidden().sendScript(query);
	}

	/**
	 * Set enable or disable pushes
	 * 
	 * @param pushesAllowed
	 *            <code>true</code> for enabling pushes, <code>false</code> for
	 *            disabling it
	 */
	public void setPushesAllowed(boolean pushesAllowed) {
		if (pushesAllowed && !this.pushesAllowed) {
			// enabling
			fzView.getControllerEvent().enablePushes();
			this.pushesAllowed = true;
		} else if (!pushesAllowed && this.pushesAllowed) {
			// disabling
			fzView.getControllerEvent().disablePushes();
			this.pushesAllowed = false;
		}
	}

	/**
	 * Saving support extra-data for player
	 * 
	 * @param extra
	 *            Extra-data
	 */
	public void setSupportExtra(String extra) {
		PrefsStorage.saveString(this.fzView.getContext(),
				FzController.SUPPORT_EXTRA_KEY, extra);
	}

	/**
	 * Save player support id to settings
	 * 
	 * @param supportId
	 *            Support id of player
	 */
	public void setSupportId(String supportId) {
		PrefsStorage.saveString(this.fzView.getContext(),
				FzController.SUPPORT_ID_KEY, supportId);
		logger.log(Level.FINE, "Set support id to " + supportId);

	}

	/**
	 * Showing Funzay
	 */
	public void showFunzay() {
		fzView.navigateDefault();
	}

	/**
	 * Showing selected by constant screen of Funzay
	 * 
	 * @param location
	 *            Location to show
	 */
	public void showFunzay(Constants.Location location) {
		fzView.navigate(location);
	}

	/**
	 * Showing selected screen of Funzay by location
	 * 
	 * @param location
	 *            Location to show
	 * @param eventId
	 *            Specifying selected event
	 */
	public void showFunzay(final Constants.Location location,
			final String eventId) {

		fzView.navigateTo(location, eventId);
	}

	/**
	 * Saves push token to the Funzay system
	 * 
	 * @param token
	 *            String of Token
	 */
	public void updatePushToken(String token) {

		if (token == null)
			throw new NullPointerException("token must not be null");
		final String tokenStr = MessageFormat.format("''{0}''", escapeJs(token));
		final String query = MessageFormat.format(
				"jsBridge.updatePushToken({0});", tokenStr);

		fzView.getControllerHidden().sendScript(query);
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string literal.
	 */
	static String escapeJs(final String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	void addObserver(JsMessageListener observer) {
		observers.addObserver(observer);
	}

	boolean handleBack() {
		boolean handled;
		if (fzView.getControllerLoading().getLoadingView().getVisibility() == View.VISIBLE) {
			handled = fzView.getControllerLoading().shouldIntercept();
		} else if (fzView.getWebViewEvent().getVisibility() == View.VISIBLE) {
			fzView.getControllerEvent().closeEvent();
			handled = true;
		} else if (fzView.getWebViewMain().getVisibility() == View.VISIBLE) {
			fzView.getControllerMain().shouldIntercept();
			handled = true;
		} else {
			handled = NativeHelper.closeEvent();
		}
		return handled;
	}

	void dispatchEvent(String eventType, String data) {
		for (final JsMessageListener listener : (Set<JsMessageListener>) observers.getObservers()) {
			listener.onJsMessage2(eventType, data);
		}
	}

	void removeObserver(JsMessageListener observer) {
		observers.removeObserver(observer);
	}

}
