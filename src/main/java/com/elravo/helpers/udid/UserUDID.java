/*
 * Holds a user UDID in a static field and persists it in the private file d2d_udids as a one-key
 * JSON object. getUserUDID loads the file on first use and caches the value; setUserUDID only
 * changes the in-memory value, so saveCustomUdid must be called afterwards to write it. A missing
 * file yields "" without caching, so later calls try the file again.
 */
package com.elravo.helpers.udid;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Методы работы с CUstomUDID
 */
public class UserUDID
{
    /**
     * Null means not yet loaded; it also stays null after a parse failure, so the next call
     * rereads the file.
     */
    private static String UserUDID = null;

    private static final String ParamCustomUDID = "d2d_custom_udid";
    private static final String FileUDIDs = "d2d_udids";

    /**
     * Получить UDID (из памяти, или сохранённый).
     *
     * @param context
     * @return
     */
    public static String getUserUDID(Context context)
    {
        if (UserUDID == null)
        {
            // The whole file is buffered before parsing; if reading fails partway, the partial
            // bytes are still parsed.
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            FileInputStream in = null;
            try
            {
                in = context.openFileInput(FileUDIDs);
                try
                {
                    int b;
                    // The bytes are decoded below as UTF-8, Android's default charset that
                    // saveCustomUdid writes in.
                    while ((b = in.read()) != -1)
                        s.write(b);
                }
                catch (IOException e)
                {
                    Log.e("MelneNor", "", e);
                }
            }
            catch (FileNotFoundException ignored)
            {
                // The finally block still runs here, but finds in null and does nothing.
                return "";
            }
            finally
            {
                if (in != null)
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
            }

            try
            {
                JSONObject obj = new JSONObject(s.toString("UTF-8"));
                // A file without the key yields "" and that empty value is cached.
                UserUDID = obj.optString(ParamCustomUDID, "");
            }
            catch (Exception e)
            {
                Log.e("MelneNor", "", e);
            }
        }

        // Null is returned when the file existed but could not be parsed.
        return UserUDID;
    }

    public static void saveCustomUdid(Context context)
    {
        try
        {
            StringBuilder s = new StringBuilder();

            // The key is written without quotes, for example {d2d_custom_udid: "abc"}. org.json's
            // lenient parser accepts this on read. The value is quoted and escaped as JSON; no id
            // is written as "".
            s.append("{").append(ParamCustomUDID).append(": ").append(JSONObject.quote(UserUDID)).append("}");

            // MODE_PRIVATE replaces any earlier content rather than appending.
            FileOutputStream out = context.openFileOutput(FileUDIDs, Context.MODE_PRIVATE);
            try
            {
                out.write(s.toString().getBytes());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (out != null)
                    try
                    {
                        out.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
            }
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Установить значение идентификатора.
     *
     * @param id
     */
    public static void setUserUDID(String id)
    {
        // Only memory changes; the file keeps the old value until saveCustomUdid runs.
        UserUDID = id;
    }

}
