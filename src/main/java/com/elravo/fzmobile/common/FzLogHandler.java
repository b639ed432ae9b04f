/*
 * Passes java.util.logging records to android.util.Log, tagged with the logger's name and mapped
 * from logging levels to Android priorities.
 */
package com.elravo.fzmobile.common;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * The root log handler of the SDK's debug mode: hands records on to the Android log when logging
 * is enabled, and drops them otherwise.
 */
public class FzLogHandler extends Handler {

    private final boolean enabled;

    public FzLogHandler(boolean enabled) {
        this.enabled = enabled;
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        // A disabled handler drops records before any formatting; isLoggable applies the handler's
        // own level and filter.
        if (!enabled || !isLoggable(record)) {
            return;
        }
        String tag = record.getLoggerName() != null ? record.getLoggerName() : "FzLog";
        // formatMessage only fills in the record's parameters, without SimpleFormatter's date and
        // level header.
        String message = getFormatter().formatMessage(record);
        if (record.getThrown() != null) {
            // The stack trace goes into the same log entry, after a line break.
            message = message + '\n' + Log.getStackTraceString(record.getThrown());
        }
        Log.println(priority(record.getLevel()), tag, message);
    }

    /**
     * Maps by threshold: SEVERE gives ERROR, WARNING gives WARN, INFO gives INFO, CONFIG and FINE
     * give DEBUG, and FINER and FINEST give VERBOSE.
     */
    private static int priority(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return Log.DEBUG;
        }
        return Log.VERBOSE;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
