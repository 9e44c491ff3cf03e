/*
 * Hosts a GL view that draws camera preview frames through a GL2Renderer, and links the Android
 * camera, the renderer and the shared RecorderManager settings. The renderer calls back through
 * the RendererHost methods: attachTexture schedules opening the camera against the renderer's
 * SurfaceTexture, onFrameReady passes each drawn frame to the recorder and to any pending
 * screenshot grab, and detach posts a release. Camera output arrives two ways: onFrameAvailable
 * asks the GL view to draw, and onPreviewFrame hands raw buffer bytes to a custom preview callback
 * and re-queues the one reusable buffer. A main-looper handler runs the delayed size refresh,
 * preview resume and camera release. The flags ready, restartPending, restartingPreview and
 * pendingStart keep camera switching, restart and pause from overlapping.
 */
package com.alvaza.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.recorder.api.IRecorderPreivewCallBack;
import com.alvaza.recorder.api.IRecorderTextureCallBack;
import com.alvaza.recorder.widget.GLSurfaceView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class CameraTextureView extends CameraBaseView implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback,
        GL2Renderer.RendererHost {

    private GL2Renderer renderer;
    private GLSurfaceView glSurfaceView;
    private ScreenShotThread grabber;
    /**
     * Filter ids held as decimal strings. The list is null until enableFilter or
     * loadDefaultFilters creates it, and onPauseView sets it back to null; in that state
     * getColorEffectOptions returns null.
     */
    private ArrayList<String> effectIds;
    /**
     * The single callback buffer, at 1.5 bytes per preview pixel (1280x720 gives 1382400 bytes).
     * It is reallocated each time the camera is configured or restarted, and onPreviewFrame checks
     * incoming data against its length.
     */
    private byte[] previewBuffer;

    @Override
    protected boolean isRecordingAllowed() {
        return true;
    }

    /**
     * Stores the lookup path in the inherited outputFormat field and passes it to the renderer. It
     * then selects filter id 256, the same id setFilterFiles uses when a color file exists.
     */
    public void setFilterPath(String path) {
        outputFormat = path;
        renderer.setLookupPath(outputFormat);
        setColorEffect("256");
    }

    /**
     * On first use the list starts with the defaults 0 to 4. When force is set it is rebuilt from
     * those defaults. Otherwise the id is appended to the current list, so repeating an id adds a
     * duplicate. Example: a first call with 7 yields [0,1,2,3,4,7].
     */
    public List<String> enableFilter(int assertId, boolean force) {
        if (effectIds == null) {
            effectIds = new ArrayList<String>();
            loadDefaultFilters();
        } else if (force) {
            effectIds.clear();
            loadDefaultFilters();
        }
        effectIds.add(assertId + "");
        return effectIds;
    }

    @Override
    public List<String> getColorEffectOptions() {
        // Returns a sorted copy in ascending numeric order, so [0,256,4] becomes [0,4,256]. Every
        // entry must parse as an int, or the comparator throws NumberFormatException.
        if (null != effectIds) {
            List<String> listN = new ArrayList<>();
            listN.addAll(effectIds);
            Collections.sort(listN, new NumericStringComparator(false));
            return listN;
        }
        return null;
    }

    /**
     * Appends without clearing, so a call on a list that is already filled repeats ids 0 to 4.
     */
    public void loadDefaultFilters() {
        if (effectIds == null) {
            effectIds = new ArrayList<String>();
        }
        effectIds.add("0");
        effectIds.add("1");
        effectIds.add("2");
        effectIds.add("3");
        effectIds.add("4");
    }

    @Override
    public void setColorEffect(String index) {

        // An empty or null index changes nothing. A non-numeric index ends up as filter 0, because
        // the parse failure is swallowed and f keeps its initial value.
        if (!TextUtils.isEmpty(index)) {
            int f = 0;
            try {
                f = Integer.parseInt(index);
            } catch (Exception ex) {

            }
            // The id array has one entry, or two when beautify is on and no custom filter is
            // active. The same rule is repeated in setFilterIndexes, setFilterFiles and
            // setVideoStabilization.
            int[] colors;
            // 65538 is appended when beautify is on and no custom filter is active
            if (RecorderManager.getInstance().isBeautifyEnabled()
                    && !RecorderManager.getInstance().customFilterEnabled)
                colors = new int[]{f, 65538};
            else
                colors = new int[]{f};
            if (null != renderer)
                renderer.setFilterIds(colors);
        }
    }

    public Bitmap getFrameBitmap() {
        return faceBitmap;
    }

    public void resetRenderer() {
        if (null != renderer)
            renderer.resetSize();
    }

    /**
     * Negative indexes return without touching the renderer. The color and mask arrays get the
     * 65538 suffix under the same condition, so the two arrays always have equal length.
     */
    public void setFilterIndexes(int colorIndex, int maskIndex, double ratio) {
        if (colorIndex < 0 || maskIndex < 0)
            return;
        int[] colors;
        if (RecorderManager.getInstance().isBeautifyEnabled()
                && !RecorderManager.getInstance().customFilterEnabled)
            colors = new int[]{colorIndex, 65538};
        else
            colors = new int[]{colorIndex};
        int[] masks;
        if (RecorderManager.getInstance().isBeautifyEnabled()
                && !RecorderManager.getInstance().customFilterEnabled)
            masks = new int[]{maskIndex, 65538};
        else
            masks = new int[]{maskIndex};
        if (null != renderer) {
            renderer.setFilterIds(colors, masks, ratio);
        }
    }

    public void setFilterFiles(String colorFile, String maskFile, double ratio) {
        // Id 256 marks an existing color file and 257 an existing mask file. A missing or empty
        // path maps to 0, while the path itself is still passed on to the renderer.
        int colorIndex = TextUtils.isEmpty(colorFile)
                || !FileUtils.isExist(colorFile) ? 0
                : 256;
        int[] colors;
        if (RecorderManager.getInstance().isBeautifyEnabled()
                && !RecorderManager.getInstance().customFilterEnabled)
            colors = new int[]{colorIndex, 65538};
        else
            colors = new int[]{colorIndex};
        int maskIndex = TextUtils.isEmpty(maskFile)
                || !FileUtils.isExist(maskFile) ? 0
                : 257;
        int[] masks;
        if (RecorderManager.getInstance().isBeautifyEnabled()
                && !RecorderManager.getInstance().customFilterEnabled)
            masks = new int[]{maskIndex, 65538};
        else
            masks = new int[]{maskIndex};
        if (null != renderer) {
            renderer.setFilters(colorFile, colors, maskFile, masks, ratio);
        }
    }

    /**
     * A key starting with "/" sets the GL view's boolean flag. The same key is given to the
     * renderer, and the renderer is bound before the view is added to this layout.
     */
    public CameraTextureView(Context context, String key) {
        super(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        glSurfaceView = new GLSurfaceView(context, !TextUtils.isEmpty(key) && key.startsWith("/"));
        renderer = new GL2Renderer(this, key);
        glSurfaceView.bindRenderer(renderer);
        addView(glSurfaceView, params);
    }

    /**
     * Sets pendingStart and configures the recorder for texture input with the renderer's EGL
     * context. The camera opens 100 ms later through PreviewStarter, so a pause in that gap can
     * still cancel it.
     */
    @SuppressLint("NewApi")
    public void attachTexture(
            final GL2Renderer renderer, SurfaceTexture surface, EGLContext eglContext, int textureId) {
        pendingStart = true;
        recorder.setColorSpace(-1);
        recorder.setHardwareEncode(RecorderManager.getInstance().getSettings()
                .isEnableHW());
        recorder.setEglContext(eglContext);
        previewStarter = new PreviewStarter(surface);
        postDelayed(previewStarter, 100);
    }

    final String TAG = "CameraCoderTextureView";


    @Override
    protected void onCameraOpened() {
    }

    /**
     * Frees any held face bitmap, resets camera parameters and holds frames. It then schedules a
     * size and orientation refresh at 50 ms and the preview reset at 300 ms. Removing each
     * runnable before posting it keeps at most one copy queued.
     */
    @Override
    protected void onPreviewReady() {
        onFrameComplete();
        resetCameraParams();
        holdFrames = true;
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 50);
        handler.removeCallbacks(previewResetRunnable);
        handler.postDelayed(previewResetRunnable, 300);
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshRenderer();
            updateDisplayOrientation();
        }
    };

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        postDelayed(overlayRunnable, 50);
    }

    /**
     * Sets up the recorder first, then sizes the renderer and applies view state. The preview
     * buffer comes last, so its size follows the parameters just applied.
     */
    @Override
    protected void configureCamera() {
        configureRecorder();
        CameraParams params = getCameraParams();
        renderer.updateSize();
        applyViewState();
        allocatePreviewBuffer();
    }

    private void allocatePreviewBuffer() {
        CameraParams params = getCameraParams();
        previewBuffer = new byte[(int) (params.getWidth() * params.getHeight() * 1.5)];
    }


    @Override
    public void onRendererReady() {
        if (null != renderer)
            renderer.requestPlayer();
    }

    public RdMediaPlayer[] getPlayers() {
        return RecorderManager.getInstance().getMediaPlayers();
    }

    /**
     * Swaps output width and height when the rotation is not a multiple of 180. For example,
     * 1280x720 output at rotation 90 gives a 720x1280 config.
     */
    @Override
    public RecorderManager.FilterConfig getFilterConfig() {
        CameraParams params = getCameraParams();
        RecorderManager.FilterConfig config;
        if (getCameraRotation() % 180 != 0) {
            config = new RecorderManager.FilterConfig(params.getOutputHeight(), params.getOutputWidth());
        } else {
            config = new RecorderManager.FilterConfig(params.getOutputWidth(), params.getOutputHeight());
        }
        return config;
    }

    public IRecorderTextureCallBack getTextureCallBack() {
        return RecorderManager.getInstance().getTextureCallBack();
    }

    public IRecorderPreivewCallBack getPreviewCallback() {
        return RecorderManager.getInstance().getPreviewCallBack();
    }

    /**
     * True only when the flag is set and both the texture and preview callbacks are registered.
     */
    public boolean isCustomFilterEnabled() {
        return RecorderManager.getInstance().customFilterEnabled && getTextureCallBack() != null && getPreviewCallback() != null;
    }

    public boolean isBeautifyEnabled() {
        return RecorderManager.getInstance().isBeautifyEnabled();
    }

    public Object getRenderLock() {
        return recorder.frameLock;
    }

    /**
     * Reports restartingPreview. It is true from the stopPreview in restartPreview until
     * resumePreviewRunnable restarts the preview or detach clears it.
     */
    public boolean isStopRequested() {
        return restartingPreview;
    }

    public int getPreviewMode() {
        return RecorderManager.getInstance().getPreviewMode();
    }

    public float getZoomLevel() {
        return RecorderManager.getInstance().getFilterStrength();
    }

    public float[] getMaskMatrix() {
        return RecorderManager.getInstance().maskMatrix;
    }

    public RectF getTargetRect() {
        return RecorderManager.getInstance().clipRect;
    }

    public float getTargetOffset() {
        return RecorderManager.getInstance().ratio;
    }

    public CameraParams getFrameConfig() {
        return getCameraParams();
    }

    /**
     * Called by configureCamera and restartPreview. Each call sizes the renderer again through
     * refreshRenderer.
     */
    public void applyViewState() {
        updateDisplayOrientation();
        updateOverlay();
        refreshRenderer();
        updateFaceRenderer();
    }

    public void refreshRenderer() {
        renderer.updateSize();
    }

    public void setPreviewActive(boolean holdFrames) {
        this.holdFrames = holdFrames;
    }

    public boolean isHoldFrames() {
        return holdFrames;
    }

    /**
     * Cancels both delayed jobs from onPreviewReady and runs the preview reset at once instead.
     */
    public void prepareSize() {
        handler.removeCallbacks(refreshRunnable);
        handler.removeCallbacks(previewResetRunnable);
        handler.post(previewResetRunnable);
    }

    /**
     * Consumes the flag set by restartPreview, so the resume runs at most once per restart: the
     * 500 ms delayed resume is replaced by an immediate post.
     */
    public void prepareRender() {
        if (restartPending) {
            restartPending = false;
            handler.removeCallbacks(resumePreviewRunnable);
            handler.post(resumePreviewRunnable);
        }
    }

    /**
     * Cancels a pending resume and clears the restart flag. It posts MSG_RELEASE so onPauseCapture
     * runs on the main looper, then shuts down the recorder's transmit side on the calling thread.
     */
    public void detach(GL2Renderer renderer) {
        handler.removeCallbacks(resumePreviewRunnable);
        restartingPreview = false;
        handler.obtainMessage(MSG_RELEASE).sendToTarget();
        recorder.uninitializeTransmit();
    }

    private class PreviewStarter implements Runnable {

        SurfaceTexture surface;

        public PreviewStarter(SurfaceTexture surface) {
            this.surface = surface;
        }

        @Override
        public void run() {

            // onPauseCapture clears pendingStart, so a pause during the 100 ms delay keeps the
            // camera closed.
            if (pendingStart) {
                openCamera();
                if (null != camera) {
                    surface.setOnFrameAvailableListener(CameraTextureView.this);
                    try {
                        allocatePreviewBuffer();
                        // The buffered callback only receives frames while a buffer is queued, and
                        // onPreviewFrame re-queues this buffer after each use.
                        camera.addCallbackBuffer(previewBuffer);
                        camera.setPreviewCallbackWithBuffer(CameraTextureView.this);
                        camera.setPreviewTexture(surface);
                        int rotation = getCameraRotation();
                        rotationDegree = rotation;
                        camera.setDisplayOrientation(rotationDegree);
                        camera.startPreview();
                        previewStarted = true;
                        faceHandler.post(faceDetectRunnable);
                        RecorderManager.getInstance().notifyMessage(1,
                                "\u6253\u5f00\u9884\u89c8\u6210\u529f");
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(RecorderManager.getInstance().logTag,
                                "onSetCameraTexture->-2-msg:->" + e.getMessage()
                                        + "------pendingStart:" + pendingStart);

                        // The error is reported only if no pause has cleared pendingStart in the
                        // meantime. In either case onPauseView then releases the renderer, the
                        // filter list and the buffer.
                        if (pendingStart) {
                            RecorderStateException rse = new RecorderStateException(
                                    -2, e.getMessage());
                            RecorderManager.getInstance().notifyError(
                                    getContext(), 0, rse);
                        }
                        onPauseView();
                    }
                }
            }
            // Cleared on every path so postReleaseCamera has no stale runnable to remove.
            previewStarter = null;
        }

    }

    private PreviewStarter previewStarter;

    /**
     * On API 18 or later, when a screenshot is requested, this builds a grabber whose listener
     * orients and saves the bitmap. The grab itself starts in onFrameReady once captureRequested
     * is set 300 ms later.
     */
    @Override
    protected void onStartPreview() {
        if (isScreenshotRequested() && CoreUtils.hasJELLY_BEAN_MR2()) {
            grabber = new ScreenShotThread(new ScreenShotThread.ResultListener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    String path = null;
                    // When no bitmap arrives, status stays -1 and path stays null, and those
                    // values are what gets broadcast.
                    int status = -1;

                    if (null != bitmap) {
                        Bitmap bitmap2 = BitmapOrienter.orient(bitmap,
                                isPreviewSupported(), rotationDegree, frameMirrored, captureParams.rotation);
                        // orient may return the same bitmap, so the source is recycled only when a
                        // new one was made.
                        if (bitmap != bitmap2) {
                            bitmap.recycle();
                            bitmap = bitmap2;
                        }
                        BitmapOrienter.save(bitmap, grabber.getRotation(), grabber.getFilePath(), captureParams);
                        path = grabber.getFilePath();
                        status = 1;
                    }
                    if (captureParams.capturing) {
                        getContext().sendBroadcast(
                                RecorderMessageReceiver.newResultIntent(status, path));
                        captureParams.capturing = false;
                    }
                    // Quality is set back to 80 after every result, whether or not a bitmap
                    // arrived.
                    captureParams.quality = 80;
                }

            });
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    captureRequested = true;
                }
            }, 300);
        }
    }

    public void onFrameReady(final GL2Renderer renderer, final EGLContext eglContext,
                            final SurfaceTexture surface, final FrameParams params) {
        if (recorder.isPreviewEnabled()) {
            if (recorder.isRunning()) {
                long timestamp = surface.getTimestamp();
                // A zero SurfaceTexture timestamp is replaced by System.nanoTime, so the recorder
                // never receives a zero frame time.
                timestamp = timestamp == 0 ? System.nanoTime() : timestamp;
                recorder.sendVideoFrame(timestamp, params);
            }
        }

        // The request is cleared before the grab, so each request captures one frame. The
        // renderer's mirror state is sampled at that moment for BitmapOrienter.
        if (captureRequested) {
            captureRequested = false;
            if (null != camera) {
                this.frameMirrored = this.renderer.mirror;

                if (null != grabber) {
                    grabber.startPreview(eglContext, this.renderer.outWidth, this.renderer.outHeight,
                            captureParams.outputPath, captureParams.quality, params);
                }
            }
        }
    }

    @Override
    public int getCameraRotation() {
        return super.getCameraRotation();
    }

    private boolean frameMirrored = false;

    public void notifyState(GL2Renderer renderer, int id) {
        glSurfaceView.updateRenderMode(id);
    }

    @Override
    public void onFrameComplete() {
        if (null != faceBitmap) {
            if (!faceBitmap.isRecycled())
                faceBitmap.recycle();
            faceBitmap = null;
        }
    }

    public void updateDisplayOrientation() {
        if (null != camera) {
            int rotation = getCameraRotation();
            // rotationDegree is updated along with the camera, so screenshot orientation uses the
            // same value.
            rotationDegree = rotation;
            camera.setDisplayOrientation(rotation);
        }
    }

    public InputStream openAsset(String name) throws IOException {
        if (name.startsWith("filter")) {
            AssetManager am = getResources().getAssets();
            return am.open(name);
        }
        if (name.startsWith("asset://")) {
            String result;
            if (name.startsWith("asset:///")) {
                result = name.replace("asset:///", "");
            } else {
                result = name.replace("asset://", "");
            }
            AssetManager am = getResources().getAssets();
            return am.open(result);
        } else {
            return new FileInputStream(name);
        }
    }

    public Map<String, String> getFilterMap() {
        return RecorderManager.getInstance().getFilterMap();
    }

    public String[] getFilterNames() throws IOException {
        return getResources().getAssets().list("filter");
    }

    private Runnable releaseRunnable = null;

    /**
     * Cancels a delayed release queued by postCloseCamera. postReleaseCamera also calls this
     * before queuing its own release.
     */
    @Override
    public void onStartRecording() {
        if (null != releaseRunnable) {
            handler.removeCallbacks(releaseRunnable);
            releaseRunnable = null;
        }
    }

    /**
     * Set true by onPreviewReady and changed through setPreviewActive; the renderer reads it
     * through isHoldFrames.
     */
    boolean holdFrames = false;

    public void postCloseCamera() {
        // One runnable is reused, so onStartRecording removes every queued copy at once.
        if (null == releaseRunnable) {
            releaseRunnable = new Runnable() {
                @Override
                public void run() {
                    releaseCamera();
                }
            };
        }
        handler.postDelayed(releaseRunnable, 300);
    }

    /**
     * Cancels the delayed release and any PreviewStarter that has not run yet. The release then
     * happens on the next handler turn, with no 300 ms wait.
     */
    private void postReleaseCamera() {

        onStartRecording();
        if (null != previewStarter) {
            removeCallbacks(previewStarter);
            previewStarter = null;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                releaseCamera();
            }
        });

    }

    /**
     * Runs only when ready is false and the recorder is neither running nor paused. It stops the
     * preview, reconfigures, and schedules the resume for 500 ms later; prepareRender can run it
     * sooner. On an exception, ready, restartPending and restartingPreview are all cleared and
     * error -2 is reported.
     */
    @Override
    public void restartPreview() {

        if (!ready && !recorder.isRunning()
                && !recorder.isPaused()) {
            restartPending = true;
            ready = true;
            try {
                if (null != camera) {
                    restartingPreview = true;
                    camera.stopPreview();
                    resetCameraParams();
                    previewStarted = false;
                    configureCamera();
                    applyViewState();
                    handler.removeCallbacks(resumePreviewRunnable);
                    handler.postDelayed(resumePreviewRunnable, 500);
                }
            } catch (Exception e) {
                e.printStackTrace();
                restartingPreview = false;
                restartPending = false;
                ready = false;
                RecorderManager.getInstance().notifyError(getContext(), 0,
                        new RecorderStateException(-2, e.getMessage()));
            }
        }
    }

    private boolean restartPending = false;

    private Runnable resumePreviewRunnable = new Runnable() {
        @Override
        public void run() {
            // The buffer is reallocated because configureCamera may have changed the preview size.
            // Clearing restartingPreview makes isStopRequested false again.
            allocatePreviewBuffer();
            if (null != camera) {
                camera.addCallbackBuffer(previewBuffer);
                camera.setPreviewCallbackWithBuffer(CameraTextureView.this);
                camera.startPreview();
            }
            restartingPreview = false;
            previewStarted = true;
        }
    };
    private boolean restartingPreview = false;

    /**
     * Releases the current camera and opens the next one. cameraId advances modulo the camera
     * count, so camera 1 of 2 wraps to 0. Only the call that flips ready from false can return
     * true; a call while ready is set returns false at once, and so does a failure while opening.
     */
    @Override
    public boolean isPreviewReady() {
        boolean ready = false;
        if (!this.ready) {
            this.ready = true;
            ready = true;
            if (null != camera) {
                stopFaceDetection();
                camera.setPreviewCallback(null);
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                previewStarted = false;
                try {
                    camera.setPreviewTexture(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                camera.release();
                camera = null;

                LogUtil.i(TAG, "switchCamera released ..");
            }

            // get the number of cameras
            int numberOfCameras = getCameraCount();
            cameraId = (cameraId + 1)
                    % numberOfCameras;
            try {
                if (CoreUtils.hasFroyo()) {
                    camera = Camera.open(cameraId);
                } else {
                    camera = Camera.open();
                }
                if (null == camera) {
                    return false;
                }

                if (null != zoomHandler) {
                    zoomHandler.setMainCamera(camera);
                }

                configurePreview();
                recorder.setHardwareEncode(RecorderManager.getInstance().getSettings().isEnableHW());
                applyCameraParameters();

                if (null != zoomHandler) {
                    zoomHandler.initializeZoom();
                }
                // The renderer is resized and the orientation set before the buffer and texture
                // are attached, so the first frame from the new camera uses the new size.
                renderer.updateSize();
                rotationDegree = getCameraRotation();
                camera.setDisplayOrientation(rotationDegree);

                try {
                    allocatePreviewBuffer();
                    camera.addCallbackBuffer(previewBuffer);
                    camera.setPreviewCallbackWithBuffer(CameraTextureView.this);
                    camera.setPreviewTexture(renderer.getSurfaceTexture());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                renderer.setMirror(true);
                camera.startPreview();
                LogUtil.i(TAG, "switchCamera startPreview ed ..");
                previewStarted = true;
                updateOverlay();

                // Face detection resumes after 1 s here, while PreviewStarter starts it right
                // away.
                faceHandler.postDelayed(faceDetectRunnable, 1000);

                if (isTorchOn()) {
                    setTorch(isTorchOn());
                }

            } catch (Exception e) {
                ready = false;
                e.printStackTrace();
            }
        }
        return ready;
    }

    final int MSG_RELEASE = 566;
    /**
     * The refresh, resume and release runnables are posted to this handler. PreviewStarter and
     * overlayRunnable use the view's own queue, so each runnable must be removed from the queue it
     * was posted to.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RELEASE:
                    onPauseCapture();
                    break;
                default:
                    break;
            }
        }
    };
    private boolean captureRequested = false;

    /**
     * pendingStart is cleared first, so a PreviewStarter still inside its 100 ms delay skips
     * opening the camera. The release, recording stop and shake-detector stop follow.
     */
    @Override
    public void onPauseCapture() {
        pendingStart = false;
        postReleaseCamera();
        stopRecording();
        ShakeDetector.getInstance(getContext()).stop();
    }

    /**
     * Re-applies the renderer's current filter id with or without the beautify suffix, so a
     * beautify change takes effect while the filter stays the same. The preview argument is not
     * read.
     */
    @Override
    protected void setVideoStabilization(boolean preview) {
        if (null != renderer) {
            int[] colors;
            if (RecorderManager.getInstance().isBeautifyEnabled()
                    && !RecorderManager.getInstance().customFilterEnabled)
                colors = new int[]{renderer.getFilterId(),
                        65538};
            else
                colors = new int[]{renderer.getFilterId()};
            renderer.setFilterIds(colors);
        }
    }

    /**
     * Afterwards renderer, effectIds and previewBuffer are null, and the methods here that
     * null-check renderer do nothing.
     */
    @Override
    public void onPauseView() {
        super.onPauseView();
        if (null != renderer) {
            renderer.release();
            renderer = null;
        }
        if (null != effectIds) {
            effectIds.clear();
            effectIds = null;
        }
        previewBuffer = null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // cam switch
        if (ready) {
            // The ready flag set by a switch is consumed by the first frame that arrives
            // afterwards, which also re-applies mirroring.
            renderer.setMirror(true);
            ready = false;
        }
        glSurfaceView.requestFrame();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 is reported as handled after the base class has processed it; every other
        // message returns false.
        super.handleMessage(msg);
        final int what = msg.what;
        if (what == 1) {
            return true;
        }
        return false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (null != this.camera) {
            // Frames are passed on only when a custom filter and a preview callback are both set.
            // A frame whose length differs from the buffer is sent as (null, 0, 0) instead. The
            // buffer is re-queued only on this path.
            if (RecorderManager.getInstance().customFilterEnabled && RecorderManager.getInstance().getPreviewCallBack() != null) {
                CameraParams params = getCameraParams();
                if (null != data && data.length == previewBuffer.length)
                    RecorderManager.getInstance().getPreviewCallBack()
                            .onPreviewFrame(data, params.getWidth(), params.getHeight());
                else
                    RecorderManager.getInstance().getPreviewCallBack().onPreviewFrame(null, 0, 0);
                this.camera.addCallbackBuffer(previewBuffer);
            }
        }
    }


    /**
     * Orders numeric strings by their parsed int values, with descending reversing the
     * subtraction. In ascending order, compare("4","256") gives 4 - 256 = -252, so "4" sorts
     * first.
     */
    static class NumericStringComparator implements Comparator<String> {
        private boolean descending;

        NumericStringComparator(boolean descOrder) {
            // true->DESC,false->ASC
            this.descending = descOrder;
        }

        public int compareNumbers(String string1, String string2) {
            if (descending) {
                return (Integer.parseInt(string2) - Integer
                        .parseInt(string1));
            } else {
                return (Integer.parseInt(string1) - Integer
                        .parseInt(string2));
            }
        }

        @Override
        public int compare(String arg0, String arg1) {
            return compareNumbers(arg0, arg1);
        }
    }

}
