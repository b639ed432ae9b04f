package com.elravo.helpers;

import android.content.Context;

import com.elravo.gistat2.log.CustomLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Saves serializable objects and strings to the app's private files and loads them back.
 */
public class IOHelper
{
    public final static String TAG = IOHelper.class.getSimpleName();

    /**
     * Reads the object saved in the app's file. When the file is missing or unreadable, a map
     * type (delayed values, purchases, accruals, events) comes back empty, since its callers use
     * it at once; any other type comes back null, which its callers check.
     */
    public static <T> T loadObjectFromFile(Context context, String file, Class<T> clazz)
    {
        if (context.getFileStreamPath(file).exists())
        {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(file)))
            {
                Object object = in.readObject();
                if (object != null)
                    return clazz.cast(object);
            }
            catch (Exception e)
            {
                CustomLog.e(TAG, e.getMessage(), e);
            }
        }
        if (Map.class.isAssignableFrom(clazz))
        {
            try
            {
                return clazz.getConstructor().newInstance();
            }
            catch (Exception e)
            {
                CustomLog.e(TAG, e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Writes the object to the app's file, opened with the given Context mode.
     */
    public static void saveObjectToFile(Context context, Object object, String file, int mode)
    {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(file, mode)))
        {
            out.writeObject(object);
        }
        catch (Exception e)
        {
            CustomLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The whole file as UTF-8 text, or null when it can't be read.
     */
    public static String loadString(File file)
    {
        try (InputStream in = new FileInputStream(file))
        {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length)
            {
                int count = in.read(data, read, data.length - read);
                if (count < 0)
                    break;
                read += count;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            CustomLog.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Replaces the app's file with the text in UTF-8.
     */
    public static void saveString(Context context, String file, String value)
    {
        try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE))
        {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            CustomLog.e(TAG, e.getMessage(), e);
        }
    }
}
