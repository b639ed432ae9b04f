/*
 * Buffers in-game purchases grouped by an integer purchase type and uploads them at most once per
 * two-minute window. put adds entries under the instance lock. send checks the window, copies and
 * clears the buffer, restarts the window, and posts a JSON object that maps each type to an array
 * of purchase objects. The window start is a static field, so all instances share one throttle.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MelneNorStatIngamePurchase
		extends HashMap<Integer, Set<MelneNorStatIngamePurchase.MelneNorStatIngamePurchaseData>>
		implements Serializable
{
	private static final long			serialVersionUID	= 1L;

	private static final String			TAG					= MelneNorStatIngamePurchase.class.getSimpleName();

	/**
	 * Set when the class loads, so the first send can happen two minutes after the class is first
	 * used; only update resets it.
	 */
	private static long					mTimestamp			= System.currentTimeMillis();

	public MelneNorStatIngamePurchase()
	{
		super();
	}

	/**
	 * Example: with mTimestamp at 10000 ms, a call at 130000 ms gives 120000 >= 120000, so a
	 * non-empty buffer may be sent.
	 */
	protected boolean isCanBeSended()
	{
		// purchases are sent at most once every two minutes
		return (!this.isEmpty() && (System.currentTimeMillis() - mTimestamp >= 1000 * 60 * 2));
	}

	protected synchronized void put(int purchaseType,
			MelneNorStatIngamePurchaseData melneNorStatIngamePurchase)
	{
		// Given a Set value, this call resolves through boxing to HashMap.put rather than
		// recursing into this method.
		if (!containsKey(purchaseType))
			put(purchaseType, new HashSet<MelneNorStatIngamePurchaseData>());

		get(purchaseType).add(melneNorStatIngamePurchase);
	}

	protected synchronized void send() throws IOException
	{
		if (!isCanBeSended())
			return;

		// A shallow copy: the sets are shared with the copy, and clear only drops this map's
		// references to them.
		HashMap<Integer, Set<MelneNorStatIngamePurchaseData>> sendedIPs = new HashMap<>();
		sendedIPs.putAll(this);
		// The window restarts before the request is built, so it restarts even if sending later
		// fails.
		update();
		clear();

		String requestString = MelneNorStatRequestBuilder
				.buildSignedRequest(MelneNorStat.METRIC_INGAME_PURCHASE,
						MelneNorStat.getCurrentUnixTime(), MelneNorStat.getCurrentLevel());

		MelneNorStatRequest request = new MelneNorStatRequest(MelneNorStatRequest.MelneNorStatRequestMethod.POST,
				requestString, true, true);

		JSONObject jsonObject = new JSONObject();

		// A failure while building JSON is logged and the partial object is still posted.
		try
		{

			for (Map.Entry<Integer, Set<MelneNorStatIngamePurchaseData>> entry : sendedIPs.entrySet())
			{
				JSONArray jsonArray = new JSONArray();
				Set<MelneNorStatIngamePurchaseData> ingamePurchaseDatas = entry
						.getValue();
				for (MelneNorStatIngamePurchaseData dataArray : ingamePurchaseDatas)
				{
					JSONObject jsonData = new JSONObject();
					jsonData.put("PurchaseId", dataArray.PurchaseId);
					jsonData.put("PurchaseType", dataArray.PurchaseType);
					jsonData.put("PurchaseAmount", dataArray.PurchaseAmount);
					jsonData.put("PurchasePrice", dataArray.PurchasePrice);
					jsonData.put("PurchasePriceCurrency", dataArray.PurchasePriceCurrency);
					jsonArray.put(jsonData);
				}
				jsonObject.put(String.valueOf(entry.getKey()), jsonArray);
			}
		}

		catch (Exception e)
		{
			CustomLog.e(TAG, e.toString());
		}

		request.setPostData(jsonObject.toString());

		sendedIPs.clear();

		MelneNorStat.getRequestSender().sendRequest(request, null, null);

	}

	protected void update()
	{
		mTimestamp = System.currentTimeMillis();
	}

	/**
	 * Defines no equals or hashCode, so a purchase set tells entries apart by object identity; the
	 * field names match the JSON keys.
	 */
	public static final class MelneNorStatIngamePurchaseData implements Serializable
	{
		private static final long	serialVersionUID	= 1L;

		public String				PurchaseId;
		public String				PurchaseType;
		public int					PurchaseAmount;
		public float				PurchasePrice;
		public String				PurchasePriceCurrency;

		public MelneNorStatIngamePurchaseData(String purchaseId, String purchaseType,
				int purchaseAmount, float purchasePrice, String purchasePriceCurrency)
		{
			this.PurchaseId = purchaseId;
			this.PurchaseType = purchaseType;
			this.PurchaseAmount = purchaseAmount;
			this.PurchasePrice = purchasePrice;
			this.PurchasePriceCurrency = purchasePriceCurrency;

		}
	}

}
