package com.elravo.gistat2.log;

/**
 * Listening to logs.
 */
public interface CustomLogListener
{
    /**
     * This method will get all logs.
     *
     * @param level     : constant of above LL_..
     * @param tag       : tag of sender.
     * @param msg       : log message
     * @param throwable : {@link Throwable}
     */
    void log(int level, String tag, String msg, Throwable throwable);
}
