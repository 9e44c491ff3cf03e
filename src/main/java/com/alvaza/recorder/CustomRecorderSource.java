/*
 * Adapts the recorder to a caller that renders frames in its own GLSurfaceView and supplies audio
 * buffers itself. initialize must run on the GL thread with the EGL context current, because that
 * context is handed to the native encoder. start then queues a recording on the recorder's worker
 * thread. Each frame is bracketed by videoEncodeAndTransmitBegin and End, and End queues the
 * encode. recycle and release both lock on this object, so the GL-thread teardown and the
 * recorder's destruction don't overlap.
 */
package com.alvaza.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;

import com.alvaza.recorder.api.IRecorderSourceCustom;

/**
 * 录制源由外部传递
 */
class CustomRecorderSource implements IRecorderSourceCustom {
    /** 录制器 */
    private Recorder recorder;
    /** 合成View */
    private GLSurfaceView surfaceView;
    private int width, height;

    CustomRecorderSource(Context context) {
        // Recorder id 2 with no result handler, so results leave only as broadcasts.
        recorder = new Recorder(context, 2, null);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public boolean initialize(GLSurfaceView view, int width, int height) {
        surfaceView = view;
        this.width = width;
        this.height = height;
        applySettings();

        if (recorder != null && view != null) {
            // -1 selects texture input; setColorSpace throws InvalidParameterException for it
            // below API 18.
            recorder.setColorSpace(-1);
            recorder.setEglContext(EGL14.eglGetCurrentContext());
            recorder.setPreviewSize(width, height);
        }
        return true;
    }

    @Override
    public boolean videoEncodeAndTransmitBegin() {
        return recorder != null && recorder.isRunning() && recorder.beginVideoEncode();
    }

    @Override
    public boolean videoEncodeAndTransmitEnd() {
        if (recorder != null && recorder.isRunning()) {
            recorder.endVideoEncode();
            // Switches native input back to array format, then queues an encode of the finished
            // frame stamped in elapsed-realtime nanoseconds, which needs API 17.
            if (Build.VERSION.SDK_INT >= 17)
                recorder.sendVideoFrame(SystemClock.elapsedRealtimeNanos(), null);
            return true;
        }
        return false;
    }

    @Override
    public boolean audioEncodeAndTransmit(byte[] buffer) {
        return recorder != null && recorder.isRunning() && recorder.sendAudio(buffer) >= 0;
    }

    @Override
    public boolean audioMixEncodeAndTransmit(int opCode, byte[] buffer, float factor, int tx, int ty) {
        return recorder != null && recorder.isRunning() && opCode > 0
                && recorder.sendMixedAudio(opCode, buffer, factor, tx, ty) >= 0;
    }

    private void applySettings() {
        if (recorder != null) {
            RecorderManager.getInstance().getSettings().setSize(width, height);
            recorder.setVideoParams(RecorderManager.getInstance().getSettings().getCameraParams());
            recorder.setHardwareEncode(RecorderManager.getInstance().getSettings().isEnableHW());
            recorder.setAudioParams(RecorderManager.getInstance().getSettings().getAudioConfig());
        }
    }

    /**
     * Fails with -4 while a start is still queued or a recording runs, and does nothing after
     * release.
     */
    public void start(int type, String output, String metaJson, double speedTime) throws RecorderStateException {
        if (null == recorder)
            return;

        applySettings();
        recorder.setRecordType(type);
        if (recorder.isTransmitting())
            throw new RecorderStateException(-4, "录制准备中..");

        if (recorder.isRunning())
            throw new RecorderStateException(-4, "录制进行中..");

        recorder.setSource(output, metaJson, speedTime);
        recorder.startRecord();
    }

    public boolean isRecording() {
        return null != recorder && recorder.isRunning();
    }

    public boolean stop() {
        return null != recorder && recorder.requestStop(true);
    }

    @Override
    public void recycle() {
        if (surfaceView != null) {
            // The native transmit state is torn down on the view's GL thread; surfaceView is
            // cleared so a second recycle queues nothing.
            surfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    synchronized (CustomRecorderSource.this) {
                        if (recorder != null) {
                            recorder.clearFeatures();
                            recorder.uninitializeTransmit();
                        }
                    }
                }
            });
            surfaceView = null;
        }
    }

    void release() {
        synchronized (this) {
            if (null != recorder) {
                recorder.destroy();
                recorder = null;
            }
        }
    }
}
