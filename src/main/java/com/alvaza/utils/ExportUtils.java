/*
 * Runs one-shot media exports, each on a fresh EnhanceVideoEditor: reversed video, fast reverse,
 * fast joining of video clips, audio extraction, and compression with an optional watermark. Each
 * public method opens media from a path or a MediaObject, copying any trim as milliseconds, and
 * adds it as a data source. It then sets up a VideoConfig2 where one is used and starts a save
 * whose SaveListener relays start, progress and end to an ExportListener or CompressVideoListener.
 * Every onSavePost releases its editor before the final callback. Only compressVideo keeps its
 * editor in the static compressEditor, which is what cancelCompress reaches.
 */
package com.alvaza.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;

import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.internal.editor.modal.VideoConfig2;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.VideoConfig;
import com.alvaza.utils.aefragment.FileNames;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Video export utility: reverse export, fast export, audio export and video compression.
 */
public final class ExportUtils {
    /**
     * Reverse export
     *
     * @param context  app Context
     * @param srcPath  Reverse source video filename
     * @param dstPath  The destination file name for reverse to be stored
     * @param config   export configuration
     * @param listener Listening to the compression process
     */
    public static void reverseSave(Context context, String srcPath,
                                   String dstPath, VideoConfig config, ExportListener listener) {
        // createMediaObject returns the general M type, and only a VideoObject can be reversed. A
        // null result or any other M subtype ends at once with onExportEnd(-4), before any editor
        // is made.
        M source = EnhanceVideoEditor.createMediaObject(srcPath);
        if (null != source && source instanceof VideoObject) {
            reverseSaveWithConfig(context, (VideoObject) source, dstPath, config, listener);
        } else {
            // The listener may be null, and then a source that cannot be opened gives no signal at
            // all.
            if (listener != null) listener.onExportEnd(-4);
        }
    }
    /**
     * Reverse export of a trimmed video
     *
     * @param context   app   Context
     * @param srcObject The raw video after the update, such as a cut
     * @param dstPath   The destination file name for reverse to be stored
     * @param config    export configuration
     * @param listener  Listening to the compression process
     */
    public static void reverseSave(Context context, MediaObject srcObject,
                                   String dstPath, VideoConfig config, ExportListener listener) {
        // srcObject must be non-null because its media path is read before any check. The file is
        // reopened from that path rather than reusing srcObject itself.
        M source = EnhanceVideoEditor.createMediaObject(srcObject.getMediaPath());
        if (null != source && source instanceof VideoObject) {
            // The trim of srcObject is copied onto the fresh VideoObject, so only the trimmed span
            // is reversed.
            removeTimeRange((VideoObject) source, srcObject);
            reverseSaveWithConfig(context, (VideoObject) source, dstPath, config, listener);
        } else {
            if (listener != null) listener.onExportEnd(-4);
        }
    }

    /**
     * Reverse implementation
     *
     * @param context  app Context
     * @param videoObject Reverse source video
     * @param dstPath  The destination file name for reverse to be stored
     * @param config   export configuration
     * @param listener Listen here to make callback
     */
    private static void reverseSaveWithConfig(Context context,
                                              final VideoObject videoObject, String dstPath, VideoConfig config,
                                              final ExportListener listener) {
        // Each call builds its own editor, so reverse exports share no state. The listener below
        // captures this editor to cancel and release it.
        final EnhanceVideoEditor enhanceVideoEditor = new EnhanceVideoEditor(context);
        enhanceVideoEditor.addDataSource(videoObject);
        // With a caller config, its VideoConfig2 is used, hardware decoding setting included.
        // Without one, a default VideoConfig2 is created and hardware decoding is switched off for
        // it.
        VideoConfig2 videoConfig2 = config != null ? config.getVideoConfiguration() : new VideoConfig2();
        if (null == config) {
            videoConfig2.enableHWDecoder(false);
        }
        // Hardware encoding is disabled for every reverse export, whatever the caller's config
        // set.
        videoConfig2.enableHWEncoder(false);
        // The last argument is the aspect ratio from config, or 0 when config is null.
        enhanceVideoEditor.reverseSave(dstPath, videoConfig2, null, new EnhanceVideoEditor.SaveListener() {

            // Set once the listener asks to stop, so cancelSave is called only once and later
            // progress ticks never reach the listener again.
            private boolean mCanceled = false;

            @Override
            public void onSaveStart(EnhanceVideoEditor saveEditor) {

                if (null != listener) {
                    listener.onExportStart();
                }

            }

            @Override
            public void onSaving(EnhanceVideoEditor saveEditor, int current,
                                 int max) {
                if (mCanceled) {
                    return;
                }
                // onExporting returning false is the stop signal; returning true lets the save
                // continue.
                if (null != listener && !listener.onExporting(current, max)) { //Stop
                    mCanceled = true;
                    if (null != enhanceVideoEditor) {
                        enhanceVideoEditor.cancelSave();
                    }
                }
            }

            @Override
            public void onSavePost(EnhanceVideoEditor saveEditor, int status) {
                // ok, success. otherwise failed or canceled

                if (null != enhanceVideoEditor) {
                    // The editor is released before the listener hears the end status, and
                    // videoObject is recycled only after the listener returns.
                    enhanceVideoEditor.release();
                }

                // The editor's status is passed through unchanged, success or not.
                if (null != listener) {
                    listener.onExportEnd(status);
                }
                // videoObject was created by one of the public reverseSave overloads for this
                // export alone, so it is recycled once the save has ended.
                videoObject.recycle();
            }
        }, config != null ? config.getAspectRatio() : 0);
    }

    /**
     * Fast reverse export of a trimmed video
     *
     * @param context
     * @param srcObject Need processing video
     * @param dstPath   Export Library Path
     * @param listener  Video Processing Callback
     */
    public static void fastReverseSave(Context context, MediaObject srcObject, String dstPath,
                                       ExportListener listener) {
        // srcObject must point at a video, because the result is cast straight to VideoObject.
        // Only a null result is turned into onExportEnd(-4).
        VideoObject videoObject = (VideoObject) EnhanceVideoEditor
                .createMediaObject(srcObject.getMediaPath());

        if (null != videoObject) {
            // The trim range is applied before the save, as in reverseSave. Unlike the String
            // overload, no software decoding is forced here.
            removeTimeRange(videoObject, srcObject);
            fastReverseSaveInternal(context, videoObject, dstPath, listener);
        } else {
            if (listener != null) listener.onExportEnd(-4);
        }
    }

    /**
     * Fast reverse export of a local video file
     *
     * @param context
     * @param srcPath     Need processing video origin
     * @param dstPath     Deriving video path
     * @param listener    Incoming listening callback
     */
    public static void fastReverseSave(Context context, String srcPath, String dstPath,
                                       ExportListener listener) {
        // Any media kind is accepted here; only a VideoObject gets the software-decoding switch
        // below.
        M source = EnhanceVideoEditor.createMediaObject(srcPath);
        if (null != source) {
            // Force software decoding on Android Q and later
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                if (source instanceof VideoObject) {
                    ((VideoObject) source).enableForceSW(true);
                }
            }
            fastReverseSaveInternal(context, source, dstPath, listener);
        } else {
            if (listener != null) listener.onExportEnd(-4);
        }
    }

    /**
     * Implementation of rapid export
     *
     * @param context     Context
     * @param source      Video to reverse
     * @param dstPath     Export path
     * @param listener    Interface
     */
    private static void fastReverseSaveInternal(Context context, M source, String dstPath,
                                                final ExportListener listener) {
        // fastReverseSave takes only the path and listener, so no VideoConfig2 or aspect ratio is
        // set for this export.
        final EnhanceVideoEditor editor = new EnhanceVideoEditor(context);

        editor.addDataSource(source);
        editor.fastReverseSave(dstPath,
                new EnhanceVideoEditor.SaveListener() {

                    // Same cancel latch as in reverseSaveWithConfig: at most one cancelSave per
                    // export.
                    private boolean mCanceled = false;

                    @Override
                    public void onSaveStart(EnhanceVideoEditor saveEditor) {
                        if (listener != null)
                            listener.onExportStart();
                    }

                    @Override
                    public void onSaving(EnhanceVideoEditor saveEditor, int current,
                                         int max) {
                        if (mCanceled) {
                            return;
                        }
                        if (listener != null && !listener.onExporting(current, max)) { //Stop
                            mCanceled = true;
                            if (null != editor) {
                                editor.cancelSave();
                            }
                        }
                    }

                    @Override
                    public void onSavePost(EnhanceVideoEditor saveEditor, int status) {
                        // ok, success. otherwise failed or canceled
                        if (null != editor) {
                            // Released before onExportEnd. The source object is not recycled on
                            // this path, unlike reverseSaveWithConfig.
                            editor.release();
                        }

                        if (listener != null) {
                            listener.onExportEnd(status);
                        }
                    }
                });
    }

    /**
     * video quick synthesis
     *
     * @param context
     * @param path        video path
     * @param listener    Lead-out listening
     * @param objects     video source
     */
    public static void fastSave(final Context context, String path,
                                final ExportListener listener, MediaObject... objects) {
        // Copies the varargs into a mutable list. A call with no objects gives an empty list,
        // which the list overload reports as RESULT_EDITOR_NO_MEDIA.
        ArrayList<MediaObject> mediaObjects = new ArrayList<>(Arrays.asList(objects));
        fastSave(context, mediaObjects, path, listener);
    }

    public static void fastSave(final Context context, ArrayList<MediaObject> objects, String path,
                                final ExportListener listener) {
        // The editor exists before the input checks, so the empty-input branch below releases it
        // before returning.
        final EnhanceVideoEditor editor = new EnhanceVideoEditor(context);
        // Keeps the VideoObjects made here so onSavePost can recycle them once the save ends.
        final ArrayList<VideoObject> videoObjects = new ArrayList<>();
        // A null or empty list reports RESULT_EDITOR_NO_MEDIA before the path is checked.
        // listener is dereferenced without a null check here, so it must be non-null.
        if (null != objects && objects.size() != 0) {
            // Only MEDIA_VIDEO_TYPE entries become data sources, added in list order; entries of
            // any other type are skipped without notice.
            for (MediaObject m : objects) {
                if (m.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                    // The intrinsic duration in seconds becomes whole milliseconds, truncated:
                    // 3.2567 s gives 3256. No trim range is set on these objects, so each file is
                    // joined in full.
                    VideoObject object = new VideoObject(
                            m.getMediaPath(),
                            (int) (m.getIntrinsicDuration() * 1000),
                            m.getWidth(), m.getHeight(), m.isHasAudio());
                    editor.addDataSource(object);
                    videoObjects.add(object);
                }
            }
        } else {
            editor.release();
            listener.onExportEnd(VirtualVideo.RESULT_EDITOR_NO_MEDIA);
            return;
        }
        if (TextUtils.isEmpty(path)) {
            throw new NullPointerException("The file name invalid while call fastSave..");
        }
        editor.fastSave(path, new EnhanceVideoEditor.SaveListener() {
            // Cancel latch, as in the reverse exports.
            private boolean mCanceled;

            @Override
            public void onSaveStart(EnhanceVideoEditor saveEditor) {
                if (listener != null)
                    listener.onExportStart();
            }

            @Override
            public void onSaving(EnhanceVideoEditor saveEditor, int current,
                                 int max) {
                if (mCanceled) {
                    return;
                }
                if (listener != null && !listener.onExporting(current, max)) { //Stop
                    mCanceled = true;
                    if (null != editor) {
                        editor.cancelSave();
                    }
                }
            }

            @Override
            public void onSavePost(EnhanceVideoEditor saveEditor, int status) {
                // ok, success. otherwise failed or canceled
                if (null != editor) {
                    editor.release();
                }

                if (listener != null) {
                    listener.onExportEnd(status);
                }
                // Every VideoObject created above is recycled after the listener has been told the
                // end status.
                for (VideoObject o : videoObjects) {
                    o.recycle();
                }
            }
        });
    }

    /**
     * Apply the trim range of the media object to the video object
     */
    private static void  removeTimeRange(VideoObject videoObject, MediaObject mediaObject) {
        // Trim values are seconds; both ends are multiplied by 1000 and truncated to int
        // milliseconds. For example, trimStart 1.5 and trimEnd 4.25 give the range 1500 to 4250.
        videoObject.setTimeRange((int) (mediaObject.getTrimStart() * 1000), (int) (mediaObject.getTrimEnd() * 1000));
    }

    /**
     * Compression progress monitoring
     */
    public interface CompressVideoListener {
        /**
         * Reported through onCompressError when the source cannot be opened, or for audio export
         * when it does not open as audio.
         */
        int OPEN_VIDEO_FAILED = -1;

        void onCompressStart();

        void onProgress(int progress, int duration);//Return now or max

        void onCompressComplete(String compressedVideoPath);//Save video path

        /**
         * ret is a negative save status from the editor, or OPEN_VIDEO_FAILED.
         */
        void onCompressError(int ret);

    }

    /**
     * Mutable settings read field by field in compressVideo. No constructor sets watermarkPath, so
     * it must be assigned directly. frameRate keeps 25 unless the constructor with a frameRate
     * argument is used.
     */
    public static class CompressConfig {
        /**
         * compressVideo multiplies this by 1,000,000, so 4 becomes 4,000,000 bits per second. A
         * value of -1 leaves the encoder bitrate unset.
         */
        public double bitRate = 4;// Mbps
        public int frameRate = 25;
        public boolean enableWatermark = false; // Enables the watermark
        /**
         * Passed to enableHWEncoder only; hardware decoding is chosen by API level instead.
         */
        public boolean enableHWCode = true;
        /**
         * Compared with the WATERMARK_ constants, and ignored when compressWatermarkRectF is set.
         * Any other value places the mark at the top-left corner.
         */
        public int watermarkPosition = WATERMARK_LEFT_BOTTOM;// Only watermark is
        // useful
        public String watermarkPath; // Only watermark is useful
        /**
         * 0 means use the size computed from the source. When both sides are non-zero, their ratio
         * also becomes the output aspect ratio.
         */
        public int videoWidth = 0;
        public int videoHeight = 0;
        /**
         * In compressVideo, right and bottom scale the mark's fitted size, while left and top are
         * fractions of the free space. So left 0.5 centres the mark horizontally.
         */
        public RectF compressWatermarkRectF = null;// top = y, left = x, right = width, bottom = height

        /**
         * Left-bottom watermark
         */
        public static final int WATERMARK_LEFT_BOTTOM = 0;
        /**
         * Left-top watermark
         */
        public static final int WATERMARK_LEFT_TOP = 1;
        /**
         * Right-bottom watermark
         */
        public static final int WATERMARK_RIGHT_BOTTOM = 2;
        /**
         * Right-top watermark
         */
        public static final int WATERMARK_RIGHT_TOP = 3;

        /**
         * Constructor
         *
         * @param bitRate              Mbps
         * @param enableWatermark      Enables the watermark
         * @param enableHWCode         Enables the hardware encoder
         * @param watermarkPosition    Only watermark is useful
         * @param videoWidth           Output width, 0 for the source size
         * @param videoHeight          Output height, 0 for the source size
         * @param compressWatermarkRectF x = left, y=top, width, height
         */
        public CompressConfig(double bitRate, boolean enableWatermark,
                              boolean enableHWCode, int watermarkPosition, int videoWidth, int videoHeight, RectF compressWatermarkRectF) {
            this.bitRate = bitRate;
            this.enableWatermark = enableWatermark;
            this.enableHWCode = enableHWCode;
            this.watermarkPosition = watermarkPosition;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.compressWatermarkRectF = compressWatermarkRectF;
        }

        /**
         * Constructor
         *
         * @param bitRate              Mbps
         * @param frameRate            Frame rate
         * @param enableWatermark      Enables the watermark
         * @param enableHWCode         Enables the hardware encoder
         * @param watermarkPosition    Only watermark is useful
         * @param videoWidth           Output width, 0 for the source size
         * @param videoHeight          Output height, 0 for the source size
         * @param compressWatermarkRectF x = left, y=top, width, height
         */
        public CompressConfig(double bitRate, int frameRate,
                              boolean enableWatermark, boolean enableHWCode, int watermarkPosition, int videoWidth, int videoHeight, RectF compressWatermarkRectF) {
            // Delegates all shared fields, then sets frameRate, which the other constructor leaves
            // at its default.
            this(bitRate, enableWatermark,
                    enableHWCode, watermarkPosition, videoWidth, videoHeight, compressWatermarkRectF);
            this.frameRate = frameRate;
        }

    }

    /* Editor used by compressVideo, kept so that it can be cancelled */
    private static EnhanceVideoEditor compressEditor;

    /**
     * Export background music
     *
     * @param context    Context
     * @param audioPath  Music file path
     * @param out        Save music path
     * @param listener   Monitor callback
     */
    public static void getBackgroundMusicWithVideo(Context context, String audioPath, String out,
                                                   VideoConfig config, CompressVideoListener listener) {
        // Start and duration 0 fail the trim condition in the full overload, so the whole audio
        // file is exported.
        getBackgroundMusicWithVideo(context, audioPath, 0, 0, out, config, listener);
    }

    /**
     * Export background music
     *
     * @param context    Context
     * @param audioPath  Music file path
     * @param StartTime  Export start time unit: s
     * @param duration   Export duration unit: s is less than or equal to 0 to derive the original duration
     * @param outPath    Path to save
     * @param videoConfig Setting video-related parameters
     * @param listener   Monitor callback
     */
    public static void getBackgroundMusicWithVideo(Context context,
                                                   String audioPath, float StartTime, float duration, String outPath, VideoConfig videoConfig,
                                                   CompressVideoListener listener) {
        // Anything that does not open as an AudioObject, null included, ends with
        // OPEN_VIDEO_FAILED and the editor is released.
        final EnhanceVideoEditor videoEditor = new EnhanceVideoEditor(context);
        M mMediaContent = EnhanceVideoEditor.createMediaObject(context, audioPath, true);
        if (mMediaContent instanceof AudioObject) {
            videoEditor.addDataSource(mMediaContent);
            // Seconds become milliseconds via MiscUtils.s2ms, and the result is compared directly
            // with getIntrinsicDuration.
            int durationMS = MiscUtils.s2ms(duration);
            // A trim is applied only for a non-negative start, a positive duration and a duration
            // no longer than the file, with the end clamped to the file length. Example: start 2 s
            // and duration 5 s on a 60000 file give 2000 to 7000. Start 58 s with the same
            // duration gives 58000 to 60000.
            if (StartTime >= 0 && duration > 0 &&
                    durationMS <= mMediaContent.getIntrinsicDuration()) {
                int startTimeMS = MiscUtils.s2ms(StartTime);
                mMediaContent.setTimeRange(startTimeMS, Math.min(startTimeMS + durationMS, mMediaContent.getIntrinsicDuration()));
            }

            // Only the audio configuration of videoConfig is used, or null without one. listener
            // must be non-null because every callback calls it unchecked.
            videoEditor.save(outPath, null, videoConfig != null ? videoConfig.getAudioConfiguration() : null, false, new EnhanceVideoEditor.SaveListener() {
                @Override
                public void onSaving(EnhanceVideoEditor saveEditor, int current, int max) {
                    listener.onProgress(current, max);
                }

                @Override
                public void onSaveStart(EnhanceVideoEditor saveEditor) {
                    listener.onCompressStart();
                }

                @Override
                public void onSavePost(EnhanceVideoEditor saveEditor, int status) {
                    if (null != videoEditor) {
                        videoEditor.release();
                    }
                    // A non-negative status counts as success; any negative status deletes the
                    // output file first.
                    if (status >= 0) {
                        listener.onCompressComplete(outPath);
                    } else {
                        new File(outPath).delete();
                        // Status -8 deletes the file but sends no callback, so the listener hears
                        // neither complete nor error for it.
                        if (status != -8) {
                            listener.onCompressError(status);
                        }
                    }
                }
            });
        } else {
            videoEditor.release();
            listener.onCompressError(CompressVideoListener.OPEN_VIDEO_FAILED);
        }
    }

    /**
     * Compress video
     *
     * @param context
     * @param videoPath
     * @param desPath
     * @param listener
     */
    public static void compressVideo(Context context, String videoPath,
                                     String desPath, final CompressConfig config,
                                     final CompressVideoListener listener) {
        // config and listener must be non-null: config fields are read without checks and every
        // callback calls listener directly.
        final EnhanceVideoEditor editor = new EnhanceVideoEditor(context);
        // Stored in the static field so cancelCompress can reach it. A second call started before
        // this one ends replaces the reference, and cancelCompress then cancels only the newer
        // save.
        compressEditor = editor;
        M source = EnhanceVideoEditor.createMediaObject(videoPath);
        if (source != null) {
            compressEditor.addDataSource(source);
            final String dstFile = desPath;
            float aspectRatio = 0;
            // The aspect ratio is set only when both target sides are given, e.g. 1280 by 720
            // gives about 1.778; otherwise 0 is passed on.
            if (config.videoHeight != 0 && config.videoWidth != 0) {
                aspectRatio = (float) config.videoWidth / config.videoHeight;
            }
            ArrayList<M> listTemp = new ArrayList<>();
            listTemp.add(source);
            EnhanceVideoEditor.OutputSize size = new EnhanceVideoEditor.OutputSize(0, 0);
            // Fills size with output dimensions computed from the source and aspect ratio. These
            // drive watermark placement and replace any 0 target side.
            EnhanceVideoEditor.getMediaObjectOutSize(listTemp, aspectRatio, size);
            if (config.enableWatermark) {
                String path = config.watermarkPath;
                // Without a caller path, the bundled watermark.png asset is copied to a local
                // file. A failed copy gives null, and no watermark is added.
                if (path == null) {
                    path = copyAssetToFile(context, "watermark.png");
                }
                if (path != null) {
                    // The path is cast straight to ImageObject. It is used only to read the mark's
                    // pixel size and is recycled once the overlay is added.
                    ImageObject mark = (ImageObject) EnhanceVideoEditor
                            .createMediaObject(path);
                    if (mark != null) {
                        int markWidth = mark.getWidth();
                        int markHeight = mark.getHeight();
                        int webWidth = size.width;
                        int webHeight = size.height;
                        int left = 0, top = 0, width = 0, height = 0, right = 0, bottom = 0;
                        Rect m_showRect = new Rect();
                        // The mark is scaled by the smaller of output width over 1242 and output
                        // height over 2208, which keeps its aspect ratio. Example: a 621 by 1104
                        // output gives zoom 0.5, turning a 200 by 80 mark into 100 by 40.
                        float zoom_width = webWidth / 1242.0f;
                        float zoom_height = webHeight / 2208.0f;
                        float zoom = zoom_height > zoom_width ? zoom_width
                                : zoom_height;
                        width = (int) (zoom * markWidth);
                        height = (int) (zoom * markHeight);
                        // For a custom rectangle, right and bottom scale the fitted size, and left
                        // and top place it as fractions of the remaining space. Continuing the
                        // example with left 1, top 0, right 1, bottom 1: left is (621 - 100) * 1 =
                        // 521 and top is 0, so the mark sits top-right.
                        if (config.compressWatermarkRectF != null) {
                            width = (int) (width * config.compressWatermarkRectF.right);
                            height = (int) (height * config.compressWatermarkRectF.bottom);
                            left = (int) ((webWidth - width) * config.compressWatermarkRectF.left);
                            top = (int) ((webHeight - height) * config.compressWatermarkRectF.top);
                            right = left + width;
                            bottom = top + height;
                        } else if (config.watermarkPosition == CompressConfig.WATERMARK_LEFT_BOTTOM) {
                            top = webHeight - height;
                            bottom = webHeight;
                            left = 0;
                            right = width;
                        } else if (config.watermarkPosition == CompressConfig.WATERMARK_LEFT_TOP) {
                            top = 0;
                            bottom = height;
                            left = 0;
                            right = width;
                        } else if (config.watermarkPosition == CompressConfig.WATERMARK_RIGHT_TOP) {
                            top = 0;
                            bottom = height;
                            left = webWidth - width;
                            right = webWidth;
                        } else if (config.watermarkPosition == CompressConfig.WATERMARK_RIGHT_BOTTOM) {
                            top = webHeight - height;
                            bottom = webHeight;
                            left = webWidth - width;
                            right = webWidth;
                        } else {
                            // Unknown position values fall back to the top-left corner at 0,0.
                            right = width;
                            bottom = height;
                        }
                        m_showRect.set(left, top, right, bottom);

                        // The overlay gets the scaled size and the computed rectangle for both
                        // rectangle arguments, stays static, and is added as another data source
                        // after the video.
                        SEO seo = new SEO(path, width, height);
                        seo.setShowRectangle(m_showRect, m_showRect, width,
                                height);
                        seo.setAnimationType(VisualM.AnimationType.STATIC);
                        seo.setTimelineRange(-source.getDuration(), 0);
                        seo.setLayoutMode(0);
                        compressEditor.addDataSource(seo);
                        mark.recycle();
                    }
                }
            }
            VideoConfig2 videoConfig = new VideoConfig2();
            // -1 leaves the bitrate unset; any other value is converted from Mbps to bits per
            // second and truncated to int.
            if (config.bitRate != -1) {
                videoConfig
                        .setVideoEncodingBitRate((int) (config.bitRate * 1000 * 1000));
            }
            videoConfig.setVideoFrameRate(config.frameRate);
            videoConfig.enableHWEncoder(config.enableHWCode);
            // Hardware decoding is off on Android Q and later and on below it, independent of
            // enableHWCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                videoConfig.enableHWDecoder(false);
            } else {
                videoConfig.enableHWDecoder(true);
            }
            // A 0 target side takes the computed size, so 0 by 0 exports at the size
            // getMediaObjectOutSize produced.
            videoConfig.setVideoSize(config.videoWidth == 0 ? size.width
                    : config.videoWidth, config.videoHeight == 0 ? size.height
                    : config.videoHeight);
            compressEditor.save(dstFile, videoConfig, null,
                    new EnhanceVideoEditor.SaveListener() {
                        @Override
                        public void onSaving(EnhanceVideoEditor saveEditor, int current,
                                             int max) {
                            listener.onProgress(current, max);
                        }

                        @Override
                        public void onSaveStart(EnhanceVideoEditor saveEditor) {
                            listener.onCompressStart();

                        }

                        @Override
                        public void onSavePost(EnhanceVideoEditor saveEditor, int status) {
                            // Releases first, then clears the static reference only if it still
                            // points at this editor. This keeps a newer compression's reference
                            // intact.
                            editor.release();
                            if (compressEditor == editor) {
                                compressEditor = null;
                            }
                            // A negative status deletes the destination file. -8 is deleted with
                            // no listener callback; all other negatives go to onCompressError.
                            if (status >= 0) {
                                listener.onCompressComplete(dstFile);
                            } else {
                                new File(dstFile).delete();
                                if (status != -8) {
                                    if (status == -264 &&
                                            config.enableHWCode) {
                                        listener.onCompressError(status);
                                    } else {
                                        listener.onCompressError(status);
                                    }
                                }
                            }
                        }
                    }, aspectRatio);
        } else {
            // Nothing to save, so release now, clear the static reference and report
            // OPEN_VIDEO_FAILED.
            editor.release();
            if (compressEditor == editor) {
                compressEditor = null;
            }
            listener.onCompressError(CompressVideoListener.OPEN_VIDEO_FAILED);
        }
    }

    /**
     * Cancels only the most recently started compressVideo save that has not yet ended, and does
     * nothing when none is running.
     */
    public static void cancelCompress() {
        if (null != compressEditor) {
            compressEditor.cancelSave();
        }
    }

    /**
     * Copy an asset to a local file
     *
     * @param context
     * @return the file path, or null on failure
     */
    private static String copyAssetToFile(Context context, String name) {
        Resources resources = context.getResources();
        String fileSdcard = FileNames.getPath("", name);
        try {
            File file = new File(fileSdcard);
            // An existing file is reused only when its length matches the asset's length; a
            // mismatch rewrites it, replacing a stale or partial copy.
            if (file.exists()) {
                long len = CoreUtils.getAssetResourceLen(resources.getAssets(),//
                        name);
                if (len != file.length())
                    CoreUtils
                            .assetRes2File(resources.getAssets(), name,
                                    file.getAbsolutePath());
            } else {
                CoreUtils.assetRes2File(resources.getAssets(), name,
                        file.getAbsolutePath());
            }
            // Existence is checked again after copying, so a copy that produced no file returns
            // null.
            if (file.exists()) {
                return fileSdcard;
            } else {
                return null;
            }
        } catch (IOException e) {
            // IO failures are printed and turned into null, which makes compressVideo skip the
            // watermark.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compress a trimmed part of a video for webp
     * @param context
     * @param videoPath
     * @param desPath
     * @param config
     * @param startTime
     * @param endTime
     * @param listener
     */
    public static void compressVideoWebp(Context context, String videoPath,
                                 String desPath, final VideoConfig config,
                                 float startTime, float endTime,
                                 final CompressVideoListener listener) {
        // A local editor that shadows the static compressEditor, so cancelCompress cannot stop
        // this save. Only the stall check below cancels it.
        final EnhanceVideoEditor compressEditor = new EnhanceVideoEditor(context);
        M source = EnhanceVideoEditor.createMediaObject(videoPath);
        if (source != null) {
            // startTime and endTime are seconds, truncated to milliseconds: 1.25 to 3.5 gives 1250
            // to 3500. config and listener must be non-null, as both are used unchecked.
            source.setTimeRange((int) (startTime * 1000),
                    (int) (endTime * 1000));
            compressEditor.addDataSource(source);
            final String dstFile = desPath;
            float aspectRatio = 0;
            if (config.getVideoHeight() != 0 && config.getVideoWidth() != 0) {
                aspectRatio = (float) config.getVideoWidth() / config.getVideoHeight();
            }
            ArrayList<M> listTemp = new ArrayList<>();
            listTemp.add(source);
            EnhanceVideoEditor.OutputSize size = new EnhanceVideoEditor.OutputSize(0, 0);
            EnhanceVideoEditor.getMediaObjectOutSize(listTemp, aspectRatio, size);

            VideoConfig2 videoConfig = new VideoConfig2();
            // Overwritten by the later setVideoSize, where a 0 side is replaced by the computed
            // size.
            videoConfig.setVideoSize(config.getVideoWidth(), config.getVideoHeight());
            // -1 leaves the bitrate unset; otherwise the config value is passed through as is.
            if (config.getVideoEncodingBitRate() != -1)
                videoConfig.setVideoEncodingBitRate(config.getVideoEncodingBitRate());
            // Hardware encoding and decoding are both off for this export, whatever config says.
            videoConfig.enableHWEncoder(false);
            videoConfig.enableHWDecoder(false);
            videoConfig.setVideoSize(config.getVideoWidth() == 0 ? size.width
                    : config.getVideoWidth(), config.getVideoHeight() == 0 ? size.height
                    : config.getVideoHeight());
            compressEditor.save(dstFile, videoConfig, null,
                    new EnhanceVideoEditor.SaveListener() {
                        // Cancel the save when progress stalls for longer than this (ms)
                        private final int acknowledge = 8000;
                        // Highest progress seen so far. A lower value neither updates it nor
                        // restarts the stall timer.
                        int maxProgress = 0;
                        // Time of the last rise in progress; onSaveStart sets it as the save
                        // begins.
                        private long lastProgressTime = 0;

                        @Override
                        public void onSaving(EnhanceVideoEditor saveEdtior, int current,
                                             int max) {


                            // If progress stays at the best value for more than 8000 ms, the save
                            // is cancelled and that tick is not forwarded. Example: reaching 40 at
                            // t=1000 and still reporting 40 at t=9001 cancels.
                            if (current == maxProgress) {
                                if (System.currentTimeMillis() - lastProgressTime > acknowledge) {
                                    android.util.Log.e("EnhanceVideoEditor", "onSaving: " + current + "/" + max);
                                    compressEditor.cancelSave();
                                    return;
                                }

                            } else {
                                // A value below maxProgress still reaches the listener but does
                                // not restart the timer.
                                if (current > maxProgress) {
                                    maxProgress = current;
                                    lastProgressTime = System.currentTimeMillis();
                                }

                            }
                            listener.onProgress(current, max);
                        }

                        @Override
                        public void onSaveStart(EnhanceVideoEditor saveEdtior) {
                            // Starts the stall timer, so a save that never moves past 0 is also
                            // cancelled after 8000 ms.
                            maxProgress = 0;
                            lastProgressTime = System.currentTimeMillis();
                            listener.onCompressStart();
                        }

                        @Override
                        public void onSavePost(EnhanceVideoEditor saveEdtior, int nValue) {
                            if (null != compressEditor) {
                                compressEditor.release();
                            }
                            // Negative values delete the output via FileUtils.deleteAll and are
                            // always reported through onCompressError, -8 included.
                            if (nValue >= 0) {
                                listener.onCompressComplete(dstFile);
                            } else {
                                FileUtils.deleteAll(dstFile);
                                if (nValue != -8) {
                                    if (nValue == -264 &&
                                            config.isEnableHWEncoder()) {
                                        listener.onCompressError(nValue);
                                    } else {
                                        listener.onCompressError(nValue);
                                    }
                                } else {

                                    listener.onCompressError(nValue);
                                }
                            }
                        }
                    }, aspectRatio);
        } else {
            // No save will run to release the editor, so it is released here before reporting
            // OPEN_VIDEO_FAILED.
            compressEditor.release();
            listener.onCompressError(CompressVideoListener.OPEN_VIDEO_FAILED);
        }
    }
}
