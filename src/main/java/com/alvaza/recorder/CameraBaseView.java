/*
 * Base Android view that runs a legacy android.hardware.Camera and feeds a Recorder with video
 * parameters, an on-screen overlay bitmap and microphone audio. openCamera opens the camera, then
 * configureRecorder sizes the preview, applies camera settings and pushes the cached CameraParams
 * into the recorder, and then the subclass's configureCamera runs. startRecording checks state and
 * sets the source; beginRecording starts an AudioRecordThread and posts MSG_START_RECORD, so
 * recorder.startRecord runs on recordHandler's thread. Face results go through
 * FaceDetectionForwarder, FaceHandler message 501 and FaceDetectTask to FaceRenderer.
 * OverlayUpdater reschedules itself every 100 ms, and onPauseView tears all of this down.
 */
package com.alvaza.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.recorder.api.AudioFilter;
import com.alvaza.recorder.api.AutoFocusCallback;
import com.alvaza.recorder.util.CameraUtils;
import com.alvaza.recorder.ErrorReporter;
import com.alvaza.recorder.util.FocusHelper;
import com.alvaza.internal.editor.parcel.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Implements Handler.Callback so that cameraHandler, which the Recorder receives, routes its
 * messages to handleMessage below.
 */
abstract class CameraBaseView extends FrameLayout implements Handler.Callback {

    /**
     * The only what value that handleMessage consumes. Any other value falls through to the
     * Handler's own handling.
     */
    private static final int MSG_ON_START_CAMERA = 1;

    /**
     * Either 0 or 1, chosen in the constructor. It is passed to Camera.open, Camera.getCameraInfo,
     * FaceRenderer and CameraUtils.getDisplayRotation.
     */
    protected int cameraId;
    /**
     * Null while closed, after releaseCamera, or when openCamera failed; most accessors check for
     * null before using it.
     */
    protected Camera camera;
    protected final Recorder recorder;

    /**
     * Remembered so that applyCameraParameters can set it again after the camera reopens, though
     * only when the device lists it as supported.
     */
    private String colorEffect = Camera.Parameters.EFFECT_NONE;

    protected ICameraZoomHandler zoomHandler;
    protected String outputFormat = "";
    /**
     * Fallback {width, height} used by configurePreview: 1280x720 for a texture view and 640x480
     * otherwise, set in the constructor.
     */
    private int[] previewSize = null;

    private Handler cameraHandler;
    View overlayView;

    protected OSDBuilder osdBuilder;

    /**
     * Degrees added to the camera rotation in getTotalRotation. setDisplayRotation ignores changes
     * while the recorder is running.
     */
    protected int displayRotation = 0;
    /**
     * Lazily filled by getCameraParams and set back to null by openCamera, resetCameraParams and
     * onPauseView, so the next read builds a fresh object from settings.
     */
    private CameraParams cameraParams;
    protected boolean flipPreview = true;
    /**
     * Gate for starting: beginRecording does nothing while it is false, and OverlayUpdater stops
     * rescheduling itself when it reads false.
     */
    protected boolean pendingStart = false;

    protected int rotationDegree = 90;
    private AudioRecordThread audioThread;

    private FaceDetectionForwarder faceDetectionForwarder;
    private boolean isTextureView = true;

    /**
     * Becomes true once recorder.startRecord succeeds in recordHandler and false again in
     * stopRecording.
     */
    protected boolean started;

    public CameraBaseView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        bringToFront();
        // Decides the default preview size here and how OverlayUpdater sizes the overlay: from the
        // preview for a texture view, from the view otherwise.
        isTextureView = this instanceof CameraTextureView;
        // orientationListener is assigned only here, so when this flag is off the view never
        // tracks device orientation.
        if (RecorderManager.getInstance().enableOrientationListener) {
            orientationListener = new OrientationListener(context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL);
        }
        autoFocusEnabled = RecorderManager.getInstance().getSettings().isEnableAutoFocus();
        autoFocusRecording = RecorderManager.getInstance().getSettings().isEnableAutoFocusRecording();
        // The shake detector is wired up in onWindowVisibilityChanged only when at least one of
        // the two autofocus options is on.
        listenShake = autoFocusEnabled || autoFocusRecording;
        recordingStarted = false;
        faceHandler = new FaceHandler();

        if (isTextureView) {
            previewSize = new int[]{1280, 720};
        } else {
            previewSize = new int[]{640, 480};
        }
        // Handler(Callback) binds to the Looper of the thread running the constructor.
        cameraHandler = new Handler(this);

        recorder = new Recorder(context, 0, cameraHandler);
        faceDetectionForwarder = new FaceDetectionForwarder(faceHandler);
        // Example: on a device with two cameras and front enabled in settings, id 1 is used; with
        // a single camera, id 0 is used whatever the setting.
        if (getCameraCount() > 1) {
            if (RecorderManager.getInstance().getSettings().isEnableFront()) {
                cameraId = 1;
            } else {
                cameraId = 0;
            }
        } else {
            cameraId = 0;
        }
    }

    protected abstract RecorderManager.FilterConfig getFilterConfig();

    protected abstract void onCameraOpened();

    protected abstract void onStartPreview();

    private boolean listenShake = false;
    private boolean autoFocusEnabled = false;
    private boolean autoFocusRecording = false;
    /**
     * True when osdBuilder came from getOSDBuilder and so is cleaned up by hideOverlay. False when
     * the default builder from RecorderManager is in use.
     */
    private boolean primaryOsd = true;            //是否使用主OSD

    protected FaceHandler faceHandler = null;
    protected Bitmap faceBitmap = null;
    private FaceDetectTask faceDetectTask;

    /**
     * Handler bound to the constructing thread's Looper. It receives face arrays from
     * FaceDetectionForwarder as message 501 and hands them to FaceDetectTask.
     */
    class FaceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 501:
                    Camera.Face[] faces = (Camera.Face[]) msg.obj;
                    // faceDetectTask is null until startFaceDetection succeeds and again after
                    // onPauseView, so face results arriving then are dropped.
                    if (null != faceDetectTask) {
                        faceDetectTask.setFaces(faces);
                        // Removing before posting coalesces bursts: if several results arrive
                        // before the task runs, setFaces has already overwritten the array, so one
                        // run draws only the newest faces.
                        removeCallbacks(faceDetectTask);
                        post(faceDetectTask);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    public void clearFaces() {
        FaceRenderer.clearFacesTask();
    }

    /**
     * Holds the latest face array. On run it stores FaceRenderer's drawing in the outer faceBitmap
     * field.
     */
    private class FaceDetectTask implements Runnable {

        Camera.Face[] faces;

        public FaceDetectTask() {

        }

        public void setFaces(Camera.Face[] faces) {
            this.faces = faces;
        }

        @Override
        public void run() {
            faceBitmap = FaceRenderer.drawFaces(faces);
        }
    }

    public void setZoomHandler(ICameraZoomHandler handler) {
        zoomHandler = handler;
    }

    /**
     * True while the recorder is running. A null recorder counts as not recording.
     */
    public boolean isRecording() {
        if (null == recorder) {
            return false;
        }
        return recorder.isRunning();
    }

    /**
     * An existing audio thread decides the answer through its running flag. Only when there is
     * none does the recorder's transmitting flag count.
     */
    public boolean isRecordActive() {
        if (null != audioThread) {
            return audioThread.isRunning();
        }

        if (null == recorder) {
            return false;
        }
        return recorder.isTransmitting();
    }

    public boolean isPaused() {
        if (null == recorder) {
            return false;
        }
        return recorder.isPaused();
    }

    protected abstract void setVideoStabilization(boolean stabilized);

    /**
     * Creates the params from settings on first use and returns the same instance until the field
     * is cleared.
     */
    protected CameraParams getCameraParams() {
        if (null == cameraParams) {
            cameraParams = RecorderManager.getInstance().getSettings().newCameraParams();
        }
        return cameraParams;
    }

    void resetCameraParams() {
        this.cameraParams = null;
    }

    /**
     * Reports one camera when CoreUtils.hasFroyo is false, so the constructor then always picks id
     * 0.
     */
    @TargetApi(9)
    public int getCameraCount() {
        if (CoreUtils.hasFroyo()) {
            return Camera.getNumberOfCameras();
        } else {
            return 1;
        }
    }

    /**
     * Order matters: cached params are dropped, then the camera is opened, configureRecorder
     * (which reads the camera's parameters) runs, then the subclass hook runs, then zoom is set
     * up. Any exception leaves camera null and is reported with code -2.
     */
    protected void openCamera() {
        try {
            cameraParams = null;
            if (CoreUtils.hasFroyo()) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
            configureRecorder();
            configureCamera();
            if (null != zoomHandler) {
                zoomHandler.setMainCamera(camera);
                zoomHandler.initializeZoom();
            }
        } catch (Exception ex) {
            camera = null;
            RecorderManager.getInstance().notifyError(getContext(), 0, new RecorderStateException(-2, ex.getMessage()));
        }
    }

    protected abstract void onPreviewReady();

    protected abstract void configureCamera() throws IOException;

    /**
     * configurePreview must run first because it writes the chosen preview size and facing into
     * the cached params that are copied below.
     */
    protected void configureRecorder() {
        configurePreview();

        applyCameraParameters();
        // getCameraParams returns the cached instance, so temp and cameraParams are one object.
        // The copies keep the size, facing and format, while fps is capped at 30: 60 becomes 30
        // and 25 stays 25.
        CameraParams temp = getCameraParams();

        cameraParams = getCameraParams();
        cameraParams.setPreviewSize(temp.getWidth(), temp.getHeight());
        cameraParams.setFacingFront(temp.isFacingFront());
        cameraParams.setFps(Math.min(30, cameraParams.getFps()));
        cameraParams.setFormat(temp.getFormat(), cameraParams.getFormatOption());

        recorder.setVideoParams(cameraParams);
        recorder.setHardwareEncode(RecorderManager.getInstance().getSettings().isEnableHW());
        recorder.setAudioParams(RecorderManager.getInstance().getSettings().getAudioConfig());
        // The rotation handed to the encoder is display rotation plus camera rotation, modulo 360.
        recorder.setRotation(getTotalRotation());
    }

    /**
     * 设置预览参数，优化预览窗口宽度与视频分辨率一致
     */
    protected void configurePreview() {
        // c is the cached params object, so the size it requests is the one from settings; dw and
        // dh are the view-type fallback.
        final CameraParams c = getCameraParams();
        int dw = previewSize[0];
        int dh = previewSize[1];
        try {
            Camera.Parameters args = camera.getParameters();
            args.setRecordingHint(RecorderManager.getInstance().getSettings().isEnableRecordingHint());
            List<Camera.Size> sizes = null;
            // In low-preview or fast-preview mode, chooseSize gives 640x360 or 640x480 regardless
            // of the configured resolution.
            if (RecorderManager.getInstance().getSettings().isEnableLowPreview() || RecorderManager.getInstance().isFastPreview()) {
                Camera.Size size = chooseSize(camera, args.getSupportedPreviewSizes());
                if (null != size) {
                    args.setPreviewSize(size.width, size.height);
                    cameraParams.setPreviewSize(size.width, size.height);
                } else {
                    args.setPreviewSize(dw, dh);
                    cameraParams.setPreviewSize(dw, dh);
                }
            } else {
                // Otherwise the configured size is checked with CameraUtils.selectPreviewSize
                // against the supported list. Its width and height afterwards are what is applied
                // to both the camera and the params.
                Camera.Size size = camera.new Size(c.getWidth(), c.getHeight());
                CameraUtils.selectPreviewSize(size, args.getSupportedPreviewSizes());
                cameraParams.setPreviewSize(size.width, size.height);
                args.setPreviewSize(cameraParams.getWidth(), cameraParams.getHeight());
            }
            camera.setParameters(args);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(toString() + "preparePreview-Exception" + e.getMessage() + "..");
            LogUtil.e("CameraCoderBaseView", "preparePreview->" + e.getMessage() + "..");
            Camera.Size size = camera.new Size(dw, dh);
            Camera.Parameters args = camera.getParameters();
            args.setRecordingHint(RecorderManager.getInstance().getSettings().isEnableRecordingHint());
            List<Camera.Size> sizes = null;
            if (RecorderManager.getInstance().getSettings().isEnableLowPreview() || RecorderManager.getInstance().isFastPreview()) {
                Camera.Size size1 = chooseSize(camera, args.getSupportedPreviewSizes());
                if (null != size1) {
                    args.setPreviewSize(size1.width, size1.height);
                    cameraParams.setPreviewSize(size1.width, size1.height);
                } else {
                    CameraUtils.selectPreviewSize(size, args.getSupportedPreviewSizes());
                    args.setPreviewSize(size.width, size.height);
                    cameraParams.setPreviewSize(size.width, size.height);
                }
            } else {
                CameraUtils.selectPreviewSize(size, args.getSupportedPreviewSizes());
                args.setPreviewSize(size.width, size.height);
                cameraParams.setPreviewSize(size.width, size.height);
            }
            camera.setParameters(args);
        }
        // Front facing is read from CameraInfo for the current cameraId. Without hasFroyo it is
        // taken as back facing.
        if (CoreUtils.hasFroyo()) {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, ci);
            cameraParams.setFacingFront(ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            cameraParams.setFacingFront(false);
        }
        // The subclass hook receives the beautify setting as its argument.
        setVideoStabilization(RecorderManager.getInstance().getSettings().isEnableBeautify());
        RecorderManager.getInstance().resetPreview();
    }

    protected Runnable previewResetRunnable = new Runnable() {
        @Override
        public void run() {
            RecorderManager.getInstance().resetPreview();
        }
    };

    /**
     * Always returns a new Size that starts at 640x480. If 640x360 is in the list, only the height
     * changes: a list holding 1280x720 and 640x360 yields 640x360, and a list without it yields
     * 640x480 even if that size is not listed.
     */
    static Camera.Size chooseSize(Camera camera, List<Camera.Size> sizes) {
        int len = sizes.size();
        Camera.Size out = camera.new Size(640, 480);
        for (int i = 0; i < len; i++) {
            Camera.Size s = sizes.get(i);
            if (s.width == 640 && s.height == 360) {
                out.height = s.height;
                break;
            }
        }
        return out;
    }

    protected abstract void onFrameComplete();

    /**
     * Calls startFaceDetection when run; releaseCamera removes it from faceHandler so a queued
     * start cannot touch a released camera.
     */
    Runnable faceDetectRunnable = new Runnable() {
        @Override
        public void run() {
            startFaceDetection();
        }
    };

    protected boolean faceDetectionActive = false;

    /**
     * Width and height are swapped when the camera rotation is 90 or 270. For example, a 1280x720
     * preview at rotation 90 reaches FaceRenderer as 720 wide and 1280 high.
     */
    public void updateFaceRenderer() {
        CameraParams cam = getCameraParams();
        if (getCameraRotation() % 180 != 0) {
            FaceRenderer.start(getContext(), cameraId, getTotalRotation(), cam.getHeight(), cam.getWidth());
        } else {
            FaceRenderer.start(getContext(), cameraId, getTotalRotation(), cam.getWidth(), cam.getHeight());
        }
    }

    /**
     * 启动人脸检测
     */
    public boolean startFaceDetection() {
        // The renderer geometry is refreshed on every call, even while detection already runs.
        // Only the first successful start registers the listener and creates a new FaceDetectTask,
        // which lets FaceHandler forward results. Any failure clears both flags, so the method
        // returns false; with no camera it returns the current active flag.
        try {
            if (null != camera) {
                updateFaceRenderer();
                if (!faceDetecting) {
                    try {
                        camera.setFaceDetectionListener(faceDetectionForwarder);
                        camera.startFaceDetection();
                        faceDetecting = true;
                        faceDetectionActive = true;
                        faceDetectTask = new FaceDetectTask();
                    } catch (Exception e) {
                        e.printStackTrace();
                        faceDetecting = false;
                        faceDetectionActive = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            faceDetecting = false;
            faceDetectionActive = false;
        }
        return faceDetectionActive;
    }

    /**
     * Guards against a second camera.startFaceDetection. stopFaceDetection and releaseCamera clear
     * it, and faceDetectionActive is left as it was.
     */
    private boolean faceDetecting = false;

    /**
     * 停止人脸检测
     */
    protected boolean stopFaceDetection() {
        // camera.stopFaceDetection runs only when both flags are set. faceDetecting is cleared,
        // onFrameComplete is called and drawn faces are removed in every case, and the result is
        // always true.
        if (null != camera) {
            if (faceDetecting) {
                if (faceDetectionActive) {
                    try {
                        camera.stopFaceDetection();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    camera.setFaceDetectionListener(null);
                }
            }
        }
        faceDetecting = false;
        onFrameComplete();
        clearFaces();
        return true;
    }

    /**
     * Pauses the stream: -1 means no recorder, -2 not running, -3 already paused; otherwise the
     * value returned by recorder.pauseStream.
     */
    public int getStatus() {
        if (null == recorder) {
            return -1;
        }
        if (!recorder.isRunning()) {
            return -2;
        }
        if (recorder.isPaused()) {
            return -3;
        }
        return recorder.pauseStream();
    }

    /**
     * Resumes the stream: -1 means no recorder, -2 not running, -3 not paused; otherwise the value
     * returned by recorder.resumeStream.
     */
    public int getAudioStatus() {
        if (null == recorder) {
            return -1;
        }
        if (!recorder.isRunning()) {
            return -2;
        }
        if (!recorder.isPaused()) {
            return -3;
        }
        return recorder.resumeStream();
    }

    protected boolean ready;
    /**
     * Set by startRecording and cleared once recordHandler has started the recorder. onResume uses
     * it to retry a start that did not reach the recorder yet.
     */
    private boolean recordingStarted = false;

    /**
     * A pending start is retried, and a failure here is only printed. The overlay is rebuilt in
     * every case.
     */
    public void onResume() {
        if (recordingStarted) {
            try {
                beginRecording();
            } catch (RecorderStateException e) {
                e.printStackTrace();
            }
        }
        showOverlay();
    }

    /**
     * Does nothing unless pendingStart. With an audio config and no thread yet, the audio thread
     * starts before the start message is posted. If it fails, a stop is requested, the thread is
     * dropped, transmitting is cleared and error -3 is thrown. Removing earlier messages keeps at
     * most one start queued.
     */
    private void beginRecording() throws RecorderStateException {
        if (pendingStart) {
            if (null != recorder) {
                recorder.setPendingStop(false);
                recorder.setTransmitting(true);
            }
            if (null != RecorderManager.getInstance().getSettings().getAudioConfig() && audioThread == null) {
                try {
                    if (null != recorder) {
                        recorder.setTransmitting(true);
                    }
                    audioThread = new AudioRecordThread();
                    audioThread.configure(RecorderManager.getInstance().getSettings().getAudioConfig());
                    audioThread.startRecording();
                    recordHandler.removeMessages(MSG_START_RECORD);
                    recordHandler.obtainMessage(MSG_START_RECORD).sendToTarget();
                } catch (Exception e) {
                    recorder.requestStop(true);
                    audioThread = null;
                    if (null != recorder) {
                        recorder.setTransmitting(false);
                    }
                    throw new RecorderStateException(-3, "Audio recorder start failed!！", e);
                }
            } else {
                recordHandler.removeMessages(MSG_START_RECORD);
                recordHandler.obtainMessage(MSG_START_RECORD).sendToTarget();
            }
        }
    }

    protected abstract boolean isRecordingAllowed();

    protected abstract boolean isPreviewReady();

    /**
     * what values for recordHandler: 100 starts the recorder and 101 tears down after an audio
     * read failure.
     */
    private final int MSG_START_RECORD = 100;
    private final int MSG_AUDIO_FAILED = 101;

    /**
     * Created on the constructing thread's Looper. AudioRecordThread posts failures here, so
     * recorder calls run on that thread and not on the audio thread.
     */
    private Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_RECORD:
                    try {
                        recorder.startRecord();
                        // Clearing recordingStarted stops onResume from starting again. On failure
                        // the flag stays set and the error goes to RecorderManager.
                        recordingStarted = false;
                        started = true;
                    } catch (RecorderStateException e) {
                        e.printStackTrace();
                        Log.e("CameraCoderBaseView", "startRecord", e);
                        RecorderManager.getInstance().notifyError(e);
                    }
                    break;
                case MSG_AUDIO_FAILED:
                    // Posted by run only after it has cleared its running flag, so the blocking
                    // audioThread.stopRecording below returns once the read loop exits.
                    recorder.setPendingStop(true);
                    recorder.setTransmitting(false);
                    recorder.requestStop(true);
                    if (null != audioThread) {
                        audioThread.stopRecording();
                    }
                    audioThread = null;
                    RecorderManager.getInstance().notifyError(new RecorderStateException(-3, "Audio recorder start failed!"));
                    break;
            }
        }
    };

    /**
     * Returns whether the current camera faces front. applyCameraParameters uses this to try spot
     * metering only on that camera.
     */
    public boolean isPreviewSupported() {
        cameraParams = getCameraParams();
        return cameraParams.isFacingFront();
    }

    /**
     * releaseCamera calls stopPreview only when this is true, then resets it.
     */
    protected boolean previewStarted = false;

    /**
     * Ignored while the recorder runs, so the rotation given to the encoder at start stays fixed.
     * The OSD builder is told only about an actual change.
     */
    public void setDisplayRotation(int displayRotation) {
        if (!recorder.isRunning()) {
            if (this.displayRotation != displayRotation) {
                this.displayRotation = displayRotation;
                if (null != osdBuilder) {
                    osdBuilder.onRotationChanged(this.displayRotation, overlayView);
                }
            }
        }
    }

    /**
     * True for a total rotation of 90 or 270, when width and height trade places.
     */
    public boolean isRotated90() {
        return getTotalRotation() % 180 != 0;
    }

    /**
     * Example: display 270 plus camera 180 gives 450, and 450 % 360 is 90.
     */
    public int getTotalRotation() {
        return (displayRotation + getCameraRotation()) % 360;
    }

    /**
     * The audio thread is stopped first, which blocks until its loop ends. The pending-stop flag
     * is set even when the recorder is idle; the method then returns false without touching the
     * camera.
     */
    public boolean stopRecording() {
        if (null != audioThread) {
            audioThread.stopRecording();
            audioThread = null;
        }
        recorder.setPendingStop(true);
        if (!recorder.isRunning()) {
            return false;
        }
        if (null != camera) {
            camera.addCallbackBuffer(null);
        }
        started = false;
        return recorder.requestStop(true);
    }

    /**
     * Returns false only when setZoomState throws. Without a zoom handler it returns true.
     */
    protected boolean resetZoom() {
        try {
            if (null != zoomHandler) {
                zoomHandler.setZoomState(0);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Pending face starts are cancelled and detection is stopped while the camera is still valid.
     * Preview callbacks are removed before stopPreview and release. A second call finds camera
     * null and only clears faceDetecting.
     */
    public void releaseCamera() {
        if (null != faceHandler) {
            faceHandler.removeCallbacks(faceDetectRunnable);
        }
        if (camera != null) {
            stopFaceDetection();
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            if (previewStarted) {
                camera.stopPreview();
                previewStarted = false;
            }
            camera.release();
            camera = null;
        }
        faceDetecting = false;
    }

    /**
     * Returns 0 when no camera is open; it shares this fallback with the two methods below.
     */
    int getMinExposureCompensation() {
        if (null != camera) {
            Camera.Parameters mParameters = camera.getParameters();
            if (null != mParameters) {
                return mParameters.getMinExposureCompensation();
            }
        }
        return 0;
    }

    /**
     * The current compensation index from the camera's parameters, or 0 with no open camera.
     */
    int getExposureCompensation2() {
        if (null != camera) {
            Camera.Parameters mParameters = camera.getParameters();
            if (null != mParameters) {
                return mParameters.getExposureCompensation();
            }
        }
        return 0;
    }

    /**
     * The value is stored in settings so applyCameraParameters() reapplies it after the camera
     * reopens. Returns false when no camera is open.
     */
    boolean setExposureCompensation(int exposureCompensation) {
        // CameraUtils.setExposure applies the value to the open camera at once, in addition to
        // storing it.
        if (null != camera) {
            RecorderManager.getInstance().getSettings().setExposureCompensation(exposureCompensation);
            CameraUtils.setExposure(camera, exposureCompensation);
            return true;
        }
        return false;
    }

    int getMaxExposureCompensation() {
        if (null != camera) {
            Camera.Parameters mParameters = camera.getParameters();
            if (null != mParameters) {
                return mParameters.getMaxExposureCompensation();
            }
        }
        return 0;
    }

    @SuppressLint("NewApi")
    protected boolean applyCameraParameters() {
        // Rebuilds the full parameter set from remembered state: focus, white balance, metering,
        // zoom, color effect, torch and stabilization. The exposure setting is applied after
        // setParameters through CameraUtils. Any exception is reported and gives false, and
        // setParameters is skipped if the failure comes before it.
        if (null == camera) {
            LogUtil.i("CameraCoderBaseView", "The Camera is closed the time!");
            return false;
        }
        try {
            Camera.Parameters args = camera.getParameters();
            args.set("max-num-detected-faces-hw", 2);
            CameraUtils.setPreviewFps(args, 30000);
            args.setRecordingHint(RecorderManager.getInstance().getSettings().isEnableRecordingHint());
            List<String> focusModes = args.getSupportedFocusModes();
            // Autofocus is preferred over continuous video focus. With neither supported, the
            // device's current focus mode stays.
            if (CameraUtils.contains(Camera.Parameters.FOCUS_MODE_AUTO, focusModes)) {
                args.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (CameraUtils.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, focusModes)) {
                args.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            args.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            if (isPreviewSupported()) {
                String expoValue = args.get("auto-exposure-values");
                // The vendor key is set only if the device's list of auto-exposure values mentions
                // spot-metering.
                if (expoValue != null && expoValue.indexOf("spot-metering") >= 0) {
                    args.set("auto-exposure", "spot-metering");
                }
            }
            if (args.isZoomSupported()) {
                if (null != zoomHandler) {
                    args.setZoom(zoomHandler.getZoomValue());
                }
            }
            List<String> colorEffects = args.getSupportedColorEffects();
            if (CameraUtils.contains(colorEffect, colorEffects)) {
                args.setColorEffect(colorEffect);
            }

            // The torch is applied only where the device lists torch mode; otherwise the flash
            // mode is left untouched.
            if (CameraUtils.contains(Camera.Parameters.FLASH_MODE_TORCH, args.getSupportedFlashModes())) {
                args.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            }
            args.set("max-num-detected-faces-hw", 2);

            if (RecorderManager.getInstance().getSettings().isToggleVideoStabilization()) {
                if (args.isVideoStabilizationSupported()) {
                    args.setVideoStabilization(true);
                }
            }
            camera.setParameters(args);

            CameraUtils.setExposure(camera, RecorderManager.getInstance().getSettings().getExposureCompensation());
            return true;
        } catch (Exception ex) {
            ErrorReporter.report("setCameraParameters->" + ex.getMessage() + "..");
            return false;
        }
    }

    /**
     * The flag is stored before the camera check, so applyCameraParameters uses it after the next
     * open even if the camera is closed now. The result is true in every case.
     */
    public boolean setTorch(boolean on) {
        this.torchOn = on;
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                if (CameraUtils.contains(Camera.Parameters.FLASH_MODE_TORCH, parameters.getSupportedFlashModes())) {
                    parameters.setFlashMode(this.torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                }
            } catch (Exception e) {
                LogUtil.e("CameraCoderBaseView", "setFlashMode->" + e.getMessage() + "..");
                e.printStackTrace();
            }
        }
        return true;
    }

    private boolean torchOn;

    public boolean isTorchOn() {
        return torchOn;
    }

    public abstract List<String> getColorEffectOptions();

    /**
     * An unsupported effect is still remembered, and the camera's parameters are written back
     * unchanged.
     */
    public void setColorEffect(String effect) {
        this.colorEffect = effect;
        if (null != camera) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                List<String> colorEffects = parameters.getSupportedColorEffects();
                if (CameraUtils.contains(colorEffect, colorEffects)) {
                    LogUtil.i("CameraCoderBaseView", "setColorEffect:" + colorEffect);
                    parameters.setColorEffect(colorEffect);
                }
                camera.setParameters(parameters);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
    }

    /**
     * Posted to the view's queue, so the center comes from the view size at the time the runnable
     * runs, and no callback is given.
     */
    public void focusAtCenter() {
        post(new Runnable() {
            @Override
            public void run() {
                focusInternal(true, getWidth() / 2, getHeight() / 2, null);
            }
        });
    }

    /**
     * Points outside the view snap to its center: in a 1080x1920 view, (-5, 300) becomes (540,
     * 960). The edges themselves count as inside.
     */
    public void focusAt(int x, int y, AutoFocusCallback callback) {
        if (0 > x || x > getWidth() || 0 > y || y > getHeight()) {
            x = getWidth() / 2;
            y = getHeight() / 2;
        }
        final int focusX = x;
        final int focusY = y;

        post(new Runnable() {
            @Override
            public void run() {
                focusInternal(false, focusX, focusY, callback);
            }
        });
    }

    /**
     * Front cameras are skipped entirely. A center request in FOCUS_MODE_AUTO uses plain
     * camera.autoFocus and returns early. Every other case goes to FocusHelper.focus with the
     * touch point, the view size and the preview size, and then clears captureParams.capturing.
     */
    private void focusInternal(boolean center, final float x, final float y, final AutoFocusCallback callback) {
        if (null != camera) {
            if (!cameraParams.isFacingFront()) {
                if (center && camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (null != callback) {
                                callback.onAutoFocus(success);
                            }
                        }
                    });
                    return;
                }
                int w = getCameraParams().getWidth();
                int h = getCameraParams().getHeight();
                FocusHelper.focus(camera, x, y, getWidth(), getHeight(), w, h, callback);
            }
            captureParams.capturing = false;
        }
    }

    protected abstract void restartPreview();

    private boolean audioMuted = false;

    /**
     * Keeps the flag read by isAudioMuted and pushes it to the recorder; setMuteFlag below only
     * pushes.
     */
    public void setAudioMuted(boolean enabled) {
        audioMuted = enabled;
        recorder.setAudioMute(enabled);
    }

    public void setMuteFlag(boolean b) {
        recorder.setAudioMute(b);
    }

    protected boolean isAudioMuted() {
        return audioMuted;
    }

    protected abstract void onStartRecording();

    public void startRecording(int streamType, String format, String outputPath, double duration) throws RecorderStateException {
        recorder.setRecordType(streamType);
        if (recorder.isTransmitting()) {
            throw new RecorderStateException(-4, "录制准备中..");
        }
        if (recorder.isRunning()) {
            throw new RecorderStateException(-4, "录制进行中..");
        }
        if (streamType == 1 && (TextUtils.isEmpty(format) || !format.startsWith("rtmp"))) {
            throw new RecorderStateException(-9, "直播地址无效!");
        }

        if (!started) {
            if (!isRecordingAllowed()) {
                started = false;
            }
        }

        if (streamType == 1 && CoreUtils.checkNetworkInfo(getContext()) == 0) {
            throw new RecorderStateException(-6, "无网络连接!");
        }

        recorder.setSource(format, outputPath, duration);
        recorder.setRotation(getTotalRotation());

        recordingStarted = true;
        if (pendingStart) {
            onStartRecording();
            beginRecording();
        }
    }

    protected abstract void onPauseCapture();

    /**
     * Teardown runs in this order: audio thread (blocking), recorder destroy, subclass hook,
     * pending face task, child views, cached params, overlay, shake detector, and the orientation
     * listener. The listener is disabled and dropped, and since only the constructor creates it,
     * this instance tracks orientation no more after a pause.
     */
    public void onPauseView() {
        if (null != audioThread) {
            audioThread.stopRecording();
            audioThread = null;
        }
        if (null != recorder) {
            recorder.destroy();
        }
        onPauseCapture();
        if (null != faceDetectTask && null != faceHandler) {
            faceHandler.removeCallbacks(faceDetectTask);
            faceDetectTask = null;
        }

        removeAllViews();
        cameraParams = null;
        hideOverlay();
        ShakeDetector.getInstance(getContext()).release();
        if (null != orientationListener) {
            orientationListener.disable();
            orientationListener = null;
        }
        LogUtil.i("onPause", toString());
    }

    private boolean overlayVisible = false;

    /**
     * Stores the flag and attaches or detaches the overlay at once.
     */
    public void setOverlayVisible(boolean visible) {
        overlayVisible = visible;
        if (overlayVisible) {
            showOverlay();
        } else {
            hideOverlay();
        }
    }

    /**
     * Any existing overlay is detached first so two never stack. The context-specific builder wins
     * over the default, and primaryOsd records which one is in use. A new OverlayUpdater is
     * created and handed to the builder for scheduling.
     */
    void showOverlay() {
        hideOverlay();

        osdBuilder = RecorderManager.getInstance().getOSDBuilder(getContext());
        if (null != osdBuilder) {
            primaryOsd = true;
        } else {
            primaryOsd = false;
            osdBuilder = RecorderManager.getInstance().getDefaultOSDBuilder();
        }

        if (null != osdBuilder) {
            osdBuilder.setOrientationFlag(isTextureView);
            overlayView = osdBuilder.attach(this, isRotated90(), displayRotation);
            overlayUpdater = new OverlayUpdater();
            osdBuilder.setUpdateTask(overlayUpdater);
        }
    }

    /**
     * Only a primary builder is cleaned up and dropped; the default builder and its view stay
     * referenced. The recorder's overlay is cleared with a null bitmap and -1 bounds.
     */
    void hideOverlay() {
        if (osdBuilder != null) {
            osdBuilder.detach(overlayView, this, overlayUpdater);
            if (primaryOsd) {
                overlayView = null;
                osdBuilder.cleanUp();
                osdBuilder = null;
            }
        }
        primaryOsd = true;
        if (null != recorder) {
            recorder.updateOSD(null, -1, -1, -1, -1);
        }
    }

    /**
     * Re-lays out the overlay for the current rotation and refreshes the updater's cached sizes.
     */
    public void updateOverlay() {
        if (null != osdBuilder) {
            osdBuilder.updateLayout(overlayView, isRotated90());
        }
        if (null != overlayUpdater) {
            overlayUpdater.refreshParams();
        }
    }

    public void onOrientationChange() {
        if (null != osdBuilder) {
            osdBuilder.onOriChange(overlayView);
        }
    }

    /**
     * Runnable form of updateOverlay followed by updateFaceRenderer, for posting to a queue.
     */
    protected Runnable overlayRunnable = new Runnable() {
        public void run() {
            updateOverlay();
            updateFaceRenderer();
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for other what values lets the Handler's own handleMessage process them.
        // An audio thread left over while the recorder is idle is stopped.
        switch (msg.what) {
            case MSG_ON_START_CAMERA:
                if (!recorder.isRunning()) {
                    if (null != audioThread) {
                        audioThread.stopRecording();
                        audioThread = null;
                    }
                }
                return true;
            default:
                return false;
        }
    }

    int rotationOffset = 0;

    /**
     * Self-rescheduling task: each run refreshes the overlay and, while the recorder runs
     * unpaused, renders a bitmap and sends it with its bounds to the recorder. It stops when
     * osdBuilder or the outer cameraParams is null, or when pendingStart is false.
     */
    private class OverlayUpdater implements Runnable {

        private int overlayWidth = 0;
        private int overlayHeight = 0;
        /**
         * Filled from CameraParams.getFormat and passed unchanged to osdBuilder.render.
         */
        private int sensorRotation = 1;
        /**
         * Filled from CameraParams.getFormatOption and passed unchanged to osdBuilder.render.
         */
        private int frameRotation = 1;
        private CameraParams cameraParams;
        private Rect bounds = new Rect();

        public OverlayUpdater() {
            refreshParams();
        }

        private boolean rotated = true;

        /**
         * For a texture view the size comes from the preview and is swapped when not rotated: a
         * 1280x720 preview gives 1280x720 when rotated and 720x1280 otherwise. A surface view uses
         * the view's size in both branches.
         */
        public void refreshParams() {
            cameraParams = getCameraParams();
            rotated = isRotated90();

            sensorRotation = cameraParams.getFormat();
            frameRotation = cameraParams.getFormatOption();
            if (isTextureView) {
                if (rotated) {
                    overlayWidth = cameraParams.getWidth();
                    overlayHeight = cameraParams.getHeight();
                } else {
                    overlayWidth = cameraParams.getHeight();
                    overlayHeight = cameraParams.getWidth();
                }
            } else {
                if (rotated) {
                    overlayWidth = getWidth();
                    overlayHeight = getHeight();
                } else {
                    overlayWidth = getWidth();
                    overlayHeight = getHeight();
                }
            }
        }

        private int[] pixelBuffer = new int[2];
        private RectF overlayRect = new RectF();

        @Override
        public void run() {
            // The recorder's monitor is held while its state is read and the bitmap is pushed, so
            // these steps happen as one unit for any other code locking the recorder.
            if (null == osdBuilder || null == CameraBaseView.this.cameraParams) {
                return;
            }
            synchronized (recorder) {
                if (!pendingStart) {
                    return;
                }
                osdBuilder.refresh(overlayView);
                if (recorder.isRunning() && !recorder.isPaused()) {
                    refreshParams();
                    bounds.set(0, 0, overlayWidth, overlayHeight);
                    Bitmap update = osdBuilder.render(overlayView, overlayWidth, overlayHeight,
                            cameraParams.getWidth(), cameraParams.getHeight(), rotated, sensorRotation, frameRotation, overlayRect);
                    if (null != update) {
                        recorder.updateOSD(update, overlayRect.left, overlayRect.top, overlayRect.right, overlayRect.bottom);
                    }
                }
                // Rescheduled even when not rendering, so overlay output resumes as soon as
                // recording runs again.
                osdBuilder.postDelayed(overlayView, this, 100L);
            }

        }
    }

    private OverlayUpdater overlayUpdater;

    /**
     * Rotation from CameraUtils for the current cameraId; getTotalRotation adds displayRotation to
     * it.
     */
    public int getCameraRotation() {
        return CameraUtils.getDisplayRotation(getContext(), cameraId);
    }

    // Still picture capture

    protected CaptureParams captureParams = new CaptureParams();

    /**
     * Settings for still capture. Only locked is read and written under the object's monitor; the
     * other fields are plain.
     */
    protected static class CaptureParams {

        public int width = 0;
        public int height = 0;
        public int quality = 80;
        public int rotation = 0;
        public boolean capturing;
        public boolean mirror = false;
        public String outputPath;

        private boolean locked = false;

        public void setLocked(boolean locked) {
            synchronized (this) {
                this.locked = locked;
            }
        }

        public boolean isLocked() {
            synchronized (this) {
                return locked;
            }
        }

        /**
         * Set through setScreenshotRequested and read through isScreenshotRequested.
         */
        public boolean screenshotRequested;
    }

    /**
     * Reads the path while holding the view's monitor.
     */
    public String getOutputPath() {
        synchronized (this) {
            return captureParams.outputPath;
        }
    }

    /**
     * A null or empty path is replaced by a temporary name that Utils builds from "shot" and
     * "jpg".
     */
    public void setOutputPath(String path) {
        if (TextUtils.isEmpty(path)) {
            captureParams.outputPath = Utils.getTempFileNameForSdcard("shot", "jpg");
        } else {
            captureParams.outputPath = path;
        }
    }

    public void setCaptureParams(int width, int height, int quality, boolean mirror) {
        // Takes displayRotation as it is now; later rotation changes do not update it.
        captureParams.rotation = displayRotation;
        captureParams.width = width;
        captureParams.height = height;
        captureParams.quality = quality;
        captureParams.mirror = mirror;
    }

    public boolean isCapturing() {
        return captureParams.capturing;
    }

    /**
     * Writes the capturing flag, not CaptureParams.locked; isCaptureReady reads locked instead.
     */
    public void setLocked(boolean locked) {
        captureParams.capturing = locked;
    }

    /**
     * The screenshot-request flag that RecorderManager.screenshot sets.
     */
    public boolean isScreenshotRequested() {
        return captureParams.screenshotRequested;
    }

    public void setScreenshotRequested(boolean requested) {
        this.captureParams.screenshotRequested = requested;
    }

    /**
     * One instance per recording start. It reads mono PCM on its own thread, discards the first
     * reads, then forwards samples to recorder.audioEncodeAndTransmit.
     */
    protected class AudioRecordThread extends Thread {

        private AudioRecord audioRecord = null;
        /**
         * Loop condition for run. stopRecording, a failed read and an exception set it to false.
         */
        private Boolean running = false;
        private int bufferSize = 0;
        /**
         * Set by run after the loop ends, under the audioRecord monitor. stopRecording waits on it
         * before releasing the AudioRecord.
         */
        private boolean loopDone = false;

        private final String threadName = "AudioRecordThread";

        private void setRunning(Boolean running) {
            synchronized (this.running) {
                this.running = running;
            }
        }

        private boolean isRunning() {
            synchronized (running) {
                return running;
            }
        }

        /**
         * Replaced by configure. run uses it for the start offset and the fast-read check.
         */
        private int sampleRate = 44100;

        /**
         * Uses 16-bit PCM unless the config reports 8 channels, in which case 8-bit; input is
         * always mono from the camcorder source. The buffer is the minimum size reported by
         * AudioRecord.
         */
        public void configure(com.alvaza.internal.editor.modal.AudioConfig2 config2) {
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            if (config2.getNumChannels() == 8) {
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            }
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            bufferSize = AudioRecord.getMinBufferSize(config2.getInSamplerate(), channelConfig, audioFormat);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, config2.getInSamplerate(),
                    channelConfig, audioFormat, bufferSize);
            sampleRate = config2.getInSamplerate();
        }

        long startTime = 0;

        /**
         * A failure in audioRecord.startRecording is only printed and the thread still starts;
         * failed reads are then handled inside run.
         */
        public void startRecording() {
            try {
                audioRecord.startRecording();
                startTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setRunning(true);
            start();
        }

        /**
         * Stop handshake: clear the running flag, then block on the audioRecord monitor until
         * run() calls notifyAll after leaving its loop. Only after that are stop() and release()
         * called, so the AudioRecord is never released while a read is in progress. When run()
         * has already left its loop, no wait happens.
         */
        public void stopRecording() {
            if (isRunning()) {
                setRunning(false);
            }
            if (audioRecord != null) {
                // wait until run() has left its read loop
                synchronized (audioRecord) {
                    try {
                        while (!loopDone) {
                            audioRecord.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            recorder.setPreviewEnabled(false);
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }

        long frameCount = 0;
        long sampleCount = 0;
        long lastSampleTime = 0;
        @SuppressWarnings("all")
        @Override
        public void run() {
            // On the first read, sampleCount is derived from the time since startTime; for
            // example, 200 ms at 44100 Hz gives 8820.
            int numberOfSamples = 0;
            short[] samples = new short[bufferSize];
            int result =0;
            recorder.setPreviewEnabled(false);
            frameCount =0;
            boolean processFirstFrame = true;
            long currentSampleTime = 0;
            long useTime = 0;
            int BEGIN_FRAME = 3;
            long save_start_time =0;
            while (isRunning()) {
                try {
                    if (frameCount == 0) {
                        save_start_time = System.currentTimeMillis();
                        result = numberOfSamples = audioRecord.read(samples, 0, bufferSize);
                        currentSampleTime = System.currentTimeMillis();
                        long now = System.currentTimeMillis();
                        long time = now - startTime;
                        sampleCount = (int) time * sampleRate / 1000;
                    } else {
                        save_start_time = System.currentTimeMillis();
                        result = numberOfSamples = audioRecord.read(samples, 0, bufferSize);
                        currentSampleTime = System.currentTimeMillis();
                    }
                    useTime = currentSampleTime - save_start_time;
                    // A read that returns in less than half the audio time it holds raises the
                    // skip count from 3 to 5. Example: 2048 samples at 44100 Hz is 46 ms, half is
                    // 23 ms, so a 5 ms read sets 5.
                    if (useTime < (numberOfSamples * 1000 / (sampleRate))/2) {
                        BEGIN_FRAME = 5;
                    }

                    // A read of zero or fewer samples ends the loop, but only a failure on the
                    // very first frame posts MSG_AUDIO_FAILED.
                    if (result <= 0) {
                        LogUtil.e("AudioRecordThread", frameCount + "Read PCM data failed! result = " + Integer.toString(result));
                        setRunning(false);
                        recorder.setPreviewEnabled(false);
                        if (frameCount == 0) {
                            recordHandler.removeMessages(MSG_AUDIO_FAILED);
                            recordHandler.obtainMessage(MSG_AUDIO_FAILED).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    recorder.setPreviewEnabled(false);
                    ErrorReporter.report(toString() + ".exception.audio.Read PCM data failed! result = " + Integer.toString(result));
                    // An exception always posts the failure message and clears running, so the
                    // loop ends.
                    setRunning(false);
                    recordHandler.removeMessages(MSG_AUDIO_FAILED);
                    recordHandler.obtainMessage(MSG_AUDIO_FAILED).sendToTarget();
                }
                // frameCount advances only while the recorder runs. Frame 0 announces the start,
                // frame BEGIN_FRAME-1 enables preview, and frames from BEGIN_FRAME on are encoded.
                // With 3, frames 0 to 2 are dropped and encoding starts at frame 3.
                if (recorder.isRunning()) {
                    if (frameCount == 0) {
                        RecorderManager.getInstance().notifyStart(2,1,"开始录制");
                    } else if (frameCount == BEGIN_FRAME - 1) {
                        if (processFirstFrame) {
                            processFirstFrame = false;
                            recorder.setPreviewEnabled(true);
                        }
                    } else if (frameCount >= BEGIN_FRAME) {
                        if (processFirstFrame) {
                            processFirstFrame = false;
                            recorder.setPreviewEnabled(true);
                        }
                        recorder.audioEncodeAndTransmit(samples, numberOfSamples);
                    }
                    frameCount++;

                }
            }
            // Wakes stopRecording, which waits on this monitor until loopDone is true.
            synchronized (audioRecord) {
                loopDone = true;
                audioRecord.notifyAll();
            }
        }
    }

    /**
     * These forwards do nothing when no recorder exists.
     */
    public void setAudioMixEnabled(boolean enabled) {
        if (null != recorder) {
            recorder.enableMixAudio(enabled);
        }
    }

    public void setMixVolume(int volume) {
        if (null != recorder) {
            recorder.setMixVolume(volume);
        }
    }

    public void setAudioFilter(AudioFilter mode) {
        if (null != recorder && null != mode) {
            // The filter is sent to the recorder as its enum ordinal.
            recorder.setAudioFilter(mode.ordinal());
        }
    }

    /**
     * True when the recorder returns 0 or more for the level.
     */
    public boolean setAudioNsLevel(int level) {
        if (null != recorder) {
            int value = recorder.setAudioNsLevel(level);
            return value >= 0;
        }
        return false;
    }

    /**
     * Binds the players only when both the player array and the recorder exist.
     */
    public void bindMediaPlayers() {
        RdMediaPlayer[] players = RecorderManager.getInstance().getMediaPlayers();
        if (null != players && null != recorder) {
            recorder.onBind(players);
        }
    }

    /**
     * Reads CaptureParams.locked under its monitor.
     */
    public boolean isCaptureReady() {
        return captureParams.isLocked();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Listeners are stopped but the orientation listener object is kept, so
     * onWindowVisibilityChanged can enable it again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listenShake) {
            ShakeDetector.getInstance(getContext()).stop();
            ShakeDetector.getInstance(getContext()).setOnShakeListener(null);
        }
        if (null != orientationListener) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            if (null != orientationListener) {
                orientationListener.enable();
            }
            if (listenShake) {
                ShakeDetector.getInstance(getContext()).setOnShakeListener(shakeListener);
                ShakeDetector.getInstance(getContext()).start();
            }
        } else {
            if (null != orientationListener) {
                orientationListener.disable();
            }
            if (listenShake) {
                ShakeDetector.getInstance(getContext()).setOnShakeListener(null);
                ShakeDetector.getInstance(getContext()).stop();
            }
        }
    }

    /**
     * In auto-start mode a shake triggers focus only when autofocus during recording is enabled;
     * otherwise only when autofocus is enabled.
     */
    private ShakeDetector.OnShakeListener shakeListener = new ShakeDetector.OnShakeListener() {

        @Override
        public void onShake() {
            if (RecorderManager.getInstance().isAutoStart()) {
                if (autoFocusRecording) {
                    RecorderManager.getInstance().triggerFocus();
                }
            } else {
                if (autoFocusEnabled) {
                    RecorderManager.getInstance().triggerFocus();
                }
            }
        }
    };

    /**
     * 屏幕方向变化监听器
     *
     */
    private class OrientationListener extends OrientationEventListener {

        /**
         * Last raw sensor angle. The inner displayRotation holds the screen rotation read in
         * computeRotation, separate from the outer field.
         */
        private int orientation;
        int cachedRotation = -1;

        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        private int displayRotation = 0;

        private int computeRotation() {
            cachedRotation = CameraUtils.computeRotation(orientation, cachedRotation);
            displayRotation = CameraUtils.getScreenRotation(getContext().getApplicationContext());
            return (cachedRotation + displayRotation) % 360;
        }


        @Override
        public void onOrientationChanged(int orientation) {
            // Unknown readings are ignored, so the previous rotation and renderer state stay as
            // they were.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            this.orientation = orientation;
            computeRotation();
            // A change in screen rotation notifies RecorderManager only when not recording;
            // lastRotation updates either way.
            if (lastRotation != displayRotation) {
                if (!isRecording()) {
                    LogUtil.i("change", orientation + "---t" + "displayRotation--" + lastRotation);
                    RecorderManager.getInstance().onDeviceRotated();
                }
                lastRotation = displayRotation;
            } else {
                // With no rotation change, face drawing is on only near the upright angle. At
                // rotation 0 it is off from 30 to 325 degrees. Otherwise, with lastRotation 90, an
                // angle of 270 sums to 360 and stays on, while 200 sums to 290, which is 70 away
                // and turns it off.
                int currentOrientation = orientation;
                int reverseOrientation = lastRotation + orientation;
                if (lastRotation == 0) {
                    if (currentOrientation >= 30 && currentOrientation <= 325) {
                        FaceRenderer.setEnabled(false);
                    } else {
                        FaceRenderer.setEnabled(true);
                    }
                } else {

                    if (Math.abs(reverseOrientation - 360) > 35) {
                        FaceRenderer.setEnabled(false);
                    } else {
                        FaceRenderer.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Screen rotation last seen by OrientationListener; starts at 0.
     */
    private int lastRotation = 0;
    /**
     * Stays null when RecorderManager disables orientation listening, and is set to null again by
     * onPauseView.
     */
    private OrientationListener orientationListener;
}
