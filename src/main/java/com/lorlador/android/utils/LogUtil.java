/*
 * Thin static wrappers over android.util.Log that write the debug and verbose levels only when the
 * build type is debug.
 */
package com.lorlador.android.utils;

import android.util.Log;

import com.lorlador.android.BuildConfig;

/**
 * Logging through {@link Log}. Debug and verbose lines are written only in debug
 * builds; errors are always written.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            // String.valueOf turns a null message into the text "null" before it is passed to Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    /**
     * The message may be an exception's message, which can be null.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
