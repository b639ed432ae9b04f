package com.elravo.gistat2.log;

/**
 * Easy routing of logs for multiple devices.
 */
public class CustomLog
{
    /**
     * Levels run from 1 (most severe) to 4 (least); listeners receive these exact values as the
     * level argument.
     */
    public static final int LL_WTF = 1;
    public static final int LL_ERROR = 2;
    public static final int LL_DEBUG = 3;
    public static final int LL_INFO = 4;
    /**
     * Reference to listener of logs. To get logs you can override this listener.
     */
    static CustomLogListener mLogListener;

    /**
     * Send a debug message.
     *
     * @param tag
     * @param msg
     */
    public static void d(String tag, String msg)
    {
        log(LL_DEBUG, tag, msg, null);
    }

    /**
     * Send an error message.
     *
     * @param tag
     * @param msg
     */
    public static void e(String tag, String msg)
    {
        log(LL_ERROR, tag, msg, null);
    }

    /**
     * Send an error message with exception stack trace.
     *
     * @param tag
     * @param msg
     * @param tr  {@link Throwable}
     */
    public static void e(String tag, String msg, Throwable tr)
    {
        // A null message is replaced by an empty string only in this overload; the other methods
        // pass null through to the listener.
        if (msg == null)
        {
            msg = "";
        }
        log(LL_ERROR, tag, msg, tr);
    }

    /**
     * Send an info message.
     *
     * @param tag
     * @param msg
     */
    public static void i(String tag, String msg)
    {
        log(LL_INFO, tag, msg, null);
    }

    /**
     * Forwards the message to the listener, if one is set.
     *
     * @param level
     * @param tag
     * @param msg
     * @param throwable
     */
    private static void log(int level, String tag, String msg, Throwable throwable)
    {
        // With no listener set, every log call is silently dropped.
        if (mLogListener != null)
            mLogListener.log(level, tag, msg, throwable);
    }

    /**
     * Passing null turns logging off. The last listener set replaces any earlier one.
     */
    public static void setLogListener(CustomLogListener logListener)
    {
        mLogListener = logListener;
    }

    /**
     * Send a "What A Terrible Failure" message.
     *
     * @param tag
     * @param msg
     */
    public static void wtf(String tag, String msg)
    {
        log(LL_WTF, tag, msg, null);
    }

    /**
     * Send a "What A Terrible Failure" message with exception stack trace.
     *
     * @param tag
     * @param msg
     * @param throwable {@link Throwable}
     */
    public static void wtf(String tag, String msg, Throwable throwable)
    {
        log(LL_WTF, tag, msg, throwable);
    }
}
