/*
 * Wraps android.util.Log so that debug and info calls pass through only when Utils.isDebuggable()
 * returns true, while warning and error calls always log. The check runs on every call, so the
 * gate follows its current value.
 */
package com.alvaza.internal.editor.parcel;

import android.util.Log;

/**
 * 日志输出，debug与info级别仅在调试模式下输出
 */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String msg) {
        // When the check is false, the message is dropped, though the caller has already built the
        // string.
        if (Utils.isDebuggable()) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (Utils.isDebuggable()) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (Utils.isDebuggable()) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (Utils.isDebuggable()) {
            Log.i(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
