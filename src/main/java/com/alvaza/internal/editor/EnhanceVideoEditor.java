/*
 * Wraps a native video-editing engine. A one-time static initialize must run before any editor is
 * built, and custom filters are kept in static registries shared by every editor. Each instance
 * keeps an ordered, id-indexed media list alongside the native copy of its sources and computes
 * the output frame size from the visual media before preparing, previewing or saving. Saving holds
 * a partial wake lock, or cancels on screen-off if the lock cannot be taken, and reports progress
 * by polling on a Handler. Native callbacks arrive through postEventFromNative. Bitmap, bounds,
 * media-config, drawing and particle requests are answered synchronously on the calling thread,
 * and every other event is queued to the EventHandler, which calls the listeners.
 */
package com.alvaza.internal.editor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alvaza.base.ireader.ExImageReader;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.graphics.RenderNode;
import com.alvaza.internal.editor.modal.AudioConfig2;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.CustomDrawM;
import com.alvaza.internal.editor.modal.FilterHolder;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.ParticleEffect;
import com.alvaza.internal.editor.modal.RectangleOutputApplier;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.internal.editor.modal.ShaderFilter;
import com.alvaza.internal.editor.modal.VideoConfig2;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.parcel.Logger;
import com.alvaza.internal.editor.parcel.Utils;
import com.alvaza.internal.filter.custom.CustomFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * All instance state below is tied to one native context created by native_setup in the
 * constructor; release tears it down and leaves the object unusable.
 */
public final class EnhanceVideoEditor implements EditorHost {

    /**
     * Becomes true only after native init has returned; the constructor refuses to build an editor
     * while it is false.
     */
    private static boolean initialized = false;
    /**
     * No Java code in this class assigns it; it is only read as the sign that a native context
     * exists, so release skips native_release and EventHandler drops messages while it is zero.
     */
    private long m_lNativeContext;
    /**
     * Null when no Looper could be found; postEventFromNative then silently drops queued-type
     * events.
     */
    private EventHandler eventHandler;

    /**
     * Codes checked against the int results of the save entry points and the result passed to
     * onSavePost; the two success codes are non-negative and every failure code is negative.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_SUCCESS_AND_ALL_KEY_FRAMES = 2;
    public static final int RESULT_CORE_API_CALL_FAILED = -7;
    public static final int RESULT_INVALID_PARAM = -4;
    public static final int RESULT_SAVE_CANCEL = -8;
    public static final int RESULT_CORE_ERROR_UNKNOWN = -257;
    public static final int RESULT_CORE_ERROR_OPEN_VIDEO_ENCODER = -260;
    public static final int RESULT_CORE_ERROR_OPEN_AUDIO_ENCODER = -261;
    public static final int RESULT_CORE_ERROR_OPEN_VIDEO_DECODER = -262;
    public static final int RESULT_CORE_ERROR_OPEN_AUDIO_DECODER = -263;
    public static final int RESULT_CORE_ERROR_ENCODE_VIDEO = -264;
    public static final int RESULT_CORE_ERROR_ENCODE_AUDIO = -265;
    public static final int RESULT_CORE_ERROR_DECODE_VIDEO = -266;
    public static final int RESULT_CORE_ERROR_DECODE_AUDIO = -267;
    public static final int RESULT_CORE_ERROR_LOAD_IMAGE = -274;
    public static final int RESULT_CORE_ERROR_LOAD_VIDEO = -275;
    public static final int RESULT_CORE_ERROR_LOW_DISK = -281;

    public static final int MEDIA_INFO_GET_VIDEO_HIGHTLIGHTS = 201;
    public static final int MEDIA_INFO_RESTART_WHILE_AUTO_REPEAT = 202;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Library initialization
     */
    public static void initialize(Context context, String accessKey,
                                  String secretKey, String label, String serialNumber) {
        // Rejects a null context before touching the initialized flag or native state.
        if (null == context) {
            throw new IllegalArgumentException("Context invalid.");
        }

        // Only the application context is handed on, so the long-lived native state does not keep
        // a shorter-lived context reachable.
        context = context.getApplicationContext();
        // The native side reads these by position, so the order of the five slots must not change.
        String[] infos = new String[5];
        infos[0] = accessKey;
        infos[1] = label;
        infos[2] = context.getPackageName() + "-" + secretKey;
        infos[3] = Utils.getFormatPackageSizeInfo(context);
        infos[4] = serialNumber;

        // Cleared first so that an exception from either native init leaves the flag false and
        // later constructors throw.
        initialized = false;
        SurfaceRenderer.initializeNative();
        native_init(Utils.getDebuggable(), Utils.getFileLogPath(), infos, context.getAssets());
        // The image-reader native part is only initialised on KitKat and later.
        if (CoreUtils.hasKitKat()) {
            ExImageReader.native_init();
        }
        initialized = true;
    }

    /**
     * Clear cache / Clear cache.
     *
     * @param mode
     */
    public static void clearCache(int mode) {
        // Packs op code 2 in the low byte and the mode from bit 8 up; clearCache(1) sends 2 | 256
        // = 258.
        native_opC(2 | mode << 8);
    }

    /**
     * Set cache maximum value / Set the maximum value of caching.
     *
     * @param type    Cache type
     * @param maxSize The maximum value of caching
     */
    public static void setCacheMaxSize(int type, int maxSize) {
        // Op code 1 with the type from bit 8 up, followed by the size as a separate argument; type
        // 3 gives 1 + 768 = 769.
        int param = 1;
        param += (type << 8);
        native_opC(param, maxSize);
    }

    private Context context;
    private MediaObjectList mediaSources;
    /**
     * Longest output side used by computeOutputSize; the setter never lets it fall below 112, and
     * saveInternal replaces it with the larger side of the video options.
     */
    private int maximumWH = 720;
    /**
     * Start as 640x360 and are replaced each time computeOutputSize runs; prepare(AudioConfig2)
     * passes whatever values are current.
     */
    private int videoWidth = 640; //default 640*360
    private int videoHeight = 360;
    /**
     * Aspect returned by the last output-size computation; every native_setSaveParam call passes
     * it.
     */
    private double outAspect;
    private boolean snapshotExMode;
    private int backgroundColor = Color.BLACK;
    /**
     * True from the first successful native snapshot setup until resetSnapshot succeeds; reset
     * uses it to decide whether the native snapshot state must be torn down.
     */
    private boolean snapshotReady = false;
    /**
     * Holds the most recent image decoded for native code; loadBitmap recycles it before decoding
     * the next one, and release recycles it too.
     */
    private Bitmap bitmap;
    /**
     * Only one of wakeLock and screenReceiver is set during a save; the save-finished message
     * clears whichever was used.
     */
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver screenReceiver = null;

    /**
     * Render node
     */
    private RenderNode renderNode;


    /**
     * 获取最大像素边界
     *
     * @return
     */
    public int getMaximumWH() {
        return maximumWH;
    }


    /**
     * 设置像素最大边界（最小为112）
     *
     * @param maximumWH
     */
    public void setMaximumWH(int maximumWH) {
        // setMaximumWH(64) stores 112, while setMaximumWH(1280) stores 1280.
        this.maximumWH = Math.max(maximumWH, 112);
    }

    /**
     * Whether snapshot ex mode is enabled
     *
     * @return
     */
    public boolean isSnapshotExMode() {
        return snapshotExMode;
    }

    /**
     * Enable or disable snapshot ex mode, applied by {@link #prepare(boolean, float, boolean, boolean, boolean, int)}
     *
     * @param isSnapshotExMode
     * @return
     */
    public EnhanceVideoEditor setSnapshotExMode(boolean isSnapshotExMode) {
        // Read only by the six-argument prepare, and there only when supportAudio is true, where
        // it adds flag 2.
        this.snapshotExMode = isSnapshotExMode;
        return this;
    }

    /**
     * Create EnhanceVideoEditor
     *
     * @param context
     */
    public EnhanceVideoEditor(Context context) {
        if (null == context) {
            throw new IllegalArgumentException(
                    "Context is null");
        }

        // renderNode must exist before setupEventHandler because native_setup receives it, and
        // custom filters are pushed only after native_setup has created the native side.
        if (initialized) {
            this.context = context;
            mediaSources = new MediaObjectList();
            renderNode = RenderNode.createRootNode();
            setupEventHandler();
            registerNativeCustomFilters();
        } else {
            throw new IllegalStateException(
                    "AlvaZa not initialized!");
        }
    }

    /**
     * Get context handle
     *
     * @return Context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Set preview surface
     *
     * @param renderer
     */
    public void setDisplay(SurfaceRenderer renderer) {
        // Hands the preview surface straight to native code; nothing is kept on the Java side.
        native_setRenderer(renderer);
    }

    /**
     * Add data source
     *
     * @param src
     * @return
     */
    public boolean addDataSource(M src) {
        // Null sources are rejected with a warning rather than an exception.
        if (src == null) {
            Logger.w(TAG, "Data source invlid");
            return false;
        }

        // Group members are managed through their group, so only top-level objects may be added.
        if (src instanceof VisualM && ((VisualM) src).getParentGroup() != null) {
            Logger.w(TAG, "Add Group child source id:" + src.getId());
            return false;
        }
        // Duplicate ids are refused here so the native side never receives a second object with
        // the same id.
        if (mediaSources.getById(src.getId()) != null) {
            Logger.w(TAG, "Duplicate addDataSource id:" + src.getId());
            return false;
        }
        // The list takes the object first; a negative native result makes the call return false
        // but leaves the object in the list.
        if (mediaSources.add(src)) {
            // Rebuild operations are cleared before native code reads the object.
            src.resetRebuildOpsInternal();
            return native_addDataSource(src) >= 0;
        }
        return false;
    }

    /**
     * 增加音源
     *
     * @param audio Sound source / 音源
     * @param base
     * @return
     */
    public boolean addAudioSource(AudioObject audio, boolean base) {
        // Audio sources go only to the native side and are not entered in mediaSources, so
        // getMediaObjectById cannot find them.
        return native_addAudioSource(audio, base) >= 0;
    }


    /**
     * Returns this instance itself.
     */
    public EnhanceVideoEditor getEditor() {
        return this;
    }

    /**
     * Update data source from list
     *
     * @param oldObj
     * @param newObj
     * @param mo
     * @param flagAdvance
     * @param startPlay
     * @return
     */
    boolean updateDataSource(M oldObj, M newObj,
                             M mo, boolean flagAdvance, boolean startPlay) {
        // The old object must leave the list first, because add refuses an id that is already
        // indexed and the replacement may reuse it.
        mediaSources.remove(oldObj);// remove oldobj first
        // The replacement is fitted to the current output size before native code sees it.
        if (newObj instanceof RectangleOutputApplier) {
            ((RectangleOutputApplier) newObj).applyOutputRectangle(videoWidth, videoHeight, this);
        }
        int code = -1;
        try {
            code = native_updateDataSource(oldObj, newObj, mo, flagAdvance,
                    startPlay);
            if (code < 0) {
                Logger.e(TAG, "Update source failed,result: " + code);
            }
        } finally {
            // oldObj stays out of the list in every case, and newObj is back in even when the
            // native update failed.
            mediaSources.add(newObj);// put back no matter update successfully or
            // not
        }
        return code >= 0;
    }

    /*
     * Refresh preview after modifying attributes of current data objects
     */
    boolean refresh() {
        // Re-renders after attribute changes on objects already added; nothing on the Java side is
        // rebuilt.
        return native_refresh() >= 0;
    }

    /**
     * Get video width
     *
     * @return Video width
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Get video height
     *
     * @return Video height
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Get MediaObject by unique id
     *
     * @param objId Unique id
     * @return MediaObject / MediaObject
     */
    public M getMediaObjectById(int objId) {
        return mediaSources.getById(objId);
    }

    private AudioConfig2 createAudioConfig() {
        // When AudioManager is unavailable the config is returned with whatever defaults
        // AudioConfig2 sets itself.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioConfig2 config = new AudioConfig2();
        if (am != null) {
            // These fallbacks are kept when a property is missing or not numeric, since parseInt
            // throws on both and the exception is ignored.
            int sampleRate = 44100;
            int framesPerBuffer = 192;
            try {
                sampleRate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            } catch (Exception ignore) {
            }
            try {
                framesPerBuffer = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
            } catch (Exception ignore) {
            }
            config.setFrameSizePerBuffer(framesPerBuffer);
            config.setInSamplerate(sampleRate);
            // Always mono, whatever the device reports.
            config.setNumChannels(1);
        }
        return config;
    }

    /**
     * Prepare for editor usage
     *
     * @return
     */
    public boolean prepare() {
        // Device-derived audio settings; see createAudioConfig for the fallbacks.
        AudioConfig2 config = createAudioConfig();

        return prepare(config);

    }

    /**
     * Prepare for editor usage
     *
     * @param config
     * @return
     */
    public boolean prepare(AudioConfig2 config) {
        // Sends no video config and recomputes no size: native_prepare gets the current
        // videoWidth/videoHeight (640x360 before any computation) and flags 0.
        native_setSaveParam(null, config.getConfiguration(), outAspect, SaveMode.SAVE_MODE_NORMAL.ordinal());
        return native_prepare(videoWidth, videoHeight, EnhancePlaybackView.getAudioFlags(), 0) >= 0;
    }


    /**
     * Prepare for editor usage
     *
     * @param supportAudio If supports audio
     * @return False if failed
     */
    @Deprecated
    public boolean prepare(boolean supportAudio) {
        return prepare(supportAudio, 0f, false, false,
                false, Color.BLACK);
    }

    /**
     * Prepare for editor usage
     *
     * @param supportAudio  if supports audio
     * @param outputAspectf output video aspect, could be width/height or
     *                      a value not above 0 (means using media's aspect as output ascpect)
     * @return False if failed
     */
    public boolean prepare(boolean supportAudio, float outputAspectf) {
        return prepare(supportAudio, outputAspectf, false,
                false, false, Color.BLACK);
    }

    /**
     * Prepare for editor usage
     *
     * @param supportAudio     if supports audio
     * @param outputAspectf    output video aspect, could be width/height or
     *                         a value not above 0 (means using media's aspect as output ascpect)
     * @param enableHWDecoder  whether to use hardware decoder
     * @param isAlign16        Whether to make 16 bytes alignment for the output video width
     * @param isSquareVideoBox Whether to enlarge the square output video
     * @param bgColor
     * @return False if failed
     */
    public boolean prepare(boolean supportAudio, float outputAspectf,
                           boolean enableHWDecoder, boolean isAlign16, boolean isSquareVideoBox, int bgColor) {
        // Bit 1 requests audio and bit 2 requests snapshot ex mode; the second is only ever set
        // together with the first.
        int flags = 0;
        if (supportAudio)
            flags |= 1;
        // Output size is recomputed from the current media list so native_prepare receives
        // matching dimensions.
        computeOutputSize(outputAspectf, isAlign16, isSquareVideoBox);

        // The video config, with hardware decoding and background color, is sent only when audio
        // support is requested.
        if (supportAudio) {
            VideoConfig2 vc = new VideoConfig2();
            vc.enableHWDecoder(enableHWDecoder);
            vc.setBackgroundColor(bgColor);
            native_setSaveParam(vc.getConfiguration(), null, outAspect, SaveMode.SAVE_MODE_NORMAL.ordinal());
            if (snapshotExMode) {
                flags |= 2;
            }
        }
        return native_prepare(videoWidth, videoHeight, EnhancePlaybackView.getAudioFlags(), flags) >= 0;
    }

    /**
     * This is an internal API
     */
    void prepareAsync(boolean playback, float outputAspectf, int dstWidth, int dstHeight,
                      boolean supportAudio, boolean isSquareVideoBox) {
        // Package-internal variant: never aligns to 16, forwards the caller's destination size,
        // and sends an audio config only when audio is supported.
        computeOutputSize(outputAspectf, false, isSquareVideoBox);

        if (supportAudio) {
            AudioConfig2 ac = createAudioConfig();
            native_setSaveParam(null, ac.getConfiguration(),
                    outAspect, SaveMode.SAVE_MODE_NORMAL.ordinal());
        }

        native_prepareAsync(videoWidth, videoHeight, dstWidth, dstHeight, playback);
    }

    /**
     * Computes and stores the output size and aspect, then pushes the new rectangle to every
     * object that applies one; any method that changes the size must call it before native prepare
     * or save.
     */
    private void computeOutputSize(float outputAspectf, boolean isAlign16, boolean isSquareVideoBox) {
        OutputSize size = new OutputSize(0, 0);
        // mediaSources is passed as a List of M, so the overload that filters out non-visual
        // objects runs.
        outAspect = getMediaObjectOutSize(mediaSources, outputAspectf, getMaximumWH(), size, isAlign16, isSquareVideoBox);
        videoWidth = size.width;
        videoHeight = size.height;

        // Only top-level list members are visited; the new size is applied in list order.
        for (int i = 0; i < mediaSources.size(); i++) {
            if (mediaSources.get(i) instanceof RectangleOutputApplier) {
                ((RectangleOutputApplier) mediaSources.get(i)).applyOutputRectangle(videoWidth, videoHeight, this);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // On collection the editor is reset and released even if the caller never did so;
        // super.finalize still runs if either throws.
        try {
            reset();
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * 获取视频混合后的信息
     * Get output video width/height
     *
     * @param list            Media list
     * @param outputAspectRef 不大于0时自动计算视频宽高比
     * @param outputSize      输出的大小
     * @return output video aspect
     */
    @Deprecated
    public static float getMediaObjectOutSize(List<M> list, float outputAspectRef, OutputSize outputSize) {
        // Fixed defaults: a 720 longest side, 16-pixel width alignment and the square box enabled.
        return getMediaObjectOutSize(list, outputAspectRef, 720, outputSize, true, true);
    }

    /**
     * 获取视频混合后的信息
     * Get output video width/height
     *
     * @param list            Media list
     * @param outputAspectRef 不大于0时自动计算视频宽高比
     * @param maxWh
     * @param outputSize      输出的大小
     * @param align16
     * @param squareVideoBox
     * @return output video aspect
     */
    @Deprecated
    public static float getMediaObjectOutSize(List<M> list,
                                              float outputAspectRef, int maxWh, OutputSize outputSize, boolean align16, boolean squareVideoBox) {

        // Temporary list of the visual sources that decide the output shape.
        List<FilterHolder> tempHolder = new ArrayList<FilterHolder>();
        try {
            for (M mo : list) {
                // Videos, groups and plain images count; SEO and CustomDrawM images are left out
                // even though they are ImageObjects.
                if (mo instanceof VideoObject || mo instanceof MGroup //Group as video
                        || mo instanceof ImageObject && !(mo instanceof SEO) && !(mo instanceof CustomDrawM)) {
                    // The cast relies on every admitted type implementing FilterHolder.
                    tempHolder.add((FilterHolder) mo);
                }
            }
            return getMediaObjectOutSize(tempHolder, outputSize, outputAspectRef, maxWh, align16, squareVideoBox);
        } finally {
            tempHolder.clear();
        }
    }


    /**
     * 获取视频混合后的信息
     * Get output video width/height
     *
     * @param list            Filter Holder list
     * @param outputAspectRef 不大于0时自动计算视频宽高比
     * @param maxWh
     * @param outputSize      输出的大小
     * @param align16
     * @param squareVideoBox
     * @return output video aspect
     */
    public static float getMediaObjectOutSize(List<? extends FilterHolder> list, OutputSize outputSize,
                                              float outputAspectRef, int maxWh, boolean align16, boolean squareVideoBox) {

        // outAspectRatio of 0 in the stats means no holder has been seen yet.
        AspectRatioStats stats = new AspectRatioStats();
        // Aspect is derived from media only when no positive ratio was requested and the list is
        // non-empty; otherwise a positive request is used as is and anything else falls back to
        // 16:9.
        if (outputAspectRef <= 0 && list != null && list.size() > 0) {
            for (FilterHolder holder : list) {
                // Stops at the first holder that forces a square result.
                if (!accumulateAspectRatio(holder, stats, outputAspectRef)) {
                    break;
                }
            }
            // Several media with differing ratios on the same side snap to the standard shape; for
            // example 16:9 followed by 4:3 keeps 1.78 in the stats and ends as 16:9, while a
            // single 4:3 clip keeps 1.33.
            if (!stats.sameAspectRatio && stats.mediaCount > 1 && stats.outAspectRatio != 1f) {
                if (stats.outAspectRatio > 1f)
                    stats.outAspectRatio = 16f / 9;
                else
                    stats.outAspectRatio = 9f / 16;
            }
        } else
            stats.outAspectRatio = outputAspectRef > 0 ? outputAspectRef : 16f / 9;

        int width = 0, height = 0;
        // Square and landscape fix the width at maxWh; portrait fixes the height instead.
        if (stats.outAspectRatio >= 1f) {
            if (stats.outAspectRatio == 1f) { //square video support
                width = maxWh;
                if (squareVideoBox) { // square side is the geometric mean of maxWh and its 16:9 height
                    // With maxWh 720: 720 / (16/9) gives 405, aligned up to 406; sqrt(720 * 406)
                    // is about 540.7, floored to 540, then aligned to 544 with align16 or 540
                    // without.
                    int disTempH = alignUp((int) (maxWh / (16f / 9)), 2);
                    width = alignUp((int) Math.floor(Math.pow(width * disTempH, 0.5)), align16 ? 16 : 2);
                } else
                    width = alignUp(width, align16 ? 16 : 2);
                height = width;
            } else {
                // At 16:9 and maxWh 720 this gives width 720 and height 405 aligned up to 406, so
                // 720x406.
                width = alignUp(maxWh, align16 ? 16 : 2);
                height = alignUp((int) (width / stats.outAspectRatio), 2);
            }
        } else {
            // A single holder reporting a ratio of 0 or less reaches here and is treated as 16:9.
            if (stats.outAspectRatio <= 0)
                stats.outAspectRatio = 16f / 9;
            // At 9:16 and maxWh 720 the height is 720 and 720 * 0.5625 = 405 becomes a width of
            // 416 with align16 or 406 with 2-pixel alignment.
            height = alignUp(maxWh, 2);
            width = alignUp((int) (height * stats.outAspectRatio), align16 ? 16 : 2);
        }
        // outputSize may be null when the caller wants only the aspect.
        if (outputSize != null) {
            outputSize.width = width;
            outputSize.height = height;
        }
        return stats.outAspectRatio;
    }

    private static int alignUp(int size, int align) {
        // Rounds up to a multiple of a power-of-two align: alignUp(721, 16) = 736, alignUp(720,
        // 16) = 720, alignUp(405, 2) = 406.
        return (size + (align - 1)) & ~(align - 1);
    }

    /**
     * Merge the aspect ratio of one holder into the stats
     *
     * @return false when the output must fall back to a square
     */
    private static boolean accumulateAspectRatio(FilterHolder holder, AspectRatioStats stats, float outputAspectRef) {
        // Counted before any check, so the holder that forces a square is counted too.
        stats.mediaCount++;
        // The first holder's ratio becomes the reference that every later holder is compared with.
        if (stats.outAspectRatio == 0) {
            stats.outAspectRatio = holder.getDisAspectRatio(outputAspectRef);
        } else {
            // Any square holder, or a landscape/portrait mix in either order, collapses the result
            // to 1:1 and stops the loop.
            if (stats.outAspectRatio == 1f || holder.getDisAspectRatio(outputAspectRef) == 1f
                    || stats.outAspectRatio > 1f && holder.getDisAspectRatio(outputAspectRef) < 1f
                    || stats.outAspectRatio < 1f && holder.getDisAspectRatio(outputAspectRef) > 1f) {
                stats.outAspectRatio = 1f;
                stats.sameAspectRatio = false;
                return false;
            }
            // Overwritten on every holder, so after the loop it only records whether the last
            // holder matched the first holder's ratio.
            stats.sameAspectRatio = stats.outAspectRatio == holder.getDisAspectRatio(outputAspectRef);
        }
        return true;
    }


    /**
     * Set whether to auto replay on completion
     *
     * @param autoRepeat True when set
     * @return False if failed
     */
    public boolean setAutoRepeat(boolean autoRepeat) {
        // The flag is only forwarded; native code decides the repeat behaviour.
        return native_setAutoRepeat(autoRepeat) >= 0;
    }

    /**
     * Reset, and remove all data 同步重置，包括所有的数据及资源
     */
    public void reset() {
        // Native snapshot state is dropped before the list and the native sources are cleared.
        if (snapshotReady)
            resetSnapshot();

        if (null != mediaSources)
            mediaSources.clear();
        native_reset();
    }

    /**
     * 播放视频
     */
    public void start() {
        native_start();
    }

    /**
     * 暂停播放
     */
    public void pause() {
        native_pause();
    }

    /**
     * 停止
     */
    public void stop() {
        native_stop();
    }

    /**
     * Seek to the specific time / 跳转到某个时间的帧
     *
     * @param time
     */
    public void seekTo(int time) {
        seekTo(time, 0);
    }

    public void seekTo(int time, int flag) {
        // Clamps into [0, duration]: with a 5000 ms duration, 6000 seeks to 5000 and -10 seeks to
        // 0.
        native_seekTo(Math.max(Math.min(time, getDuration()), 0), flag);
    }

    /**
     * 设置滤镜
     *
     * @param type 预设滤镜
     * @return
     */
    public boolean setFilterType(int type) {
        return setFilterType(type, null);
    }

    public boolean setFilterType(int type, VisualM.FilterParams params) {
        // Negative types are rejected; otherwise the filter is set on each top-level visual object
        // and true is returned even for an empty list.
        if (type >= 0) {
            for (int i = 0; i < mediaSources.size(); i++) {
                M obj = mediaSources.get(i);
                if (obj instanceof VisualM) {
                    ((VisualM) obj).setFilterType(type, params);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 释放资源
     */
    public void release() {
        // Listeners, handler and context are dropped before the native release, so callbacks
        // already queued are removed rather than delivered.
        mediaSources.clear();
        if (null != renderNode) {
            renderNode.destroy();
            renderNode = null;
        }
        // Must run before context is cleared, because unregistering goes through getContext.
        unregisterScreenReceiver();
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;
        saveListener = null;
        videoSizeChangedListener = null;
        context = null;
        if (eventHandler != null) {
            // Removing every callback also stops the self-rescheduling save-progress polls.
            eventHandler.removeCallbacksAndMessages(null);
            eventHandler = null;
        }
        mediaInfoConfig = null;
        if (m_lNativeContext != 0) {
            native_release();
        }
        // Recycled after native release, once native code no longer asks for images.
        releaseBitmap();
        boundsOptions = null;
        outPadding = null;
        imageBounds = null;
    }

    private void unregisterScreenReceiver() {
        // Failures are ignored, and the field is cleared either way so a second call does nothing.
        if (null != screenReceiver) {
            try {
                getContext().unregisterReceiver(screenReceiver);
            } catch (Exception ignore) {
            } finally {
                screenReceiver = null;
            }
        }
    }

    /**
     * Get current play position
     *
     * @return Current position / 当前播放位置
     */
    public int getCurrentPostion() {
        return native_getCurrentPosition();
    }

    /**
     * Get Media duration in milliseconds
     *
     * @return Media duration / 视频时长（毫秒）
     */
    public int getDuration() {
        return native_getDuration();
    }

    /**
     * Is media playing / 是否正在播放
     *
     * @return
     */
    public boolean isPlaying() {
        return native_isPlaying();
    }

    //
    // ------------------------------------------------------------------------
    // BEGIN: Save Operation / 保存操作
    // ------------------------------------------------------------------------
    //

    /**
     * Fast join save mode / 快速合并保存
     *
     * @param filepath
     * @param listener
     * @return
     */
    public int fastSave(String filepath, SaveListener listener) {
        // Null options become defaults and an aspect of 0 lets the media list decide the output
        // aspect.
        return saveWithMode(filepath, null, null, listener, 0,
                SaveMode.SAVE_MODE_FASTJOIN, null);
    }

    /**
     * Begin saving video using specified parameters / 设置好保存参数开始保存
     *
     * @param filepath     Video name to be saved / 保存的视频名字
     * @param videoOptions See {@link VideoConfig2} for details
     * @param audioOptions See {@link AudioConfig2} for details
     * @param uplevel      Whether to enlarge the square output video
     * @param saveListener {@link SaveListener}
     * @return {@link #RESULT_SUCCESS} if success
     */
    public int save(String filepath, VideoConfig2 videoOptions,
                    AudioConfig2 audioOptions, boolean uplevel, SaveListener saveListener) {
        return save(filepath, null, videoOptions, audioOptions, uplevel, saveListener);
    }

    /**
     * Begin saving video using specified parameters / 设置好保存参数开始保存
     *
     * @param filepath            Video name to be saved / 保存的视频名字
     * @param confirmWatermarkTag Watermark tag
     * @param videoOptions        See {@link VideoConfig2} for details / 各种具体参数查看
     *                            {@link VideoConfig2}
     * @param audioOptions        See {@link AudioConfig2} for details / 声音具体参数查看
     *                            {@link AudioConfig2}
     * @param uplevel             Whether to enlarge the square output video
     * @param saveListener        {@link SaveListener}
     * @return {@link #RESULT_SUCCESS} if success
     */
    public int save(String filepath, String confirmWatermarkTag, VideoConfig2 videoOptions,
                    AudioConfig2 audioOptions, boolean uplevel, SaveListener saveListener) {
        // Null options become defaults; the -1f aspect makes saveInternal derive it from the
        // option dimensions, and 16-pixel alignment follows the hardware-encoder setting.
        if (videoOptions == null) {
            videoOptions = new VideoConfig2();
        }
        return saveInternal(filepath, videoOptions, audioOptions, saveListener, -1f,
                videoOptions.HWEncoderEnabled(), uplevel, SaveMode.SAVE_MODE_NORMAL,confirmWatermarkTag);
    }

    /**
     * Begin saving video using specified parameters / 设置好保存参数开始保存
     *
     * @param filepath
     * @param videoOptions
     * @param audioOptions
     * @param saveListener
     * @param outputAspect
     * @return {@link #RESULT_SUCCESS} if success
     */
    @Deprecated
    public int save(String filepath, VideoConfig2 videoOptions,
                    AudioConfig2 audioOptions, SaveListener saveListener,
                    float outputAspect) {
        return saveWithMode(filepath, videoOptions, audioOptions, saveListener,
                outputAspect, SaveMode.SAVE_MODE_NORMAL, null);
    }

    @Deprecated
    public int save(String filepath, VideoConfig2 videoOptions,
                    AudioConfig2 audioOptions, SaveListener saveListener,float outputAspect, boolean isAlign16) {
        // Passes the caller's options through, possibly null; saveInternal substitutes defaults in
        // that case.
        return saveInternal(filepath, videoOptions,
                audioOptions, saveListener, outputAspect, isAlign16, true, SaveMode.SAVE_MODE_NORMAL, null);
    }

    /**
     * Begin converting / 设置好保存参数开始转换
     *
     * @param filepath     Name to be saved / 保存的名字
     * @param videoOptions See {@link VideoConfig2} for details / 具体参数查看
     *                     {@link VideoConfig2}
     * @param audioOptions See {@link AudioConfig2} for details / 声音具体参数设置查看
     *                     {@link AudioConfig2}
     * @param saveListener {@link SaveListener}
     * @return {@link #RESULT_SUCCESS} if success
     */
    public int convert(String filepath, VideoConfig2 videoOptions,
                    AudioConfig2 audioOptions, SaveListener saveListener) {
        // Same path as a normal save with the convert mode ordinal and an automatic aspect.
        return saveWithMode(filepath, videoOptions, audioOptions, saveListener,
                0, SaveMode.SAVE_MODE_CONVERT, null);
    }

    public int fastReverseSave(String filePath,
                                        SaveListener saveListener) {
        // Reverse save with default options and an automatic aspect.
        return saveWithMode(filePath, null, null, saveListener,
                0, SaveMode.SAVE_MODE_FAST_REVERSE, null);
    }

    /**
     * 设置好保存参数开始保存（带逆序功能）
     *
     * @param filepath     保存的视频名字
     * @param videoOptions 具体参数查看{@link VideoConfig2}
     * @param audioOptions 声音具体参数查看{@link AudioConfig2}
     * @param saveListener
     * @param outputAspect
     * @return 具体错误值查看 RESULT_* 常量
     * @see VideoConfig2
     * @see AudioConfig2
     */
    public int reverseSave(String filepath, VideoConfig2 videoOptions,
                                    AudioConfig2 audioOptions, SaveListener saveListener, float outputAspect) {
        // Delegates with no watermark tag.
        return reverseSave(filepath, null, videoOptions, audioOptions, saveListener, outputAspect);
    }

    /**
     * 设置好保存参数开始保存（带逆序功能）
     *
     * @param filepath
     * @param confirmWatermarkTag Watermark tag
     * @param videoOptions
     * @param audioOptions
     * @param saveListener
     * @param outputAspect
     * @return
     */
    public int reverseSave(String filepath, String confirmWatermarkTag, VideoConfig2 videoOptions,
                           AudioConfig2 audioOptions, SaveListener saveListener, float outputAspect) {

        // Reverse mode also gets the larger input-buffer setting inside saveInternal.
        return saveWithMode(filepath, videoOptions, audioOptions, saveListener,
                outputAspect, SaveMode.SAVE_MODE_REVERSE, confirmWatermarkTag);
    }

    private int saveWithMode(String filepath, VideoConfig2 videoOptions,
                             AudioConfig2 audioOptions, SaveListener saveListener,
                             float outputAspectRatio, SaveMode mode, String waterMarkTag) {
        // Every mode routed through here keeps the square box on and aligns to 16 only when
        // hardware encoding is enabled.
        if (videoOptions == null)
            videoOptions = new VideoConfig2();
        return saveInternal(filepath, videoOptions, audioOptions,
                saveListener, outputAspectRatio,
                videoOptions.HWEncoderEnabled(), true, mode, waterMarkTag);
    }

    private int saveInternal(String filepath, VideoConfig2 videoOptions,
                             AudioConfig2 audioOptions, SaveListener saveListener,
                             float outputAspectRatio, boolean isAlign16, boolean squareVideoBox, SaveMode mode,
                             String waterMarkTag) {
        if (videoOptions == null) {
            videoOptions = new VideoConfig2();
        }

        // Sends packed value 258, op 2 with mode 1, before each save.
        clearCache(1);
        // 1280x720 options set maximumWH to 1280; 80x60 options are raised to the 112 floor.
        setMaximumWH(Math.max(videoOptions.getVideoWidth(), videoOptions.getVideoHeight()));
        // Square options skip the geometric-mean shrink so the square uses the full side.
        if (videoOptions.getVideoWidth() == videoOptions.getVideoHeight())
            squareVideoBox = false;
        // For 1280x720 options this gives 1.78, and computeOutputSize then yields 1280x720; an
        // aspect of 0 or below still means automatic.
        if (outputAspectRatio == -1)
            outputAspectRatio = (float) videoOptions.getVideoWidth()
                    / videoOptions.getVideoHeight();
        computeOutputSize(outputAspectRatio, isAlign16, squareVideoBox);

        // The computed size is written back into the options so the native encoder config matches
        // the dimensions used for the sources.
        videoOptions.setVideoSize(videoWidth, videoHeight);

        int ret;
        int[] ac = null;
        if (audioOptions != null) {
            ac = audioOptions.getConfiguration();
        }
        // Only the reverse mode raises the input-buffer size before the config is serialised.
        if (mode == SaveMode.SAVE_MODE_REVERSE) {
            videoOptions.calcMaxInputBufferSize(1200000);
        }

        ret = native_setSaveParam(videoOptions.getConfiguration(), ac,
                outAspect, mode.ordinal());
        // Only a non-negative result continues the save. A negative code is returned to the
        // caller unchanged, with no wake lock taken and no save started.
        if (ret < 0) {
            return ret;
        }
        // The listener is stored only after the parameters were accepted, so a rejected save never
        // reaches it.
        this.saveListener = saveListener;
        // keep working when saving in background
        PowerManager pm = (PowerManager) getContext().getSystemService(
                Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "rdve:VideoEditorSave");
        try {
            wakeLock.acquire();
        } catch (Exception e) {
            // If the lock cannot be acquired, a screen-off broadcast cancels the save instead; the
            // receiver is created once and reused.
            wakeLock = null;
            if (screenReceiver == null) {
                screenReceiver = new BroadcastReceiver() {

                    public void onReceive(Context context, Intent intent) {
                        cancelSave();
                    }
                };
            }
            getContext().registerReceiver(screenReceiver,
                    new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
        // Free space near the target, in megabytes, is handed to native code along with the path
        // and watermark tag.
        double freeSize = freeSpaceMB(filepath);
        return native_save(filepath, waterMarkTag, freeSize);
    }

    private double freeSpaceMB(String filepath) {
        double freeSize = 0;
        File savef = new File(filepath);
        // An existing directory is measured itself; a file path or a path that does not exist yet
        // is measured through its parent.
        if (!savef.exists() || savef.isFile()) {
            savef = savef.getParentFile();
        }
        // When the parent is missing too, external storage is measured.
        if (!savef.exists()) {
            savef = Environment.getExternalStorageDirectory();
        }
        StatFs stat = new StatFs(savef.getAbsolutePath());
        // Example: 4096-byte blocks with 1000 available give 4096 * 996 = 4,079,616 bytes, about
        // 3.89 after the two divisions below.
        if (Utils.hasJellyBeanMR2()) {
            freeSize = stat.getBlockSizeLong()
                    * (stat.getAvailableBlocksLong() - 4);
        } else {
            freeSize = (long) stat.getBlockSize()
                    * (stat.getAvailableBlocks() - 4);
        }
        // Bytes to megabytes in two steps of 1024.
        freeSize /= 1024;
        freeSize /= 1024;// mb
        return freeSize;
    }

    /**
     * Cancel save operation / 取消保存操作
     *
     * @return
     */
    public boolean cancelSave() {
        // Also called from the screen-off receiver that saveInternal registers.
        return native_cancelSave() >= 0;
    }

    /**
     * Getsnapshot (You have to create a bitmap and pass in) / 获取缩略图
     *
     * @param time
     * @param bitmap
     * @return
     */
    public boolean getSnapshot(int time, Bitmap bitmap, boolean resetSnapshot) {
        // Flag 4 is sent with the one-time setup call only when resetSnapshot is true.
        int flag = 0;
        if (resetSnapshot) {
            flag |= 4;
        }
        // Setup runs at most once until resetSnapshot clears the ready flag; if setup fails, the
        // method returns false without touching the bitmap.
        if (!snapshotReady && native_getSnapshot(flag, 0, null) >= 0) {
            snapshotReady = true;
        }
        if (snapshotReady) {
            // The caller's bitmap is cleared to black, so areas native code leaves untouched stay
            // black; the canvas is detached right after.
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            canvas.setBitmap(null);
            // Op 1 renders the frame at the given time into the caller-owned bitmap.
            return native_getSnapshot(1, time, bitmap) >= 0;
        }
        return false;
    }

    /**
     * Getsnapshot (You have to create a bitmap and pass in) / 获取缩略图
     *
     * @param time
     * @param bitmap
     * @return
     */
    public boolean getSnapshot(int time, Bitmap bitmap) {
        return getSnapshot(time, bitmap, true);
    }

    /**
     * Reset snapshot, prepare for new snapshot mode / 重置画布，为了进行新的画面缩略图模式做准备
     *
     * @return
     */
    public boolean resetSnapshot() {
        // Op 2 tears the snapshot state down; the ready flag stays set if native code reports
        // failure.
        if (native_getSnapshot(2, 0, null) >= 0) {
            snapshotReady = false;
            return true;
        }
        return false;
    }

    /**
     * List for objects to be added to CLIB
     */
    private static SparseArray<CustomFilter> objectCustomFilters = new SparseArray<CustomFilter>();

    /**
     * List for files to be added to CLIB
     */
    private static SparseArray<CustomFilter> fileCustomFilters = new SparseArray<CustomFilter>();

    /**
     * 创建自定义滤镜的工厂方法 Factory method to create custom filter
     *
     * @return New custom filter
     */
    public static ShaderFilter createCustomFilter() {
        // The filter is not registered; pass it to a register method to obtain an id.
        return new CustomFilter();
    }

    public static int registerCustomFilterGlobal(Context context, String filePath) {
        InputStream is = null;
        try {
            // Empty paths fail with -1 before any stream is opened.
            if (TextUtils.isEmpty(filePath)) {
                return -1;
            }
            if (filePath.startsWith("asset://") && context != null) {
                String assetPath = filePath;
                if (assetPath.startsWith("asset:///")) {
                    assetPath = assetPath.replace("asset:///", "");
                } else {
                    assetPath = assetPath.replace("asset://", "");
                }
                is = context.getAssets().open(assetPath);
            } else {
                File file = new File(filePath);
                is = new FileInputStream(file);// 检测文件是否存在
            }
            // The stream is opened only to prove the source is readable and non-empty and is
            // closed in finally; the filter keeps the path, not the content.
            if (is.available() <= 0) {
                return -1;
            }

            // Once 256 file filters are held, every further registration returns -1.
            if (fileCustomFilters.size() >= 256) {
                return -1;
            }
            // File filters take the lowest free id from 256 to 511, capped at 256 entries. Object
            // filters take the lowest free id from 512, which keeps the two ranges apart.
            int id = 256;
            while (fileCustomFilters.get(id) != null) id++;
            // The filter records the path with source kind 1; native editors receive it through
            // marshall when they are created.
            CustomFilter cf = new CustomFilter();
            cf.setId(id);
            cf.setSource(1, filePath);
            fileCustomFilters.put(id, cf);
            return id;
        } catch (FileNotFoundException e) {
            // A missing file and any other read error both yield -1.
            return -1;
        } catch (IOException e) {
            return -1;
        } finally {
            try {
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Register custom filter globally
     *
     * @return Filter id, -1 if failed
     */
    public static int registerCustomFilterGlobal(ShaderFilter cf) {
        // Anything other than CustomFilter gets -1; an id of -1 marks the filter as unregistered,
        // so a filter that already has an id returns it without being stored again.
        if (cf instanceof CustomFilter) {
            if (((CustomFilter) cf).getId() == -1) {
                int id = 512;
                while (objectCustomFilters.get(id) != null) id++;
                ((CustomFilter) cf).setId(id);
                objectCustomFilters.put(((CustomFilter) cf).getId(), (CustomFilter) cf);
            }
            return ((CustomFilter) cf).getId();
        }
        return -1;
    }

    /**
     * Unregister a global custom filter
     *
     * @return False if not registered
     */
    public static boolean unregisterCustomFilterGlobal(int id) {
        CustomFilter cf;
        // The object registry is searched first, then the file registry; ids from the two ranges
        // cannot overlap.
        cf = (CustomFilter) objectCustomFilters.get(id);
        if (cf != null) {
            // Resetting the id to -1 makes a later registration allocate a fresh id; native
            // editors are not told about the removal here.
            cf.setId(-1);
            objectCustomFilters.remove(id);
            return true;
        }
        cf = (CustomFilter) fileCustomFilters.get(id);
        if (cf != null) {
            fileCustomFilters.remove(id);
            cf.setId(-1);
            return true;
        }
        return false;
    }

    public static boolean unregisterAllGlobalCustomFilters() {
        fileCustomFilters.clear();
        objectCustomFilters.clear();
        return true;
    }

    public static List<ShaderFilter> getAllRegistedCustomFilters() {
        // SparseArray values come in ascending key order, so file filters appear by id first,
        // followed by object filters by id.
        List<ShaderFilter> result = new ArrayList<ShaderFilter>();
        for (int i = 0; i < fileCustomFilters.size(); i++) {
            result.add(fileCustomFilters.valueAt(i));
        }
        for (int i = 0; i < objectCustomFilters.size(); i++) {
            result.add(objectCustomFilters.valueAt(i));
        }
        return result;
    }

    private void registerNativeCustomFilters() {
        try {
            CustomFilter cf;
            // Each new editor receives every filter registered so far through op 0; an exception
            // stops the remaining pushes and is only logged.
            for (int i = 0; i < fileCustomFilters.size(); i++) {
                cf = (CustomFilter) fileCustomFilters.valueAt(i);
                native_customFilter(0, cf.marshall());
            }
            for (int i = 0; i < objectCustomFilters.size(); i++) {
                cf = (CustomFilter) objectCustomFilters.valueAt(i);
                native_customFilter(0, cf.marshall());
            }
        } catch (Exception e) {
            Logger.w(TAG, "Register custom filter failed." + e.getMessage());
        }
    }

    /**
     * Register custom filter
     *
     * @param cf
     * @return
     */
    public int registerCustomFilter(ShaderFilter cf) {
        // Registers globally first, so the filter is also pushed to editors created later; the
        // return value is the id or the negative native code.
        if (registerCustomFilterGlobal(cf) != -1) {
            int result = native_customFilter(0, ((CustomFilter) cf).marshall());
            return result >= 0 ? cf.getId() : result;
        } else {
            return -1;
        }
    }

    //
    // ------------------------------------------------------------------------
    // END: filter operation
    // ------------------------------------------------------------------------
    //

    //
    // ------------------------------------------------------------------------
    // BEGIN: Audio operation
    // ------------------------------------------------------------------------
    //

    private int audioNsLevel = -1;

    /**
     * Set audio noise suppression level
     *
     * @param level
     */
    public boolean setAudioNsLevel(int level) {
        // The level is stored before the native call, so the getter returns it even when native
        // code rejected it.
        audioNsLevel = level;
        return native_setAudioNsLevel(level) >= 0;
    }

    /**
     * Get audio noise suppression level
     *
     * @return
     */
    public int getAudioNsLevel() {
        return audioNsLevel;
    }

    /**
     * Callbacks arrive on the EventHandler's looper, driven by the save messages in
     * handleInternalMessage.
     */
    public static  interface SaveListener {

        /**
         * Save is starting
         *
         * @param m
         */
        void onSaveStart(EnhanceVideoEditor m);

        /**
         * Saving video
         *
         * @param m
         * @param position Current progress
         * @param duration Maximum progress
         */
        void onSaving(EnhanceVideoEditor m, int position, int duration);

        /**
         * Save finished
         *
         * @param m
         * @param result 0: success {@link #RESULT_SUCCESS}; others are see
         *               RESULT_* constants
         */
        void onSavePost(EnhanceVideoEditor m, int result);
    }

    //
    // ------------------------------------------------------------------------
    // BEGIN: Info operation
    // ------------------------------------------------------------------------
    //
    private static final String TAG = "AlvaZa";


    public static int getMediaInfo(String filepath,
                                    VideoConfig2 config, AudioConfig2 ac) {
        // Uses the metadata retriever first and native probing only as a fallback.
        return getMediaInfo(filepath, config, ac, false);
    }

    /**
     * Get media info
     *
     * @param filepath
     * @param config
     * @param ac
     * @param isForceCalcAudio
     * @return
     */
    public static int getMediaInfo(String filepath,
                                    VideoConfig2 config,
                                    AudioConfig2 ac, boolean isForceCalcAudio) {
        // Passes no info array to the native probe.
        return getMediaInfo(filepath, config, ac, null, isForceCalcAudio);
    }

    public static int getMediaInfo(String filepath,
                                   VideoConfig2 config,
                                   AudioConfig2 ac, String[] infos, boolean isForceCalcAudio) {
        // Duration is taken from the platform retriever unless audio calculation is forced; -1
        // from it triggers the native probe.
        try {
            int duration = -1;
            if (!isForceCalcAudio)
                duration = retrieveMediaInfo(filepath, config);
            if (duration == -1) {
                // Missing configs are replaced by local defaults, so a caller passing null still
                // gets a duration.
                if (config == null)
                    config = new VideoConfig2();
                if (ac == null)
                    ac = new AudioConfig2();
                // The audio config is marked invalid first so that isValid afterwards shows
                // whether native probing found an audio stream.
                ac.setInvalidConfig();
                duration = native_getMediaInfo(filepath, config.getConfiguration(), ac.getConfiguration(), infos);
                // The video config's audio flag mirrors that result.
                config.setHasAudio(ac.isValid());
            }
            // The input-buffer size is calculated on every successful path, after rotation and
            // size are known.
            if (null != config) {
                config.calcMaxInputBufferSize(1200000);
            }
            return duration;
        } catch (Exception e) {
            // Any exception yields 0, which callers can tell apart from the -1 the retriever path
            // uses internally.
            return 0;
        }
    }

    /**
     * Static and synchronized, so retriever probes run one at a time across all editors.
     */
    private static synchronized int retrieveMediaInfo(String filepath, VideoConfig2 config) {
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(filepath);
            if (config != null) {
                // Rotation is read only on API 17 and later; otherwise the config's existing
                // rotation is kept.
                if (Build.VERSION.SDK_INT >= 17) {
                    config.setVideoRotate(Integer.parseInt(retr
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
                }
                // For 90 or 270 degrees the keys are swapped, so a 1920x1080 stream tagged 90 is
                // stored as 1080x1920.
                boolean isRotate = config.getVideoRotate() % 180 != 0;
                int videoWidth = Integer.parseInt(retr.extractMetadata(isRotate ?
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT :
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int videoHeight = Integer.parseInt(retr.extractMetadata(isRotate ?
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH :
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                // Audio presence is taken from the retriever's has-audio metadata being exactly
                // "yes".
                config.setHasAudio("yes".equals(retr
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)));
                config.setVideoSize(videoWidth, videoHeight);
            }
            // A missing key makes parseInt throw, so any incomplete metadata returns -1 and sends
            // getMediaInfo to the native probe.
            return Integer.parseInt(retr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return -1;
        } finally {
            // The retriever is released on every path; failures while releasing are ignored.
            try { retr.release(); } catch (IOException ignore) { }
        }
    }

    /**
     * Create media object Automatically judge file type, create videoObject,
     * audioObject or imageobject
     *
     * @param filepath
     * @return
     */
    public static M createMediaObject(String filepath) {
        return createMediaObject(null, filepath);
    }

    public static M createMediaObject(Context cxt,
                                                 String filepath) {
        return createMediaObject(cxt, filepath, false);
    }

    public static M createMediaObject(Context cxt,
                                                 String filepath, boolean forceAudio) {
        // Empty paths give null with no probing.
        if (TextUtils.isEmpty(filepath)) {
            return null;
        }
        M mo = null;
        // The branch is chosen by substring of this MIME string, and the string is stored on the
        // result.
        String mime = Utils.getMimeType(filepath);
        if (mime.contains("video")) {
            VideoConfig2 config = new VideoConfig2();
            int mediaDuration = getMediaInfo(filepath,
                    config, null);
            // With forceAudio, a video that has an audio track is treated as audio only; a silent
            // video stays a VideoObject.
            if (forceAudio && config.hasAudio()) {
                mo = new AudioObject(
                        filepath, mediaDuration);
            } else {
                mo = new VideoObject(filepath,
                        mediaDuration, config.getVideoWidth(),
                        config.getVideoHeight(), config.hasAudio());
            }
        } else if (mime.contains("audio")) {
            // Audio duration comes from the same probing chain with no config.
            int duration = getMediaInfo(filepath, null, null);
            mo = new AudioObject(filepath, duration);
        } else if (mime.contains("image")) {
            BitmapFactory.Options op = new BitmapFactory.Options();
            // Only bounds are decoded, so no pixel memory is allocated.
            op.inJustDecodeBounds = true;
            InputStream is = null;
            ImageObject io;
            try {
                is = openInputStream(cxt, filepath);
                BitmapFactory.decodeStream(is, null, op);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Unreadable or zero-sized images yield null.
            if (op.outWidth > 0 && op.outHeight > 0) {
                io = new ImageObject(filepath, 0,
                        op.outWidth, op.outHeight);
                mo = io;
                if (mime.contains("jpeg")) {
                    try {
                        // EXIF rotation tags become 90, 180 or 270 degrees; any other orientation,
                        // including mirrored ones, leaves the angle at 0.
                        int o = new ExifInterface(filepath)
                                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        int angle = 0;
                        switch (o) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                angle = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                angle = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                angle = 270;
                                break;
                        }
                        io.setAngle(angle);
                    } catch (IOException e) {
                    }
                } else if (mime.contains("gif")) {
                    // GIF duration is probed natively with audio calculation forced, and the
                    // animation type is set to STATIC.
                    io.setIntrinsicDuration(getMediaInfo(
                            filepath, null, null, true));
                    io.setAnimationType(VisualM.AnimationType.STATIC);
                }
            }
        }
        if (null != mo)
            mo.setMime(mime);
        return mo;
    }

    /**
     * Getsnapshot
     *
     * @param path        resource
     * @param bitmap
     * @param seekTimeSec
     * @param scaledMode
     * @return
     */
    public static boolean getSnapshot(String path, Bitmap bitmap,
                                      int seekTimeSec, boolean scaledMode) {
        // Works from a file path with no editor instance or prepared state.
        return native_getSnapshot(path, bitmap, seekTimeSec, scaledMode) >= 0;
    }

    /**
     * 判断该资源是否为全关键帧资源。
     *
     * @param filePath
     * @return
     */
    public static boolean checkVideoIsAllKeyFrame(String filePath) {
        // Only a native result of exactly 1 counts as all key frames.
        return native_checkVideoIsAllKeyFrame(filePath) == 1;
    }

    /**
     * Get the media list {@link MediaObjectList}
     *
     * @return Media list
     */
    public static List<M> createDataSources() {
        // Returns the id-indexed list type so sortDataSources can sort it by weight.
        return new MediaObjectList();
    }

    /**
     * 按排序权重排序
     *
     * @param list
     */
    public static void sortDataSources(List<M> list) {
        // Any other List implementation, or a list of fewer than two items, is left as it is.
        if (list.size() > 1 && list instanceof MediaObjectList) {
            Collections.sort(list, (MediaObjectList) list);
        }
    }

    /*
     * Handler responding to callbacks from CLIB
     */
    private static class EventHandler extends Handler {
        /**
         * Messages are dropped once this is null or the editor's native context is zero.
         */
        private EnhanceVideoEditor editor;

        public EventHandler(EnhanceVideoEditor mp, Looper looper) {
            super(looper);
            editor = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            if (editor == null
                    || editor.m_lNativeContext == 0) {
                Logger.w(TAG,
                        "EnhanceVideoEditor went away with unhandled events");
                return;
            }
            editor.handleInternalMessage(msg);
        }
    }

    /**
     * Dispatch messages posted from native code
     *
     * @param msg
     */
    private void handleInternalMessage(Message msg) {
        // Save progress reposts go through the same handler that delivered this message.
        Handler target = msg.getTarget();
        switch (msg.what) {
            // What 0 is accepted and ignored.
            case 0:
                break;
            // What 100 is always logged, then forwarded to the error listener if one is set.
            case 100:
                String log = "Error (" + msg.arg1 + "," + msg.arg2 + ")";
                Logger.e(TAG, log);
                if (null != errorListener)
                    errorListener.onError(this, msg.arg1, msg.arg2);
                break;
            case 200:
                // arg1 values 101 to 103 drive the save lifecycle; any other arg1 under what 200
                // is forwarded to the info listener.
                if (msg.arg1 >= 101
                        && msg.arg1 <= 103) {
                    // On 102 the wake lock or, failing that, the screen-off receiver is released
                    // before any listener check, so cleanup happens even without a listener.
                    if (msg.arg1 == 102) {
                        if (null != wakeLock) {
                            wakeLock.release();
                            wakeLock = null;
                        } else {
                            unregisterScreenReceiver();
                        }
                    }
                    if (null != saveListener) {
                        switch (msg.arg1) {
                            case 101:
                                saveListener.onSaveStart(this);
                                // 101 starts the progress loop: a 103 is posted after 100 ms.
                                target.sendMessageDelayed(target.obtainMessage(
                                        200,
                                        103,
                                        0), 100);
                                break;
                            case 103:
                                // Progress is capped at 1000 and reported against 1000, and a new
                                // poll is scheduled 100 ms later, so the loop runs until 102
                                // removes it.
                                saveListener.onSaving(
                                        this,
                                        Math.min(native_getSavingProgress(),
                                                1000),
                                        1000);
                                target.sendMessageDelayed(target.obtainMessage(
                                        200,
                                        103,
                                        0), 100);
                                break;
                            case 102:
                                // arg2 carries the result code; removing every pending what-200
                                // message stops the poll loop.
                                saveListener.onSavePost(this, msg.arg2);
                                target.removeMessages(200);
                                break;
                        }
                    }
                } else {
                    if (null != infoListener)
                        infoListener.onInfo(this, msg.arg1, msg.arg2, msg.obj);
                }
                break;
            // 1, 2 and 5 map to prepared, completion and size-change callbacks, with arg1 and arg2
            // as the new width and height.
            case 1:
                if (null != preparedListener) {
                    preparedListener.onPrepared(this);
                }
                break;
            case 2:
                if (null != completionListener) {
                    completionListener.onCompletion(this);
                }
                break;
            case 5:
                if (null != videoSizeChangedListener) {
                    videoSizeChangedListener.onVideoSizeChanged(this, msg.arg1, msg.arg2);
                }
                break;
            default:
                Logger.e(TAG, "Unknown message type " + msg.what);
        }
    }

    /**
     * Media list indexed by id
     */
    static class MediaObjectList extends ArrayList<M> implements Comparator<M> {
        /**
         * Parallel index from id to object; every add and remove path keeps it in step with the
         * list contents.
         */
        private SparseArray<M> byId = new SparseArray<M>();

        public MediaObjectList() {
        }

        M getById(int id) {
            return byId.get(id);
        }

        @Override
        public boolean add(M object) {
            // Appends at the end through the positioned add, with its checks.
            return add(object, null, false);
        }

        /**
         * @param object
         * @param base   the object is inserted relative to this one
         * @param next   true: insert after the base object; false: before it
         * @return
         */
        public boolean add(M object, M base, boolean next) {
            // Null objects, group members and already indexed ids are all refused with false.
            if (null == object)
                return false;

            if (object instanceof VisualM
                    && ((VisualM) object).getParentGroup() != null) {
                Logger.w(TAG, "Add invalid child media");
                return false;
            }
            if (byId.get(object.getId()) != null) {
                return false;
            }
            // Defaults to appending when base is null or not found.
            int index = size();
            if (base != null) {
                for (int i = 0; i < size(); i++) {
                    if (get(i).getId() == base.getId()) {
                        // Matching is by id, not identity; next inserts right after the base,
                        // otherwise at its position.
                        if (next)
                            index = Math.min(i + 1, size());
                        else
                            index = i;
                        break;
                    }
                }
            }

            boolean result = false;
            try {
                super.add(index, object);
                result = true;
            } catch (Exception e) {
            }
            if (result) {
                // SparseArray.append accepts keys in any order, not only increasing ones.
                byId.append(object.getId(), object);
                // From the insertion point to the end, each object still reporting default weight
                // gets its index: inserting C before B in A, B gives C weight 1 and, if B's weight
                // is default, B weight 2.
                if (index < size()) {
                    for (int i = index; i < size(); i++) {
                        M obj = get(i);
                        if (obj.isDefaultSortWeight())
                            obj.setSortWeight(i);
                    }
                } else {
                    if (object.isDefaultSortWeight()) {
                        object.setSortWeight(size());
                    }
                }
            }
            return result;
        }

        @Override
        public boolean addAll(Collection<? extends M> collection) {
            // New ids are indexed, and default weights continue after the current tail: size(),
            // size() + 1, and so on. super.addAll receives only the objects with new ids.
            Collection<M> temp = new ArrayList<M>();
            // Objects whose id is already indexed are skipped silently; duplicate ids inside the
            // argument keep only the first.
            for (M obj : collection) {
                if (byId.get(obj.getId()) == null) {
                    temp.add(obj);
                    byId.append(obj.getId(), obj);
                }
            }
            M holder;
            // Weights start at the list size before the bulk add: three existing objects and two
            // new ones give weights 3 and 4.
            for (int i = 0; i < temp.size(); i++) {
                holder = (M) temp.toArray()[i];
                if (holder.isDefaultSortWeight())
                    holder.setSortWeight(size() + i);
            }
            return super.addAll(temp);
        }

        @Override
        public boolean addAll(int index,
                              Collection<? extends M> collection) {
            // Positioned bulk inserts are refused so every insertion goes through the checks in
            // add(object, base, next).
            throw new UnsupportedOperationException("Not support!");
        }

        @Override
        public void add(int index, M object) {
            // Index-based insertion is refused for the same reason.
            throw new UnsupportedOperationException("Not support!");
        }

        /**
         * Removes the given object, then the object indexed under its id; returns false if the id
         * was not indexed even though the first removal still ran.
         */
        public boolean remove(M object) {
            if (object != null) {
                super.remove(object);
                M obj = byId.get(object.getId());
                if (obj == null) {
                    return false;
                }
                byId.remove(object.getId());
                super.remove(obj);
                return true;
            }
            return false;
        }

        @Override
        public int compare(M lhs, M rhs) {
            if (lhs == null || rhs == null)
                return 0;
            else if (lhs.getSortWeight() < rhs.getSortWeight())
                return -1;
            else if (lhs.getSortWeight() > rhs.getSortWeight())
                return 1;
            else
                return 0;
        }

        /**
         * Resets the weight of each member.
         */
        public void resetSortWeight() {
            for (M holder : this) {
                holder.resetSortWeight();
            }
        }

        @Override
        public void clear() {
            // The id index is cleared along with the list so the two stay in step.
            byId.clear();
            super.clear();
        }

    }

    /**
     * Message callback interface, the main way to transfer information from CLIB
     * callback to java
     */
    public static  interface InfoListener {

        /**
         * Callback procedure information
         *
         * @param m
         * @param what Information type / 信息类型
         * @param arg1 Parameter / 附加参数
         * @param obj  Object parameter / 附加对象
         * @return
         */
        boolean onInfo(EnhanceVideoEditor m, int what, int arg1, Object obj);
    }

    /**
     * Callback operation error
     */
    public static  interface ErrorListener {

        /**
         * Callback Error
         *
         * @param m
         * @param what Error type
         * @param arg1 Parameter
         * @return
         */
        boolean onError(EnhanceVideoEditor m, int what, int arg1);
    }

    /**
     * 完成时回调
     *
     */
    public static  interface CompletionListener {

        /**
         * Callback play is completed
         *
         * @param m
         */
        void onCompletion(EnhanceVideoEditor m);
    }

    /**
     * 准备状态的回调
     *
     */
    public static  interface PreparedListener {

        /**
         * 当播放准备好后的响应回调.
         *
         * @param m
         */
        void onPrepared(EnhanceVideoEditor m);
    }

    /**
     * 视频尺寸变化的回调
     *
     */
    public static  interface VideoSizeChangedListener {

        /**
         * 当视频的宽高发生变化时候的响应回调.
         *
         * @param m
         * @param width  视频新的宽度
         * @param height 视频新的高度
         */
        void onVideoSizeChanged(EnhanceVideoEditor m, int width, int height);
    }

    /**
     * 设置准备回调
     *
     * @param listener
     */
    public void setOnPreparedListener(PreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnInfoListener(InfoListener listener) {
        this.infoListener = listener;
    }

    public void setOnVideoSizeChangedListener(
            VideoSizeChangedListener listener) {
        this.videoSizeChangedListener = listener;
    }

    // Called from native code
    @SuppressWarnings("unused")
    private static Object postEventFromNative(Object mediaEditor_ref,
                                              int what, int arg1, int arg2, Object obj) {
        // The weak reference given to native_setup is resolved here; once the editor is collected
        // every event is ignored and null returned.
        EnhanceVideoEditor m = ((WeakReference<EnhanceVideoEditor>) mediaEditor_ref).get();
        if (m == null) {
            return null;
        }
        // 300 and 301 are answered synchronously on the native caller's thread: 300 returns a
        // decoded Bitmap and 301 a bounds Rect, with any exception turned into null.
        if (what >= 300 && what <= 301) {
            Object object = null;
            try {
                if (what == 300) {
                    object = m.loadBitmap(arg1, arg2, (String) obj);
                } else {
                    object = m.loadImageBounds((String) obj, arg1, arg2);
                }
            } catch (Exception e) {
                object = null;
            }
            return object;
        } else if (400 == what) {
            // 400 returns the probed config array for the path, or null.
            return m.loadMediaConfig((String) obj);
        } else if (what >= 500
                && what < 599) {
            // Only 500 and 501 act within 500 to 598; both run on the calling thread and return
            // null.
            switch (what) {
                case 501:
                    m.setCanvasSize(arg1, arg2);
                    break;
                case 500:
                    m.drawCustomFrame(arg1, arg2);
                    break;
            }
        } else if (what == 600) {
            // 600 returns the object only when it is a ParticleEffect.
            return m.getParticleEffect(arg1);
        } else if (m.eventHandler != null) {
            // Every other event is queued to the handler's looper and delivered later through
            // handleInternalMessage.
            Message msg = m.eventHandler.obtainMessage(what, arg1, arg2, obj);
            m.eventHandler.sendMessage(msg);
        }
        return null;
    }

    private void ensureDecodeObjects() {
        // Created lazily because release nulls them; shared by loadImageBounds and loadBitmap,
        // which synchronise on this editor.
        if (null == boundsOptions) {
            boundsOptions = new BitmapFactory.Options();
        }
        if (null == imageBounds) {
            imageBounds = new Rect();
        }
        if (null == outPadding) {
            outPadding = new Rect();
        }
    }

    private BitmapFactory.Options boundsOptions; // for load image
    private Rect imageBounds; // for load image
    private Rect outPadding; // for load image / 9patch image

    /**
     * Returns a shared Rect that the next call overwrites, so native code must read it before
     * asking again.
     */
    private synchronized Rect loadImageBounds(String path, int w, int h) {
        InputStream is = null;
        try {
            ensureDecodeObjects();
            is = openInputStream(getContext(), path);
            // Bounds-only pass with sample size 0, so no pixels are decoded.
            boundsOptions.inSampleSize = 0;
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, boundsOptions);
            if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
                return null;
            }
            // A missing target size falls back to the current output size.
            if (w <= 0 || h <= 0) {
                w = videoWidth;
                h = videoHeight;
            }
            // The sample size comes from the image bounds and the target size.
            int inSampleSize = Utils.calculateInSampleSize(
                    boundsOptions, w, h);

            int outWidth = boundsOptions.outWidth / inSampleSize;
            int outHeight = boundsOptions.outHeight / inSampleSize;
            // Packs four numbers into the Rect: left and top hold the sampled size, right and
            // bottom the original; a 4000x3000 image with sample size 4 gives (1000, 750, 4000,
            // 3000).
            imageBounds.set(outWidth, outHeight, boundsOptions.outWidth, boundsOptions.outHeight);
            return imageBounds;
        } catch (Exception e) {
            Logger.e(TAG,
                    "loadImageBounds unable to decode stream: " + e);
            return null;
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static InputStream openInputStream(Context context, String filepath) throws IOException, FileNotFoundException {
        InputStream ins;
        if (filepath.startsWith("asset://") && context != null) {
            String assetPath = filepath;
            if (assetPath.startsWith("asset:///")) {
                assetPath = assetPath.replace("asset:///", "");
            } else {
                assetPath = assetPath.replace("asset://", "");
            }
            ins = context.getAssets().open(assetPath);
        } else {
            ins = new FileInputStream(filepath);
        }
        return ins;
    }

    /**
     * Releasing first recycles the previous bitmap, so native code must be done with the last
     * returned image before asking for the next.
     */
    private synchronized Bitmap loadBitmap(int w, int h, String path) {
        releaseBitmap();
        ensureDecodeObjects();
        if (w <= 0 || h <= 0) {
            w = videoWidth;
            h = videoHeight;
        }

        // Two passes: a bounds pass fills boundsOptions, then a full decode at the sample size
        // computed from it.
        if (decodeBitmap(path, true, 0)) {
            int inSampleSize = Utils.calculateInSampleSize(
                    boundsOptions, w, h);
            return (decodeBitmap(path, false, inSampleSize)) ? bitmap : null;
        }

        return null;
    }

    private boolean decodeBitmap(String path, boolean boundsOnly,
                                 int inSampleSize) {
        InputStream is = null;
        try {
            is = openInputStream(context, path);
            // The shared options object carries the sample size and mode into both passes.
            boundsOptions.inSampleSize = inSampleSize;
            boundsOptions.inJustDecodeBounds = boundsOnly;
            bitmap = BitmapFactory.decodeStream(is, outPadding, boundsOptions);
            // In bounds-only mode decodeStream returns null, so success here only means the stream
            // opened and was read; nine-patch padding lands in outPadding.
            return boundsOnly ? true : (bitmap != null);
        } catch (IOException e) {
            Logger.e(TAG,
                    "decodeBitmap while unable to decode stream: " + e);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    private synchronized void releaseBitmap() {
        if (null != bitmap) {
            // Recycling frees the pixel memory; the field is nulled so a later release does not
            // recycle it again.
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * One reused config object; loadMediaConfig is synchronized because each call rewrites it.
     */
    private VideoConfig2 mediaInfoConfig = new VideoConfig2();

    private synchronized int[] loadMediaConfig(String path) {
        // Uses the retriever path only, with no native fallback; a negative result returns null.
        int dur = retrieveMediaInfo(path, mediaInfoConfig);
        if (dur >= 0) {
            mediaInfoConfig.setDuration(dur);
            // The duration and buffer size are set before the config is serialised for native
            // code.
            mediaInfoConfig.calcMaxInputBufferSize(1200000);
            return mediaInfoConfig.getConfiguration();
        }
        return null;
    }

    private int canvasWidth;
    private int canvasHeight;

    /**
     * Set by event 501 and used by every later custom draw.
     */
    private void setCanvasSize(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }

    /**
     * A lock that protects drawCustomFrame
     */
    private final Object drawLock = new Object();

    private void drawCustomFrame(int objId, int timeMS) {
        // Unknown ids and objects that are not CustomDrawM draw nothing.
        M mo = getMediaObjectById(objId);
        if (mo instanceof CustomDrawM) {
            synchronized (drawLock) {
                CustomDrawM object = (CustomDrawM) mo;
                // drawLock serialises the start/draw/end sequence on the shared render node.
                com.alvaza.graphics.Canvas canvas = renderNode.start(canvasWidth, canvasHeight);
                try {
                    object.onDraw(canvas, timeMS);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // end always runs, even when onDraw throws, so the node is never left in the
                    // started state.
                    renderNode.end(canvas);
                }
            }
        }
    }

    private M getParticleEffect(int objId) {
        M obj = getMediaObjectById(objId);
        // Returns null for unknown ids and for every other type.
        if (obj != null && obj instanceof ParticleEffect) {
            return obj;
        }
        return null;
    }

    /**
     * Set event handler
     */
    private void setupEventHandler() {
        Looper looper;
        // Events go to the creating thread's looper, else the main looper; native_setup receives a
        // weak reference so its callbacks do not keep the editor alive.
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }
        // Pass reference so that CLIB can use it to return message
        native_setup(new WeakReference<EnhanceVideoEditor>(this), renderNode);
    }

    @SuppressWarnings("JniMissingFunction")
    private native static void native_init(boolean debugMode, String filePath, String[] infos, Object assetManager);

    @SuppressWarnings("JniMissingFunction")
    private native static void native_opC(int type, int... value);

    @SuppressWarnings("JniMissingFunction")
    private native void native_setup(Object editor, Object node);

    @SuppressWarnings("JniMissingFunction")
    private native void native_finalize();

    @SuppressWarnings("JniMissingFunction")
    private native void native_release();

    @SuppressWarnings("JniMissingFunction")
    private native int native_addDataSource(M mo);

    @SuppressWarnings("JniMissingFunction")
    private native int native_updateDataSource(M oldObj,
                                               M newObj, M ref, boolean flagAdvance,
                                               boolean startPlay);

    @SuppressWarnings("JniMissingFunction")
    private native int native_refresh();

    @SuppressWarnings("JniMissingFunction")
    private native int native_addAudioSource(M ao, boolean flagAdvance);

    @SuppressWarnings("JniMissingFunction")
    private native void native_setRenderer(SurfaceRenderer renderer);

    @SuppressWarnings("JniMissingFunction")
    private native void native_prepareAsync(int w, int h, int filterW, int filterH, boolean auraPreview);

    @SuppressWarnings("JniMissingFunction")
    private native int native_setAutoRepeat(boolean flag);

    @SuppressWarnings("JniMissingFunction")
    private native int native_prepare(int w, int h, int audioFlags, int flag);

    @SuppressWarnings("JniMissingFunction")
    private native void native_reset();

    @SuppressWarnings("JniMissingFunction")
    private native void native_start();

    @SuppressWarnings("JniMissingFunction")
    private native void native_pause();

    @SuppressWarnings("JniMissingFunction")
    private native void native_stop();

    @SuppressWarnings("JniMissingFunction")
    private native void native_seekTo(int timeMs, int flag);

    @SuppressWarnings("JniMissingFunction")
    private native boolean native_isPlaying();

    @SuppressWarnings("JniMissingFunction")
    private native int native_getCurrentPosition();

    @SuppressWarnings("JniMissingFunction")
    private native int native_getDuration();

    @SuppressWarnings("JniMissingFunction")
    private native int native_save(String filepath, String waterMarkTag, double freeSpace);

    @SuppressWarnings("JniMissingFunction")
    private native int native_cancelSave();

    @SuppressWarnings("JniMissingFunction")
    private native int native_getSavingProgress();

    /**
     * saveMode is the SaveMode ordinal; either config array may be null.
     */
    @SuppressWarnings("JniMissingFunction")
    private native int native_setSaveParam(int[] vcfg, int[] acfg,
                                           double outputAspectRatio, int saveMode);

    /**
     * update selects the snapshot op: 0 or 4 for setup, 1 to render at time, 2 to reset.
     */
    @SuppressWarnings("JniMissingFunction")
    private native int native_getSnapshot(int update, int time, Bitmap buffer);

    @SuppressWarnings("JniMissingFunction")
    private static native int native_getSnapshot(String filepath, Bitmap buffer,
                                                 int time, boolean scaledMode);

    @SuppressWarnings("JniMissingFunction")
    private static native int native_checkVideoIsAllKeyFrame(String filepath);

    @SuppressWarnings("JniMissingFunction")
    private native int native_customFilter(int op, byte[] data);

    @SuppressWarnings("JniMissingFunction")
    private native int native_setAudioNsLevel(int level);

    @SuppressWarnings("JniMissingFunction")
    private static native int native_getMediaInfo(String filepath,
                                                  int[] vcfg, int[] acfg, String[] infos);

    /**
     * Cleared in release; set through the setters below, except saveListener, which saveInternal
     * stores.
     */
    private PreparedListener preparedListener;
    private CompletionListener completionListener;
    private ErrorListener errorListener;
    private InfoListener infoListener;
    private VideoSizeChangedListener videoSizeChangedListener;

    private SaveListener saveListener;

    /**
     * Only the ordinal reaches native code, so reordering or inserting constants changes the mode
     * each save requests.
     */
    private enum SaveMode {
        SAVE_MODE_NORMAL,
        SAVE_MODE_FASTJOIN,
        SAVE_MODE_REVERSE,
        SAVE_MODE_FAST_REVERSE,
        SAVE_MODE_GIF,
        SAVE_MODE_WEBP,
        SAVE_MODE_CONVERT
    }

    /**
     * Scratch state for one aspect computation; a ratio of 0 means no holder has been seen yet.
     */
    private static class AspectRatioStats {
        public int mediaCount = 0;
        public float outAspectRatio = 0;
        public boolean sameAspectRatio = false;
    }

    /**
     * Out-parameter filled by getMediaObjectOutSize; equals and hashCode compare by value.
     */
    public static class OutputSize {
        public int width;
        public int height;

        public OutputSize() {
            super();
        }

        public OutputSize(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof OutputSize))
                return false;
            OutputSize other = (OutputSize) o;
            return width == other.width && height == other.height;
        }

        @Override
        public int hashCode() {
            // 720x406 hashes to 720 * 32713 + 406 = 23,553,766.
            return width * 32713 + height;
        }
    }

    //
    // ------------------------------------------------------------------------
    // END: Info operation
    // ------------------------------------------------------------------------
    //
}
