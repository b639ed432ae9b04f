package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.PlayerInfo;

/**
 * The game's listener for the overlay's events, added with FzView.addObserver.
 */
public interface FzObserver {

	/**
	 * The player the overlay pages are told about, or null when the game has none to give.
	 */
	PlayerInfo getPlayerInfo();

	void onUserReward(String rewardTitle, int rewardAmount);

	void onShow();

	void onHide();

	void onOfferShow();

	void onOfferHide();

	void onEventsCountChange(int count);

	void onNewsUpdate(int newsCount);

	void onUserData(String jsonString);

	/**
	 * A page's command that the overlay does not know; params is the JSON array of its
	 * parameters.
	 */
	void didReceiveUnknownJSMessage(String method, String params);

	void onEventShown();

	void onEventClosed();

	void onLoadingStarted();

	void onLoadingClosed();

	void onResource(String name, int status);
}
