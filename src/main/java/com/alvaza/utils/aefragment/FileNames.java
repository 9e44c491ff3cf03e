/*
 * Resolves working directories under one root that init sets. Each getter joins a subfolder name
 * to that root, creates the folder through Utils.checkPath and returns its absolute path, so every
 * call also ensures the folder exists. init has to run first, since every path is built on
 * rootDir. Temporary files live under temp and are named prefix.suffix, and deleteTempFiles
 * removes them by prefix.
 */
package com.alvaza.utils.aefragment;

import android.content.Context;

import com.alvaza.internal.editor.parcel.Utils;

import java.io.File;

/**
 * SDK工作目录下的各子目录与临时文件名
 */
public final class FileNames {

    private static File rootDir;

    private FileNames() {
    }

    /**
     * @param context 上下文
     * @param root    工作目录，为null时使用应用私有外部目录
     */
    public static void init(Context context, File root) {
        if (null == root) {
            File external = context.getExternalFilesDir(null);
            // Uses the internal files directory when getExternalFilesDir returns null, for example
            // when external storage is not available.
            root = new File(null != external ? external : context.getFilesDir(), "alvaza");
        }
        rootDir = root;
        Utils.checkPath(rootDir);
    }

    private static String getDirectory(String name) {
        File dir = new File(rootDir, name);
        Utils.checkPath(dir);
        return dir.getAbsolutePath();
    }

    /**
     * 删除临时目录中以prefix开头的文件
     */
    public static void deleteTempFiles(String prefix) {
        // listFiles returns null when the folder can't be listed, and then nothing is deleted.
        // Only plain files directly inside temp are matched; subfolders are left alone.
        File[] files = new File(getTempPath()).listFiles();
        if (null == files) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith(prefix)) {
                file.delete();
            }
        }
    }

    /**
     * 插件资源目录
     */
    public static File getResourceDir() {
        return new File(getDirectory("res"));
    }

    public static String getTempPath() {
        return getDirectory("temp");
    }

    public static String getFileLogPath() {
        return getDirectory("log");
    }

    public static String getAssetsPath() {
        return getDirectory("assets");
    }

    /**
     * MV解压目录
     */
    public static String getMvPath() {
        return getDirectory("mv");
    }

    /**
     * 临时目录中的文件名 "&lt;temp&gt;/&lt;prefix&gt;.&lt;suffix&gt;"
     */
    public static String getTempFileNameForSdcard(String prefix, String suffix) {
        // For example, prefix "clip" and suffix "mp4" give root/temp/clip.mp4. Only the temp
        // folder is created, not the file.
        return new File(getTempPath(), prefix + "." + suffix).getAbsolutePath();
    }

    /**
     * 静态资源目录中的文件
     */
    public static String getPath(String folder, String name) {
        // The folder under assets is created, but name is only joined to it.
        File dir = new File(getAssetsPath(), folder);
        Utils.checkPath(dir);
        return new File(dir, name).getAbsolutePath();
    }
}
