/*
 * Serves as the static entry point of the editing SDK. It starts the recorder, parcel utilities
 * and editor modules once per process, and keeps process-wide registries of MV themes, font paths
 * and typefaces. initialize reads the plugin directory that setPluginKit stored, so that setter
 * only takes effect when called first. registerMV unpacks a theme archive, or reuses its unpacked
 * copy, and appends it to mvList, which getCurrentMV searches by id. recycle empties all three
 * registries but leaves the initialized flag set.
 */
package com.alvaza;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.CpuInfoReader;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.base.lib.utils.OSUtil;
import com.alvaza.exception.InitializeException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.parcel.Utils;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.models.MVInfo;
import com.alvaza.models.VisualCustomFilter;
import com.alvaza.models.theme.ThemeEntry;
import com.alvaza.models.theme.ThemeInfo;
import com.alvaza.recorder.api.RecorderCore;
import com.alvaza.utils.aefragment.MediaFileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 描述: 编辑SDK入口
 */
public final class AlvaZa {

    /**
     * Used as the LogUtil tag set during initialize and as the tag for the Log.e messages in
     * checkAppKey.
     */
    private static String TAG = AlvaZa.class.getSimpleName();
    /**
     * Set to true only as the last step of a successful initialize. Nothing in this class clears
     * it, recycle included.
     */
    private static boolean initialized;
    /**
     * Decided once by initialize from the caller's flag, the Android version and the MIUI version,
     * and then only read through isForceSWDecoder.
     */
    private static boolean forceSWDecoder = false;
    /**
     * Read only when initialize hands it to MediaFileHelper.setup, so a later setPluginKit call
     * does not reach the helper.
     */
    private static File pluginKitDir;//插件目录

    /**
     * Computed once in the static block. When it is false, initialize returns without setting
     * anything up beyond CoreUtils.
     */
    private static boolean supportCPUArch = false;
    /**
     * Default fade value for global filters; setGlobalFilterFeatherX replaces it without any range
     * check.
     */
    private static float featherX = 0.1f;

    /**
     * Maps a font name to its file path. Filled by registerTTF and read by getTTF.
     */
    private static HashMap<String, String> ttfPaths = new HashMap<>();
    /**
     * Maps a font file path to its loaded Typeface, so each file is read from disk once until the
     * cache is cleared.
     */
    private static HashMap<String, Typeface> typefaceCache = new HashMap<>();
    /**
     * Holds the MV entries added by registerMV, in registration order; getCurrentMV searches it by
     * id.
     */
    private static ArrayList<ThemeEntry> mvList = new ArrayList<>();

    static {
        // Runs at class load, so the CPU support flag is already known before any initialize call.
        CpuInfoReader.readCpuAllInfo();
        supportCPUArch = CpuInfoReader.isSupportedCPU();
    }


    /**
     * Is initialize success.
     *
     * @return
     */
    public static boolean isInitialized() {
        return initialized;
    }


    /**
     * !CN 编辑SDK初始化 !EN Editing SDK initialization.
     *
     * @param context   the application context
     * @param rootDir   工作路径<br/>
     *                  一个绝对路径
     * @param appKey    开发者key
     * @param appSecret 开发者密钥
     * @param debug     是否输出log
     * @throws InitializeException 初始化异常
     */
    public static void initialize(Context context, String rootDir,
                                  String appKey, String appSecret, boolean debug)
            throws InitializeException {
        initialize(context, rootDir, appKey, appSecret, null, debug);
    }

    /**
     * !CN 编辑SDK初始化 !EN Editing SDK initialization.
     *
     * @param context   the application context
     * @param rootDir   the root dir
     * @param appKey    开发者key
     * @param appSecret 开发者密钥
     * @param channelId 发布渠道ID
     * @param debug     是否输出log
     * @throws InitializeException 初始化异常
     */
    public static void initialize(Context context, String rootDir,
                                  String appKey, String appSecret, String channelId,
                                  boolean debug) throws InitializeException {
        initialize(context, rootDir, appKey, appSecret, channelId, debug, false);
    }

    /**
     * !CN 编辑SDK初始化，可设置是否强制软解。
     *
     * @param context             the application context
     * @param rootDir             the root dir
     * @param appKey              开发者key
     * @param appSecret           开发者密钥
     * @param channelId           发布渠道ID
     * @param debug               是否输出log
     * @param forceSoftwareDecode 是否强制软解
     * @throws InitializeException 初始化异常，
     */
    public static void initialize(Context context, String rootDir,
                                  String appKey, String appSecret, String channelId,
                                  boolean debug, boolean forceSoftwareDecode) throws InitializeException {
        try {

            // CoreUtils gets the application context before the CPU check, so this step also runs
            // on unsupported CPUs.
            CoreUtils.init(context.getApplicationContext());
            // An unsupported CPU ends the call silently without an exception, so callers learn of
            // it only through isInitialized or isSupportCPUArch.
            if (!supportCPUArch) {
                LogUtil.w("Cpu architecture not be supported.");
                return;
            }

            // A repeated call is a no-op, so the debug and decoder options of a later call are
            // ignored.
            if (isInitialized()) {
                LogUtil.w("AlvaZa be initialized.................");
                return;
            }
            // A null or empty key is rejected before any logging or native module is set up.
            if (TextUtils.isEmpty(appKey)) {
                throw new InitializeException(
                        "AlvaZa initialize failed, AppKey invalid");
            }

            RecorderCore.setDebugable(debug);
            LogUtil.enableDebug(debug);
            LogUtil.setTag(TAG);
            LogUtil.i("initialize version:" + getVersion());

            // MediaFileHelper is set up first because the next two calls take the editor host and
            // the log flag from it.
            MediaFileHelper.setup(context, rootDir, AlvaZa.pluginKitDir);

            Utils.initialize(context, debug, MediaFileHelper.getEditorHost());

            RecorderCore.initialize(context, appKey, appSecret, channelId,
                    MediaFileHelper.isLogEnabled(), true);

            EnhanceVideoEditor.initialize(context, context.getPackageName(),
                    AlvaZa.getVersion(), context.getPackageName(), "");

            // The registries start empty for the new session, dropping anything registered before
            // initialization.
            mvList.clear();
            ttfPaths.clear();
            typefaceCache.clear();

            // Software decoding is forced when the caller asks for it, on Android 10 (API 29) and
            // later, or on MIUI 11 and later. For example, Android 9 with MIUI 10 and no request
            // keeps it off.
            if (!forceSoftwareDecode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    forceSoftwareDecode = true;
                } else if (OSUtil.isMiui()) {
                    if (OSUtil.getMIUIVersionInt() >= 11) {
                        forceSoftwareDecode = true;
                    }
                }
            }
            AlvaZa.forceSWDecoder = forceSoftwareDecode;
            // Set last, so a failure in any step above leaves the SDK uninitialized and a later
            // call runs the whole sequence again.
            initialized = true;
        } catch (UnsatisfiedLinkError e) {
            // UnsatisfiedLinkError is an Error rather than an Exception, so it needs its own catch
            // to be turned into an InitializeException.
            throw new InitializeException("Library .so load failed.", e);
        } catch (Exception e) {
            throw new InitializeException(e);
        }
    }

    /**
     * @param pulginKit 插件
     * @hide
     */
    public static void setPluginKit(File pulginKit) {
        AlvaZa.pluginKitDir = pulginKit;
    }

    /**
     * @hide
     */
    public static boolean isForceSWDecoder() {
        return forceSWDecoder;
    }


    /**
     * Check app key.
     *
     * @param context
     * @return True if key is valid.
     */
    public static boolean checkAppKey(Context context) {
        // Only code 1 (expired) and code -1 (not available) reject the key. Code 0 and any other
        // code count as valid. The context argument is not used.
        int errorCode = AlvaZaAuth.enableEditorBase();
        switch (errorCode) {
            case 0:
                return true;
            case 1: {
                Log.e(TAG, "This feature has expired, please contact us!");
                return false;
            }
            case -1: {
                Log.e(TAG, "This feature is not yet available!");
                return false;
            }
            default:
                return true;
        }

    }

    /**
     * Returns null when the editor configuration disables music or no theme is given; otherwise it
     * returns the theme's own music objects.
     */
    static List<M> getMusicObjects(ThemeInfo mThemeData, boolean editorConfigNoMusic) {
        if (editorConfigNoMusic) {
            return null;
        }
        return null != mThemeData ? mThemeData.toMusicObjects() : null;
    }

    /**
     * @param id
     * @return
     */
    public static ThemeInfo getCurrentMV(int id) {
        // Searches mvList linearly and returns the theme of the first entry whose id matches.
        // DEFAULT_MV_ID, an unknown id, or a matching entry without a theme all yield null. The
        // found flag is needed because mv still holds the last visited entry when the loop ends
        // without a match.
        ThemeEntry mv = null;
        if (id == DEFAULT_MV_ID) {
            return null;
        }
        if (null != mvList) {
            boolean found = false;
            for (int i = 0, size = mvList.size(); i < size; i++) {
                mv = mvList.get(i);
                if (mv.getId() == id) {
                    found = true;
                    break;
                }
            }
            if (found && null != mv) {
                return mv.getTheme();
            }
            return null;
        }
        return null;
    }

    /**
     * !CN 释放已注册的 MV 与字体缓存
     */
    public static void recycle() {
        // Clears the MV list and both font caches. The MediaFileHelper caches are cleared only
        // after a successful initialize, and the initialized flag stays set, so no new initialize
        // call is needed afterwards.
        clearMvList();
        ttfPaths.clear();
        typefaceCache.clear();
        if (isInitialized()) {
            MediaFileHelper.clearSubCaches();
        }
    }

    private static void clearMvList() {
        if (null != mvList) {
            mvList.clear();
        }
    }
    //region MV 切换

    /**
     * !CN 缺省 MV ID 为 {@link #DEFAULT_MV_ID}
     *
     * @hide
     */
    public static final int DEFAULT_MV_ID = 0;

    /**
     * 安装 MV 模板
     * 路径为空或未找到模板时，返回 null
     *
     * @param zipFile   资源文件
     * @return 安装成功后返回的 MV
     * @throws JSONException JSONException
     * @throws IOException   IOException
     * @hide
     */
    public static MVInfo registerMV(String zipFile) throws JSONException,
            IOException {
        // A null or empty path returns null before the disk is touched.
        if (TextUtils.isEmpty(zipFile)) return null;
        boolean autoUpdate = false;
        // The cache directory is named after the hash of the path string, so the same path string
        // always maps to the same directory. A negative hash gives a name with a leading minus
        // sign.
        String mvId = Integer.toString(zipFile.hashCode());
        File destPath = new File(MediaFileHelper.getMvRootDir() + "/" + mvId);
        ThemeEntry deRerived = null;
        String mPrject = null;
        if (destPath.isDirectory()) {
            // The cache is reused only if both the directory and its theme folder pass the validity
            // check; the last theme folder is taken as the project directory, as when unzipping.
            autoUpdate = MediaFileHelper.isRecent(mvId, destPath.lastModified());
            if (autoUpdate) {
                File[] fromThemeDirChildArray = destPath.listFiles();
                File projectDir = null;
                if (null != fromThemeDirChildArray) {
                    for (File child : fromThemeDirChildArray) {
                        if (child.isDirectory()) {
                            projectDir = child;
                        }
                    }
                }
                if (null != projectDir) {
                    mPrject = projectDir.getAbsolutePath();

                    autoUpdate = MediaFileHelper.isRecent(mvId, projectDir.lastModified());
                } else {
                    autoUpdate = false;
                }
            }
        }
        // The cache is missing or stale, so the directory is deleted and the archive unpacked
        // again. Each subdirectory is loaded as a theme and marks the id as updated, and deRerived
        // ends up holding the last one, as in the reuse branch.
        if (!autoUpdate) {
            FileUtils.deleteAll(destPath);

            FileUtils.unzip(zipFile, destPath.getAbsolutePath());

            File temp;
            File[] fromThemeDirChildArray = destPath.listFiles();
            for (File fromThemeDirChild : fromThemeDirChildArray) {
                if (fromThemeDirChild.isDirectory()) {
                    deRerived = new ThemeEntry();
                    temp = fromThemeDirChild;
                    deRerived.setPath(temp.getAbsolutePath());
                    ThemeInfo mThemeInfo = new ThemeInfo();
                    mThemeInfo.setDirectory(deRerived.getPath());
                    deRerived.setTheme(mThemeInfo);
                    com.alvaza.models.theme.ThemeLoader.getInstance().loadTheme(mThemeInfo, deRerived, deRerived.getPath());

                    MediaFileHelper.markUpdated(mvId);
                }
            }
        } else {
            // Reuse branch: the theme is loaded again from the cached project directory without
            // unpacking.
            if (!TextUtils.isEmpty(mPrject)) {
                deRerived = new ThemeEntry();
                deRerived.setPath(mPrject);
                ThemeInfo mThemeInfo = new ThemeInfo();
                mThemeInfo.setDirectory(deRerived.getPath());
                deRerived.setTheme(mThemeInfo);
                com.alvaza.models.theme.ThemeLoader.getInstance().loadTheme(mThemeInfo, deRerived, deRerived.getPath());
            }
        }
        // A second ThemeInfo is loaded with the two-argument loadTheme and replaces the entry's
        // theme. Its id is the hash of its directory path.
        if (null != deRerived) {
            ThemeInfo mThemeInfo = new ThemeInfo();
            mThemeInfo.setDirectory(deRerived.getPath());
            mThemeInfo.setId(mThemeInfo.getDirectory().hashCode());
            mThemeInfo.setName(deRerived.getName());
            com.alvaza.models.theme.ThemeLoader.getInstance().loadTheme(
                    mThemeInfo, mThemeInfo.getDirectory());
            ThemeInfo tinfo = deRerived.getTheme();
            if (null != tinfo) {
                // Offset and duration are taken from the first-loaded theme and divided by 1000
                // before that theme is replaced. For example, 2500 and 15000 become 2.5 and 15.0.
                deRerived.setStartOffset(tinfo.getStartOffset() / 1000F);
                deRerived.setDuration(tinfo.getTotalDuration() / 1000F);
            }
            deRerived.setTheme(mThemeInfo);

            //add new
            if (mvList != null && null == AlvaZa.getCurrentMV(deRerived.getId())) {
                mvList.add(deRerived);
            }
        }
        return deRerived;
    }

    //endregion

    /**
     * !CN 注册字体。
     *
     * @param fontName 字体名称
     * @param fontPath 设备上字体完整路径
     */
    public static void registerTTF(String fontName, String fontPath)
            throws IOException {
        // A name is stored only when the name and path are non-empty and the file exists with a
        // non-zero length; any other input is ignored without notice. Registering the same name
        // again replaces its path.
        if (!TextUtils.isEmpty(fontName) && !TextUtils.isEmpty(fontPath)) {
            File temp = new File(fontPath);
            if (temp.exists() && temp.length() > 0) {
                ttfPaths.put(fontName, fontPath);
            }
        }
    }

    /**
     * !CN 查询字体
     */
    public static String getTTF(String fontName) {
        // An unregistered name gives null.
        if (ttfPaths.containsKey(fontName)) {
            return ttfPaths.get(fontName);
        }
        return null;
    }

    /**
     * !CN 查询字体对象Typeface。
     *
     * @param fontPath 字体
     */
    public static Typeface getTTFace(String fontPath) {
        Typeface tf = null;
        // A cache hit returns the stored Typeface. An empty path or a missing file returns null
        // and is not cached, so a later call tries again once the file exists.
        if (!typefaceCache.containsKey(fontPath)) {
            if (!TextUtils.isEmpty(fontPath)) {
                File file = new File(fontPath);
                if (file.exists()) {
                    tf = Typeface.createFromFile(fontPath);
                    typefaceCache.put(fontPath, tf);
                    return typefaceCache.get(fontPath);
                }
            }
        } else {
            return typefaceCache.get(fontPath);
        }
        return tf;
    }

    /**
     * !CN 注册全局自定义滤镜。
     *
     * @param context   the application context
     * @param configDir 配置所在目录
     * @return 滤镜id
     */
    public static int registerCustomFilter(Context context, String configDir) {
        // Delegates to the editor, which reads the filter configuration from the given directory
        // and returns the new filter id.
        return EnhanceVideoEditor.registerCustomFilterGlobal(context, configDir);
    }

    /**
     * !CN 注册全局自定义滤镜。
     *
     * @param filter VisualCustomFilter 对象
     * @return 滤镜id
     */
    public static int registerCustomFilter(Context context, VisualCustomFilter filter) {
        // The context argument is not used; the editor registers the filter's internal form.
        return EnhanceVideoEditor.registerCustomFilterGlobal(filter.getFilterInternl());
    }

    /**
     * !CN 禁用全局自定义滤镜
     *
     * @param filterId 滤镜id
     */
    public static boolean unregisterCustomFilter(int filterId) {
        return EnhanceVideoEditor.unregisterCustomFilterGlobal(filterId);
    }

    /**
     * !CN 禁用所有全局自定义滤镜
     *
     * @return true表示成功
     */
    public static boolean unregisterAllCustomFilters() {
        return EnhanceVideoEditor.unregisterAllGlobalCustomFilters();
    }

    /**
     * !CN 设置全局滤镜的渐显值
     *
     * @param feather 渐显值
     */
    public static void setGlobalFilterFeatherX(float feather) {
        // Stored as given, with no clamping, and read back by getGlobalFilterFeatherX.
        AlvaZa.featherX = feather;
    }

    public static float getGlobalFilterFeatherX() {
        return AlvaZa.featherX;
    }

    /**
     * !CN 获取版本号
     */
    public static String getVersion() {
        return "1.3.5.13437_Pre";
    }

    /**
     * !CN 获取版本编号
     */
    public static int getVersionCode() {
        return 135;
    }


    /**
     * !CN 是否cpu架构支持
     */
    public static boolean isSupportCPUArch() {
        return supportCPUArch;
    }
}
