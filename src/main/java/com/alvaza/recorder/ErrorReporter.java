/*
 * Writes recorder error messages and stack traces to the Android error log under one tag. It does
 * so only after setEnabled(true). Both report methods do nothing while the flag is off, which is
 * the default.
 */
package com.alvaza.recorder;

import android.util.Log;

/**
 * Logs recorder faults when the SDK was started with logging on.
 */
public final class ErrorReporter {

    private static final String TAG = "RecorderError";
    /**
     * A static flag, so one setting applies to every caller in the process.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void report(String message) {
        if (enabled) {
            Log.e(TAG, message);
        }
    }

    public static void report(Throwable throwable) {
        if (enabled) {
            Log.e(TAG, Log.getStackTraceString(throwable));
        }
    }
}
