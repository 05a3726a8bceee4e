/*
 * Forwards to android.util.Log under the caller's tag; isDebug is one shared static flag, false
 * until set, and only d checks it, so debug lines are dropped by default.
 */
package com.landetor.sdk;

import android.util.Log;

/**
 * The SDK's log. d writes only while isDebug is set; i, w and e always write.
 */
public class L {
    public static boolean isDebug = false;

    public static void d(String tag, String message) {
        if (isDebug)
            Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
