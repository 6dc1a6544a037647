/*
 * Gates android.util.Log output behind a process-wide switch and a minimum level; both are static
 * and by default let everything through.
 */
package com.britenia.zlzp.streaming.utils;

import android.util.Log;

/**
 * Logs only when allowed, and only messages at or above the set level.
 */
public class Logger {
    public enum LogType {
        /**
         * Declaration order is the severity order that isLoggable compares: at level WARN, for
         * example, INFO is dropped and ERROR passes.
         */
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    private static boolean allowLog = true;
    private static LogType logLevel = LogType.VERBOSE;

    public static void setAllowLog(boolean allow) {
        allowLog = allow;
    }

    public static void setLogLevel(LogType level) {
        logLevel = level;
    }

    public static void i(String tag, String msg) {
        if (isLoggable(LogType.INFO)) {
            // String.valueOf turns a null message into the text null.
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (isLoggable(LogType.ERROR)) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    private static boolean isLoggable(LogType type) {
        return allowLog && type.compareTo(logLevel) >= 0;
    }
}
