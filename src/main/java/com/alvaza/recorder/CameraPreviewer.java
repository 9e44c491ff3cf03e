/*
 * Drives a camera preview through two GL renderers. The camera fills a SurfaceTexture, and the
 * main renderer draws it into an offscreen EGL surface: an ImageReader surface on API 19 and
 * later, otherwise a pbuffer. An optional second renderer repeats finished frames onto a
 * SurfaceView. A main-looper Handler and a render-thread Handler share this object's
 * handleMessage: camera opening and listener callbacks run on the main thread, while EGL creation,
 * drawing and teardown run on the render thread. The expected order is initialize, then
 * startPreview (held as pending until the renderer calls attachTexture), and finally onDestroy,
 * which stops the camera, queues EGL cleanup and quits the render thread.
 */
package com.alvaza.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.egl.core.EglEnvironment;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.DeviceSupportUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.recorder.RecorderManager.FilterConfig;
import com.alvaza.recorder.CameraParams;
import com.alvaza.recorder.api.ICameraPreviewer;
import com.alvaza.recorder.api.IRecorderPreivewCallBack;
import com.alvaza.recorder.api.IRecorderTextureCallBack;
import com.alvaza.recorder.ErrorReporter;
import com.alvaza.recorder.util.CameraUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import junit.framework.Assert;

/**
 * Acts as host for two GL2Renderer instances as well as camera and SurfaceTexture listener;
 * renderer callbacks compare their GL2Renderer argument with renderer to tell the offscreen
 * renderer from viewRenderer.
 */
class CameraPreviewer implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback,
        Handler.Callback, GL2Renderer.RendererHost, ICameraPreviewer {

    private static final String TAG = "CameraPreviewer";
    private Context context;
    /**
     * Bound to the main looper; carries MAIN_* messages, frame-available and ImageReader
     * callbacks, and is also handed out as the render lock.
     */
    private Handler mainHandler;
    /**
     * Bound to renderThread so every EGL call runs there; set to null by onDestroy, which
     * postRenderState checks before sending.
     */
    private Handler renderHandler;

    private HandlerThread renderThread;
    /**
     * Offscreen renderer fed by the camera's SurfaceTexture; it draws into readerEglSurface.
     */
    private GL2Renderer renderer;
    /**
     * Single EGL environment from which both the reader surface and the view surface are created;
     * it is built and released on the render thread.
     */
    private EglEnvironment egl;

    private ShotRecorderConfig config;
    private IRecorderPreivewCallBack previewCallBack;
    private IRecorderTextureCallBack textureCallBack;
    /**
     * String filter ids filled by loadDefaultFilters and enableFilter; null until one of them has
     * run.
     */
    private ArrayList<String> colorEffects;

    private SurfaceView surfaceView;
    /**
     * Draws frames onto the SurfaceView and exists only when initialize received a view.
     */
    private GL2Renderer viewRenderer;
    /**
     * View-side EGL surface, present between surfaceCreated and surfaceDestroyed.
     */
    private EGLSurface previewEglSurface;
    /**
     * Offscreen target of renderer: a window surface on imageReader on API 19 and later, a pbuffer
     * below that.
     */
    private EGLSurface readerEglSurface;

    private ICameraPreviewerCallback callback;
    /**
     * Set by attachTexture and cleared by detach for the offscreen renderer; it gates
     * startPreview, stopPreview, beautify and filter changes.
     */
    private boolean rendering;
    private boolean previewing;
    /**
     * Records a startPreview made before rendering began so attachTexture can replay it.
     */
    private boolean startPending;
    private Camera camera;
    private boolean flashOn;

    private int cameraId;
    private SurfaceTexture surfaceTexture;
    private ICameraZoomHandler zoomHandler;
    /**
     * The one callback buffer handed back to the camera after each preview frame; its length also
     * checks incoming frame size.
     */
    private byte[] previewBuffer;
    /**
     * True from a switchCamera call until the new camera's first frame arrives, or until the open
     * fails.
     */
    private boolean switching;
    private ImageReader imageReader;

    /**
     * Binds mainHandler to the main looper with this object as callback, so the previewer can be
     * built on any thread while MAIN_* messages still run on the main thread.
     */
    CameraPreviewer() {
        mainHandler = new Handler(Looper.getMainLooper(), this);
    }

    @Override
    public void initialize(Context context, PreviewerConfig config, ICameraPreviewerCallback listener, SurfaceView view) {
        // A second initialize call is refused: the listener gets onPrepared with -301 and the
        // existing thread, renderer and config stay as they are.
        if (null != renderThread) {
            if (null != listener)
                listener.onPrepared(this, -301, null);
            return;
        }

        callback = listener;
        // Only the application context is kept; openAsset, getFilterNames and getCameraRotation
        // use it until onDestroy clears it.
        this.context = context.getApplicationContext();
        renderer = new GL2Renderer(this, null);
        renderThread = new HandlerThread("PreviewerRendererThread");
        renderThread.start();
        // The render handler uses this same handleMessage, so render codes sent to it run on
        // PreviewerRendererThread.
        renderHandler = new Handler(renderThread.getLooper(), this);

        // configure must run before RENDER_PREPARE is queued, because prepareEgl sizes its surface
        // from getFilterConfig, which reads the camera params set here.
        configure(config);
        renderHandler.obtainMessage(RENDER_PREPARE).sendToTarget();

        // Without a view there is no viewRenderer, so onFrameReady and renderFrame return early
        // and frames reach only the offscreen surface.
        if (null != view) {
            surfaceView = view;
            surfaceView.getHolder().addCallback(surfaceCallback);
            viewRenderer = new GL2Renderer(this, null);
        }
    }

    /**
     * Builds a fresh ShotRecorderConfig. On JELLY_BEAN_MR2 and later, a non-square output requests
     * a 1280x720 preview on KitKat and 640x480 below it, a square output requests 640x480, and the
     * output keeps the requested size. Earlier releases use 640x480 with output equal to the
     * camera params' own width and height. Example: KitKat with 720x1280 output gives preview
     * 1280x720 and output 720x1280. chooseSize later replaces the preview size with one the camera
     * supports.
     */
    private void configure(PreviewerConfig config) {

        this.config = new ShotRecorderConfig();
        this.config.setSize(config.outputWidth, config.outputHeight);
        this.config.setEnableFront(config.isEnableFront);

        CameraParams cameraParams = new CameraParams();
        cameraParams.setFps(30);
        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            if (config.outputWidth != config.outputHeight) {
                if (CoreUtils.hasKitKat()) {
                    cameraParams.setPreviewSize(1280, 720);
                } else {
                    cameraParams.setPreviewSize(640, 480);
                }
            } else
                cameraParams.setPreviewSize(640, 480);

            cameraParams.setOutputSize(config.outputWidth, config.outputHeight);
        } else {
            cameraParams.setPreviewSize(640, 480);
            cameraParams.setOutputSize(cameraParams.getWidth(), cameraParams.getHeight());
        }

        this.config.setCameraParams(cameraParams);
    }

    /**
     * Opens the camera only once attachTexture has set rendering, and posts the open to the main
     * handler; before that it just records startPending, and attachTexture calls this again.
     */
    @Override
    public void startPreview() {
        if (rendering) {
            startPending = false;
            mainHandler.obtainMessage(MAIN_CAMERA_OPEN).sendToTarget();
        } else {
            startPending = true;
        }
    }

    /**
     * Releases the camera only while rendering; the render thread and EGL surfaces are left for
     * onDestroy.
     */
    @Override
    public void stopPreview() {
        if (rendering) {
            releaseCamera();
        }
    }

    @Override
    public void onDestroy() {

        if (previewing)
            stopPreview();

        // RENDER_CLEAR is queued before the thread quits so closeCameraSession still runs on the
        // render thread; removing RENDER_STATE drops offscreen draws still waiting in the queue.
        if (null != renderHandler) {
            renderHandler.obtainMessage(RENDER_CLEAR).sendToTarget();
            renderHandler.removeMessages(RENDER_STATE);
            renderHandler = null;
        }

        if (null != renderThread) {
            // quitSafely, used on API 18 and later, lets messages already due, including
            // RENDER_CLEAR, be handled before the looper stops.
            if (Build.VERSION.SDK_INT >= 18) {
                renderThread.quitSafely();
            } else {
                renderThread.quit();
            }
            renderThread = null;
        }

        if (null != surfaceView) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }

        renderHandler = null;
        callback = null;
        previewCallBack = null;
        textureCallBack = null;
        context = null;
    }

    /**
     * 切换前后置
     */
    @Override
    public boolean switchCamera() {
        // The switching flag blocks overlapping switches. On success it stays set until
        // onFrameAvailable sees the first frame from the new camera, so another switch is refused
        // until then.
        if (switching)
            return false;

        switching = true;
        // The old camera is torn down directly instead of through releaseCamera, so the previewing
        // flag stays true across the switch.
        if (null != camera) {
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            try {
                camera.setPreviewTexture(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.release();
            camera = null;
        }

        int numberOfCameras = Camera.getNumberOfCameras();
        // Cycles through camera ids: with two cameras, id 1 becomes (1 + 1) % 2 = 0 and id 0
        // becomes 1. With zero cameras the modulo throws ArithmeticException.
        cameraId = (cameraId + 1) % numberOfCameras;

        // Here openCamera runs on the caller's thread, unlike the open that startPreview posts to
        // the main handler.
        if (!openCamera()) {
            switching = false;
            return false;
        }
        return true;
    }

    /*
     * 判断当前是否是前置摄像头
     */
    @Override
    public boolean isFacingFront() {
        return getFrameConfig().isFacingFront();
    }

    /**
     * Re-sending the renderer's current filter id rebuilds the filter list, so the beautify id
     * 65538 is added or dropped at once. Before rendering starts, the call does nothing and does
     * not even store the flag.
     */
    @Override
    public ICameraPreviewer enableBeautify(boolean enable) {
        if (rendering) {
            config.setEnableBeautify(enable);
            setColorEffect(renderer.getFilterId() + "");
        }
        return this;
    }

    @Override
    public boolean isBeautifyEnabled() {
        // Reports false before rendering even when the stored flag is set.
        return rendering && config.isEnableBeautify();
    }

    @Override
    public ICameraPreviewer setCameraZoomHandler(ICameraZoomHandler handler) {
        this.zoomHandler = handler;
        return this;
    }

    @Override
    public void onFrameComplete() {

    }

    /**
     * autoFocusAt ignores the coordinates passed, so this only triggers a plain auto-focus.
     */
    public void cameraAutoFocus() {
        autoFocusAt(0f, 0f);
    }

    /**
     * Only the back camera in FOCUS_MODE_AUTO gets an autoFocus call, with an empty callback;
     * other focus modes and any exception from the camera leave focus alone.
     */
    protected void autoFocusAt(float x, float y) {
        if (null != camera && !getFrameConfig().isFacingFront()) {
            try {
                String focusMode = camera.getParameters().getFocusMode();
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                        }
                    });
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    @Override
    public boolean getFlashMode() {
        return flashOn;
    }

    /**
     * 设置闪光灯
     */
    @Override
    public boolean setFlashMode(boolean state) {
        // The state is stored first so applyCameraParameters applies it to a camera opened later.
        // The method returns true whether torch is supported or the call fails.
        this.flashOn = state;
        if (null == camera) {
            return true;
        }

        try {
            Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Devices without FLASH_MODE_TORCH in their supported list keep their flash mode
            // unchanged.
            if (CameraUtils.contains(Parameters.FLASH_MODE_TORCH, flashModes)) {

                parameters.setFlashMode(flashOn ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "setFlashMode->" + e.getMessage() + "..");
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public List<String> getSupportedColorEffects() {
        // Sorts a copy so colorEffects itself, which enableFilter appends to, keeps its order;
        // null means no filters were loaded yet.
        if (null != colorEffects) {
            List<String> tmp = new ArrayList<String>();
            tmp.addAll(colorEffects);
            Collections.sort(tmp, new CameraTextureView.NumericStringComparator(false));
            return tmp;
        }
        return null;
    }

    /**
     * 设置颜色特效
     *
     * @param effect
     */
    @Override
    public ICameraPreviewer setColorEffect(String effect) {
        // Ignored until rendering starts and for an empty string; a non-numeric string falls back
        // to filter id 0.
        if (!rendering)
            return this;

        if (TextUtils.isEmpty(effect))
            return this;
        int effectId = 0;
        try {
            effectId = Integer.parseInt(effect);
        } catch (Exception e) {

        }
        int[] to;
        // With beautify on and no texture callback, the beautify id 65538 is chained after the
        // chosen filter, so effect "3" gives {3, 65538}; otherwise the array holds only the one
        // id.
        if (isBeautifyEnabled() && getTextureCallBack() == null) {
            to = new int[]{
                    // 设置美颜滤镜
                    effectId,
                    // 设置本地美颜算法
                    65538};
        } else {
            to = new int[]{effectId};
        }

        if (null != renderer) {
            renderer.setFilterIds(to);
        }
        return this;
    }

    /**
     * 设置颜色特效
     *
     * @param effect1
     * @param effect2
     */
    @Override
    public ICameraPreviewer setColorEffect(String effect1, String effect2, double position) {
        // Builds two filter chains with the same beautify rule as the single-effect version and
        // hands both, with position, to the renderer. effectId1 is reused for the second effect,
        // so when effect2 does not parse, the first effect's id fills both chains.
        if (!rendering)
            return this;

        if (TextUtils.isEmpty(effect1) || TextUtils.isEmpty(effect2))
            return this;
        int effectId1 = 0;
        try {
            effectId1 = Integer.parseInt(effect1);
        } catch (Exception e) {

        }
        int[] to1;
        if (isBeautifyEnabled() && getTextureCallBack() == null) {
            to1 = new int[]{
                    effectId1,
                    65538};
        } else {
            to1 = new int[]{effectId1};
        }

        try {
            effectId1 = Integer.parseInt(effect2);
        } catch (Exception e) {

        }
        int[] to2;
        if (isBeautifyEnabled() && getTextureCallBack() == null) {
            to2 = new int[]{
                    effectId1,
                    65538};
        } else {
            to2 = new int[]{effectId1};
        }

        if (null != renderer) {
            renderer.setFilterIds(to1, to2, position);
        }

        return this;
    }

    /**
     * Like the other exposure getters, returns 0 while no camera is open.
     */
    @Override
    public int getMinExposureCompensation() {
        if (null != camera) {
            Parameters parameters = camera.getParameters();
            if (null != parameters)
                return parameters.getMinExposureCompensation();
        }
        return 0;
    }

    @Override
    public int getMaxExposureCompensation() {
        if (null != camera) {
            Parameters parameters = camera.getParameters();
            if (null != parameters)
                return parameters.getMaxExposureCompensation();
        }
        return 0;
    }

    @Override
    public boolean setExposureCompensation(int value) {
        if (null != camera) {
            // The value is kept in config so applyCameraParameters reapplies it after a reopen or
            // switch; with no camera nothing is stored and false is returned.
            config.setExposureCompensation(value);
            CameraUtils.setExposure(camera, value);
            return true;
        }
        return false;
    }

    @Override
    public int getExposureCompensation() {
        if (null != camera) {
            Parameters parameters = camera.getParameters();
            if (null != parameters)
                return parameters.getExposureCompensation();
        }
        return 0;
    }

    @Override
    public ICameraPreviewer setPreviewCallBack(IRecorderPreivewCallBack previewCallBack) {
        this.previewCallBack = previewCallBack;
        return this;
    }

    @Override
    public ICameraPreviewer setTextureCallBack(IRecorderTextureCallBack textureCallBack) {
        this.textureCallBack = textureCallBack;
        return this;
    }

    /**
     * Serves both handlers: RENDER_* codes are only sent to renderHandler and MAIN_* codes only to
     * mainHandler, and the two ranges do not overlap. Returning false lets each Handler fall
     * through to its own empty handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case RENDER_PREPARE:
                prepareEgl();
                break;
            case RENDER_CLEAR:
                closeCameraSession();
                break;
            // Draws the offscreen renderer into the reader surface; on API 19 and later the swap
            // hands the frame to imageReader, whose listener then runs on the main thread.
            case RENDER_STATE:
                if (null != readerEglSurface) {
                    egl.makeCurrent(readerEglSurface);
                    renderer.onDrawFrame(null);
                    egl.swapBuffers(readerEglSurface);
                }
                break;
            case RENDER_SURFACE_ATTACHED:
                createSurfaceEgl();
                break;
            case RENDER_VIEW_CHANGED:
                updateViewSize(msg.arg1, msg.arg2);
                break;
            // msg.obj is a FrameParams from onFrameReady, or null when postRenderState sent it, in
            // which case renderFrame draws without new params.
            case RENDER_FRAME:
                renderFrame((FrameParams) msg.obj);
                break;
            case RENDER_VIEW_DETACHED:
                releaseViewSurface();
                break;
            case MAIN_CAMERA_OPEN:
                openCamera();
                break;
            // arg1 carries the outcome: 1 from attachTexture, -1 from a failed prepareEgl.
            case MAIN_RENDER_READY:
                if (null != callback) {
                    callback.onPrepared(CameraPreviewer.this, msg.arg1, null);
                }

                break;
            // arg1 is -2 when openCamera throws; a successful open posts nothing.
            case MAIN_CAMERA_OPENED:
                if (null != callback) {
                    callback.onCamera(CameraPreviewer.this, msg.arg1, null);
                }
                break;
            default:
                LogUtil.w(TAG, "unknown msg what:" + msg.what);
                break;
        }
        return false;
    }

    /**
     * Runs on the render thread. Any earlier EGL environment is released and a new one made; the
     * offscreen surface is sized by getFilterConfig. The surface is made current before
     * onSurfaceCreated and onSurfaceChanged so the renderer's GL setup lands on it. Only failure
     * is reported here, as MAIN_RENDER_READY with -1; success is reported from attachTexture.
     */
    private void prepareEgl() {
        try {
            if (null != egl)
                egl.release();
            egl = new EglEnvironment();

            FilterConfig config = getFilterConfig();
            if (Build.VERSION.SDK_INT >= 19) {

                // maxImages is 1, so each image must be closed in the listener before the next
                // frame can be acquired.
                imageReader = ImageReader.newInstance(config.width, config.height, DeviceSupportUtils.getImageReaderFormat(), 1);
                imageReader.setOnImageAvailableListener(createImageListener(), mainHandler);
                readerEglSurface = egl.createWindowSurface(imageReader.getSurface());
            } else {
                readerEglSurface = egl.createPbufferSurface(config.width, config.height);
            }

            egl.makeCurrent(readerEglSurface);
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, config.width, config.height);
        } catch (Exception e) {
            int code = -1;
            mainHandler.obtainMessage(MAIN_RENDER_READY, code, 0).sendToTarget();
        }

    }

    /**
     * Destroys the renderer's GL objects while the reader surface is current, before that surface
     * and the EGL environment go away; the camera itself is not touched here.
     */
    private void closeCameraSession() {
        if (null != readerEglSurface) {
            egl.makeCurrent(readerEglSurface);
            renderer.onSurfaceDestroyed((GL10) null);

            if (Build.VERSION.SDK_INT >= 19) {
                imageReader.close();
            }
        }

        if (null != egl) {
            if (null != readerEglSurface) {
                egl.destroySurface(readerEglSurface);
                readerEglSurface = null;
            }
            egl.release();
            egl = null;
        }
    }

    /**
     * The view surface comes from the same egl as the reader surface; every draw makes its own
     * target surface current first.
     */
    private void createSurfaceEgl() {
        previewEglSurface = egl.createWindowSurface(surfaceView.getHolder().getSurface());
        egl.makeCurrent(previewEglSurface);
        viewRenderer.reinitialize();
    }

    /**
     * Receives the SurfaceView's new width and height from surfaceChanged.
     */
    private void updateViewSize(int width, int height) {
        egl.makeCurrent(previewEglSurface);
        viewRenderer.onSurfaceChanged(null, width, height);
    }

    /**
     * Nothing is drawn until surfaceCreated has produced previewEglSurface. With FrameParams,
     * applyFrameParams renders them; a null info calls onDrawFrame instead.
     */
    private void renderFrame(FrameParams info) {
        if (null == previewEglSurface || null == viewRenderer)
            return;

        egl.makeCurrent(previewEglSurface);

        if (null != info) {
            viewRenderer.applyFrameParams(info);
        } else
            viewRenderer.onDrawFrame(null);

        egl.swapBuffers(previewEglSurface);
    }

    /**
     * Does nothing once previewEglSurface is null; viewRenderer's GL objects are destroyed while
     * its surface is still current.
     */
    private void releaseViewSurface() {
        if (null != previewEglSurface) {
            egl.makeCurrent(previewEglSurface);
            viewRenderer.onSurfaceDestroyed((GL10) null);

            egl.destroySurface(previewEglSurface);
            previewEglSurface = null;
        }
    }

    @Override
    public boolean isStopRequested() {
        return false;
    }

    @Override
    public void onRendererReady() {

    }

    @Override
    public void prepareSize() {

    }

    @Override
    public void prepareRender() {

    }

    /**
     * Called per renderer, but only the offscreen renderer's texture is used. From Lollipop the
     * frame listener is bound to mainHandler; earlier it is registered from a Runnable posted to
     * the main thread.
     */
    @Override
    public void attachTexture(GL2Renderer r, SurfaceTexture surfaceTexture, EGLContext context, int sharedTextureId) {

        if (r != renderer)
            return;

        this.surfaceTexture = surfaceTexture;
        if (CoreUtils.hasL()) {
            this.surfaceTexture.setOnFrameAvailableListener(this, mainHandler);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CameraPreviewer.this.surfaceTexture.setOnFrameAvailableListener(CameraPreviewer.this);
                }
            });
        }

        // Setting rendering here is what lets startPreview, setColorEffect and enableBeautify act.
        // The first camera is the front one (id 1) only when front is enabled and more than one
        // camera exists.
        rendering = true;
        if (config.isEnableFront() && Camera.getNumberOfCameras() > 1) {
            cameraId = 1;
        } else
            cameraId = 0;

        mainHandler.obtainMessage(MAIN_RENDER_READY, 1, 0).sendToTarget();
        // Replays a startPreview that arrived before rendering, which now posts MAIN_CAMERA_OPEN.
        if (startPending) {
            startPreview();
        }
    }

    /**
     * Clearing rendering makes later startPreview calls pend again and stopPreview do nothing.
     */
    @Override
    public void detach(GL2Renderer r) {
        if (r != renderer)
            return;

        rendering = false;
    }

    /**
     * Forwards frames from the offscreen renderer to the render thread for the view renderer, and
     * drops them when there is no view. A zero rotation in info is replaced by the renderer's
     * texture id before posting.
     */
    @Override
    public void onFrameReady(GL2Renderer r, EGLContext context, SurfaceTexture surfaceTexture, FrameParams info) {
        if (r != renderer || null == viewRenderer)
            return;

        if (0 == info.rotation)
            info.rotation = r.getTextureId();

        renderHandler.obtainMessage(RENDER_FRAME, info).sendToTarget();
    }

    /**
     * Event 1 from the offscreen renderer queues RENDER_STATE; from the view renderer it queues a
     * RENDER_FRAME with no params. Other events are ignored.
     */
    @Override
    public void notifyState(GL2Renderer r, int event) {
        if (event == 1)
            postRenderState(r == renderer);
    }

    @Override
    public void setPreviewActive(boolean paused) {
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public CameraParams getFrameConfig() {
        return config.getCameraParams();
    }

    @Override
    public ICameraPreviewer setBeautifyLevel(int level) {
        config.setBeauitifyLevel(level);
        return this;
    }

    /**
     * Returns the beautify level stored by setBeautifyLevel.
     */
    @Override
    public int getPreviewMode() {
        return config.getBeautifyLevel();
    }

    /**
     * Depends on cameraId, so the value changes after switchCamera.
     */
    @Override
    public int getCameraRotation() {
        return CameraUtils.getDisplayRotation(context, cameraId);
    }

    @Override
    public RectF getTargetRect() {
        return null;
    }

    @Override
    public float getTargetOffset() {
        return 0;
    }

    @Override
    public float getZoomLevel() {
        return 0.5f;
    }

    /**
     * Sizes the filter by display rotation: at 90 or 270 degrees the short side becomes the width.
     * Example: a 1280x720 preview gives FilterConfig(720, 1280) at rotation 90 and
     * FilterConfig(1280, 720) at rotation 0.
     */
    @Override
    public FilterConfig getFilterConfig() {
        CameraParams frameConfig = getFrameConfig();
        FilterConfig config;
        if (getCameraRotation() % 180 != 0) {
            config = new FilterConfig(frameConfig.getShortSide(), frameConfig.getLongSide());
        } else {
            config = new FilterConfig(frameConfig.getLongSide(), frameConfig.getShortSide());
        }
        return config;
    }

    @Override
    public Bitmap getFrameBitmap() {
        return null;
    }

    @Override
    public float[] getMaskMatrix() {
        return new float[0];
    }

    @Override
    public RdMediaPlayer[] getPlayers() {
        return null;
    }

    @Override
    public IRecorderTextureCallBack getTextureCallBack() {
        return textureCallBack;
    }

    /**
     * True only when both the texture callback and the preview callback are set.
     */
    @Override
    public boolean isCustomFilterEnabled() {
        return null != textureCallBack && null != previewCallBack;
    }

    /**
     * mainHandler doubles as the lock object handed to renderers.
     */
    @Override
    public Object getRenderLock() {
        return mainHandler;
    }

    /**
     * Names starting with "filter" are read from the app assets; any other name is opened as a
     * file path.
     */
    @Override
    public InputStream openAsset(String name) throws IOException {
        if (name.startsWith("filter")) {
            return context.getResources().getAssets().open(name);
        }
        return new FileInputStream(name);
    }

    @Override
    public String[] getFilterNames() throws IOException {
        return context.getResources().getAssets().list("filter");
    }

    @Override
    public Map<String, String> getFilterMap() {
        return null;
    }

    /**
     * Appends ids "0" to "4" without clearing, so a second call on the same list repeats them;
     * enableFilter clears first when asked.
     */
    public void loadDefaultFilters() {
        if (null == this.colorEffects)
            colorEffects = new ArrayList<String>();

        colorEffects.add("0");
        colorEffects.add("1");
        colorEffects.add("2");
        colorEffects.add("3");
        colorEffects.add("4");
    }

    /**
     * Creates and fills the default list on first use and refills it when degree is true; rotation
     * is always appended as a string. Example: enableFilter(7, true) leaves
     * ["0","1","2","3","4","7"], and a later enableFilter(8, false) appends "8".
     */
    public List<String> enableFilter(int rotation, boolean degree) {
        if (null == colorEffects) {
            colorEffects = new ArrayList<String>();
            loadDefaultFilters();
        } else if (degree) {
            colorEffects.clear();
            loadDefaultFilters();
        }

        colorEffects.add(rotation + "");
        return colorEffects;
    }

    /**
     * Main-thread codes start at 0x101 so they never collide with the render codes 0 to 6 in the
     * shared handleMessage.
     */
    private static final int MAIN_RENDER_READY = 0x101;
    private static final int MAIN_CAMERA_OPEN = 0x102;
    private static final int MAIN_CAMERA_OPENED = 0x103;

    private static final int RENDER_PREPARE = 0;
    private static final int RENDER_CLEAR = 1;
    private static final int RENDER_STATE = 2;
    private static final int RENDER_FRAME = 5;

    private static final int RENDER_SURFACE_ATTACHED = 3;
    private static final int RENDER_VIEW_CHANGED = 4;
    private static final int RENDER_VIEW_DETACHED = 6;

    /**
     * Forwards SurfaceView lifecycle events to the render thread, where prepareEgl built egl, so
     * surface creation, resize and teardown all happen there.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            renderHandler.obtainMessage(RENDER_SURFACE_ATTACHED).sendToTarget();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            renderHandler.obtainMessage(RENDER_VIEW_CHANGED, width, height).sendToTarget();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            renderHandler.obtainMessage(RENDER_VIEW_DETACHED).sendToTarget();
        }
    };

    /**
     * Opens cameraId and sets it up in a fixed order: the zoom handler gets the camera, chooseSize
     * settles the preview size and facing, applyCameraParameters then reads that facing for
     * metering, and zoom is initialised after parameters are set. A null camera returns false
     * without a message; any exception releases the camera and posts MAIN_CAMERA_OPENED with -2.
     */
    private boolean openCamera() {
        try {
            if (CoreUtils.hasFroyo()) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
            if (null == camera)
                return false;

            if (null != zoomHandler)
                zoomHandler.setMainCamera(camera);

            chooseSize();
            applyCameraParameters();
            if (null != zoomHandler)
                zoomHandler.initializeZoom();

            renderer.setMirror(getFrameConfig().isFacingFront());
            if (null != viewRenderer)
                viewRenderer.setMirror(getFrameConfig().isFacingFront());

            // Uses the same rotation that getFilterConfig uses for the offscreen size.
            camera.setDisplayOrientation(getCameraRotation());

            try {
                // One NV21 preview frame: width * height * 1.5 bytes
                previewBuffer = new byte[(int) (getFrameConfig().getWidth() * getFrameConfig().getHeight() * 1.5f)];
                camera.addCallbackBuffer(previewBuffer);
                camera.setPreviewCallbackWithBuffer(this);
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                // An IOException here is only printed; startPreview still runs.
                e.printStackTrace();
            }
            renderer.setMirror(true);
            camera.startPreview();
            // Tells onDestroy and releaseCamera that stopPreview is needed.
            previewing = true;
            cameraAutoFocus();
            return true;
        } catch (Exception e) {
            releaseCamera();
            mainHandler.obtainMessage(MAIN_CAMERA_OPENED, -2, 0).sendToTarget();
            return false;
        }
    }

    /**
     * Clearing both callbacks first stops onPreviewFrame from re-queuing previewBuffer into a
     * camera being released.
     */
    private void releaseCamera() {
        if (null != camera) {
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            // stop preview before releasing the camera
            if (previewing) {
                camera.stopPreview();
                previewing = false;
            }

            camera.release();
            camera = null;
        }
    }

    /**
     * Reads the camera's parameters, changes them, and writes them back in one setParameters call.
     * A failure is reported through ErrorReporter and returns false, which openCamera does not
     * check.
     */
    @SuppressLint("NewApi")
    private boolean applyCameraParameters() {
        if (null == this.camera) {
            LogUtil.i(TAG, "The Camera is closed the time!");
            return false;
        }

        try {
            Parameters params = camera.getParameters();
            CameraUtils.setPreviewFps(params, 30000);
            // Focus modes
            List<String> FocusModes = params.getSupportedFocusModes();
            // FOCUS_MODE_AUTO, which autoFocusAt needs, is preferred and continuous-video is the
            // fallback; with neither, the camera's default mode stays.
            if (CameraUtils.contains(Parameters.FOCUS_MODE_AUTO, FocusModes)) {
                params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
            } else if (CameraUtils.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, FocusModes)) {
                params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // Set white ballance
            params.setWhiteBalance(Parameters.WHITE_BALANCE_AUTO);
            // Metering
            if (isFacingFront()) {
                // Spot metering is set through these parameter keys only for the front camera, and
                // only when the device lists that value.
                String value = params.get("auto-exposure-values");
                if (value != null && value.contains("spot-metering")) {
                    params.set("auto-exposure", "spot-metering");
                }
            }
            // Zoom
            if (params.isZoomSupported() && null != zoomHandler) {
                // Zoom is taken from the zoom handler only when the camera supports zoom.
                params.setZoom(zoomHandler.getZoomValue());
            }

            // Set flash mode
            List<String> flashModes = params.getSupportedFlashModes();
            if (CameraUtils.contains(Parameters.FLASH_MODE_TORCH, flashModes)) {
                params.setFlashMode(flashOn ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
            }
            // video stabilization
            String mVal = params.get("video-stabilization-supported");
            // Stabilisation is only switched on when the device reports it as supported.
            if ("true".equals(mVal)) {
                params.set("video-stabilization", "true");
            }

            // Finally apply new parameters
            camera.setParameters(params);
            // Exposure is applied after setParameters, so the stored compensation is restored on
            // every open and switch.
            CameraUtils.setExposure(camera, config.getExposureCompensation());
            return true;
        } catch (Exception e) {
            ErrorReporter.report("setCameraParameters->" + e.getMessage() + "..");
        }
        return false;
    }

    /**
     * With low preview or low beautify enabled, CameraBaseView picks the size, falling back to
     * 1280x720. Otherwise CameraUtils.selectPreviewSize matches the configured size against the
     * supported list, and the resulting size goes to both the camera and the frame config. If that
     * throws, the same choice is retried aiming at 1280x720.
     */
    private void chooseSize() {
        try {
            Camera.Parameters p = this.camera.getParameters();
            if (config.isEnableLowPreview() || config.isEnableLowBeautify()) {
                Camera.Size size = CameraBaseView.chooseSize(camera, p.getSupportedPreviewSizes());

                if (null != size) {
                    p.setPreviewSize(size.width, size.height);
                    getFrameConfig().setPreviewSize(size.width, size.height);
                } else {
                    p.setPreviewSize(1280, 720);
                    getFrameConfig().setPreviewSize(1280, 720);
                }
            } else {
                Camera.Size size = this.camera.new Size(getFrameConfig().getWidth(), getFrameConfig().getHeight());
                CameraUtils.selectPreviewSize(size, p.getSupportedPreviewSizes());
                getFrameConfig().setPreviewSize(size.width, size.height);
                p.setPreviewSize(getFrameConfig().getWidth(), getFrameConfig().getHeight());
            }
            this.camera.setParameters(p);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "preparePreview->" + e.getMessage() + "..");

            Camera.Size size = this.camera.new Size(1280, 720);
            Camera.Parameters p = this.camera.getParameters();

            if (config.isEnableLowPreview() || config.isEnableLowBeautify()) {
                Camera.Size size2 = CameraBaseView.chooseSize(camera, p.getSupportedPreviewSizes());

                if (null != size2) {
                    p.setPreviewSize(size2.width, size2.height);
                    getFrameConfig().setPreviewSize(size2.width, size2.height);
                } else {
                    CameraUtils.selectPreviewSize(size, p.getSupportedPreviewSizes());
                    p.setPreviewSize(size.width, size.height);
                    getFrameConfig().setPreviewSize(size.width, size.height);
                }

            } else {
                CameraUtils.selectPreviewSize(size, p.getSupportedPreviewSizes());
                p.setPreviewSize(size.width, size.height);
                getFrameConfig().setPreviewSize(size.width, size.height);
            }

            this.camera.setParameters(p);
        }

        // Facing is recorded in the frame config here; isFacingFront, mirroring and autoFocusAt
        // all read it, and before Froyo the camera counts as back-facing.
        if (CoreUtils.hasFroyo()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            getFrameConfig().setFacingFront(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else
            getFrameConfig().setFacingFront(false);
    }

    /**
     * Null data, or a frame whose length differs from previewBuffer, is reported as (null, 0, 0),
     * so the listener is not handed bytes that do not match the reported size.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (null != this.camera) {
            if (null != previewCallBack) {
                CameraParams frameConfig = getFrameConfig();
                if (null == data || data.length != previewBuffer.length)
                    previewCallBack.onPreviewFrame(null, 0, 0);
                else
                    previewCallBack.onPreviewFrame(data, frameConfig.getWidth(), frameConfig.getHeight());
            }

            // The buffer is handed back on every frame, even without a listener, so the camera can
            // fill it again.
            this.camera.addCallbackBuffer(previewBuffer);
        }
    }

    /**
     * Handles each new camera frame. The first frame after a switch resets the mirror and clears
     * switching, which allows switchCamera again; every frame queues an offscreen draw.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (switching) {
            renderer.setMirror(true);
            switching = false;
        }
        postRenderState(true);
    }

    /**
     * true queues RENDER_STATE for the offscreen renderer, false a param-less RENDER_FRAME for the
     * view; nothing is sent once onDestroy has nulled renderHandler.
     */
    private void postRenderState(boolean next) {
        if (null != renderHandler) {
            int state = next ? RENDER_STATE : RENDER_FRAME;
            renderHandler.obtainMessage(state).sendToTarget();
        }
    }


    /**
     * Returns null below API 19, where ImageReader is unavailable; prepareEgl only calls this on
     * 19 and later.
     */
    private ImageReader.OnImageAvailableListener createImageListener() {
        if (Build.VERSION.SDK_INT < 19)
            return null;
        else {
            // Keeps cropRect, pixelFormat and imageData between frames, so the same output array
            // is returned for every image and refilled by the next one.
            class ImageListener implements ImageReader.OnImageAvailableListener {
                private Rect cropRect = null;

                private PixelFormat pixelFormat = null;

                byte[] imageData;

                /**
                 * Acquires the next image, repacks it, and passes format, bytes and crop size to
                 * the initialize listener. Closing the image in finally frees the reader's single
                 * slot for the next frame, even after an exception.
                 */
                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void onImageAvailable(ImageReader reader) {
                    Image image = null;
                    try {
                        image = reader.acquireNextImage();
                        if (null != image) {
                            byte[] bytes = convertImage(image);
                            if (null != callback) {
                                callback.onPreviewFrame(CameraPreviewer.this, image.getFormat(), bytes, cropRect.width(), cropRect.height());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (null != image)
                            image.close();
                    }
                }

                /**
                 * Packs each plane's cropped pixels back to back into imageData, dropping row
                 * padding and interleaved bytes.
                 */
                @TargetApi(Build.VERSION_CODES.KITKAT)
                private byte[] convertImage(Image image) {

                    Assert.assertNotNull("Invalid image:", image);

                    final int format = image.getFormat();
                    final int width = image.getWidth();
                    final int height = image.getHeight();

                    if (null == cropRect)
                        cropRect = new Rect();
                    int w = width, h = height;
                    // From API 21 the image's crop rectangle limits the copy; earlier the whole
                    // image is used.
                    if (Build.VERSION.SDK_INT >= 21) {
                        cropRect.set(image.getCropRect());
                        w = cropRect.width();
                        h = cropRect.height();
                    } else {
                        cropRect.set(0, 0, w, h);
                    }

                    final Image.Plane[] planes = image.getPlanes();
                    Assert.assertTrue("Fail to get image planes", planes != null && planes.length > 0);

                    // calculate source bytes count
                    int bitsPerPixel = -1;
                    ByteBuffer buffer = null;
                    int pixelStride = 1;
                    int rowStride = -1;
                    int planeShift = 0;

                    if (null == pixelFormat)
                        pixelFormat = new PixelFormat();

                    // bitsPerPixel comes from PixelFormat when it knows the format, otherwise from
                    // ImageFormat; it sizes the array, and divided by 8 it gives the bytes per
                    // pixel that the strides are compared against.
                    try {
                        PixelFormat.getPixelFormatInfo(format, pixelFormat);
                        bitsPerPixel = pixelFormat.bitsPerPixel;
                    } catch (Exception e) {
                        bitsPerPixel = ImageFormat.getBitsPerPixel(format);
                    }

                    // Allocated once from the first image's crop size, so later images must not
                    // need more bytes. Example: a 720x1280 crop at 32 bits per pixel needs 720 *
                    // 1280 * 32 / 8 = 3,686,400 bytes.
                    if (null == imageData)
                        imageData = new byte[w * h * bitsPerPixel / 8];

                    int offset = 0;
                    LogUtil.v(TAG, "get m_aImageData from " + planes.length + " planes");

                    for (int i = 0; i < planes.length; ++i) {
                        Image.Plane plane = planes[i];

                        // chroma planes are subsampled by half in each direction
                        planeShift = (i == 0) ? 0 : 1;
                        buffer = plane.getBuffer();
                        Assert.assertNotNull("Fail to get bytebuffer from plane", buffer);

                        rowStride = plane.getRowStride();
                        pixelStride = plane.getPixelStride();

                        // Plane 0 copies the full crop, and later planes copy half the width and
                        // height. Example: a 640x480 crop copies 640x480 from plane 0 and 320x240
                        // from each other plane.
                        w = cropRect.width() >> planeShift;
                        h = cropRect.height() >> planeShift;
                        // Seeks to the crop origin: each row skips rowStride bytes and each column
                        // pixelStride bytes, with the origin halved for chroma planes.
                        buffer.position(rowStride * (cropRect.top >> planeShift) + pixelStride * (cropRect.left >> planeShift));

                        for (int row = 0; row < h; row++) {
                            int length;
                            // When the pixel stride equals the bytes per pixel, a row's pixels are
                            // contiguous and one get copies them all.
                            if (pixelStride == bitsPerPixel / 8) {
                                length = w * pixelStride;
                                buffer.get(imageData, offset, length);
                                offset += length;
                            } else {
                                // pixels are interleaved, so copy the row and pick every pixelStride-th byte
                                byte[] rowData = new byte[planes[0].getRowStride()];
                                // Reads only up to the last pixel's byte instead of a full stride,
                                // so the final row does not read past the buffer end. Example: w =
                                // 4 with pixelStride 2 and 1 byte per pixel reads (4 - 1) * 2 + 1
                                // = 7 bytes and keeps bytes 0, 2, 4 and 6.
                                length = (w - 1) * pixelStride + bitsPerPixel / 8;
                                buffer.get(rowData, 0, length);
                                for (int col = 0; col < w; col++) {
                                    imageData[offset++] = rowData[col * pixelStride];
                                }
                            }
                            // Advance buffer the remainder of the row stride, unless on the
                            // last row. Otherwise, this will throw an BufferUnderflowException
                            if (row < h - 1) {
                                buffer.position(buffer.position() + rowStride - length);
                            }
                        }
                    }

                    return imageData;
                }

            }

            return new ImageListener();

        }
    }

}
