/*
 * Places one animated fragment on a project time line, starting at a fixed time and lasting at
 * most the fragment's own length, and drives an AERenderer to draw it. Callers fill the group,
 * audio and layer lists, call createRenderer, then call applyRenderer to hand the layer lists and
 * fragment info to the renderer, and later render, start or stop it. The scale factor links the
 * two clocks: render multiplies the time-line time by scale before seeking. release empties the
 * group and layer lists and frees the renderer, after which render, start and stop do nothing.
 */
package com.alvaza.models.internal;

import android.content.Context;

import com.lottie.core.AERenderer;
import com.alvaza.graphics.Canvas;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.utils.aefragment.LottieThumb;

import java.util.ArrayList;
import java.util.List;

public class AEFragTimeLine implements RenderableTimeLine {
    private String tag = AEFragTimeLine.class.getSimpleName() + "Info";
    public final AEFragmentInfoImpl fragmentInfo;

    private List<MGroup> groups;
    private List<LottieThumb> layers;
    private List<LottieThumb> extraLayers;
    private float duration;

    private List<AudioObject> audios;
    private AERenderer renderer;
    private boolean enabled;
    public final boolean oneShot;
    private final float startTime;

    private float scale = 1.0f;
    private boolean multiChannel;

    public AEFragTimeLine(final AEFragmentInfoImpl fragmentInfo, float start, float dur, boolean oneShot) {
        this.oneShot = oneShot;
        this.fragmentInfo = fragmentInfo;
        startTime = start;
        groups = new ArrayList<>();
        layers = new ArrayList<>();
        extraLayers = new ArrayList<>();
        audios = new ArrayList<>();

        // A positive dur is capped at the fragment's full length and sets scale to their ratio: a
        // 5-second fragment given dur 3 gets duration 3 and scale 0.6, so time-line time 2 seeks
        // the renderer to 1.2. Zero or negative dur keeps the full length and scale 1.
        if (dur > 0) {
            this.duration = Math.min(dur, getTotalDuration());
            scale = duration / getTotalDuration();
        } else {
            this.duration = getTotalDuration();

        }

    }

    public AEFragmentInfoImpl getFragmentInfo() {
        return fragmentInfo;
    }

    public List<MGroup> getGroups() {
        return groups;
    }

    public List<AudioObject> getAudios() {
        return audios;
    }

    public void addGroup(MGroup seo) {
        groups.add(seo);
    }

    public void addAudio(AudioObject audio) {
        audios.add(audio);
    }

    /**
     * Unlike release, this keeps the layer lists and the renderer.
     */
    public void reset() {
        groups.clear();
        audios.clear();
        setEnabled(false);
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<LottieThumb> getLayers() {
        return layers;
    }

    public List<LottieThumb> getExtraLayers() {
        return extraLayers;
    }

    @Override
    public void render(final Canvas canvas, final float time) {
        if (renderer != null) {
            renderer.seekTo(time * scale);
            renderer.draw(canvas);
        }
    }

    @Override
    public float getDuration() {
        return duration;
    }

    public float getTotalDuration() {
        return fragmentInfo.getDuration();
    }

    public void release() {
        groups.clear();
        layers.clear();
        extraLayers.clear();
        scale = 0;
        if (null != renderer) {
            renderer.release();
            renderer = null;
        }

    }

    public AERenderer getRenderer() {
        return renderer;
    }

    /**
     * Requires createRenderer to have run first, since renderer is used here without a null check.
     */
    public void applyRenderer() {
        renderer.setLayers(layers, extraLayers, fragmentInfo);
    }

    /**
     * Recomputes duration from the full fragment length: scale 0.5 on a 4-second fragment gives
     * duration 2.
     */
    public AEFragTimeLine setScale(float scale) {
        this.scale = scale;
        duration = (this.scale * fragmentInfo.getDuration());
        return this;
    }

    @Override
    public float getStartTime() {
        return startTime;
    }

    @Override
    public float getEndTime() {
        return startTime + getDuration();
    }

    public void start() {
        if (renderer != null) {
            renderer.start();
        }
    }

    public void stop() {
        if (renderer != null) {
            renderer.stop();
        }
    }

    /**
     * Set when a media layer plays on overlapping time lines.
     */
    public void enableMultiChannel(boolean multiChannel) {
        this.multiChannel = multiChannel;
    }

    public void createRenderer(final Context appContext, boolean autoStart) {
        // Builds the renderer only once; later calls keep the existing one and ignore autoStart.
        if (null == renderer) {
            renderer = new AERenderer(appContext);
            renderer.setAutoStart(autoStart);
            renderer.setFragmentInfo(this.fragmentInfo);
            renderer.setImagesFolder(this.fragmentInfo.getImagesFolder());
            renderer.setComposition(this.fragmentInfo.getComposition());
        }
    }
}
