// Stand-in for the maker's native recorder (libLiveRecorder) behind com.alvaza.recorder.Recorder.
// A start remembers the output of a local recording, and fails as the native side does (error 2 in
// the low 16 bits of a negated code) when that file's folder is missing; every encode call counts the
// frame (returning the count, > 0), the recorded time follows the frames at the configured frame
// rate, audio calls count the samples, and stop writes the output file: a JSON record of what the
// recorder was given (frames, duration, audio, mute, noise level, music mix, OSD and face-overlay
// frames, the last frame's filter ids). A live (RTMP) start sends nothing and writes no file.
package com.alvaza.shadows;

import android.graphics.Bitmap;

import com.alvaza.recorder.RdMediaPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

// Not instrumented, so the @ClassName on the renderer parameter survives for Robolectric to read.
@DoNotInstrument
@Implements(className = "com.alvaza.recorder.Recorder", isInAndroidSdk = false)
public class ShadowRecorder {

    private static final int FEATURE_ID_VIDEO_PARAM = 3;

    private int fps = 30;
    private String output;
    private int frames;
    private long audioSamples;
    private long audioBytes;
    private boolean muted;
    private int nsLevel;
    private boolean mixAudio;
    private double mixFactor;
    private int players;
    private int osdFrames;
    private int faceFrames;
    private int[] filterIds;

    @Implementation
    protected int applyFeature(int id, int[] ext) {
        // The video parameters are output width, output height and frame rate.
        if (id == FEATURE_ID_VIDEO_PARAM && null != ext && ext.length > 2 && ext[2] > 0) {
            fps = ext[2];
        }
        return 0;
    }

    @Implementation
    protected synchronized int startStreamTransmission(String url, int colorSpace, long eglHandle,
                                                       RdMediaPlayer[] mps, int imageFormat) {
        // Local: "id|rtsp|out|0|extra|factor"; live: "id|rtsp|url|buffer".
        String[] fields = url.split("\\|");
        output = fields.length >= 6 ? fields[2] : null;
        if (null != output && !new File(output).getAbsoluteFile().getParentFile().isDirectory()) {
            return -((1 << 16) | 2);
        }
        frames = 0;
        audioSamples = 0;
        audioBytes = 0;
        osdFrames = 0;
        faceFrames = 0;
        if (null != mps) {
            players = mps.length;
        }
        return 0;
    }

    @Implementation
    protected synchronized int videoEncodeAndTransmit() {
        return ++frames;
    }

    @Implementation
    protected synchronized int videoTextureEncodeAndTransmit(long timestamp, boolean back, int[] od, int[] nd,
            double degree, float[] matrix, int front, int cyan, int alpha,
            @ClassName("com.alvaza.recorder.GL2Renderer") Object render, boolean orientationSource,
            float rotationAngle) {
        if (null != od) {
            filterIds = od.clone();
        }
        if (null != render && ((ShadowGL2Renderer) Shadow.extract(render)).hasFaceOverlay()) {
            faceFrames++;
        }
        return ++frames;
    }

    @Implementation
    protected synchronized int getRecordUploadedTime() {
        return frames * 1000 / fps;
    }

    @Implementation
    protected int getRecordFps() {
        return fps;
    }

    @Implementation
    protected synchronized int audioEncodeAndTransmit(short[] samples, int length) {
        audioSamples += length;
        return length;
    }

    @Implementation
    protected synchronized int nativeAudioBytesEncodeAndTransmit(int opCode, byte[] buffer, float factor, int tx,
                                                                 int ty) {
        audioBytes += buffer.length;
        return buffer.length;
    }

    @Implementation
    protected int setAudioMute(boolean mute) {
        muted = mute;
        return 0;
    }

    @Implementation
    protected int setAudioNsLevel(int level) {
        nsLevel = level;
        return 0;
    }

    @Implementation
    protected void enableMixAudio(boolean mix) {
        mixAudio = mix;
    }

    @Implementation
    protected void setMixAudioFactor(double factor) {
        mixFactor = factor;
    }

    @Implementation
    protected void onBind(RdMediaPlayer[] mps) {
        players = null != mps ? mps.length : 0;
    }

    @Implementation
    protected synchronized int updateOSD(Bitmap bitmap, float gx, float gy, float width, float height) {
        if (null != bitmap) {
            osdFrames++;
        }
        return 0;
    }

    @Implementation
    protected synchronized int stopStreamTransmission(RdMediaPlayer[] mps) {
        if (null == output) {
            return 0;
        }
        try (FileWriter writer = new FileWriter(output)) {
            JSONObject record = new JSONObject();
            record.put("frames", frames);
            record.put("durationMs", getRecordUploadedTime());
            record.put("audioSamples", audioSamples);
            record.put("audioBytes", audioBytes);
            record.put("muted", muted);
            record.put("nsLevel", nsLevel);
            record.put("mixFactor", mixAudio ? mixFactor : 0);
            record.put("players", players);
            record.put("osdFrames", osdFrames);
            record.put("faceFrames", faceFrames);
            JSONArray ids = new JSONArray();
            if (null != filterIds) {
                for (int id : filterIds) {
                    ids.put(id);
                }
            }
            record.put("filterIds", ids);
            writer.write(record.toString());
        } catch (Exception e) {
            return -1;
        }
        output = null;
        return 0;
    }
}
