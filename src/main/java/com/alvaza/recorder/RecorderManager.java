/*
 * Drives one camera recording session for the app. prepare builds a camera view inside the app's
 * FrameLayout and registers a broadcast receiver; the app's calls are then forwarded to that view.
 * exit takes both down, along with the face renderer, the previewer and the custom source. The
 * zoom handler, OSD builders, noise level, music and settings are kept here, so they outlive a
 * view and can be set before prepare. Events reach the app's callback on the main thread, either
 * posted through mainHandler or delivered by MessageReceiver, and each is dropped once exit has
 * cleared the callback.
 */
package com.alvaza.recorder;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.recorder.api.AudioFilter;
import com.alvaza.recorder.api.AutoFocusCallback;
import com.alvaza.recorder.api.ICameraPreviewer;
import com.alvaza.recorder.api.IRecorderPreivewCallBack;
import com.alvaza.recorder.api.IRecorderSourceCustom;
import com.alvaza.recorder.api.IRecorderTextureCallBack;
import com.alvaza.recorder.api.RecorderConfig;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The recorder's hub: holds the settings, the active camera view, the previewer and the custom
 * source, and hands their results to the app's callback on the main thread.
 */
public final class RecorderManager {

    private static RecorderManager instance;

    /**
     * synchronized so that two threads making the first call cannot each build an instance; the
     * instance is never cleared, so every caller, RecorderCore included, shares this one state.
     */
    public static synchronized RecorderManager getInstance() {
        if (null == instance) {
            instance = new RecorderManager();
        }
        return instance;
    }

    /**
     * Size of the filtered frame.
     */
    static class FilterConfig {
        int width;
        int height;

        FilterConfig(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    boolean customFilterEnabled = false;
    boolean enableOrientationListener = false;
    boolean orientationSource = false;
    String logTag = "RecorderManager";
    float[] maskMatrix = null;
    RectF clipRect = null;
    float ratio = 0;

    /**
     * enableBeautify writes into this directly, and isBeautifyEnabled and getPreviewMode read from
     * it, with or without a view.
     */
    private final ShotRecorderConfig settings = new ShotRecorderConfig();
    /**
     * Bound to the main looper at construction, so the notify methods may be called from any
     * thread and the callback still runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Application context from prepare; exit must unregister the receiver with this same context,
     * and notifyStart sends its broadcast through it.
     */
    private Context context;
    private RecorderShotCallBack callback;
    private RecorderMessageReceiver receiver;
    private ViewGroup container;
    private CameraBaseView view;
    private CameraPreviewer previewer;
    private CustomRecorderSource customSource;
    /**
     * Kept across views so that a handler set before prepare is handed to the view prepare
     * creates.
     */
    private ICameraZoomHandler zoomHandler;

    private RdMediaPlayer[] mediaPlayers;
    private boolean mixAudio = false;
    private int mixVolume = 100;
    private int audioNsLevel = 0;
    private OSDBuilder defaultOSDBuilder;
    /**
     * Weak keys let an entry for an Activity context go away once that context is no longer
     * reachable, instead of being held by this singleton.
     */
    private final Map<Context, OSDBuilder> osdBuilders = new WeakHashMap<>();

    private RecorderManager() {
    }

    ShotRecorderConfig getSettings() {
        return settings;
    }

    // ---------------- the app's calls (through RecorderCore) ----------------

    public void setRecorderConfig(RecorderConfig config) {
        settings.copyFrom(config);
    }

    /**
     * Puts a camera view into container; the camera opens once its surface exists. A view cannot
     * record again after it was paused, so an earlier session is ended first.
     */
    public void prepare(FrameLayout container, RecorderShotCallBack callback) {
        // Must run before the fields below are overwritten: exit unregisters the old receiver with
        // the old context and removes the old view from its own container.
        exit();
        // The application context outlives the Activity that owns container, so the receiver
        // registration and later broadcasts stay valid while this singleton lives.
        this.context = container.getContext().getApplicationContext();
        this.callback = callback;
        receiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter("com.rd.recorder.RECORDER_MESSAGE");
        // From API 33 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED limits the
        // receiver to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // The GL texture path needs EGL14 (API 18); older devices get the NV21 view.
        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            // Views are built with the container's own context rather than the application one, so
            // they get the Activity's context and theme.
            view = new CameraTextureView(container.getContext(), null);
        } else {
            view = new CameraCoderView(container.getContext());
        }
        // Applies a zoom handler set before prepare; setCameraZoomHandler covers one set
        // afterwards.
        view.setZoomHandler(zoomHandler);
        this.container = container;
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Ends the preview, the previewer and the custom source.
     */
    public void exit() {
        // Only a live view is paused and removed; container is cleared with it, since that removal
        // is its only use.
        if (null != view) {
            view.onPauseView();
            container.removeView(view);
            view = null;
            container = null;
        }
        FaceRenderer.release();
        if (null != previewer) {
            previewer.onDestroy();
            previewer = null;
        }
        if (null != customSource) {
            customSource.release();
            customSource = null;
        }
        if (null != receiver) {
            // receiver is non-null only after prepare, which also set context, so context is
            // present here.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        // Cleared last; runnables already posted to mainHandler read callback when they run, so
        // they find null and drop their event.
        callback = null;
    }

    /**
     * Records to a local file.
     */
    public void startRecord(String path) throws RecorderStateException {
        // Needs the view from prepare: before prepare or after exit, view is null and this throws
        // NullPointerException, as do the other calls here that use view without a check.
        view.startRecording(2, path, "", 1.0);
    }

    public boolean stopRecord() {
        return view.stopRecording();
    }

    /**
     * Saves the next preview frame as a JPEG of width x height; the result comes to onScreenShot.
     */
    public void screenshot(String path, int width, int height, int quality) {
        // All capture settings reach the view before setScreenshotRequested raises the request.
        view.setOutputPath(path);
        view.setCaptureParams(width, height, quality, false);
        view.setLocked(true);
        view.setScreenshotRequested(true);
        view.onStartPreview();
    }

    public boolean switchCamera() {
        return view.isPreviewReady();
    }

    public boolean setFlashMode(boolean on) {
        return view.setTorch(on);
    }

    public void focusAt(int x, int y, AutoFocusCallback callback) {
        view.focusAt(x, y, callback);
    }

    /**
     * The handler gets each camera the view opens.
     */
    public void setCameraZoomHandler(ICameraZoomHandler handler) {
        zoomHandler = handler;
        if (null != view) {
            view.setZoomHandler(handler);
        }
    }

    public void setExposureCompensation(int value) {
        view.setExposureCompensation(value);
    }

    public void setColorEffect(String effect) {
        view.setColorEffect(effect);
    }

    /**
     * Colour filter, mask filter and their blend ratio (GL view only).
     */
    public void setFilterIndexes(int colorIndex, int maskIndex, double ratio) {
        // Any view that is not a CameraTextureView, or no view at all, makes this call do nothing.
        if (view instanceof CameraTextureView) {
            ((CameraTextureView) view).setFilterIndexes(colorIndex, maskIndex, ratio);
        }
    }

    public void enableBeautify(boolean enable) {
        // Saved even when no view exists, so isBeautifyEnabled reports it.
        settings.setEnableBeautify(enable);
        if (null != view) {
            view.setVideoStabilization(enable);
        }
    }

    /**
     * Starts face detection and loads the face overlay pack in folder.
     */
    public void setFaceOverlay(String folder) {
        view.startFaceDetection();
        FaceRenderer.updateText(folder);
    }

    /**
     * @param context the builder is used for views of this context; null makes it the default
     */
    public void registerOSDBuilder(Context context, OSDBuilder builder) {
        // A null context sets the default builder; any other context gets its own entry, and
        // registering again for the same context replaces the earlier builder.
        if (null == context) {
            defaultOSDBuilder = builder;
        } else {
            osdBuilders.put(context, builder);
        }
        if (null != view) {
            // A null builder hides the live view's overlay and a non-null one shows it, whichever
            // context it was registered for.
            view.setOverlayVisible(null != builder);
        }
    }

    public void setMute(boolean mute) {
        view.setAudioMuted(mute);
    }

    /**
     * Noise suppression level, 0 for none.
     */
    public boolean setAudioNsLevel(int level) {
        // Stored first, so getAudioNsLevel returns it even without a view; the result is false
        // when there is no view and otherwise whatever the view reports.
        audioNsLevel = level;
        return null != view && view.setAudioNsLevel(level);
    }

    /**
     * Music mixed into the recording at volume (0-100); null players stop the mix.
     */
    public void setMusic(RdMediaPlayer[] players, int volume) {
        mediaPlayers = players;
        // Mixing is on exactly when an array was passed, and the volume is stored either way.
        // Example: setMusic(null, 50) turns mixing off and leaves mixVolume at 50.
        mixAudio = null != players;
        mixVolume = volume;
        if (null != view) {
            view.bindMediaPlayers();
            view.setAudioMixEnabled(mixAudio);
            view.setMixVolume(volume);
        }
    }

    public ICameraPreviewer getCameraPreviewer() {
        // Created on first use and reused until exit destroys it; the next call after exit builds
        // a fresh one.
        if (null == previewer) {
            previewer = new CameraPreviewer();
        }
        return previewer;
    }

    public IRecorderSourceCustom getRecorderSourceCustom(Context context) {
        if (null == customSource) {
            // Only the context of the call that creates the source is used; later calls return
            // that source and ignore their context until exit releases it.
            customSource = new CustomRecorderSource(context);
        }
        return customSource;
    }

    // ---------------- read by the views and the recorder ----------------

    /**
     * The app has no call that sets an audio filter or the custom filter callbacks.
     */
    AudioFilter getAudioFilter() {
        return null;
    }

    int getAudioNsLevel() {
        return audioNsLevel;
    }

    boolean isMixAudio() {
        return mixAudio;
    }

    int getMixVolume() {
        return mixVolume;
    }

    int getNetDelayPolicy() {
        return 0;
    }

    boolean isFrameFormatEnabled() {
        return false;
    }

    RdMediaPlayer[] getMediaPlayers() {
        return mediaPlayers;
    }

    boolean isBackCamera() {
        return null != view && !view.isPreviewSupported();
    }

    int getFrontFlag() {
        // Follows isBackCamera: 0 when it is true, otherwise 1, so with no view the flag is 1.
        return isBackCamera() ? 0 : 1;
    }

    float getRotationAngle() {
        return null != view ? view.getTotalRotation() : 0;
    }

    int getPreviewMode() {
        return settings.getBeautifyLevel();
    }

    float getFilterStrength() {
        return 1.0f;
    }

    /**
     * Filter id to lookup file, loaded with the asset filters.
     */
    Map<String, String> getFilterMap() {
        return null;
    }

    IRecorderTextureCallBack getTextureCallBack() {
        return null;
    }

    IRecorderPreivewCallBack getPreviewCallBack() {
        return null;
    }

    boolean isBeautifyEnabled() {
        return settings.isEnableBeautify();
    }

    boolean isFastPreview() {
        return false;
    }

    boolean isAutoStart() {
        return false;
    }

    OSDBuilder getOSDBuilder(Context context) {
        // Returns null for a context with no entry, or one whose entry was dropped after the
        // context was collected; the default builder is kept apart and read through
        // getDefaultOSDBuilder.
        return osdBuilders.get(context);
    }

    OSDBuilder getDefaultOSDBuilder() {
        return defaultOSDBuilder;
    }

    // ---------------- events ----------------

    void notifyError(Context context, int type, RecorderStateException e) {
        notifyError(e);
    }

    void notifyError(final RecorderStateException e) {
        // Posted so that onError runs on the main thread whatever thread reported the exception;
        // the app gets the exception's result code and message.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onError(e.getResult(), e.getMessage());
                }
            }
        });
    }

    void notifyStart(int recordType, int result, String info) {
        // Unlike the other notify methods, this does not post to mainHandler; it sends a broadcast
        // through the context set in prepare, so prepare must have run.
        context.sendBroadcast(RecorderMessageReceiver.newStartIntent());
    }

    /**
     * Message 1 means the preview is open: the app hears it and the view resumes, which starts a
     * recording asked for before and shows the OSD.
     */
    void notifyMessage(final int code, final String info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onPrepared(code, info);
                }
                // view is read when the runnable runs, not when it was posted, so an exit in
                // between leaves callback and view null and nothing is resumed.
                if (code == 1 && null != view) {
                    view.onResume();
                }
            }
        });
    }

    void updateRecordProgress(final int recordedTime, final int fps) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onRecordProgress(recordedTime, fps);
                }
            }
        });
    }

    /**
     * Nothing reaches these: ShotTimer has no caller.
     */
    void onShotReady() {
    }

    void onShotTooSoon() {
    }

    void onDeviceRotated() {
        if (null != view) {
            view.updateOverlay();
        }
    }

    void triggerFocus() {
        if (null != view) {
            view.focusAtCenter();
        }
    }

    void resetPreview() {
        if (null != view) {
            view.restartPreview();
        }
    }

    /**
     * Hands the recorder's broadcasts to the app's callback.
     */
    private class MessageReceiver extends RecorderMessageReceiver {

        @Override
        public void onFailed(int resultType, String text) {
            // Reported as an error with no context; onError does not read the context.
            onError(null, resultType, text);
        }

        @Override
        public void onStatusChanged(int status, String text) {
        }

        @Override
        public void onError(Context context, int type, String text) {
            // No mainHandler post here: a receiver registered without a Handler gets its
            // broadcasts on the main thread, so the callback is already there.
            if (null != callback) {
                callback.onError(type, text);
            }
        }

        @Override
        public void onStarted(Context context) {
            if (null != callback) {
                callback.onRecordBegin();
            }
        }

        @Override
        public void onAudioStopped(Context context, int resultType, String text) {
            // Audio stop, audio completion and video completion all end as onRecordEnd, with the
            // result and text passed through unchanged.
            onStopped(context, resultType, text);
        }

        @Override
        public void onAudioError(Context context, int resultType, String text) {
            onError(context, resultType, text);
        }

        @Override
        public void onRecordStateChanged(Context context, int state, int info) {
        }

        @Override
        public void onStopped(Context context, int resultType, String text) {
            if (null != callback) {
                callback.onRecordEnd(resultType, text);
            }
        }

        @Override
        public void onVideoError(Context context, int resultType, String text) {
            onError(context, resultType, text);
        }

        @Override
        public void onAudioCompleted(Context context, int resultType, String text) {
            onStopped(context, resultType, text);
        }

        @Override
        public void onVideoCompleted(Context context, int resultType, String text) {
            onStopped(context, resultType, text);
        }

        @Override
        public void onResult(Context context, int resultType, String text) {
            // Screenshot results arrive here as onResult and go on to onScreenShot.
            if (null != callback) {
                callback.onScreenShot(resultType, text);
            }
        }

        @Override
        public void onWarning(int resultType, String text) {
        }

        @Override
        public void onFinished() {
        }
    }
}
