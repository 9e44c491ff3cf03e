/*
 * Decides per device whether the all-key-frame path and the RGBX image format can be used. It
 * matches Build.BRAND and Build.MODEL against a fixed table plus a list that callers extend at
 * runtime. Each add method stores "brand^!___.^model" strings in a static list that is created
 * lazily. The matching check later splits each entry back into a brand/model pair for isExists,
 * and a clear method drops the list. getDeviceID is unrelated and builds a numeric string from the
 * lengths of Build fields.
 */
package com.alvaza.base.lib.utils;

import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DeviceSupportUtils {

    private static ArrayList<String> unsupportedKeyFrameList;

    private static String[][] unsupportedKeyFrameDevices = {
            {"HUAWEI", "HUAWEI P6"},
            {"HUAWEI", "NEXUS"},
            {"HUAWEI", "ALE"},
            {"HUAWEI", "EVA"},
            {"HUAWEI", "VIE"},
            {"HUAWEI", "LON-AL"},
            {"HUAWEI", "MHA-AL"},
            {"HONOR", "STF"},
            {"HONOR", "DUK"},
            {"HONOR", "KNT"},
            {"HONOR", "H60"},
            {"HONOR", "FRD"},
            {"HONOR", "PRA"},
            {"HUAWEI", "MT"},
            {"HUAWEI", "NXT"},
    };

    public static void clear() {
        if (null != unsupportedKeyFrameList) {
            unsupportedKeyFrameList.clear();
            unsupportedKeyFrameList = null;
        }
    }

    public static void addUnSupportAllKeyFrameDevice(String brand, String model) {
        if (!TextUtils.isEmpty(brand) && !TextUtils.isEmpty(model)) {
            if (null == unsupportedKeyFrameList) {
                unsupportedKeyFrameList = new ArrayList<String>();
            }
            // Brand and model are kept as given, while the check upper-cases the device's values,
            // so only upper-case entries can ever match.
            unsupportedKeyFrameList.add(brand + "^!___.^" + model);
        }
    }

    public static boolean checkSupportAllKeyFrame() {
        String hardware = Build.HARDWARE.toUpperCase(Locale.ROOT);
        // Any hardware name containing "HI" is rejected before the tables are consulted.
        if (!TextUtils.isEmpty(hardware) && hardware.contains("HI")) {
            return false;
        }
        final String BRAND = Build.BRAND.toUpperCase(Locale.ROOT);
        final String MODEL = Build.MODEL.toUpperCase(Locale.ROOT);
        if (null != unsupportedKeyFrameDevices) {
            final int length = unsupportedKeyFrameDevices.length;
            if (length > 0) {
                boolean ret = true;
                for (int i = 0; i < length; ++i) {
                    // Matching is exact on brand but substring on model. With BRAND "HUAWEI" and
                    // MODEL "ALE-L21", the entry {"HUAWEI","ALE"} matches and the result is false.
                    if (isExists(unsupportedKeyFrameDevices[i], BRAND, MODEL)) {
                        ret = false;
                        break;
                    }
                }
                if (ret && null != unsupportedKeyFrameList) {
                    final int size = unsupportedKeyFrameList.size();
                    if (size > 0) {
                        String[] model;
                        for (int j = 0; j < size; ++j) {
                            try {
                                // the separator holds regex metacharacters, so split on it literally
                                model = unsupportedKeyFrameList.get(j).split(Pattern.quote("^!___.^"));
                            } catch (Exception e) {
                                model = null;
                            }
                            if (isExists(model, BRAND, MODEL)) {
                                return false;
                            }
                        }
                    }
                }
                return ret;
            }
        }
        return true;
    }

    /**
     * Requires the array to hold a brand at index 0 and a model fragment at index 1; a null array
     * counts as no match.
     */
    public static boolean isExists(String[] BRANDS, String BRAND, String MODEL) {
        if (null != BRANDS) {
            return BRANDS[0].equals(BRAND) && MODEL.contains(BRANDS[1]);
        }
        return false;
    }

    public static String getDeviceID() {
        // Because the left operand is a String and % binds tighter than +, each term appends one
        // digit: the last digit of that field's length. A 12-character BOARD contributes 2. The
        // result is "35" followed by 13 digits, 15 characters in all.
        return "35" + (Build.BOARD.length() % 10) + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10
                + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10
                + Build.USER.length() % 10;
    }

    private static String[][] unsupportedRgbxDevices = {
            {"SAMSUNG", "N7100"},
    };

    private static ArrayList<String> unsupportedRgbxList;

    public static void clearUnRgbxList() {
        if (null != unsupportedRgbxList) {
            unsupportedRgbxList.clear();
            unsupportedRgbxList = null;
        }
    }

    public static void addUnSupportRgbxIRDevice(String brand, String model) {
        if (!TextUtils.isEmpty(brand) && !TextUtils.isEmpty(model)) {
            if (null == unsupportedRgbxList) {
                unsupportedRgbxList = new ArrayList<String>();
            }
            unsupportedRgbxList.add(brand + "^!___.^" + model);
        }
    }

    private static boolean isRgbxSupported() {
        final String BRAND = Build.BRAND.toUpperCase(Locale.ROOT);
        final String MODEL = Build.MODEL.toUpperCase(Locale.ROOT);
        // An empty brand or model skips every table and reports RGBX as supported.
        if (!TextUtils.isEmpty(MODEL) && !TextUtils.isEmpty(BRAND) && null != unsupportedRgbxDevices) {
            final int length = unsupportedRgbxDevices.length;
            if (length > 0) {
                boolean ret = true;
                for (int i = 0; i < length; ++i) {
                    if (isExists(unsupportedRgbxDevices[i], BRAND, MODEL)) {
                        ret = false;
                        break;
                    }
                }
                // The runtime list is scanned only when the built-in table found no match, and its
                // first match returns false at once.
                if (ret && null != unsupportedRgbxList) {
                    final int size = unsupportedRgbxList.size();
                    if (size > 0) {
                        String[] model;
                        for (int j = 0; j < size; ++j) {
                            try {
                                // the separator holds regex metacharacters, so split on it literally
                                model = unsupportedRgbxList.get(j).split(Pattern.quote("^!___.^"));
                            } catch (Exception e) {
                                model = null;
                            }
                            if (isExists(model, BRAND, MODEL)) {
                                return false;
                            }
                        }
                    }
                }
                return ret;
            }
        }
        return true;
    }
    /**
     * Returns RGBX_8888 unless the device is listed in the built-in table or the runtime list, in
     * which case RGBA_8888 is used.
     */
    public static int getImageReaderFormat(){
        if (isRgbxSupported()){
            return PixelFormat.RGBX_8888;
        }else {
            return PixelFormat.RGBA_8888;
        }
    }
}
