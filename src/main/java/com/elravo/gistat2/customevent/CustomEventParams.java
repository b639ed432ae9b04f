/*
 * Collects up to ten named parameters for an event, split into number, string and date maps whose
 * combined size is the cap. Each put method ignores a null name and logs and drops the value once
 * the cap is reached. Otherwise it stores the value, with dates kept as epoch milliseconds.
 */
package com.elravo.gistat2.customevent;

import com.elravo.gistat2.log.CustomLog;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class CustomEventParams implements Serializable
{
  /**
   * Number values of every width land here and are written under the "double" group in JSON.
   */
  private HashMap<String, Number> numberParams;
  private HashMap<String, String> stringParams;
  private HashMap<String, Long>   dateParams;

  private static final int MAX_PARAMS_COUNT   = 10;
  private static final String TAG             = CustomEventParams.class.getSimpleName();

  public CustomEventParams()
  {
    numberParams = new HashMap<String, Number>();
    stringParams = new HashMap<String, String>();
    dateParams = new HashMap<String, Long>();
  }

  /**
   * Checks the total across all three maps before the put, so at ten entries even replacing an
   * existing name is refused, and one name used in two maps counts twice.
   */
  private boolean mayAdd()
  {
    return getParamsCount() < MAX_PARAMS_COUNT;
  }

  /**
   * The getters return the live maps, which CustomEventRecord edits directly to pad and trim end
   * parameters.
   */
  public HashMap<String, Long> getDateParams()
  {
    return dateParams;
  }

  public HashMap<String, Number> getNumberParams()
  {
    return numberParams;
  }

  public int getParamsCount()
  {
    return numberParams.size() + stringParams.size() + dateParams.size();
  }

  public HashMap<String, String> getStringParams()
  {
    return stringParams;
  }

  public void putData(String paramName, Date value)
  {
    if (paramName != null)
    {
      if (mayAdd())
      {
        // A null date records the current time.
        if (value == null)
        {
          dateParams.put(paramName, new Date().getTime());
        }
        else
        {
          dateParams.put(paramName, value.getTime());
        }
      }
      else
      {
        CustomLog.d(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + String.valueOf(MAX_PARAMS_COUNT));
      }
    }
  }

  public void putDouble(String paramName, double value)
  {
    if (paramName != null)
    {
      if (mayAdd())
      {
        // All numeric puts share one map; the value is boxed as Double, Float, Integer or Long
        // depending on which method was called.
        numberParams.put(paramName, value);
      }
      else
      {
        CustomLog.d(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + String.valueOf(MAX_PARAMS_COUNT));
      }
    }
  }

  public void putFloat(String paramName, float value)
  {
    if (paramName != null)
    {
      if (mayAdd())
      {
        numberParams.put(paramName, value);
      }
      else
      {
        CustomLog.d(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + String.valueOf(MAX_PARAMS_COUNT));
      }
    }
  }

  public void putInteger(String paramName, int value)
  {
    if (paramName != null)
    {
      if (mayAdd())
      {
        numberParams.put(paramName, value);
      }
      else
      {
        CustomLog.d(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + String.valueOf(MAX_PARAMS_COUNT));
      }
    }
  }

  public void putLong(String paramName, long value)
  {
    if (paramName != null)
    {
      if (mayAdd())
      {
        numberParams.put(paramName, value);
      }
      else
      {
        CustomLog.d(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + String.valueOf(MAX_PARAMS_COUNT));
      }
    }
  }

  public void putString(String paramName, String value)
  {
    if (paramName != null)
    {
      if (mayAdd())
      {
        if (value == null)
        {
          // A null string is stored as an empty string, so the name still appears.
          stringParams.put(paramName, "");
        }
        else
        {
          stringParams.put(paramName, value);
        }
      }
      else
      {
        CustomLog.d(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + String.valueOf(MAX_PARAMS_COUNT));
      }
    }
  }
}
