/*
 * Sets up file locations, preferences and native libraries for the editor. It also offers helpers
 * for sizing rectangles, probing media, building filter lists and unpacking a resource archive.
 * setup must run first. It opens the preferences that isRecent and markUpdated read, initialises
 * FileNames, clears subtitle temp files, and unpacks the resource pack before loading native
 * libraries from it. FileNames backs the path getters and the PathProvider instance. The remaining
 * helpers work only on their arguments.
 */
package com.alvaza.utils.aefragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;

import com.alvaza.AlvaZa;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.parcel.Utils;
import com.alvaza.internal.editor.parcel.Utils.PathProvider;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.utils.Log;
import com.alvaza.utils.MiscUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件路径索引
 */
public class MediaFileHelper {
    private static SharedPreferences prefs;

    /**
     * 这里设置SD卡上的缓存目录
     *
     * @param context
     * @param libPath
     * @param resPack
     */
    public static void setup(Context context, String libPath, File resPack)
            throws IllegalAccessException {
        File libDir = null;
        if (null != libPath)
            libDir = new File(libPath);

        // Until this runs, prefs is null: isRecent returns false and markUpdated does nothing.
        prefs = context.getSharedPreferences("coreData", Context.MODE_PRIVATE);
        FileNames.init(context, libDir);

        // 清除字幕产生的图片
        FileNames.deleteTempFiles("sub_");
        FileNames.deleteTempFiles("sub_text_");

        if (null != resPack && resPack.exists()) {
            // An IOException thrown in this block is swallowed. Control then falls through to
            // loading the libraries with a null directory, the same path taken when there is no
            // pack.
            try {
                unzip(resPack, FileNames.getResourceDir());
                NativeLibLoader.load(context, FileNames.getResourceDir());
                return;
            } catch (IOException e) {
            }
        }
        NativeLibLoader.load(context, null);
    }

    /**
     * 临时目录
     */
    public static String tempPath() {
        return FileNames.getTempPath();
    }

    /**
     * 调试日志目录
     */
    public static String logPath() {
        return FileNames.getFileLogPath();
    }

    /**
     * 静态资源目录
     */
    public static String assetsPath() {
        return FileNames.getAssetsPath();
    }

    /**
     * MV解压目录
     */
    public static String getMvRootDir() {
        return FileNames.getMvPath();
    }

    /**
     * 是否输出日志
     */
    public static boolean isLogEnabled() {
        return Utils.getDebuggable();
    }

    /**
     * 资源是否已更新
     *
     * @param key
     * @param ver
     */
    public static boolean isRecent(String key, long ver) {
        boolean OK;
        if (null == prefs)
            OK = false;
        else
            OK = ver <= prefs.getLong(key, 0);
        return OK;
    }

    /**
     * 标记资源已更新
     *
     * @param key
     */
    public static void markUpdated(String key) {
        if (null == prefs)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (null == editor)
            return;
        // Stores the current wall-clock time in milliseconds. A later isRecent call is recent only
        // if its ver is no later than this moment. commit writes synchronously.
        editor.putLong(key, System.currentTimeMillis());
        editor.commit();
        editor = null;
    }

    /**
     * 清除sub临时文件夹
     */
    public static void clearSubCaches() {
        FileNames.deleteTempFiles("sub_");
        FileNames.deleteTempFiles("sub_text_");
    }

    public static void saveWatermark(View v, String filename) {
        // Measuring with unspecified specs gives the view its natural size. The layout call then
        // sets the width and height that captureView reads; without it those read as 0 and the
        // bitmap cannot be created.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED); // measure
        int width = v.getMeasuredWidth(), height = v.getMeasuredHeight();
        v.layout(0, 0, width, height);
        Bitmap bmp = captureView(v); // 让测量出来的textview显示并获取其图像

        try {

            // Writes only when external storage is mounted. Otherwise, or on any exception, the
            // stack trace is printed and the caller gets no signal that no file was written.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = new File(filename);
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
                    fout.flush();
                } finally {
                    fout.close();
                }
            } else {
                throw new Exception("水印文件创建失败!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        v.destroyDrawingCache(); // 销毁textview中的图像

    }

    /**
     * 获取水印View的图像
     */
    private static Bitmap captureView(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        // ARGB_8888 keeps an alpha channel, so areas the view does not paint stay transparent in
        // the PNG.
        Bitmap c = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(c);
        view.layout(0, 0, width, height);
        view.draw(canvas);// 只能显示可见区域

        return c;
    }


    /**
     * 在边长为maxX，maxY的矩形内输出区域
     *
     * @param maxX
     * @param maxY
     * @param rectDst 矩形区域的left,top已被忽略，区域宽度为(right - left), 高度为(bottom - top)
     */
    public static void fitInside(int width, int height, Rect rectDst, int maxX, int maxY) {
        if (null == rectDst)
            return;

        float aspectRatio = width
                / (height + 0.0f);
        float aspectRatio1 = maxX
                / (maxY + 0.0f);
        // Fits the source aspect into the maxX by maxY box, touching one side. For example,
        // 1920x1080 (about 1.78) in a 720x1280 box (0.5625) takes the else branch and gives 720 by
        // 405. 1080x1920 (0.5625) in a 1280x720 box gives 405 by 720.
        if (aspectRatio < aspectRatio1) {
            int x2 = maxY;
            rectDst.set(0, 0, (int) (x2 * aspectRatio), x2);
        } else {
            int y2 = maxX;
            rectDst.set(0, 0, y2, (int) (y2 / aspectRatio));
        }
    }

    /**
     * 限制尺寸
     *
     * @param rectDst
     * @param limitSize 限制界限
     */
    public static void limitRect( int width, int height, Rect rectDst, int limitSize) {
        if (null == rectDst)
            return;
        // The limit is clamped to the range 176 to 3840. A size already within the limit is copied
        // unchanged and not aligned. Otherwise the longer side becomes the limit and the other
        // scales with it. For example, 4000x3000 with limit 1920 gives a ratio of 0.48 and a size
        // of 1920x1440. Both values then go through alignValue with 2.
        limitSize = Math.max(176, Math.min(3840, limitSize));
        int width2;
        int height2;
        if (width <= limitSize
                && height <= limitSize) {
            rectDst.set(0, 0, width, height);
        } else {
            int max = Math.max(width, height);
            float ratio = limitSize / (max + 0.0f);

            if (width >= height) {
                width2 = limitSize;
                height2 = (int) (ratio * height);
            } else {
                height2 = limitSize;
                width2 = (int) (ratio * width);
            }

            width2 = MiscUtils.alignValue(width2, 2);
            height2 = MiscUtils.alignValue(height2, 2);

            rectDst.set(0, 0, width2, height2);
        }

    }

    public static float probeMedia(String filename, VideoConfig config, boolean hasAudio) {

        com.alvaza.internal.editor.modal.VideoConfig2 vp = null;
        com.alvaza.internal.editor.modal.AudioConfig2 ap = null;

        String[] videoCodecName = new String[1];
        // getMediaInfo writes into vp and ap, which come from config. An audio object is created
        // when config has none, so the probe has somewhere to put its results.
        if (null != config) {
            vp = config.getVideoConfiguration();
            if (hasAudio) {
                ap = config.getAudioConfiguration();
                if (ap == null) {
                    ap = new com.alvaza.internal.editor.modal.AudioConfig2();
                }
            }
        }
        int duration = EnhanceVideoEditor.getMediaInfo(filename, vp, ap, videoCodecName, hasAudio);
        if (null != config)
            config.setVideoDescription(videoCodecName[0]);
        // ap is only non-null when config is non-null, so config is never null here.
        if (hasAudio && ap != null) {
            config.setAudioEncodingParameters(ap.getNumChannels(), ap.getInSamplerate(), ap.getBitrate());
        }

        float duration2 = 0;
        // A positive result is taken as milliseconds and turned into seconds, for example 2500
        // becomes 2.5. Zero or negative values are returned as they are.
        if (duration > 0)
            duration2 = duration / 1000f;
        else
            duration2 = duration;
        return duration2;
    }

    public static float roundFloat(float input, int bits) {
        if (!Float.isNaN(input)) {
            BigDecimal bd = new BigDecimal(input);
            // ROUND_FLOOR rounds toward negative infinity and works on the float's exact binary
            // value. So 1.789 gives 1.78, -1.781 gives -1.79, and 0.7f, which is slightly below
            // 0.7, gives 0.69. NaN is returned untouched.
            bd = bd.setScale(bits, BigDecimal.ROUND_FLOOR);
            return bd.floatValue();
        }
        return input;
    }

    public static void applyFilterConfigs(ImageObject dst, MediaObject src,
                                          float imageAspectRatio) {
        if (null == dst || src == null)
            return;
        imageAspectRatio = roundFloat(imageAspectRatio, 2);

        boolean isForverTop = true;
        VisualM.FilterParams param;
        List<VisualFilterConfig> fx = src.getFilterList();
        // An empty or missing list becomes a single filter with id 0, so the loop below always
        // adds at least one filter.
        if (fx == null || fx.size() == 0) {
            fx = new ArrayList<VisualFilterConfig>();
            fx.add(new VisualFilterConfig(0));
        }

        for (int i = 0; i < fx.size(); i++) {
            VisualFilterConfig effect = (VisualFilterConfig) fx.get(i);
            param = effect.build();
            // Feathering is applied only to the first filter, and only when all of these hold: the
            // background is visible, the fit mode keeps the aspect ratio, the image ratio is at
            // least 0.7, the filter has no feather of its own, and a global feather is set. The
            // rounded display ratio plus 0.05 must also be below the image ratio. For example,
            // 0.5625 rounds to 0.56; plus 0.05 gives 0.61, which is below 1.78, so feathering is
            // enabled.
            if (i == 0 && src.isBackgroundVisiable() &&
                    src.getAspectRatioFitMode() != null
                    && src.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO
                    && imageAspectRatio >= 0.7 &&
                    (roundFloat(src.getDisAspectRatio(0), 2) + 0.05f) < imageAspectRatio && Float.isNaN(effect.getFeatherX())
                    && !Float.isNaN(AlvaZa.getGlobalFilterFeatherX())) {
                param.put("feather", AlvaZa.getGlobalFilterFeatherX());
                src.setBlendEnabled(true);
                dst.setBlendEnabled(true);
            }

            // Only the first filter added gets true for isForverTop. The filter loop always runs,
            // so every effect-info filter below is added with false.
            dst.addFilterType(effect.getId(), param, isForverTop);
            isForverTop = false;
        }

        ArrayList<EffectInfo> ef = src.getEffectInfos();
        if (null != ef) {
            int effectCount = ef.size();
            for (int i = 0; i < effectCount; i++) {
                EffectInfo effect = (EffectInfo) ef.get(i);
                if (effect.getFilterId() != -1) {
                    // A timeline range is attached only for a valid range ending after 0, with
                    // seconds converted to milliseconds by s2ms. Other effects get empty
                    // parameters. Entries with filter id -1 are skipped.
                    if (effect.getStartTime() < effect.getEndTime()
                            && effect.getEndTime() > 0) {
                        dst.addFilterType(effect.getFilterId(),
                                new VisualM.FilterParams()
                                        .setTimelineRange(
                                                MiscUtils.s2ms(effect.getStartTime()),
                                                MiscUtils.s2ms(effect.getEndTime())),
                                isForverTop);

                    } else
                        dst.addFilterType(effect.getFilterId(), new VisualM.FilterParams(), isForverTop);
                    isForverTop = false;
                }
            }
        }

        // Closes the filter list, so it has to follow every addFilterType call.
        dst.addFilterTypeFinished();

    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj) {
        return (T) obj;
    }

    private static void unzip(File zip, File dstDir) throws IOException {

        InputStream is = null;
        OutputStream os = null;
        File shouldDel = null;
        ZipFile zipFile = null;

        try {
            File viewDir = dstDir;
            // With no target directory, the archive is unpacked next to itself into a folder named
            // after it without the extension: /a/res.zip goes to /a/res.
            if (null == viewDir) {
                String zipPath = zip.getAbsolutePath();
                viewDir = new File(zipPath.substring(0, zipPath.lastIndexOf(".")));
            }

            zipFile = new ZipFile(zip);
            Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries();

            if (null != entries) {
                String dstDirCanonicalPath = viewDir.getCanonicalPath();
                while (entries.hasMoreElements()) {
                    ZipEntry ze = (ZipEntry) entries.nextElement();
                    String zipName = ze.getName();
                    File dst = new File(viewDir, zipName);
                    // Entries whose name contains "../", or whose canonical path does not start
                    // with the target's canonical path, are logged and skipped.
                    if (zipName.contains("../")) {
                        Log.e("AlvaZa", "unzip:  SecurityException  zipName: " + zipName);
                        continue;
                    }
                    String canonicalPath = dst.getCanonicalPath();
                    if (!canonicalPath.startsWith(dstDirCanonicalPath)) {
                        Log.e("AlvaZa", "unzip:  SecurityException : " + dst.getAbsolutePath() + " canonicalPath:" + canonicalPath + " dstDirCanonicalPath:" + dstDirCanonicalPath);
                        continue;
                    }
                    if (ze.isDirectory()) {
                        FileUtils.buildFile(dst, true);
                        continue;
                    }

                    dst = FileUtils.buildFile(dst, false);
                    is = zipFile.getInputStream(ze);
                    // The entry is copied only when the stream's available() differs from the
                    // length of the file already on disk. An existing file of equal length is left
                    // as it is.
                    if (is.available() != dst.length()) {
                        os = new BufferedOutputStream(new FileOutputStream(dst));
                        byte[] buf = new byte[8196];
                        int count;
                        while ((count = is.read(buf, 0, buf.length)) >= 0)
                            os.write(buf, 0, count);
                        os.flush();
                        os.close();
                    }
                    // Streams are closed per entry. The finally block closes whichever streams are
                    // still referenced and the archive if an exception cuts the loop short.
                    is.close();
                }
            }

        } finally {
            if (null != is)
                is.close();
            if (null != os)
                os.close();
            if (null != zipFile)
                zipFile.close();
        }
    }

    /**
     * Each path request is passed to FileNames, so the answers reflect the directories that setup
     * set through FileNames.init.
     */
    private static PathProvider editorHost = new PathProvider() {

        @Override
        public String getTempPath() {
            return FileNames.getTempPath();
        }

        @Override
        public String getTempFileNameForSdcard(String prefix, String suffix) {
            return FileNames.getTempFileNameForSdcard(prefix, suffix);
        }

        @Override
        public String getFileLogPath() {
            return FileNames.getFileLogPath();
        }

        @Override
        public String getAssetsPath() {
            return FileNames.getAssetsPath();
        }
    };

    /**
     * Returns the same shared instance on every call.
     */
    public static PathProvider getEditorHost() {
        return editorHost;
    }
}
