/*
 * Sends each notification to every registered FzObserver, and answers getPlayerInfo from the first
 * observer that has a value. Observers are kept in an ObserverRegistry. Each method walks the
 * registry's set and wraps every observer call in its own try/catch, so a throwing observer is
 * logged and the remaining observers are still called. Observers receive notifications only while
 * registered through addObserver, and removeObserver takes them out.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.PlayerInfo;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FzObservable {

	/**
	 * Loops run over the registry's copy-on-write set, so observers added or removed during a
	 * notification do not disturb the loop in progress.
	 */
	private ObserverRegistry registry = new ObserverRegistry();
	private final Logger logger = Logger.getLogger("FzObservableImpl");

	public FzObservable() {
	}

	public void addObserver(FzObserver observer) {
		registry.addObserver(observer);	
	}

	/**
	 * Returns the first non-null answer in registration order. An empty registry, or observers
	 * that all return null or throw, gives null.
	 */
	public PlayerInfo getPlayerInfo() {
		PlayerInfo result = null;
		// The registry exposes a raw Set, so each loop casts it to the observer type.
		for (FzObserver observer : (Set<FzObserver>)registry.getObservers() ) {
			try {
				result = observer.getPlayerInfo();
				if (result != null) {
					// Stops at the first answer, so later observers are not asked.
					break;
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method getPlayerInfo",
						e);
			}
		}
		return result;
	}

	public void removeObserver(FzObserver observer) {
		registry.removeObserver(observer);
	}

	/**
	 * The reward title and amount are passed unchanged to every observer.
	 */
	public void notifyUserReward(final String rewardTitle, final int rewardAmount) {
		for (FzObserver observer : (Set<FzObserver>)registry.getObservers() ) {
			try {
				observer.onUserReward(rewardTitle, rewardAmount);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onUserReward",
						e);
			}
		}
	}

	public void notifyShow() {
		for (FzObserver observer : (Set<FzObserver>)registry.getObservers() ) {
			try {
				observer.onShow();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onShow", e);
			}
		}
	}

	public void notifyHide() {
		for (FzObserver observer : (Set<FzObserver>)registry.getObservers() ) {
			try {
				observer.onHide();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onHide", e);
			}
		}

	}

	public void notifyOfferShow() {
		for (FzObserver observer : (Set<FzObserver>)registry.getObservers() ) {
			try {
				observer.onOfferShow();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onOfferShow",
						e);
			}
		}
	}

	public void notifyOfferHide() {
		for (FzObserver observer : (Set<FzObserver>)registry.getObservers() ) {
			try {
				observer.onOfferHide();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onOfferHide",
						e);
			}
		}
	}

	/**
	 * count is forwarded as given, with no range check here.
	 */
	public void notifyEventsCountChange(final int count) {
		for (FzObserver observer : (Set<FzObserver>) registry.getObservers()) {
			try {
				observer.onEventsCountChange(count);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onEventsCountChange",e);
			}
		}		
	}

	public void notifyUserData(final String jsonString) {
		for (FzObserver observer : (Set<FzObserver>) registry.getObservers()) {
			try {
				observer.onUserData(jsonString);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onUserData",e);
			}
		}	
	}

	/**
	 * Sender and message reach each observer's didReceiveUnknownJSMessage exactly as received.
	 */
	public void notifyUnknownJsMessage(final String sender,final String message) {
		for (FzObserver observer : (Set<FzObserver>) registry.getObservers()) {
			try {
				observer.didReceiveUnknownJSMessage(sender, message);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method didReceiveUnknownJSMessage",
						e);
			}
		}		
	}
	
	public void notifyNewsUpdate(final int newsCount) {
		for (FzObserver observer : (Set<FzObserver>) registry.getObservers()) {
			try {
				observer.onNewsUpdate(newsCount);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onNewsUpdate",
						e);
			}
		}		
	}

	public void notifyEventShown() {
		for (FzObserver observer : (Set<FzObserver>) registry.getObservers()) {
			try {
				observer.onEventShown();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onEventShown", e);
			}
		}
	}

	public void notifyEventClosed() {
		for (FzObserver observer : (Set<FzObserver>) registry.getObservers()) {
			try {
				observer.onEventClosed();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onEventClosed", e);
			}
		}
	}

	public void notifyLoadingStarted() {
		for (FzObserver observer : (Set<FzObserver>) registry.getObservers()) {
			try {
				observer.onLoadingStarted();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onLoadingStarted", e);
			}
		}
	}

	public void notifyLoadingClosed() {
		for (FzObserver observer : (Set<FzObserver>) registry.getObservers()) {
			try {
				observer.onLoadingClosed();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onLoadingClosed", e);
			}
		}
	}

	/**
	 * name and status go to each observer's onResource unchanged.
	 */
	public void notifyResource(final String name, final int status) {
		for (FzObserver observer : (Set<FzObserver>) registry.getObservers()) {
			try {
				observer.onResource(name, status);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onResource", e);
			}
		}
	}

}
