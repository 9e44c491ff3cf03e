/*
 * Static helpers shared by the editor: paths from a PathProvider installed by initialize,
 * file-extension and MIME lookup, a string hash, a coarse elapsed-time logger, temp-file cleanup,
 * asset copying, bitmap sample-size choice, APK size, file MD5, and a check of encoder profile and
 * level support. The path getters return null until initialize has set a provider.
 */
package com.alvaza.internal.editor.parcel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

public class Utils {
  private static boolean debuggable = false;
  /**
   * Stays null until initialize is called; cleanTempFilesByPrefix dereferences it without a check,
   * so it needs initialize first.
   */
  private static PathProvider pathProvider;

  public interface PathProvider {
    public String getTempPath();

    public String getFileLogPath();

    public String getAssetsPath();

    public String getTempFileNameForSdcard(String prefix, String suffix);
  }

  public static void initialize(Context context, boolean debuggable, PathProvider provider) {
    pathProvider = provider;
    Utils.debuggable = debuggable;
  }

  public static boolean getDebuggable() {
    return debuggable;

  }

  static boolean isDebuggable() {
    return debuggable;
  }

  public static String getTempFileNameForSdcard(String prefix, String suffix) {
    if (pathProvider != null)
      return pathProvider.getTempFileNameForSdcard(prefix, suffix);
    return null;
  }

  /**
   * Creates the directory tree if needed and an empty .nomedia marker inside it; a failure to
   * create the marker is ignored.
   */
  public static void checkPath(File file) {
    if (!file.exists())
      file.mkdirs();
    File nomedia = new File(file, ".nomedia");
    if (!nomedia.exists()) {
      try {
        nomedia.createNewFile();
      } catch (IOException e) {

      }
    }

    file = null;
    nomedia = null;
  }

  /**
   * Ensures the assets folder exists; name "a" with suffix "png" gives "<assets folder>/a.png".
   */
  public static String getAssetsFileName(String name, String suffix) {
    if (pathProvider != null) {
      File folder = new File(pathProvider.getAssetsPath());
      checkPath(folder);
      return String.format("%s/%s.%s", folder.getAbsolutePath(), name, suffix);
    }
    return null;
  }

  public static String getFileLogPath() {
    if (null != pathProvider)
      return pathProvider.getFileLogPath();
    return null;
  }

  public static boolean hasIceCreamSandwich() {
    return Build.VERSION.SDK_INT >= 14;
  }

  public static boolean hasJellyBeanMR2() {
    return Build.VERSION.SDK_INT >= 18;
  }

  public static boolean hasKITKAT() {
    return Build.VERSION.SDK_INT >= 19;
  }

  public static boolean hasLollipop() {
    return Build.VERSION.SDK_INT >= 21;
  }

  public static boolean hasMarshmallow() {
    return Build.VERSION.SDK_INT >= 23;
  }

  public static boolean hasNougat() {
    return Build.VERSION.SDK_INT >= 24;
  }

  public static boolean hasJellyBean() {
    return Build.VERSION.SDK_INT >= 16;
  }

  private static String getExtension(String uri) {
    String suffix = null;
    int indexOfQuestionMark = uri.lastIndexOf(".");
    if (indexOfQuestionMark != -1) {
      suffix = uri.substring(indexOfQuestionMark + 1).toLowerCase(Locale.US);
    }
    return suffix;
  }

  /**
   * Only existing regular files yield an extension; a name ending in a dot or with no dot gives
   * null.
   */
  private static String getFileExtension(File file) {
    String extension = null;
    if (file != null && file.exists() && !file.isDirectory()) {
      String fileName = file.getName();
      if (!fileName.equals("") && !fileName.endsWith(".")) {
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
          extension = fileName.substring(index + 1)
                  .toLowerCase(Locale.US);
        }
      }
    }
    return extension;
  }

  public static String getMimeType(String path) {
    String extension;
    if (path.startsWith("asset://")) {
      extension = getExtension(path);
    } else {
      extension = getFileExtension(new File(path));
    }
    if (extension == null) {
      return "file/*";
    }
    String mimeType = MimeTypes.guessMimeTypeFromExtension(extension);
    if (!TextUtils.isEmpty(mimeType)) {
      return mimeType;
    }
    return "file/*";
  }

  /**
   * A base-31 polynomial over the UTF-8 bytes, each masked to its low 7 bits, wrapping on int
   * overflow; "ab" gives 97 * 31 + 98 = 3105, and empty input gives 0.
   */
  public static int getStringHashCode(String uri) {
    int hash = 0;

    if (uri.length() == 0) {
      return 0;
    }

    try {
      byte[] bytes = uri.getBytes("utf-8");

      for (int i = 0; i < bytes.length; i++) {
        hash = 31 * hash + (bytes[i] & 0x7F);
      }

    } catch (UnsupportedEncodingException e) {
    }

    return hash;
  }

  /**
   * One shared start time, so nested begin calls overwrite each other.
   */
  private static long useTimeStart = 0;

  public static void checkUseTimeBegin() {
    useTimeStart = SystemClock.uptimeMillis();
  }

  /**
   * Logs the milliseconds since the last checkUseTimeBegin.
   */
  public static void checkUseTimeEnd(String tag, String name) {
    Logger.d(
            tag,
            String.format(
                    "%s use time:%dms*******************************", name, (SystemClock.uptimeMillis() - useTimeStart)));
  }

  /**
   * Deletes files in the temp directory whose names start with the prefix; listFiles gives null
   * when the path is not a directory, and then nothing happens.
   */
  public static void cleanTempFilesByPrefix(final String filePrefix) {
    File file = new File(pathProvider.getTempPath());
    File[] files = file.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.startsWith(filePrefix);
      }
    });
    if ((null != files) && (files.length > 0)) {
      File file1;
      for (int i = 0, len = files.length; i < len; i++) {
        file1 = files[i];
        if (file1.exists()) {
          file1.delete();
        }
        file1 = null;
      }
    }

    file = null;
    files = null;
  }

  /**
   * An existing target counts as success without copying. On any failure after the output is
   * opened, the partial target is deleted and the cause rethrown as an IOException.
   */
  public static boolean assetRes2File(AssetManager assetManager, String src, String target) throws IOException {
    OutputStream myOutput = null;
    InputStream myInput = null;
    try {
      File file = new File(target);
      if (file.exists()) {
        return true;
      }

      myOutput = new FileOutputStream(target);
      byte[] buffer = new byte[1024];
      int length;
      if (null == assetManager) {
        return false;
      }
      myInput = assetManager.open(src);
      while ((length = myInput.read(buffer)) != -1) {
        myOutput.write(buffer, 0, length);
      }

      myOutput.flush();
      myOutput.close();
      myInput.close();
    } catch (Exception e) {
      if (myOutput != null) {
        new File(target).delete();
      }
      throw new IOException(e);
    } finally {
      try {
        if (myOutput != null) {
          myOutput.close();
        }
      } catch (IOException e) {
      }
      try {
        if (myInput != null) {
          myInput.close();
        }
      } catch (IOException e) {
      }
    }
    return true;
  }

  /**
   * Picks the smaller of the rounded height and width ratios, then raises it until the decoded
   * pixels fit within twice the requested area. For 4000 x 3000 to 1000 x 1000: ratios 3 and 4
   * give 3, and 12,000,000 / 9 ≈ 1,333,333 is within the 2,000,000 cap, so 3.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

      final int heightRatio = Math.round((float) height / (float) reqHeight);
      final int widthRatio = Math.round((float) width / (float) reqWidth);
      inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

      final float totalPixels = width * height;

      final float totalReqPixelsCap = reqWidth * reqHeight * 2;

      // Keep the decoded pixel count within twice the requested area.
      while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
        inSampleSize++;
      }
    }
    return inSampleSize;
  }

  /**
   * Returns the APK size in bytes as a string, or "0" on any failure.
   */
  public static String getFormatPackageSizeInfo(Context context) {
    try {
      ApplicationInfo info = context.getPackageManager().getApplicationInfo(
              context.getPackageName(), 0);
      return new File(info.publicSourceDir).length() + "";
    } catch (Exception e) {
      return "0";
    }

  }

  /**
   * Returns null for non-files or read errors. The hex form comes from a BigInteger, so leading
   * zero digits are dropped and the result can be shorter than 32 characters.
   */
  public static String getFileMD5(File file) {
    if (!file.isFile()) {
      return null;
    }
    MessageDigest digest = null;
    FileInputStream in = null;
    byte buffer[] = new byte[1024];
    int len;
    try {
      digest = MessageDigest.getInstance("MD5");
      in = new FileInputStream(file);
      while ((len = in.read(buffer, 0, 1024)) != -1) {
        digest.update(buffer, 0, len);
      }
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
    BigInteger bigInt = new BigInteger(1, digest.digest());
    return bigInt.toString(16);
  }

  /**
   * Creates an encoder for the MIME type and returns true if it advertises the given profile at
   * the requested level or higher. Only IOException is caught, yielding false, and the codec is
   * released in every case.
   */
  public static boolean trySetProfileAndLevel(String type, int profile, int level) {
    boolean ret = false;
    MediaCodec mediaCodec = null;

    try {

      mediaCodec = MediaCodec.createEncoderByType(type);
      MediaCodecInfo mediaCodecInfo = mediaCodec.getCodecInfo();
      MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(type);

      MediaCodecInfo.CodecProfileLevel[] levels = codecCapabilities.profileLevels;

      if (null == levels)
        return false;
      for (MediaCodecInfo.CodecProfileLevel profileLevel : levels) {
        if (profileLevel.profile == profile && profileLevel.level >= level) {
          return true;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (null != mediaCodec)
        mediaCodec.release();
    }
    return ret;
  }

}
