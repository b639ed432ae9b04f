/*
 * Captures one occurrence of an event: its start time and parameters, and for a timed event its
 * end time, end parameters and active duration. endEvent closes a timed record, adding the time
 * since the later of its start and MelneNorStat's last resume time. updateDuration adds a span
 * given by the caller. toJSONString writes compact keys and, for timed records, first reshapes the
 * end parameters to match the start ones.
 */
package com.elravo.gistat2.customevent;

import com.elravo.gistat2.MelneNorStat;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One occurrence of an event, with optional end data and accumulated duration in the units of
 * MelneNorStat.getCurrentUnixTime.
 */
public class CustomEventRecord implements Serializable
{
  private CustomEventParams           startParams;
  private CustomEventParams           endParams;
  private long                        startTime;
  private long                        endTime;
  /**
   * Sum of the active spans added by endEvent and updateDuration; it is written to JSON only when
   * nonzero.
   */
  private int                         duration;
  /**
   * Stays 0 until CustomEvent assigns a free id.
   */
  private int                         id;
  private boolean                     isTimed;

  public CustomEventRecord(CustomEventParams params, boolean isTimedEv)
  {
    startParams = params;
    startTime = MelneNorStat.getCurrentUnixTime();
    isTimed = isTimedEv;
  }

  private JSONObject paramsToJSON(CustomEventParams params)
  {
    // Groups values by type under "double", "string" and "date"; an empty map adds no group.
    JSONObject paramsData = new JSONObject();
    HashMap<String, Number> numberData = params.getNumberParams();
    if (numberData.size() > 0)
    {
      JSONObject group = new JSONObject();
      for (Map.Entry<String, Number> entry : numberData.entrySet())
      {
        // A number JSON can't hold (NaN, infinity) is left out alone; the others still go.
        try
        {
          group.put(entry.getKey(), entry.getValue());
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
      try
      {
        paramsData.put("double", group);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    HashMap<String, String> stringData = params.getStringParams();
    if (stringData.size() > 0)
    {
      JSONObject group = new JSONObject();
      try
      {
        // Here the try wraps the whole loop, so a JSONException ends this group early while
        // keeping the entries already put.
        for (Map.Entry<String, String> entry : stringData.entrySet())
        {
          group.put(entry.getKey(), entry.getValue());
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      try
      {
        paramsData.put("string", group);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    HashMap<String, Long> dateData = params.getDateParams();
    if (dateData.size() > 0)
    {
      JSONObject group = new JSONObject();
      try
      {
        for (Map.Entry<String, Long> entry : dateData.entrySet())
        {
          group.put(entry.getKey(), entry.getValue());
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      try
      {
        paramsData.put("date", group);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return paramsData;
  }

  public void endEvent(CustomEventParams end)
  {
    // Untimed records ignore endEvent, so they never get an end time or end parameters.
    if (isTimed)
    {
      endTime = MelneNorStat.getCurrentUnixTime();
      endParams = end;
      long resumetime = MelneNorStat.getLastResumeTime();
      // Counts only the time since the last resume when the record started before that resume:
      // start 100, resume 150 and now 170 add 20, while start 160 adds 10.
      if (startTime < resumetime)
      {
        duration += MelneNorStat.getCurrentUnixTime() - resumetime;
      }
      else
      {
        duration += MelneNorStat.getCurrentUnixTime() - startTime;
      }
    }
  }

  public long getEndTime()
  {
    return endTime;
  }

  public int getId()
  {
    return id;
  }

  public long getStartTime()
  {
    return startTime;
  }

  public boolean isTimed()
  {
    return isTimed;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public JSONObject toJSONString()
  {
    JSONObject recordObj = new JSONObject();
    try
    {
      // Keys are short: "t1" for start, "t2" for end, "d" for duration and "p" for parameters; a
      // zero end time or duration is omitted.
      recordObj.put("t1", startTime);
      if (endTime != 0)
      {
        recordObj.put("t2", endTime);
      }
      if (duration != 0)
      {
        recordObj.put("d", duration);
      }
      JSONObject params = new JSONObject();
      // Parameters are written only when start parameters exist; end parameters alone never
      // produce a "p" entry.
      if ((startParams != null) && (startParams.getParamsCount() > 0))
      {
        JSONObject group = new JSONObject();
        params.put("t1", paramsToJSON(startParams));
        if (isTimed)
        {
          // The padding and trimming below change the record's own end parameters, creating them
          // if absent, so the change remains after the call.
          if (endParams == null)
          {
            endParams = new CustomEventParams();
          }
          // Start names missing from the end get a placeholder of 0, an empty string or 0L, and
          // end names absent from the start are dropped: start {a: 1, b: "x"} with end {a: 5, c:
          // 2} yields end {a: 5, b: ""}.
          Iterator<String> iterator = startParams.getNumberParams().keySet().iterator();
          while (iterator.hasNext())
          {
            String key = iterator.next();
            if (endParams.getNumberParams().containsKey(key))
              continue;
            endParams.getNumberParams().put(key, 0);
          }

          iterator = startParams.getStringParams().keySet().iterator();
          while (iterator.hasNext())
          {
            String key = iterator.next();
            if (endParams.getStringParams().containsKey(key))
              continue;
            endParams.getStringParams().put(key, "");
          }

          iterator = startParams.getDateParams().keySet().iterator();
          while (iterator.hasNext())
          {
            String key = iterator.next();
            if (endParams.getDateParams().containsKey(key))
              continue;
            endParams.getDateParams().put(key, 0L);
          }
          
          iterator = endParams.getNumberParams().keySet().iterator();
          while (iterator.hasNext())
          {
            String key = iterator.next();
            if (startParams.getNumberParams().containsKey(key))
              continue;
            iterator.remove();
          }

          iterator = endParams.getStringParams().keySet().iterator();
          while (iterator.hasNext())
          {
            String key = iterator.next();
            if (startParams.getStringParams().containsKey(key))
              continue;
            iterator.remove();
          }

          iterator = endParams.getDateParams().keySet().iterator();
          while (iterator.hasNext())
          {
            String key = iterator.next();
            if (startParams.getDateParams().containsKey(key))
              continue;
            iterator.remove();
          }
        }
        if ((endParams != null) && (endParams.getParamsCount() > 0))
        {
          params.put("t2", paramsToJSON(endParams));
        }
        if (params.length() > 0)
        {
          recordObj.put("p", params);
        }
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return recordObj;
  }

  @Override
  public String toString()
  {
    return "Record Id: " + id + " StartTime: " + startTime + " EndTime: " + endTime + " Duration: " + duration + " IsTimed: " + isTimed;
  }

  public void updateDuration(long rTime, long cTime)
  {
    // Adds cTime minus the later of startTime and rTime: start 100, rTime 80 and cTime 130 add 30,
    // while start 60 adds 50.
    if (startTime > rTime)
    {
      duration += cTime - startTime;
    }
    else
    {
      duration += cTime - rTime;
    }
  }
}
