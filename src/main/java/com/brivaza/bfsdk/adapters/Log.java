/*
 * Static wrappers over android.util.Log that drop null messages and forward the rest only while
 * IsDebug is true. Each level method calls the matching android.util.Log method. Only debug has an
 * overload with a caller-chosen tag; every other call uses a fixed tag that spells the level name.
 */
package com.brivaza.bfsdk.adapters;

public final class Log {
    private static final Boolean IsDebug = false;// Set to false for production, true for development.
    public static void debug(String message)
    {
        if (message != null) {
            if(IsDebug) {
                android.util.Log.d("DEBUG", message);
            }
        }
    }
    public static void debug(String debugTag, String message)
    {
        if (message != null) {
            if(IsDebug) {
                android.util.Log.d(debugTag, message);
            }
        }
    }
    public static void info(String message)
    {
        if (message != null) {
            if(IsDebug) {
                android.util.Log.i("INFO", message);
            }
        }
    }
    public static void warn(String message)
    {
        if (message != null) {
            if(IsDebug) {
                android.util.Log.w("WARN", message);
            }
        }
    }
    public static void error(String message)
    {
        if (message != null) {
            if(IsDebug) {
                android.util.Log.e("ERROR", message);
            }
        }
    }
}
