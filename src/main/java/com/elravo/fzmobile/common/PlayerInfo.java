package com.elravo.fzmobile.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's player as the overlay pages see it: id, name and scores. The game hands it over
 * through FzObserver.getPlayerInfo().
 */
public class PlayerInfo {

	private final long userId;
	private final String username;
	private final long scores;

	public PlayerInfo(long userId, String username, long scores) {
		this.userId = userId;
		this.username = username;
		this.scores = scores;
	}

	public long getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public long getScores() {
		return scores;
	}

	/**
	 * A JSON object with the keys of the page's query parameters (user_id, user_name,
	 * user_scores); it is passed as is to a page's callback.
	 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", userId);
			json.put("user_name", username == null ? JSONObject.NULL : username);
			json.put("user_scores", scores);
		} catch (JSONException e) {
			// keys are never null
		}
		return json.toString();
	}
}
