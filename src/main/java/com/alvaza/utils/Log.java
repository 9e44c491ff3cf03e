/*
 * Forwards each debug, info, warning and error call, with or without a Throwable, unchanged to the
 * matching Logger method. Callers therefore log through one class and never touch Logger directly.
 */
package com.alvaza.utils;

import com.alvaza.internal.editor.parcel.Logger;

/**
 * Provide log printing
 */
public class Log {

    public static void d(String tag, String msg) {
        Logger.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Logger.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Logger.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Logger.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Logger.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Logger.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Logger.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Logger.e(tag, msg, tr);
    }

}
