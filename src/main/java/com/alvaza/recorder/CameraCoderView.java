/*
 * Hosts a SurfaceView as the preview surface for the legacy android.hardware.Camera and feeds its
 * NV21 frames to the recorder. Surface creation schedules the camera open after 100 ms. Surface
 * destruction or a capture pause cancels that open, releases the camera and stops recording.
 * Frames arrive in one reusable callback buffer that is re-queued after each frame, and while
 * recording runs each frame goes to the recorder. On a screenshot request a frame is copied into a
 * shared ByteBuffer, and a FrameSaver thread, coordinated through the captureParams lock and the
 * view's monitor, turns it into a rotated, scaled JPEG and broadcasts the result.
 */
package com.alvaza.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.recorder.CameraParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * SurfaceView-based camera view. It feeds NV21 preview frames to the encoder and, when a
 * screenshot is requested, can save one frame as a JPEG.
 */
class CameraCoderView extends CameraBaseView implements
        Camera.PreviewCallback, SurfaceHolder.Callback {
    private final String tag = "CameraCoderView";
    /**
     * Created in the constructor and set to null by onPauseView.
     */
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * NV21 callback buffer allocated in configurePreview. It is queued with addCallbackBuffer
     * before preview starts and again after every frame, since with setPreviewCallbackWithBuffer
     * the camera only fills buffers that have been queued.
     */
    private byte[] previewBuffer;
    @Override
    public void onStartRecording() {

    }

    @Override
    public void onFrameComplete() {
    }

    /**
     * pendingStart is set before any surface exists; registering as the holder callback is what
     * later triggers the delayed camera open in surfaceCreated.
     */
    @SuppressWarnings("deprecation")
    public CameraCoderView(Context context) {
        super(context);
        pendingStart = true;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceView = new SurfaceView(getContext());
        addView(surfaceView, params);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    /**
     * Binds the opened camera to the surface holder and starts preview, and does nothing when
     * camera is null. The buffer is queued and the callback installed before startPreview so
     * frames land in previewBuffer from the start; previewBuffer must already have been allocated
     * by configurePreview.
     */
    @Override
    protected void configureCamera() throws IOException {
        surfaceHolder = surfaceView.getHolder();
        if (null != camera) {
            camera
                    .setPreviewDisplay(surfaceHolder);// 设置所有浏览数据的SurfaceView
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);

            // 设置转向摄像头
            rotationDegree = getCameraRotation();

            camera.setDisplayOrientation(rotationDegree);

            camera.startPreview();
            previewStarted = true;
            // ready is true only while isPreviewReady is switching cameras, and tryOpenCamera
            // clears it in its finally block, so message 1 goes out on a normal open but not on a
            // switch.
            if (!ready) {
                RecorderManager.getInstance()
                        .notifyMessage(
                                1, "打开预览成功");
            }

        }


    }

    @Override
    protected void onPreviewReady() {
        if (null != camera) {
            rotationDegree = getCameraRotation();
            camera
                    .setDisplayOrientation(rotationDegree);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The overlay refresh is posted 50 ms later, and surfaceDestroyed removes it if the
        // surface goes away first.
        super.onConfigurationChanged(newConfig);
        postDelayed(overlayRunnable, 50);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void configurePreview() {
        super.configurePreview();
        CameraParams param = getCameraParams();
        if (null != param) {
            // NV21 uses 12 bits per pixel: a full-size Y plane plus interleaved chroma at a
            // quarter of that size. For 1280×720 that is 921600 + 460800 = 1382400 bytes.
            previewBuffer = new byte[(int) (param.getWidth() * param.getHeight() * 1.5)];
            focusAtCenter();
        }
    }

    /**
     * Switches to the next camera and returns whether it opened. The current camera is stopped,
     * detached from the frame callback and released, then cameraId advances modulo the camera
     * count, so with two cameras id 1 wraps to 0. Setting ready first suppresses the open
     * notification in configureCamera.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean isPreviewReady() {
        ready = true;
        if (null != camera) {
            camera.stopPreview();
            previewStarted = false;
            // Detaching the callback before release means no further frames from this camera reach
            // onPreviewFrame.
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
        previewStarted = false;
        int allcount = getCameraCount();
        cameraId = (cameraId + 1) % allcount;
        return tryOpenCamera();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Focus errors are only logged, so the super call below always runs.
            try {
                focusAtCenter();
            } catch (Exception e) {
                LogUtil.i(tag, e.getMessage());
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Reapplies camera parameters and re-queues the frame buffer before recording. Any exception,
     * including one from a null camera, is logged and turns into false.
     */
    @Override
    protected boolean isRecordingAllowed() {
        try {
            applyCameraParameters();
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i(tag, "doStartVideoRecord error!");
            return false;
        }
    }

    /**
     * Opens cameraId, or the default camera below API 9, and brings it fully up. The order
     * matters: configurePreview allocates previewBuffer before configureCamera queues it, and the
     * recorder gets its rotation and video parameters before preview starts. Any exception returns
     * false, and the finally block clears ready in every outcome.
     */
    private boolean tryOpenCamera() {
        try {
            if (Build.VERSION.SDK_INT > 8) {
                camera = Camera
                        .open(cameraId);
            } else {
                camera = Camera.open();
            }

            if (null != camera) {
                configurePreview();
                recorder.setRotation(getTotalRotation());

                recorder
                        .setVideoParams(getCameraParams());

                configureCamera();
                applyCameraParameters();

                // The zoom handler is rebound to the newly opened camera object.
                if (null != zoomHandler) {
                    zoomHandler
                            .setMainCamera(camera);
                    zoomHandler.initializeZoom();
                }

                invalidate();
                // Zoom is reset only when the view is already started.
                if (started) {
                    resetZoom();
                }
                focusAtCenter();
                return true;
            } else {

                return false;
            }

        } catch (Exception e) {

            return false;
        } finally {
            ready = false;
        }
    }

    /**
     * Runs 100 ms after surfaceCreated: it marks a start as pending, opens the camera and
     * reapplies the current mute state.
     */
    private Runnable delayedStartTask = new Runnable() {

        @Override
        public void run() {
            pendingStart = true;
            openCamera();
            setMuteFlag(isAudioMuted());
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.e("xxxxxxx" + toString(), "surfaceCreated");

        // Delaying the open lets surfaceDestroyed cancel it if the surface disappears within 100
        // ms.
        postDelayed(delayedStartTask, 100);
    }

    /**
     * Message 1 is consumed after the base class has handled it; all other messages report false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
            return true;
        }
        return false;

    }

    /**
     * Pins the surface buffer to the view's current size, then shows and refreshes the overlay.
     * The reported width and height are only logged.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        CameraParams param = getCameraParams();
        LogUtil.e(toString(), "" + param.getWidth() + "*" + param.getHeight()
                + "surfaceChanged" + width + "*" + height + "---" + getWidth()
                + "*" + getHeight());
        holder.setFixedSize(getWidth(), getHeight());
        showOverlay();
        updateOverlay();
    }

    /**
     * Both posted runnables are removed before the camera is released, so neither a pending open
     * nor an overlay update runs after the surface is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        pendingStart = false;
        removeCallbacks(overlayRunnable);
        removeCallbacks(delayedStartTask);
        releaseCamera();
        stopRecording();
        LogUtil.e("surfaceDestroyed" + toString(), "surfaceDestroyed222");
    }

    /**
     * Releases the camera and stops recording like surfaceDestroyed, but leaves posted runnables
     * in place.
     */
    @Override
    public void onPauseCapture() {
        pendingStart = false;
        releaseCamera();
        stopRecording();
        Log.e("forceDestoryView----",
                toString());

    }

    /**
     * Uses the view's own camera field rather than the callback argument, and skips everything
     * once that field is null. Recording and screenshots are independent. A frame is fed only
     * while the recorder's preview is enabled, the view is started and the recorder is running,
     * and the same frame may also be copied for a screenshot.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (null != this.camera) {
            if (this.recorder.isPreviewEnabled() && this.started
                    && this.recorder.isRunning()) {
                feedFrame(data);
            }
            if (isScreenshotRequested()) {
                startSaving(data);
            }
            // Re-queued last, after the frame has been handed on and copied, so the camera can
            // fill the same array with the next frame.
            this.camera.addCallbackBuffer(previewBuffer);
        }

    }

    private void feedFrame(byte[] data) {
        recorder.onCameraPreview(data);
    }

    /**
     * Returns null when there is no camera, because the resulting exception is caught, or when
     * there are no parameters.
     */
    @Override
    public List<String> getColorEffectOptions() {
        try {
            Camera.Parameters p = camera.getParameters();
            if (null == p) {
                return null;
            }
            return p.getSupportedColorEffects();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops the screenshot buffer and surface references after the base class pause.
     */
    @Override
    public void onPauseView() {
        super.onPauseView();
        frameBuffer = null;
        surfaceHolder = null;
        surfaceView = null;
    }

    /**
     * Screenshot copy shared between the preview thread, which writes it in the FrameSaver
     * constructor, and the saver thread. Access is synchronized on the view. It is reallocated
     * when a frame is larger and otherwise reused.
     */
    protected ByteBuffer frameBuffer;
    /**
     * At most one saver exists at a time; it is set back to null when its run ends.
     */
    private FrameSaver frameSaver = null;

    /**
     * Copies the frame only when no saver exists, so later frames during a pending save do not
     * replace the copied data. The thread starts only while captureParams is unlocked and the
     * thread is still NEW. A saver created while locked waits for a later frame or onStartPreview
     * to start it.
     */
    private void startSaving(final byte[] data) {
        if (null == frameSaver) {
            frameSaver = new FrameSaver(data);
        }

        if (!captureParams.isLocked() && frameSaver != null
                && frameSaver.getState() == Thread.State.NEW) {
            frameSaver.start();
        }
    }

    /**
     * Starts a saver that exists but has not yet started, when a screenshot is pending and
     * isCaptureReady reports false.
     */
    @Override
    protected void onStartPreview() {
        if (isScreenshotRequested()) {
            final boolean isReady = this.isCaptureReady();
            if (!isReady && frameSaver != null
                    && frameSaver.getState() == Thread.State.NEW) {
                frameSaver.start();
            }
        }
    }

    /**
     * Saves one preview frame as a JPEG on a background thread.
     */
    private class FrameSaver extends Thread {

        /**
         * Runs on the calling preview thread and copies the frame under the view lock, so the
         * camera buffer can be re-queued at once. rewind puts the copy at position 0, and the
         * buffer is reallocated when missing or smaller than the frame.
         */
        public FrameSaver(byte[] data) {
            synchronized (CameraCoderView.this) {
                if (null == frameBuffer) {
                    frameBuffer = ByteBuffer.allocate(data.length);
                }
                if (frameBuffer.capacity() < data.length) {
                    frameBuffer = ByteBuffer.allocate(data.length);
                }
                frameBuffer.rewind();
                frameBuffer.put(data);
            }
        }

        /**
         * captureParams stays locked for the whole save, so startSaving cannot start another
         * thread meanwhile. When the camera is gone or its parameters cannot be read, the lock is
         * dropped and the saver cleared with no broadcast, and the screenshot request stays set.
         */
        @Override
        public void run() {
            captureParams.setLocked(true);
            Camera.Size size = null;
            try {
                if (null != camera) {
                    size = camera
                            .getParameters().getPreviewSize();
                } else {
                    captureParams.setLocked(false);
                    frameSaver = null;
                    return;
                }
            } catch (Exception ex) {
                captureParams.setLocked(false);
                frameSaver = null;
                return;
            }

            // The view lock is held across encoding, so frameBuffer cannot be replaced or
            // overwritten while it is read.
            synchronized (CameraCoderView.this) {
                if (size != null && frameBuffer != null) {
                    try {
                        saveJpeg(size);
                    } catch (Exception ex) {
                        synchronized (CameraCoderView.this) {
                            // On failure, result -1 with null info is broadcast. Clearing
                            // capturing limits each request to one result broadcast.
                            if (captureParams.capturing) {


                                getContext().sendBroadcast(
                                        RecorderMessageReceiver
                                                .newResultIntent(
                                                        -1, null));
                                captureParams.capturing = false;
                            }
                        }
                    }
                }

            }
            captureParams.setLocked(false);

            // Dropping the reference lets a later screenshot request create a fresh saver.
            frameSaver = null;
            // The request flag is cleared under the view lock whether the save succeeded or its
            // exception was caught.
            synchronized (CameraCoderView.this) {
                setScreenshotRequested(false);
            }
            System.gc();

        }

        /**
         * Converts the NV21 copy to JPEG and decodes it, then mirrors and rotates the result and
         * scales it toward the requested size. It saves the image with captureParams.quality to
         * getOutputPath(), resets the capture settings and broadcasts success. Any exception
         * propagates to run, which broadcasts failure.
         */
        private void saveJpeg(Camera.Size size) throws IOException, Exception {
            YuvImage image = new YuvImage(CameraCoderView.this.frameBuffer.array(), ImageFormat.NV21, size.width, size.height, null);
            if (image != null) {

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The intermediate JPEG never drops below quality 80; for example, quality 50 is
                // encoded here at 80, and only the saved file uses 50.
                image.compressToJpeg(new Rect(0, 0, size.width, size.height), Math.max(80, captureParams.quality), stream);

                Bitmap rawBmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());

                stream.close();
                int width = rawBmp.getWidth();
                int height = rawBmp.getHeight();
                int degress = 0;
                Matrix matrix = new Matrix();
                // Mirroring is applied first, and only when isPreviewSupported() is true; rotation
                // comes after it.
                if (isPreviewSupported()) {

                    matrix.postScale(-1f, 1f);
                }
                // A rotationDegree of 90 rotates by 90. Otherwise the rotation is (360 −
                // rotationDegree) mod 360, so 270 also gives 90, 180 gives 180, and 0 leaves the
                // image unrotated. The assignment inside the condition stores that value in
                // degress.
                if (rotationDegree == 90) {
                    degress = 90;
                    matrix.postRotate(90);
                } else if ((degress = (360 - rotationDegree) % 360) != 0) {
                    matrix.postRotate(degress);
                }

                Bitmap rotatedBmp = Bitmap.createBitmap(rawBmp, 0, 0, width, height, matrix, true);

                // sW is the rotated image's width-to-height ratio and sH the target's. When they
                // differ, the image is scaled to cover the target while keeping its own ratio. For
                // example, a 720×1280 image (sW 0.5625) and a 1080×1080 target (sH 1.0) give sW <
                // sH, so the image is requested at 1080×1920.
                double sW = (double) rotatedBmp.getWidth() / (double) rotatedBmp.getHeight();
                double sH = (double) captureParams.width / (double) captureParams.height;


                Bitmap fixedBmp = null;
                // fixedBmp is scaled only when both target dimensions are positive; otherwise the
                // rotated bitmap is saved as is.
                if (captureParams.height > 0 && captureParams.width > 0) {
                    if (sW == sH) {
                        fixedBmp = BitmapUtils.getScaleBitmap(rotatedBmp, captureParams.width, captureParams.height);
                    } else {
                        if (sW > sH) {

                            fixedBmp = BitmapUtils.getScaleBitmap(rotatedBmp, (int) (captureParams.height * sW), captureParams.height);

                        } else {
                            fixedBmp = BitmapUtils.getScaleBitmap(rotatedBmp, captureParams.width, (int) (captureParams.width / sW));

                        }
                    }
                } else {
                    fixedBmp = rotatedBmp;
                }

                String path = getOutputPath();
                BitmapUtils.saveBitmapToFile(fixedBmp, captureParams.quality, path);


                // Without scaling, fixedBmp is rotatedBmp, and createBitmap can return its source
                // unchanged when the matrix is identity. The isRecycled checks keep one bitmap
                // from being recycled twice.
                if (!rotatedBmp.isRecycled()) rotatedBmp.recycle();
                if (!fixedBmp.isRecycled()) fixedBmp.recycle();
                if (!rawBmp.isRecycled()) rawBmp.recycle();
                // The target size goes back to 0 and quality to 80 for the next request. The
                // success broadcast carries result 1 and the file path, and is sent only once per
                // capture.
                synchronized (CameraCoderView.this) {
                    captureParams.width = 0;
                    captureParams.height = 0;
                    captureParams.quality = 80;
                    if (captureParams.capturing) {
                        getContext().sendBroadcast(
                                RecorderMessageReceiver
                                        .newResultIntent(
                                                1, path));
                        captureParams.capturing = false;
                    }
                }
            }
        }
    }

    /**
     * Swaps output width and height when the camera rotation is not a multiple of 180, as with 90
     * or 270; for example, 1280×720 output at 90 degrees gives 720×1280.
     */
    @Override
    protected RecorderManager.FilterConfig getFilterConfig() {
        CameraParams param = getCameraParams();
        if (getCameraRotation() % 180 != 0) {
            return new RecorderManager.FilterConfig(param.getOutputHeight(),
                    param.getOutputWidth());
        } else {
            return new RecorderManager.FilterConfig(param.getOutputWidth(),
                    param.getOutputHeight());
        }
    }

    @Override
    public void setVideoStabilization(boolean isPre) {

    }

    @Override
    protected void onCameraOpened() {
    }

    @Override
    protected void restartPreview() {
        Log.e(tag, "setNewConfig------------------------>");
    }

}
