/*
 * Drives a native recorder that encodes camera or texture frames and audio, either to a local file
 * or to a live stream, and reports the outcome. Setup calls push feature parameters to native code
 * through applyFeature. startRecord builds a parameter string and posts it to a private
 * HandlerThread, where handleMessage starts transmission, encodes queued frames and stops. Frame
 * producers call onCameraPreview or sendVideoFrame, which remove any pending message of the same
 * kind first, so at most one of each waits. The flags running, recording, paused and stopRequested
 * are shared between caller threads and the worker, while frameLock serialises frame posting with
 * native encoding. Failures are mapped through errorTable into app result codes, sent to
 * resultHandler and broadcast.
 */
package com.alvaza.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.DeviceSupportUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.recorder.api.AudioFilter;
import com.alvaza.internal.editor.modal.AudioConfig2;
import com.alvaza.recorder.CameraParams;
import com.alvaza.recorder.ErrorReporter;

import java.security.InvalidParameterException;
import java.util.Locale;

@SuppressLint("NewApi")
class Recorder implements Handler.Callback {
    private final static String TAG = "Recorder";
    //----------ESConsts----------
    private final static int MSG_WHAT_ENCODE = 4;
    public final static int MSG_WHAT_ENCODE_FRAME = 7;
    private final static int MSG_WHAT_START_RECORD = 5;
    private final static int MSG_WHAT_STOP_RECORD = 6;
    private final static int MSG_WHAT_READ_LIVE_UPLOADED_TIME = 9;

    // 由native层按名称访问
    private long m_nNativeHandle;

    /**
     * Put first in the start parameter string, and used in both broadcasts and in the worker
     * thread's name.
     */
    private int recorderId = 0;
    /**
     * 2 records locally and 1 pushes a live stream, going by startRecord and the failure texts;
     * any other value makes startRecord throw.
     */
    private int recordType = 0;

    void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    private int rotation = 0;

    /**
     * The view's total rotation at the start of a recording; the native side takes the rotation
     * from RecorderManager with each frame.
     */
    void setRotation(int rotation) {
        this.rotation = rotation;
    }

    private String sourceUrl = null, extraInfo = "";
    /**
     * Speed factor passed to native in the local start string; setSource clamps it into [0.1, 10].
     */
    private double factor = 1.0;
    private HandlerThread workerThread;
    private Handler workerHandler, resultHandler;
    private boolean running;
    private boolean stopRequested;
    /**
     * NV21 unless setColorSpace chooses -1 for texture input.
     */
    private int colorSpace = ImageFormat.NV21;
    /**
     * Held both while a frame is posted and while native code encodes one, so a producer calling
     * sendVideoFrame waits until the current encode finishes.
     */
    public final Object frameLock = new Object();
    private Context context;

    Recorder(Context context, int id, Handler resultHandler) {
        this.context = context;
        recorderId = id;
        this.resultHandler = resultHandler;
        // The frame-format feature is applied before the worker thread exists, as 1 or 0 from the
        // manager's flag.
        applyFeature(FEATURE_ID_VIDEO_FRAME_FORMAT, new int[]{RecorderManager.getInstance().isFrameFormatEnabled() ? 1 : 0});

        // All start, encode and stop work runs on this thread through handleMessage.
        workerThread = new HandlerThread("RecorderThread-" + recorderId);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), this);
    }

    @SuppressLint("NewApi")
    void destroy() {
        // After this, handleMessage skips every message because workerHandler is null, so anything
        // still queued is dropped. Native teardown waits until the worker thread has ended.

        if (null != workerHandler) {
            workerHandler.removeMessages(MSG_WHAT_ENCODE);
            workerHandler.removeMessages(MSG_WHAT_ENCODE_FRAME);
            workerHandler = null;
        }
        if (null != workerThread) {
            if (CoreUtils.hasJELLY_BEAN_MR2()) {
                // quitSafely lets messages already due run before the looper ends; plain quit on
                // older releases drops them.
                workerThread.quitSafely();
            } else {
                workerThread.quit();
            }
            // Joining from the worker itself would never return, so the join is skipped there; if
            // the wait is interrupted, the caller's interrupt flag is restored.
            if (Thread.currentThread() != workerThread) {
                try {
                    workerThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            workerThread = null;
        }
        applyFeature(FEATURE_ID_DESTROY, null);
        resultHandler = null;
    }

    int imageReaderFormat() {
        return DeviceSupportUtils.getImageReaderFormat();
    }

    int getColorSpace() {
        return colorSpace;
    }

    void setColorSpace(int colorSpace) {
        // -1 is accepted only on API 18 or later; any other value besides NV21 throws and leaves
        // colorSpace unchanged.
        boolean maybeTextureUsage = (colorSpace == -1) && (Build.VERSION.SDK_INT >= 18);
        if (colorSpace != ImageFormat.NV21 && !maybeTextureUsage) {
            throw new InvalidParameterException("颜色空间不支持");
        }
        this.colorSpace = colorSpace;
    }

    boolean setEglContext(EGLContext eglContext) {
        // Only texture mode on API 18+ initialises the native transmitter with the context handle,
        // using the long native handle where hasL holds and the older handle otherwise; any other
        // case returns false without touching native code.
        if (getColorSpace() == -1 && CoreUtils.hasJELLY_BEAN_MR2()) {
            long handle;
            if (CoreUtils.hasL()) {
                handle = eglContext.getNativeHandle();
            } else {
                handle = eglContext.getHandle();
            }
            int errorNo = initializeTransmit(handle);
            return errorNo >= 0;
        } else {
            return false;
        }
    }

    /**
     * 初始化转码器参数及环境
     *
     * @param eglHandle 已经创建转码器纹理的EGL上下文句柄
     */
    private native int initializeTransmit(long eglHandle);

    /**
     * 结束转码器环境，取消转码参数
     */
    native int uninitializeTransmit();

    void setPreviewSize(int width, int height) {
        int[] param = new int[2];
        param[0] = width;
        param[1] = height;
        // Width and height go to native as a two-element array.
        applyFeature(FEATURE_ID_VIDEO_PREVIEW_SIZE, param);
    }

    boolean beginVideoEncode() {
        // Switches native frame input to texture format; endVideoEncode switches it back to array
        // format.
        int error_no = applyFeature(FEATURE_ID_VIDEO_TEXTURE_FORMAT, null);
        return error_no >= 0;
    }

    boolean endVideoEncode() {
        int error_no = applyFeature(FEATURE_ID_VIDEO_ARRAY__FORMAT, null);
        return error_no >= 0;
    }

    void clearFeatures() {
        applyFeature(FEATURE_ID_ALL_CLEAR, null);
    }

    private void setRunning(boolean running) {
        synchronized (this) {
            this.running = running;
        }
    }

    boolean isRunning() {
        synchronized (this) {
            return running;
        }
    }

    public void setPreviewEnabled(boolean enable) {
        synchronized (this) {
            this.previewEnabled = enable;
        }
    }

    boolean isPreviewEnabled() {
        synchronized (this) {
            return previewEnabled;
        }
    }

    boolean isTransmitting() {
        synchronized (this) {
            return recording;
        }
    }

    void setTransmitting(boolean transmitting) {
        recording = transmitting;
    }

    private final static int FEATURE_ID_VIDEO_PARAM = 3;
    private final static int FEATURE_ID_AUDIO_PARAM = 2;
    private final static int FEATURE_ID_LONG_TIME_RECORDING = 5;
    private final static int FEATURE_ID_HW_ENCODE = 6;
    private final static int FEATURE_ID_VIDEO_FRAME_FORMAT = 7;
    private final static int FEATURE_ID_NET_DELAY_POLICY = 9;
    private final static int FEATURE_ID_VIDEO_OUT_MIRROR = 10;
    private final static int FEATURE_ID_VIDEO_PREVIEW_SIZE = 11;
    private final static int FEATURE_ID_VIDEO_TEXTURE_FORMAT = 12;
    private final static int FEATURE_ID_VIDEO_ARRAY__FORMAT = 13;
    private final static int FEATURE_ID_ALL_CLEAR = 14;
    private final static int FEATURE_ID_DESTROY = 8;
    /**
     * Set by startRecord before the start is posted and cleared when the worker has handled that
     * start, whether it succeeded or failed; isTransmitting reports it.
     */
    private boolean recording;
    private boolean previewEnabled;

    /**
     * 应用录制器特性参数
     *
     * @param id  特性ID
     * @param ext 特性参数
     * @return 0：处理成功，负值：处理失败
     */
    private native int applyFeature(int id, int[] ext);

    /**
     * 混音
     *
     * @param mixAudio 是否上传混音
     */
    public native void enableMixAudio(boolean mixAudio);

    /**
     * 设置混音系数
     *
     * @param factor
     */
    private native void setMixAudioFactor(double factor);

    private int mixVolume = 10000;
    final private int maxMixVolume = 10000;

    /**
     * 待上传音乐音量
     *
     * @param progress (0~100)
     */
    public void setMixVolume(int progress) {
        // Maps a 0–100 progress to a mix factor. maxMixVolume/100 is 100 in integer arithmetic, so
        // 50 becomes 0.5 and 100 becomes 1.0.
        setMixAudioFactor(((double) progress) / (maxMixVolume / 100));
    }

    private int applyStreamPreference() {
        int param[] = new int[1];
        param[0] = RecorderManager.getInstance().getNetDelayPolicy();
        return applyFeature(FEATURE_ID_NET_DELAY_POLICY, param);
    }

    void setHardwareEncode(boolean enable) {
        int param[] = new int[1];
        param[0] = (enable ? 1 : 0);
        applyFeature(FEATURE_ID_HW_ENCODE, param);
    }

    void setVideoParams(CameraParams param) {
        if (null != param) {
            // A non-zero native result is only logged; the mirror flag below is applied even when
            // param is null.
            final int errorNo = applyFeature(FEATURE_ID_VIDEO_PARAM, param.toArray());
            if (0 != errorNo)
                LogUtil.e(TAG, "配置了无效视频参数！");
        }
        int[] params = new int[1];
        params[0] = (RecorderManager.getInstance().getSettings().isEnableFrontMirror()) ? 1 : 0;
        applyFeature(FEATURE_ID_VIDEO_OUT_MIRROR, params);
    }

    void setAudioParams(AudioConfig2 param) {
        if (null != param) {
            final int errorNo = applyFeature(FEATURE_ID_AUDIO_PARAM, param.getConfiguration());
            if (0 != errorNo)
                LogUtil.e(TAG, "配置了无效音频参数！");
        }
    }

    void setVideoOption(int option) {
        int[] param = new int[1];
        param[0] = option;
        applyFeature(FEATURE_ID_LONG_TIME_RECORDING, param);
    }

    public native void onBind(RdMediaPlayer[] mps);

    private boolean paused = false;

    public boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    private final double minFactor = 0.1d, maxFactor = 10.0d;

    void setSource(String url, String extra, double factor) {
        sourceUrl = url;
        extraInfo = extra;
        // Clamped: 20 becomes 10.0 and 0.05 becomes 0.1.
        this.factor = Math.max(minFactor, Math.min(maxFactor, factor));
    }

    /**
     * Throws -4 if a previous start already left the recorder running. recording is set before the
     * message is posted, so callers see the pending start through isTransmitting. Any earlier
     * queued start is removed, so only this one runs.
     */
    synchronized void startRecord() throws RecorderStateException {
        // 上一次录制已开始，但还没收到对应的结束消息。
        if (isRunning()) {
            throw new RecorderStateException(-4, "录制进行中...");
        }

        synchronized (this) {
            String parm;
            // 录制到本地
            if (recordType == 2) {
                // Local form: id|rtspUrl|output|0|extra|factor. Locale.US keeps '.' as the decimal
                // point, so id 2 with factor 1.5 gives "2|…|…|0|…|1.500000".
                parm = String.format(Locale.US,
                        "%d|%s|%s|0|%s|%f", recorderId, RecorderManager.getInstance().getSettings().getSourceRTSPUrl(), sourceUrl, extraInfo,
                        factor);
                recording = true;//准备提交编码任务之前，标志进入编码状态
                workerHandler.removeMessages(MSG_WHAT_START_RECORD);
                workerHandler.obtainMessage(MSG_WHAT_START_RECORD, parm)
                        .sendToTarget();
            } else if (recordType == 1) {
                // Live form: id|rtspUrl|output|bufferTime, with no extra info or factor.
                parm = String.format(Locale.US,
                        "%d|%s|%s|%s", recorderId, RecorderManager.getInstance().getSettings().getSourceRTSPUrl(), sourceUrl, RecorderManager.getInstance().getSettings().getBufferTime() + "");
                recording = true;
                workerHandler.removeMessages(MSG_WHAT_START_RECORD);
                workerHandler.obtainMessage(MSG_WHAT_START_RECORD, parm)
                        .sendToTarget();
            } else {
                // Any other type clears recording, reports the problem and throws with code -1,
                // posting nothing.
                recording = false;
                ErrorReporter.report(this.toString() + "Start record  failed,wrong recording type");
                throw new RecorderStateException(-1, "Start record  failed,wrong recording type!");
            }
        }
    }

    /**
     * Runs on the worker. It starts native transmission with the media players and ImageReader
     * format, then applies the delay policy, audio filter, noise-suppression level (only above 0)
     * and mixing. Exceptions are logged and reported, and errorNo keeps whatever value was already
     * set. With pendingStop set, the native start is skipped and errorNo stays 0, so running turns
     * true and the closing requestStop(false) queues the stop.
     */
    private void startStream(String parm) {
        int errorNo = 0;
        try {
            if (!pendingStop) {
                errorNo = startStreamTransmission(parm, getColorSpace(), 0, RecorderManager.getInstance().getMediaPlayers(), imageReaderFormat());
                applyStreamPreference();
                final AudioFilter filter = RecorderManager.getInstance().getAudioFilter();
                if (null != filter)
                    setAudioFilter(filter.ordinal());
                final int nsLevel = RecorderManager.getInstance().getAudioNsLevel();
                if (nsLevel > 0)
                    setAudioNsLevel(nsLevel);
                /* 混音参数*/
                final boolean mixAudio = RecorderManager.getInstance().isMixAudio();
                enableMixAudio(RecorderManager.getInstance().isMixAudio());
                if (mixAudio)
                    setMixVolume(RecorderManager.getInstance().getMixVolume());
            }
        } catch (Exception ex) {
            LogUtil.i(this.toString(), "onStartRecordException" + ex.getMessage());
            ErrorReporter.report(this.toString() + "onStartRecord:Exception：ex-" + ex.toString());
            ex.printStackTrace();
            ex.getMessage();

        }

        // A non-zero start code is mapped to the app-level result, which goes to resultHandler and
        // out in one broadcast, as an encode failure does; running stays false.
        if (errorNo != 0) {
            String msg = "";
            // A native code below -65535 is decoded into a line and an error number and looked up
            // in errorTable; the entry's app result and text replace errorNo and msg.
            NativeErrorInfo errorInfo = getErrorInfo(errorNo);
            if (errorInfo != null) {
                LogUtil.e(this.toString(), "onStartRecordException"
                        + errorInfo.errorInfo + "-" + errorInfo.appResult);
                errorNo = errorInfo.appResult;
                msg = errorInfo.errorInfo;
                ErrorReporter.report(this.toString() + "//11-onStartRecord:" + errorNo + "-"
                        + msg);
            } else {
                if (recordType == 1)
                    errorNo = -8;
            }
            ErrorReporter.report(this.toString() + "onStartRecord:" + errorNo);
            synchronized (this) {
                recording = false;
            }
            ErrorReporter.report(this.toString() + "onStartRecord:" + recording);
            sendFailure(errorNo, msg);
        } else {
            setRunning(true);
        }
        synchronized (this) {
            recording = false;
        }
        // Checked after recording is cleared, so the stop is queued behind this finished start.
        // requestStop(false) sets arg1 to 1, which finishRecord treats as autofinish, so no stop
        // broadcast is sent.
        if (pendingStop) {
            requestStop(false);
        }
    }

    /**
     * Queues at most one stop until finishRecord clears stopRequested; a repeat call returns
     * false. interrupted true encodes arg1 as 0, so finishRecord broadcasts the result; false
     * encodes 1 and finishRecord stays silent. Pending progress polls are dropped too.
     */
    boolean requestStop(boolean interrupted) {
        synchronized (this) {
            if (stopRequested) {
                return false;
            }
            stopRequested = true;

            if (null != workerHandler) {
                workerHandler.removeMessages(MSG_WHAT_READ_LIVE_UPLOADED_TIME);
                workerHandler.removeMessages(MSG_WHAT_STOP_RECORD);
                workerHandler.obtainMessage(MSG_WHAT_STOP_RECORD, interrupted ? 0 : 1,
                        interrupted ? 0 : 1).sendToTarget();
            }
            return true;
        }
    }

    protected void finishRecord(boolean autofinish) {

        synchronized (this) {
            // Nothing was running, so the method only rearms requestStop.
            if (!running) {
                stopRequested = false;
                return;
            }
        }

        String msg = "";
        int error_no;
        // Pending encodes are removed before the native stop, so none of them runs after it.
        workerHandler.removeMessages(MSG_WHAT_ENCODE_FRAME);
        workerHandler.removeMessages(MSG_WHAT_ENCODE);
        error_no = stopStreamTransmission(RecorderManager.getInstance().getMediaPlayers());
        setRunning(false);
        // Only a requested stop broadcasts. A negative native code takes the mapped app result and
        // text, 1 reports 4, and anything else, such as 0, reports 1.
        if (!autofinish) {
            int result;
            if (error_no < 0) {
                NativeErrorInfo errorInfo = getErrorInfo(error_no);
                if (errorInfo != null) {
                    msg = errorInfo.errorInfo;
                    result = errorInfo.appResult;

                } else {
                    result = -1;
                }
            } else if (error_no == 1) {
                result = 4;
            } else {
                result = 1;
            }
            context.sendBroadcast(RecorderMessageReceiver.newRecordIntent(
                    recorderId, recordType, result, msg));
        }

        recording = false;
        synchronized (this) {
            stopRequested = false;
        }
    }

    private native int startStreamTransmission(String url, int colorSpace,
                                               long eglHandle, RdMediaPlayer[] mps, int imageFormat);

    public native int pauseStreamTransmission(RdMediaPlayer[] mps);

    public native int continueStreamTransmission(RdMediaPlayer[] mps);

    /**
     * 停止推流发送线程
     */
    private native int stopStreamTransmission(RdMediaPlayer[] mps);

    private native void setCameraPreviewData(byte[] frame);

    private native void setCustomData(Bitmap bitmap, byte[] rgbData);

    /**
     * Acts only with preview enabled and a running recorder. The frame goes to native at once, and
     * the ENCODE message is replaced, so frames arriving faster than the worker encodes leave only
     * one encode pending.
     */
    void onCameraPreview(byte[] data) {
        synchronized (this) {
            if (previewEnabled && running && null != workerHandler) {
                setCameraPreviewData(data);

                workerHandler.removeMessages(MSG_WHAT_ENCODE);
                workerHandler.sendEmptyMessage(MSG_WHAT_ENCODE);
            }
        }
    }

    /**
     * Returns -1 when not running; otherwise queued preview encodes are dropped before the native
     * pause.
     */
    int pauseStream() {
        if (isRunning()) {
            workerHandler.removeMessages(MSG_WHAT_ENCODE);
            paused = true;
            return pauseStreamTransmission(RecorderManager.getInstance().getMediaPlayers());
        }
        return -1;
    }

    /**
     * Returns -1 unless paused.
     */
    int resumeStream() {
        if (isPaused()) {
            paused = false;
            return continueStreamTransmission(RecorderManager.getInstance().getMediaPlayers());
        }
        return -1;
    }

    /**
     * 对录制转码端的调用均添加同步锁
     */
    private void handleEncodeMessage(Message msg) {
        int encodeResult = 0;
        if (isRunning()) {
            synchronized (frameLock) {
                if (Recorder.MSG_WHAT_ENCODE_FRAME == msg.what) {
                    // Undoes the split made in sendVideoFrame: arg1 holds the high 32 bits and
                    // arg2 the low 32, masked because int is signed. For 6442450944 ns
                    // (0x180000000), arg1 is 1 and arg2 is -2147483648; the mask turns that into
                    // 0x80000000, which rebuilds 6442450944.
                    long timestampHigh = msg.arg1;
                    long timestampLow = (0x0FFFFFFFFL & msg.arg2);
                    long timestamp = (timestampHigh << 32) | timestampLow;

                    FrameParams frameParams = (FrameParams) msg.obj;

                    // A null FrameParams, as CustomRecorderSource sends, encodes with no filters,
                    // masks, matrix or renderer and with zero ratio, front flag and rotation
                    // values.
                    if (null == frameParams) {
                        encodeResult = videoTextureEncodeAndTransmit(
                                timestamp, RecorderManager.getInstance().isBackCamera(), null, null, 0.0d,
                                null, 0, 0, 0, null,
                                RecorderManager.getInstance().orientationSource, RecorderManager.getInstance().getRotationAngle());
                    } else {
                        encodeResult = videoTextureEncodeAndTransmit(
                                timestamp, RecorderManager.getInstance().isBackCamera(), frameParams.filterIds, frameParams.maskIds,
                                frameParams.ratio, frameParams.texMatrix, RecorderManager.getInstance().getFrontFlag(),
                                frameParams.rotation, frameParams.stage, frameParams.renderer,
                                RecorderManager.getInstance().orientationSource, RecorderManager.getInstance().getRotationAngle());
                    }
                } else {
                    // A plain ENCODE message, posted by onCameraPreview after it hands over camera
                    // data.
                    encodeResult = videoEncodeAndTransmit();
                }
            }
            handleEncodeResult(encodeResult);
        }
    }

    private void handleEncodeResult(int encodeResult) {
        String info = "";
        // Zero or negative means failure. The code is mapped through errorTable, or falls back to
        // a default for the record type, and a mapped 0 is forced to -1 so listeners get a
        // non-zero code. The recording is then finished as autofinish, so no stop broadcast is
        // sent, and the failure is sent instead. Positive results only refresh the uploaded time
        // and fps for types 1 and 2.
        if (encodeResult <= 0) {
            ErrorReporter.report("handleVideoEncodeOrNotify--nEcodeResultOrNotifyStaus <= 0:" + encodeResult);
            final NativeErrorInfo result = getErrorInfo(encodeResult);
            if (result != null) {
                info = result.errorInfo;
                encodeResult = result.appResult;
                ErrorReporter.report("handleVideoEncodeOrNotify->" + encodeResult + "---kei" + result.errorInfo);
            } else {
                if (recordType == 1) {
                    encodeResult = -10;
                    info = "推送直播数据失败！";
                } else if (recordType == 2) {
                    encodeResult = -1;
                    info = "本地录制失败！";
                }
                ErrorReporter.report("handleVideoEncodeOrNotify-live>" + encodeResult + "---kei" + info);
            }
            if (encodeResult == 0) {
                encodeResult = -1;
            }
            finishRecord(true);
            sendFailure(encodeResult, info);
        } else if (recordType == 1
                || recordType == 2) {
            RecorderManager.getInstance().updateRecordProgress(getRecordUploadedTime(), getRecordFps());
        }
    }

    private native int videoEncodeAndTransmit();

    /**
     * Message carries only ints, so the timestamp is split into arg1 (high 32 bits) and arg2 (low
     * 32, truncated). A newer frame replaces one still queued, and nothing is posted unless
     * running.
     */
    void sendVideoFrame(long timestampNs, FrameParams data) {
        synchronized (frameLock) {
            if (running && null != workerHandler) {
                workerHandler.removeMessages(MSG_WHAT_ENCODE_FRAME);
                workerHandler.obtainMessage(MSG_WHAT_ENCODE_FRAME,
                        (int) (timestampNs >> 32), (int) timestampNs, data)
                        .sendToTarget();
            }
        }
    }

    private native int videoTextureEncodeAndTransmit(long timestamp,
                                                     boolean back, int[] od, int[] nd, double degree,
                                                     float[] matrix, int front, int cyan, int alpha,
                                                     GL2Renderer render, boolean orientationSource,
                                                     float rotationAngle);

    public native int audioEncodeAndTransmit(short[] barray, int length);

    public native int setAudioDiscardTime(int writeTime);

    public native int setAudioFilter(int value);

    public native int setAudioNsLevel(int level);

    private native int nativeAudioBytesEncodeAndTransmit(int opCode,
                                                         byte[] buffer, float factor, int tx, int ty);

    /**
     * Op code 0 is the plain, unmixed path, with factor 1 and zero offsets.
     */
    int sendAudio(byte[] buffer) {
        return nativeAudioBytesEncodeAndTransmit(0, buffer,
                1.0f, 0, 0);
    }

    int sendMixedAudio(int opCode, byte[] buffer, float factor, int tx, int ty) {
        if (opCode > 0)
            return nativeAudioBytesEncodeAndTransmit(opCode, buffer, factor, tx,
                    ty);
        else
            return -1;
    }

    public native int updateOSD(Bitmap bitmap, float gx, float gy, float width,
                                float height);

    private native int setCountdownTime(long time);

    public native int setAudioMute(boolean mute);

    public native static int apiIsRDEncyptVideo(String path);

    public native static int apiRDVideoEncypt(String path);

    private boolean pendingStop = false;

    /**
     * 准备释放，表示等任务一开始就取消
     */
    void setPendingStop(boolean pending) {
        // Read by startStream on the worker; if set before the start is handled, the native start
        // is skipped and a stop follows.
        this.pendingStop = pending;
    }

    private native int getRecordUploadedTime();

    private native int getRecordFps();

    @Override
    public boolean handleMessage(Message msg) {
        try {
            if (null != workerHandler)
                switch (msg.what) {
                    case MSG_WHAT_START_RECORD:
                        startStream(String.valueOf(msg.obj));
                        break;
                    case MSG_WHAT_ENCODE:
                        handleEncodeMessage(msg);
                        break;
                    case MSG_WHAT_ENCODE_FRAME:
                        handleEncodeMessage(msg);
                        break;
                    case MSG_WHAT_READ_LIVE_UPLOADED_TIME:
                        ErrorReporter.report("handleMessage->MSG_WHAT_READ_LIVE_UPLOADED_TIME9");
                        // Reports progress as if an encode succeeded, then re-posts itself every
                        // 20 ms while running; requestStop removes it.
                        handleEncodeResult(1);
                        workerHandler.removeMessages(MSG_WHAT_READ_LIVE_UPLOADED_TIME);
                        if (isRunning()) {
                            Message mgs = workerHandler.obtainMessage(MSG_WHAT_READ_LIVE_UPLOADED_TIME);
                            workerHandler.sendMessageDelayed(mgs, 20);
                        }
                        break;
                    case MSG_WHAT_STOP_RECORD:
                        ErrorReporter.report("handleMessage->MSG_WHAT_STOP_RECORD6");
                        // arg1 1 means autofinish, which requestStop(false) sets.
                        finishRecord((msg.arg1 == 1));
                        break;
                    default:
                        ErrorReporter.report(this.toString() + "handleMessage-default"
                                + msg.what);
                        break;
                }
        } catch (Exception e) {
            ErrorReporter.report(this.toString() + "Check handler" + msg.what + ","
                    + e.getMessage());
            LogUtil.e(TAG, "Check handler" + msg.what + ","
                    + e.getMessage());
        }

        // Returns true for every message; exceptions thrown while handling are logged and reported
        // instead of reaching the looper.
        return true;
    }

    /**
     * Sends the failure to resultHandler, then one broadcast carries the code and text.
     */
    private void sendFailure(int result, String info) {
        sendResult(result);
        Intent intent = RecorderMessageReceiver.newSourceIntent(recorderId, recordType);
        intent.putExtra("result", result);
        intent.putExtra("result_info", info);
        context.sendBroadcast(intent);
    }

    /**
     * Sends what 1, with arg1 the record type and arg2 the result; nothing is sent without a
     * result handler.
     */
    private void sendResult(int result) {
        if (null != resultHandler) {
            resultHandler.obtainMessage(1,
                    recordType, result).sendToTarget();
        }
    }

    /**
     * Maps native error numbers to app results and texts; getErrorInfo searches it.
     */
    private static final NativeErrorInfo[] errorTable = {
            new NativeErrorInfo(2, -8, "打开文件或连接服务器失败！"),
            new NativeErrorInfo(3, -10,
                    "推送直播数据失败！"),
            new NativeErrorInfo(4, -11,
                    "打开视频编码器失败！"),
            new NativeErrorInfo(5, -12,
                    "打开音频编码器失败！"),
            new NativeErrorInfo(6, -13,
                    "打开视频解码器失败！"),
            new NativeErrorInfo(7, -14,
                    "打开音频编码器失败！"),
            new NativeErrorInfo(8, -15,
                    "视频编码失败！"),
            new NativeErrorInfo(9, -16,
                    "音频编码失败！"),
            new NativeErrorInfo(10, -17,
                    "视频解码失败！"),
            new NativeErrorInfo(11, -18,
                    "音频编码失败！"),
            new NativeErrorInfo(14, -19, "无效参数！"),
            new NativeErrorInfo(10056, -201,
                    "ImageReader颜色格式不匹配!")};

    public static NativeErrorInfo getErrorInfo(int errorNo) {
        int errorLine = 0;
        // 取反后高16位为出错行号，低16位为错误号
        if (errorNo < -65535) {
            errorNo = -errorNo;
            errorLine = errorNo >> 16;
            errorNo &= 0x0000FFFF;
        } else {
            errorNo = 0;
        }
        for (int i = 0; i < errorTable.length; ++i) {
            if (errorTable[i].nativeErrorNo == errorNo) {
                LogUtil.e(TAG, String.format("errorLine:%d,errorNo:%d,appResult:%d", errorLine, errorTable[i].nativeErrorNo, errorTable[i].appResult));
                return errorTable[i];
            }
        }
        return new NativeErrorInfo(-errorNo, -errorNo, "", errorLine);
    }
}
