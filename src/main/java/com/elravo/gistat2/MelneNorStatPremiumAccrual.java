/*
 * Records currency accruals in a two-level map, from server id to balance id to a list of
 * timestamped amounts, and uploads them. put creates the inner map and list on first use and
 * appends an entry stamped with MelneNorStat's current Unix time. send has no time throttle: it
 * snapshots and clears the map and posts nested JSON of the form server, then balance, then an
 * array of {Amount, Timestamp}.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MelneNorStatPremiumAccrual
		extends
		HashMap<String, Map<String, CopyOnWriteArrayList<MelneNorStatPremiumAccrualData>>>
		implements Serializable
{
	private static final String		TAG					= MelneNorStatPremiumAccrual.class
																.getSimpleName();

	/* Server id -> balance id -> list of accrued amounts with their timestamps */

	public MelneNorStatPremiumAccrual()
	{
		super();
	}

	/**
	 * Repeated calls with the same pair append to one list, so each accrual keeps its own
	 * timestamp.
	 */
	protected void put(float amount, String serverID, String balanceId)
	{
		if (!containsKey(serverID))
			put(serverID, new HashMap<String, CopyOnWriteArrayList<MelneNorStatPremiumAccrualData>>());

		if (!get(serverID).containsKey(balanceId))
			get(serverID).put(
					balanceId,
					new CopyOnWriteArrayList<MelneNorStatPremiumAccrualData>());

		get(serverID).get(balanceId).add(
				new MelneNorStatPremiumAccrualData(MelneNorStat.getCurrentUnixTime(), amount));

		// Logs the whole buffer on every accrual, at error level.
		CustomLog.e(MelneNorStat.TAG, this.toString());
	}

	protected void send() throws IOException
	{
		if (!this.isEmpty())
		{
			// Only the outer map is copied; the inner maps and lists move into the buffer, and
			// clearing this map leaves them untouched.
			Map<String, Map<String, CopyOnWriteArrayList<MelneNorStatPremiumAccrualData>>> buffer = new HashMap<>();
			buffer.putAll(this);
			this.clear();

			String requestString = MelneNorStatRequestBuilder.buildSignedRequest(
					MelneNorStat.METRIC_CURRENCY_ACCRUAL, MelneNorStat.getCurrentUnixTime(),
					MelneNorStat.getCurrentLevel());

			MelneNorStatRequest request = new MelneNorStatRequest(MelneNorStatRequest.MelneNorStatRequestMethod.POST,
					requestString, true, true);

			JSONObject jsonObject = new JSONObject();

			try
			{
				for (Map.Entry<String, Map<String, CopyOnWriteArrayList<MelneNorStatPremiumAccrualData>>> entryServers : buffer
						.entrySet())
				{
					JSONObject jsonServers = new JSONObject();

					for (Map.Entry<String, CopyOnWriteArrayList<MelneNorStatPremiumAccrualData>> entryBalances : entryServers
							.getValue().entrySet())
					{
						JSONArray jsonBalance = new JSONArray();

						for (MelneNorStatPremiumAccrualData dataJSON : entryBalances.getValue())
						{
							JSONObject jsonData = new JSONObject();
							jsonData.put("Amount", dataJSON.Amount);
							jsonData.put("Timestamp", dataJSON.Timestamp);
							jsonBalance.put(jsonData);
						}
						jsonServers.put(entryBalances.getKey(), jsonBalance);
					}
					jsonObject.put(entryServers.getKey(), jsonServers);
				}

			}
			catch (Exception e)
			{
				CustomLog.e(TAG, e.toString());
			}

			request.setPostData(jsonObject.toString());

			MelneNorStat.getRequestSender().sendRequest(request, null, null);

		}
	}

}
