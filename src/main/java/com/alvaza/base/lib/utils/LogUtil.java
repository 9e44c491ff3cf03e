/*
 * Passes verbose, info and warning messages to android.util.Log only after enableDebug(true),
 * since the static flag starts off false; error messages are always logged.
 */
package com.alvaza.base.lib.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public final class LogUtil {
	private LogUtil(){

	}
	/**
	 * Tag used by the one-argument overloads. It stays null until setTag is called.
	 */
	private static String tag;
	private static boolean enabled = false;


	/**
	 * Whether open debug mode.
	 *
	 * @param isDebug Enable or disable debug mode.
	 */
	public static void enableDebug(boolean isDebug) {
		enabled = isDebug;
	}

	public static void setTag(String tag) {
		LogUtil.tag = tag;
	}

	public static void v(String tag, String msg) {
		if (enabled)
			Log.v(tag, msg);
	}

	public static void v(String msg) {
		if (enabled)
			Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (enabled)
			Log.i(tag, msg);
	}

	public static void i(String msg) {
		if (enabled)
			Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (enabled)
			Log.w(tag, msg);
	}

	public static void w(String msg) {
		if (enabled)
			Log.w(tag, msg);
	}

	//异常日志总是打印出来
	public static void e(String tag, String msg) {
			Log.e(tag, msg);
	}

	public static void e(String msg) {
		Log.e(tag, msg);
	}
}
