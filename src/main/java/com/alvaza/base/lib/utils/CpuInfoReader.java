/*
 * Works out the device's CPU family (ARM, ARMv7, ARMv8 or x86) and core count, and keeps the
 * answers in static flags. readCpuAllInfo first asks the system property for the ABI list through
 * detectAbiList. Only if that recognises nothing does it parse key/value lines from /proc/cpuinfo.
 * The boolean getters and getCPUCoresCount only read these flags, so they return false or 0 until
 * readCpuAllInfo has run. getCpuName reads /proc/cpuinfo by itself and shares no state with the
 * rest.
 */
package com.alvaza.base.lib.utils;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class CpuInfoReader {

    /**
     * Set only by detectAbiList or readCpuAllInfo; no method here resets the flags to false.
     */
    private static boolean x86Cpu = false;

    private static boolean armCpu = false;

    private static boolean armV7 = false;

    /**
     * Only the ABI-list path sets this, so it stays false when detection falls back to
     * /proc/cpuinfo.
     */
    private static boolean armV8 = false;

    private static int cpuCoresCount = 0;

    public static boolean isSupportedCPU() {
        return (isARMCPU() || isX86CPU());
    }

    public static boolean isARMCPU() {
        return armCpu;
    }

    public static boolean isX86CPU() {
        return x86Cpu;
    }

    public static int getCPUCoresCount() {
        return cpuCoresCount;
    }

    public static boolean isARMV7() {
        return armV7;
    }

    public static boolean isARMV8() {
        return armV8;
    }

    public static String getCpuName() {
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String cpuName = "";
            String text;
            while ((text = br.readLine()) != null) {
                String[] array = text.split(":");
                if ((array.length > 1) && array[0].trim().contains("Hardware")) {
                    // Returns the raw text after the first colon, leading space included, so
                    // callers may need to trim it.
                    cpuName = array[1];
                    break;
                }
            }
            br.close();
            fr.close();
            return cpuName;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when opening or reading the file throws; an absent "Hardware" line yields
        // the empty string instead.
        return null;
    }

    public static void readCpuAllInfo() {
        // A recognised ABI list skips the /proc/cpuinfo parse entirely, but the core count below
        // is computed either way.
        if (!detectAbiList()) {
            final String FILE_PATH_CPU_INFO = "/proc/cpuinfo";

            File sfile = new File(FILE_PATH_CPU_INFO);
            Hashtable<String, String> map = new Hashtable<String, String>();
            try {
                InputStream inputStream = new FileInputStream(sfile);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bfReader = new BufferedReader(inputStreamReader);

                String line = null;
                while ((line = bfReader.readLine()) != null) {
                    String[] array = line.split(":");
                    if (array.length > 1) {
                        // Keys lose tabs and outer spaces so "model name\t: ..." matches "model
                        // name". Per-core lines repeat keys, so Hashtable.put keeps the last
                        // core's value. Values stay untrimmed, and only the text up to a second
                        // colon is kept.
                        map.put(array[0].trim().replace("\t", ""), array[1]);
                    }
                }
                inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (map.containsKey("Processor") || map.containsKey("model name")) {
                String processor = map.get("Processor");
                if (processor == null) {
                    processor = "";
                }
                String modelName = map.get("model name");
                if (modelName == null) {
                    modelName = "";
                }
                armCpu = processor.contains("ARM")
                        || processor.contains("AA")
                        || modelName.contains("ARM")
                        || modelName.contains("AA");

                if (armCpu && map.containsKey("CPU architecture")) {
                    int architecture = 0;
                    try {
                        // For "CPU architecture: 7" the value " 7" trims to 7, so armV7 becomes
                        // true. A value that does not parse leaves architecture at 0, which sets
                        // nothing.
                        architecture = Integer.parseInt(map.get("CPU architecture").trim());
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }

                    if (architecture >= 7) {
                        armV7 = true;
                        if (processor.contains("(v6l)")) {
                            armV7 = false;
                        }
                    }
                }
            }

            if (map.containsKey("flags") || map.containsKey("vendor_id")) {
                String vendor = map.get("vendor_id");
                // vendor_id takes precedence, and "GenuineIntel" matches because of the
                // lower-casing. flags are consulted only when vendor_id is absent or empty, and
                // there any "sse" substring counts as x86.
                if (!TextUtils.isEmpty(vendor)) {
                    x86Cpu = vendor.toLowerCase().contains("intel");
                } else {
                    String flags = map.get("flags");
                    if (!TextUtils.isEmpty(flags)) {
                        x86Cpu = flags.toLowerCase().contains("sse");
                    }
                }
            }

            map.clear();
        }

        // From API 17 the runtime count is used; older releases count the per-core directories
        // under sysfs instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cpuCoresCount = Runtime.getRuntime().availableProcessors();
        } else {
            cpuCoresCount = countCpuCores();
        }
    }

    private static int countCpuCores() {
        // Falls back to 1 when the directory cannot be listed or nothing matches, so the result is
        // never below 1.
        int i = 1;
        File cpuFiles = new File("/sys/devices/system/cpu/");

        File[] cpuFileList = cpuFiles.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                // Accepts names like cpu0 through cpu7 and rejects "cpufreq" or "cpuidle", because
                // the fourth character must be a digit.
                if (filename.equals(".") || filename.equals("..") || !(dir.isDirectory()) || (!filename.startsWith("cpu")) || filename.charAt(3) < '0'
                        || filename.charAt(3) > '9') {
                    return false;
                }
                return true;
            }
        });

        if (cpuFileList != null) {
            if (cpuFileList.length > 0) {
                i = cpuFileList.length;
            }
        }
        return i;
    }

    private static boolean detectAbiList() {
        boolean isDetected = false;

        try {
            // The first output line is a comma-separated list such as
            // "arm64-v8a,armeabi-v7a,armeabi". Lower-cased, it sets armCpu, armV7 and armV8 all
            // true.
            Process process = Runtime.getRuntime().exec("getprop ro.product.cpu.abilist");
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bfReader = new BufferedReader(inputStreamReader);
            String text = bfReader.readLine();
            if (!TextUtils.isEmpty(text)) {
                text = text.toLowerCase();
                armCpu = text.contains("arm");
                if (armCpu) {
                    armV7 = text.contains("v7");
                    armV8 = text.contains("v8");
                } else {
                    // x86 is checked only when no "arm" substring appears, so an ARM list never
                    // sets x86Cpu.
                    x86Cpu = text.contains("x86");
                }
                // True only for a recognised family; an empty reply, an unknown ABI or a swallowed
                // IOException returns false, which triggers the /proc/cpuinfo fallback.
                isDetected = armCpu || x86Cpu;
            }
            inputStream.close();
            bfReader.close();
            process.destroy();
        } catch (IOException ignored) {
        }
        return isDetected;
    }
}
