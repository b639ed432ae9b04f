/*
 * Collects custom events by name, each name mapping to a CustomEvent that holds numbered
 * instances, and uploads them. Callers add instances through put, close timed ones through
 * endCustomEvent, and shift their durations through updateTimeEvents. send snapshots the map and
 * clears it, then posts the snapshot as gzipped JSON on a background thread. Afterwards it calls
 * deleteEvents on each CustomEvent and merges back only the names that still hold events.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.customevent.CustomEvent;
import com.elravo.gistat2.customevent.CustomEventParams;
import com.elravo.gistat2.customevent.CustomEventRecord;
import com.elravo.gistat2.log.CustomLog;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MelneNorStatCustomEvent extends HashMap<String, CustomEvent> implements Serializable
{
	private static final String		TAG					= MelneNorStatCustomEvent.class.getSimpleName();

	public MelneNorStatCustomEvent()
	{
		super();
	}

	/**
	 * True as soon as any record is untimed, or is timed with a nonzero end time. False when the
	 * map is empty or every record is a timed one still open (end time 0), so send skips uploads
	 * made only of running timers.
	 */
	private boolean canSendCE()
	{

		for (Map.Entry<String, CustomEvent> entry : this.entrySet())
		{

			CustomEvent ce = entry.getValue();

			for (Map.Entry<Integer, CustomEventRecord> ceEntry : ce.getEvents().entrySet())
			{

				CustomEventRecord ceRec = ceEntry.getValue();
				
				if(!ceRec.isTimed())
					return true;
				
				if(ceRec.isTimed() && ceRec.getEndTime() == 0)
					continue;
				else
					return true;

			}

		}

		return false;
	}

	public void endCustomEvent(String customEventName, int instanceId, CustomEventParams params)
	{
		CustomEvent ce;

		ce = this.get(customEventName);

		if (ce != null)
		{
			ce.endTimedWithId(instanceId, params);
		}
	}

	/**
	 * Returns 1 when the name is new, since the fresh CustomEvent holds the first instance; for a
	 * known name the id comes from addEventWithParams.
	 */
	protected int put(String name, CustomEventParams params, boolean isTimed)
	{
		CustomEvent ce;
		int instanceId = 1;

		ce = this.get(name);

		if (ce == null)
		{
			super.put(name, new CustomEvent(name, params, isTimed));
		}
		else
		{
			instanceId = ce.addEventWithParams(params, isTimed);
		}

		return instanceId;

	}

	protected void send() throws IOException
	{
		if (this.isEmpty() || !canSendCE())
			return;

		// CustomEventList to send
		ConcurrentHashMap<String, CustomEvent> sendedCEs = new ConcurrentHashMap<>();
		// add all to local CustomEventList
		sendedCEs.putAll(this);
		// clear local CustomEventList
		clear();

		String requestString = MelneNorStatRequestBuilder.buildSignedRequest(
				MelneNorStat.METRIC_CUSTOM_EVENT, MelneNorStat.getCurrentUnixTime(),
				MelneNorStat.getCurrentLevel());

		MelneNorStatRequest request = new MelneNorStatRequest(MelneNorStatRequest.MelneNorStatRequestMethod.POST,
				requestString, true, true);

		request.setPostData(toJSONString(sendedCEs).toString());

		MelneNorStat.getRequestSender().sendRequest(request, null, null);

		// ConcurrentHashMap iterators allow removal during iteration, so emptied names can be
		// dropped here; only names that still hold events are merged back.
		for (Map.Entry<String, CustomEvent> entry : sendedCEs.entrySet())
		{
			entry.getValue().deleteEvents();

			if (entry.getValue().getEvents().size() == 0)
			{
				sendedCEs.remove(entry.getKey());
			}
		}
		putAll(sendedCEs);

	}

	private JSONObject toJSONString(Map<String, CustomEvent> cEs)
	{
		JSONObject jsonString = new JSONObject();
		try
		{
			for (Map.Entry<String, CustomEvent> entry : cEs.entrySet())
			{

				JSONArray instances = entry.getValue().toJSONString();

				// Names whose instance array is empty are left out; an exception is logged and the
				// object built so far is returned.
				if(instances.length()>0)
					jsonString.put(entry.getKey(), instances);

			}
		}

		catch (Exception e)
		{
			CustomLog.e(TAG, e.toString());
		}

		return jsonString;

	}

	public void updateTimeEvents(long initializationTimestamp, long timeShift)
	{

		for (Map.Entry<String, CustomEvent> entry : this.entrySet())
		{
			CustomEvent ce = entry.getValue();
			ce.updateDurations(initializationTimestamp, timeShift);
		}
	}

}
