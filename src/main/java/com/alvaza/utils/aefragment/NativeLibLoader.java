/*
 * Loads the engine's native libraries once per process, either through the normal library search
 * or from a supplied directory laid out by ABI. For a supplied directory it picks the ABI folder
 * for the device, prepends that folder to the app class loader's native search path by reflection,
 * then loads the file by absolute path. The class loader's field is an array before API 23 and a
 * list from 23 on, so both shapes are handled. The 64-bit check uses the platform call where
 * available and otherwise asks the class loader where the ART library lives.
 */
package com.alvaza.utils.aefragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.alvaza.base.lib.utils.CpuInfoReader;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class NativeLibLoader {


    /**
     * Set only on the first load call; later calls with another directory have no effect.
     */
    private static File nativeRoot;
    private static boolean loaded = false;

    static void load(Context context, File nativeDir) {

        if (!loaded) {
            nativeRoot = nativeDir;
            // The four libraries always load in this fixed order, and the flag is set only after
            // all of them succeed.
            loadLibrary(context, "VEBase");
            loadLibrary(context, "AlvaZa");
            loadLibrary(context, "LiveRecorder");
            loadLibrary(context, "AlvaZaImpl");
            loaded = true;
        }
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private static void loadLibrary(Context context, String name) {
        // With no directory, or one that doesn't exist, the library comes from the app's normal
        // library path instead.
        if (nativeRoot == null || !nativeRoot.exists()) {
            System.loadLibrary(name);
            return;
        }

        // Expects nativeDir/jni/<abi>/lib<name>.so, with abi x86, arm64-v8a or armeabi-v7a, as in
        // jni/arm64-v8a/libAlvaZa.so.
        final File nativeLibFile;
        if (CpuInfoReader.isX86CPU()) {
            nativeLibFile = new File(nativeRoot, String.format("jni/x86/lib%s.so", name));
        } else {
            String abi;
            if (is64Bit(context))
                abi = "arm64-v8a";
            else
                abi = "armeabi-v7a";
            nativeLibFile = new File(nativeRoot, String.format("jni/%s/lib%s.so", abi, name));
        }
        // The folder is added to the class loader's search path before the file is loaded, so
        // lookups made through that class loader also search it.
        addNativeLibDir(context, nativeLibFile.getParentFile());
        System.load(nativeLibFile.getAbsolutePath());
    }


    // Prepends dir to the class loader's native library search path.
    private static void addNativeLibDir(Context context, File dir) {
        try {
            // Reaches into BaseDexClassLoader's pathList and its nativeLibraryDirectories field.
            // Any failure, including a class loader that isn't a PathClassLoader, is swallowed and
            // leaves the search path unchanged.
            PathClassLoader classLoader = (PathClassLoader) context.getClassLoader();
            Field pathListField = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
            pathListField.setAccessible(true);

            Object pathListObj = pathListField.get(classLoader);
            Field nativeLibsField = pathListObj.getClass().getDeclaredField("nativeLibraryDirectories");
            nativeLibsField.setAccessible(true);

            if (Build.VERSION.SDK_INT < 23) {
                File[] nativeLibs = (File[]) nativeLibsField.get(pathListObj);
                int len = 0;
                if (nativeLibs != null) {
                    for (File l : nativeLibs) {
                        // A folder already on the path is not added a second time.
                        if (sameFile(l, dir)) {
                            return;
                        }
                    }
                    len = nativeLibs.length;
                }
                // Builds a new array one longer, with dir first and the old entries after it, and
                // swaps it in, since an array can't grow in place.
                File[] newNativeLibs = (File[]) Array.newInstance(File.class, len + 1);
                Array.set(newNativeLibs, 0, dir);
                for (int i = 1; i < len + 1; ++i) {
                    Array.set(newNativeLibs, i, nativeLibs[i - 1]);
                }

                nativeLibsField.set(pathListObj, newNativeLibs);

            } else {
                @SuppressWarnings("unchecked") final ArrayList<File> nativeLibs =
                        (ArrayList<File>) MediaFileHelper.cast(nativeLibsField.get(pathListObj));
                if (nativeLibs != null) {
                    for (File l : nativeLibs) {
                        if (sameFile(l, dir)) {
                            return;
                        }
                    }
                    @SuppressWarnings("unchecked")
                    ArrayList<File> newNativeLibs = (ArrayList<File>) MediaFileHelper.cast(nativeLibs.clone());
                    newNativeLibs.add(0, dir);
                    nativeLibsField.set(pathListObj, newNativeLibs);
                } else {
                    final ArrayList<File> newNativeLibs = new ArrayList<>();
                    newNativeLibs.add(0, dir);
                    nativeLibsField.set(pathListObj, newNativeLibs);
                }
            }
        } catch (Exception e) {

        }
    }


    private static boolean sameFile(File file1, File file2) {
        // Null-safe equality; File.equals compares the pathnames, so two different spellings of
        // one folder count as different.
        return (file1 == file2) || (file1 != null && file1.equals(file2));
    }

    private static boolean is64Bit(Context context) {
        if (Build.VERSION.SDK_INT >= 23)
            return android.os.Process.is64Bit();
        String libName1 = "art";
        boolean is64ART;
        try {
            ClassLoader cl = context.getClassLoader();
            Method findLibraryMethod = ClassLoader.class.getDeclaredMethod("findLibrary", String.class);
            findLibraryMethod.setAccessible(true);
            // Before API 23 the process width is judged from where the class loader finds the ART
            // library: a path containing lib64 means 64-bit, and no path means 32-bit.
            Object pathObj = findLibraryMethod.invoke(cl, libName1);
            if (pathObj == null) {
                is64ART = false;
            } else {
                String artPath = (String) pathObj;
                is64ART = artPath.contains("lib64");
            }
        } catch (Exception e) {
            // When the reflective lookup fails, the device's primary ABI decides instead.
            is64ART = isArm64Abi();
        }
        return is64ART;
    }

    private static boolean isArm64Abi() {
        String abi;
        if (Build.VERSION.SDK_INT >= 21) {
            String[] abis = Build.SUPPORTED_ABIS;
            // Only the first supported ABI counts; it is the device's preferred one.
            abi = abis.length > 0 ? abis[0] : null;
        } else {
            abi = Build.CPU_ABI;
        }
        return abi != null && abi.contains("arm64");
    }
}
