/*
 * Detects the vendor ROM once by reading system properties with the getprop command, then caches
 * the ROM name and version in static fields. Each isXxx check, getName and getVersion goes through
 * isRom. isRom fills the cache on its first call and afterwards only compares against the cached
 * name.
 */
package com.alvaza.base.lib.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class OSUtil {

	/**
	 * Both fields are null until the first isRom call, and that call sets them together.
	 */
	private static String version;
	private static String rom;

	public static final String ROM_MIUI = "MIUI";
	public static final String ROM_EMUI = "EMUI";
	public static final String ROM_FLYME = "FLYME";
	public static final String ROM_OPPO = "OPPO";
	public static final String ROM_SMARTISAN = "SMARTISAN";
	public static final String ROM_VIVO = "VIVO";
	public static final String ROM_QIKU = "QIKU";

	/**
	 * 是否为华为系统
	 *
	 * @return
	 */
	public static boolean isEmui() {
		return isRom(ROM_EMUI);
	}

	/**
	 * 是否为小米系统
	 *
	 * @return
	 */
	public static boolean isMiui() {
		return isRom(ROM_MIUI);
	}

	/**
	 * 是否为vivo系统
	 *
	 * @return
	 */
	public static boolean isVivo() {
		return isRom(ROM_VIVO);
	}

	/**
	 * 是否为OPPO系统
	 *
	 * @return
	 */
	public static boolean isOppo() {
		return isRom(ROM_OPPO);
	}

	/**
	 * 是否为Flyme系统
	 *
	 * @return
	 */
	public static boolean isFlyme() {
		return isRom(ROM_FLYME);
	}

	public static boolean is360() {
		// Detection never assigns QIKU directly, so this matches only through the manufacturer
		// fallback, when Build.MANUFACTURER upper-cases to QIKU or 360.
		return isRom(ROM_QIKU) || isRom("360");
	}

	/**
	 * 是否为锤子 smartisan 系统
	 *
	 * @return
	 */
	public static boolean isSmartisan() {
		return isRom(ROM_SMARTISAN);
	}

	public static String getName() {
		if (rom == null) {
			// Any argument works here; the call only fills the cache.
			isRom("");
		}
		return rom;
	}

	public static String getVersion() {
		if (version == null) {
			isRom("");
		}
		return version;
	}

	public static int getMIUIVersionInt() {
		// Expects a version such as V12, which gives 12. A value like V12.5, unknown, or any
		// version without a leading v gives 0.
		String v = getVersion().toLowerCase();
		if (v.startsWith("v")) {
			String versionName = v.substring(v.indexOf("v") + 1, v.length());
			try {
				return Integer.parseInt(versionName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	private static boolean isRom(String romName) {
		if (rom != null) {
			return rom.equals(romName);
		}

		// Properties are tried in the order MIUI, EMUI, OPPO, vivo, Smartisan, and the first
		// non-empty one sets both rom and version.
		version = getProp("ro.miui.ui.version.name");
		if (!TextUtils.isEmpty(version)) {
			rom = ROM_MIUI;
		} else if (!TextUtils.isEmpty(version = getProp("ro.build.version.emui"))) {
			rom = ROM_EMUI;
		} else if (!TextUtils.isEmpty(version = getProp("ro.build.version.opporom"))) {
			rom = ROM_OPPO;
		} else if (!TextUtils.isEmpty(version = getProp("ro.vivo.os.version"))) {
			rom = ROM_VIVO;
		} else if (!TextUtils.isEmpty(version = getProp("ro.smartisan.version"))) {
			rom = ROM_SMARTISAN;
		} else {
			// 其他手机厂商直接返回Build信息
			version = Build.DISPLAY;
			// Flyme is recognised from Build.DISPLAY, which is then kept as the version. Other
			// devices get the upper-cased manufacturer as the name and unknown as the version.
			if (version.toUpperCase().contains(ROM_FLYME)) {
				rom = ROM_FLYME;
			} else {
				version = "unknown";// 以免出现null字符串
				rom = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
			}
		}

		return rom.equals(romName);
	}

	/**
	 * 获取系统属性
	 *
	 * @param property
	 * @return
	 */
	public static String getProp(String property) {
		Process process = null;
		BufferedReader reader = null;
		try {
			// Only the first output line is read, and an unset property yields an empty or null
			// line that callers treat as absent. The process is destroyed in finally.
			process = Runtime.getRuntime().exec("getprop " + property);
			reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()), 1024);
			String line = reader.readLine();
			reader.close();
			return line;
		} catch (IOException ex) {
			Log.e("Rom", "Unable to read prop " + property, ex);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
	}
}
