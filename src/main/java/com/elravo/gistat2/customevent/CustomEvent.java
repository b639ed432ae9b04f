/*
 * Holds the records of one named event, each under a small integer id, and reports them as a JSON
 * array. Adding a record past capacity first evicts the oldest timed record, or the oldest untimed
 * one if no record is timed. Timed records stay open until ended by id. Open records are left out
 * of the JSON and are kept by deleteEvents.
 */
package com.elravo.gistat2.customevent;

import com.elravo.gistat2.log.CustomLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public class CustomEvent implements Serializable
{
  private String                        name;
  private HashMap<Integer, CustomEventRecord> events;
  private static final String TAG = CustomEvent.class.getSimpleName();
  private static final int MAX_RECORDS = 100;

  public CustomEvent(String eventName, CustomEventParams startParams, boolean isTimed)
  {
    name = eventName;
    events = new HashMap<Integer, CustomEventRecord>();
    addEventWithParams(startParams, isTimed);
  }

  /**
   * Returns the smallest unused id from 1 upward, so ids {1, 2, 4} give 3; if ids 1 to 99 are all
   * taken it returns 0 to signal no room.
   */
  private int getFreeId()
  {
    int id = 1;
    while (events.get(id) != null)
    {
      id++;
    }
    return id == MAX_RECORDS ? 0 : id;
  }

  public int addEventWithParams(CustomEventParams params, boolean isTimed)
  {
    // Eviction starts at 99 records because usable ids stop at 99; a start time of 0 below means
    // that none has been seen yet.
    if (events.size() >= MAX_RECORDS - 1)
    {
      long oldestUntimedTime = 0;
      int oldestUntimedId = 0;
      long oldestTimedTime = 0;
      int oldestTimedId = 0;

      for (Map.Entry<Integer, CustomEventRecord> entry : events.entrySet())
      {
        if ((entry.getValue().isTimed()) && ((oldestTimedTime == 0) || (oldestTimedTime > entry.getValue().getStartTime())))
        {
          oldestTimedTime = entry.getValue().getStartTime();
          oldestTimedId = entry.getKey();
        }        
        else if ((!entry.getValue().isTimed()) && ((oldestUntimedTime == 0) || (oldestUntimedTime > entry.getValue().getStartTime())))
        {
          oldestUntimedTime = entry.getValue().getStartTime();
          oldestUntimedId = entry.getKey();
        }
      }
      // Timed records go first regardless of age: with timed records started at 40 and 50 and an
      // untimed one at 10, the one at 40 is removed.
      if (oldestTimedId != 0)
      {
        events.remove(oldestTimedId);
      }
      else
      {
        events.remove(oldestUntimedId);
      }
    }
    CustomEventRecord record = new CustomEventRecord(params, isTimed);
    int id = getFreeId();
    // On id 0 the record is not stored, and the returned id is the record's default of 0.
    if (id == 0)
    {
      CustomLog.d(TAG, "You have exceeded the maximum number of entries per event. MAX is " + String.valueOf(MAX_RECORDS));
    }
    else
    { 
      record.setId(id);
      events.put(id, record);
    }
    return record.getId();
  }

  public void deleteEvents()
  {
    Iterator<Map.Entry<Integer, CustomEventRecord>> iterator = events.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Integer, CustomEventRecord> entry = iterator.next();
      // Only running timed records, those with no end time, survive; untimed and ended timed
      // records are removed.
      if ((entry.getValue().isTimed()) && ((!entry.getValue().isTimed()) || (entry.getValue().getEndTime() == 0)))
        continue;
      iterator.remove();
    } 
  }

  public void endTimedWithId(int id, CustomEventParams endParams)
  {
    for (Map.Entry<Integer, CustomEventRecord> pair : events.entrySet())
    {
      if (pair.getValue().getId() == id)
      {
        pair.getValue().endEvent(endParams);
        break;
      }
    }
  }

  public HashMap<Integer, CustomEventRecord> getEvents()
  {
    return events;
  }

  public JSONArray toJSONString()
  {
   boolean hasRecords = false;
    JSONArray records = new JSONArray();
    for (Map.Entry<Integer, CustomEventRecord> entry : events.entrySet())
    {
      // Running timed records are left out until they are ended.
      if ((entry.getValue().isTimed() && (entry.getValue().getEndTime() == 0)))
        continue;
      records.put(entry.getValue().toJSONString());
      hasRecords = true;
    }
    if (!hasRecords)
    {
      records = new JSONArray();
    }
    return records;
  }

  @Override
  public String toString()
  {
    return "EventName: " + name + " Events: " + events;
  }

  /**
   * Adds each running timed record's active time between rTime and cTime to its duration; ended
   * records keep the duration counted at their end.
   */
  public void updateDurations(long rTime, long cTime)
  {
    for (Map.Entry<Integer, CustomEventRecord> entry : events.entrySet())
    {
      if (entry.getValue().isTimed() && entry.getValue().getEndTime() == 0)
      {
        entry.getValue().updateDuration(rTime, cTime);
      }
    }
  }
}
