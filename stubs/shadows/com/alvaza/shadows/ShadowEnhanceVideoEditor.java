/*
 * Stand-in for the maker's native engine behind EnhanceVideoEditor. It keeps the added sources,
 * reads media facts from the files (MediaProbe), lays the scene groups that have no timeline range
 * one after another in the order added (a scene transition overlaps its two neighbours by its
 * duration; a blink does not), keeps play state and position on the main looper's clock, posts
 * the engine's events (prepared, video size, completion, save start and end) through the class's
 * own postEventFromNative, fills snapshots from the source image shown at that time, also inside
 * groups (a plain frame for video), and writes the export's output file.
 * Nothing is rendered.
 */
package com.alvaza.shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.CustomDrawM;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.transition.TBlinkWhite;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

@Implements(EnhanceVideoEditor.class)
public class ShadowEnhanceVideoEditor {

    /** Engine events, as EnhanceVideoEditor dispatches them. */
    private static final int PREPARED = 1, COMPLETION = 2, VIDEO_SIZE = 5, INFO = 200;
    private static final int SAVE_START = 101, SAVE_END = 102;
    private static final int SAVE_CANCELED = -8;
    /** How long an export takes on the main looper's clock. */
    static final int SAVE_MS = 300;

    @RealObject
    private EnhanceVideoEditor realObject;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Object ref;
    private final List<M> sources = new ArrayList<>();
    private final List<M> audios = new ArrayList<>();
    private boolean playing;
    private boolean autoRepeat;
    private int basePosition;
    private long playStart;
    private int outWidth, outHeight;
    private String savePath;
    private long saveStart;
    private final Runnable completion = this::onCompletion;
    private final Runnable saveEnd = this::onSaveEnd;

    @Implementation
    protected static void native_init(boolean debugMode, String filePath, String[] infos, Object assetManager) {
    }

    @Implementation
    protected void native_setup(Object editor, Object node) {
        ref = editor;
        ReflectionHelpers.setField(EnhanceVideoEditor.class, realObject, "m_lNativeContext", 1L);
    }

    @Implementation
    protected void native_release() {
        main.removeCallbacks(completion);
        main.removeCallbacks(saveEnd);
        playing = false;
        ReflectionHelpers.setField(EnhanceVideoEditor.class, realObject, "m_lNativeContext", 0L);
    }

    @Implementation
    protected int native_addDataSource(M mo) {
        sources.add(mo);
        return 0;
    }

    @Implementation
    protected int native_updateDataSource(M oldObj, M newObj, M refObj, boolean flagAdvance, boolean startPlay) {
        int index = oldObj != null ? sources.indexOf(oldObj) : -1;
        if (index >= 0) {
            sources.remove(index);
        }
        if (newObj != null) {
            int at = refObj != null ? sources.indexOf(refObj) : -1;
            if (index >= 0) {
                sources.add(index, newObj);
            } else if (at >= 0) {
                sources.add(flagAdvance ? at : at + 1, newObj);
            } else {
                sources.add(newObj);
            }
        }
        return 0;
    }

    @Implementation
    protected int native_addAudioSource(M ao, boolean flagAdvance) {
        if (ao == null) {
            // The reset replaces the whole music track, also the audio given at build.
            audios.clear();
            sources.removeIf(mo -> mo instanceof AudioObject);
        } else {
            audios.add(ao);
        }
        return 0;
    }

    @Implementation
    protected int native_refresh() {
        return 0;
    }

    @Implementation
    protected void native_prepareAsync(int w, int h, int filterW, int filterH, boolean auraPreview) {
        outWidth = w;
        outHeight = h;
        post(VIDEO_SIZE, w, h);
        post(PREPARED, 0, 0);
    }

    @Implementation
    protected int native_prepare(int w, int h, int audioFlags, int flag) {
        outWidth = w;
        outHeight = h;
        post(PREPARED, 0, 0);
        return 0;
    }

    @Implementation
    protected int native_setAutoRepeat(boolean flag) {
        autoRepeat = flag;
        return 0;
    }

    @Implementation
    protected void native_reset() {
        native_stop();
        sources.clear();
        audios.clear();
    }

    @Implementation
    protected void native_start() {
        if (playing) {
            return;
        }
        if (basePosition >= native_getDuration()) {
            basePosition = 0;
        }
        playing = true;
        playStart = SystemClock.uptimeMillis();
        main.postDelayed(completion, native_getDuration() - basePosition);
    }

    @Implementation
    protected void native_pause() {
        basePosition = native_getCurrentPosition();
        playing = false;
        main.removeCallbacks(completion);
    }

    @Implementation
    protected void native_stop() {
        native_pause();
        basePosition = 0;
    }

    @Implementation
    protected void native_seekTo(int timeMs, int flag) {
        boolean wasPlaying = playing;
        native_pause();
        basePosition = Math.max(0, Math.min(timeMs, native_getDuration()));
        if (wasPlaying) {
            native_start();
        }
    }

    @Implementation
    protected boolean native_isPlaying() {
        return playing;
    }

    @Implementation
    protected int native_getCurrentPosition() {
        long position = playing ? basePosition + SystemClock.uptimeMillis() - playStart : basePosition;
        return (int) Math.min(position, native_getDuration());
    }

    /** The end of the latest source on the timeline, in ms. */
    @Implementation
    protected int native_getDuration() {
        long end = 0;
        for (long[] range : timeline().values()) {
            end = Math.max(end, range[1]);
        }
        return (int) end;
    }

    /**
     * Where each source plays, {from, to} in ms: a source with a timeline range keeps it; a scene
     * group without one starts where the one before it ended, less the transition into it.
     */
    private Map<M, long[]> timeline() {
        Map<M, long[]> at = new IdentityHashMap<>();
        long next = 0;
        List<M> all = new ArrayList<>(sources);
        all.addAll(audios);
        for (M mo : all) {
            ShadowM record = Shadow.extract(mo);
            long from = record.native_getLong(7), to = record.timelineEnd();
            if (mo instanceof MGroup && record.native_getLong(8) <= 0) {
                long start = Math.max(0, next - transitionInto(record));
                to += start - from;
                from = start;
                next = to;
            }
            if (!(mo instanceof Transition2)) {
                at.put(mo, new long[]{from, to});
            }
        }
        return at;
    }

    /** The overlap of the transition that leads into the source (slot 11 holds its id). */
    private int transitionInto(ShadowM record) {
        long id = record.native_getLong(11);
        for (M mo : sources) {
            if (id != 0 && mo instanceof Transition2 && !(mo instanceof TBlinkWhite) && mo.getId() == id) {
                return mo.getDuration();
            }
        }
        return 0;
    }

    private void onCompletion() {
        playing = false;
        basePosition = native_getDuration();
        if (autoRepeat) {
            native_start();
        } else {
            post(COMPLETION, 0, 0);
        }
    }

    @Implementation
    protected int native_setSaveParam(int[] vcfg, int[] acfg, double outputAspectRatio, int saveMode) {
        if (vcfg != null) {
            outWidth = vcfg[5];
            outHeight = vcfg[6];
        }
        return 1;
    }

    @Implementation
    protected int native_save(String filepath, String waterMarkTag, double freeSpace) {
        savePath = filepath;
        saveStart = SystemClock.uptimeMillis();
        post(INFO, SAVE_START, 0);
        main.postDelayed(saveEnd, SAVE_MS);
        return 0;
    }

    @Implementation
    protected int native_getSavingProgress() {
        return (int) Math.min(1000, (SystemClock.uptimeMillis() - saveStart) * 1000 / SAVE_MS);
    }

    private void onSaveEnd() {
        int result = 0;
        try {
            MediaProbe.writeOutput(savePath, native_getDuration(), outWidth, outHeight);
        } catch (IOException e) {
            result = -1;
        }
        post(INFO, SAVE_END, result);
    }

    @Implementation
    protected int native_cancelSave() {
        main.removeCallbacks(saveEnd);
        post(INFO, SAVE_END, SAVE_CANCELED);
        return 0;
    }

    @Implementation
    protected int native_getSnapshot(int update, int time, Bitmap buffer) {
        if (buffer != null) {
            fill(imageAt(sources, timeline(), time), buffer);
            drawCustomFrames(time, buffer);
        }
        return 0;
    }

    /** Asks Java to draw each custom-draw source that covers the time, and lays its frame on top. */
    private void drawCustomFrames(int time, Bitmap buffer) {
        for (M mo : new ArrayList<>(sources)) {
            ShadowM record = Shadow.extract(mo);
            long from = record.native_getLong(7), to = record.timelineEnd();
            if (mo instanceof CustomDrawM && time >= from && time < to) {
                post(501, buffer.getWidth(), buffer.getHeight());
                post(500, mo.getId(), (int) ((time - from) * 100000000L / (to - from)));
                Object node = ReflectionHelpers.getField(realObject, "renderNode");
                Bitmap frame = ((com.alvaza.graphics.RenderNode) node).getLastFrame();
                if (frame != null) {
                    new Canvas(buffer).drawBitmap(frame, 0, 0, null);
                }
            }
        }
    }

    /**
     * The file of the first source shown at time, placed by ranges (else by their own record); a
     * group's children run on the group's clock.
     */
    private static String imageAt(List<? extends M> list, Map<M, long[]> ranges, int time) {
        for (M mo : list) {
            ShadowM record = Shadow.extract(mo);
            long[] range = ranges.get(mo);
            if (range == null) {
                range = new long[]{record.native_getLong(7), record.timelineEnd()};
            }
            if (time >= range[0] && time < range[1]) {
                if (mo instanceof MGroup) {
                    MGroup group = (MGroup) mo;
                    List<M> children = new ArrayList<>();
                    for (int i = 0; i < group.getChildCount(); i++) {
                        children.add(group.getChildAt(i));
                    }
                    return imageAt(children, ranges, time - (int) range[0]);
                }
                return record.sourcePath();
            }
        }
        return null;
    }

    @Implementation
    protected static int native_getSnapshot(String filepath, Bitmap buffer, int time, boolean scaledMode) {
        if (MediaProbe.probe(filepath).durationMs < 0 && BitmapFactory.decodeFile(filepath) == null) {
            return -1;
        }
        fill(filepath, buffer);
        return 0;
    }

    /** Draws the image file into the bitmap, or a plain dark frame when it is not an image. */
    private static void fill(String path, Bitmap buffer) {
        Bitmap image = path != null ? BitmapFactory.decodeFile(path) : null;
        Canvas canvas = new Canvas(buffer);
        if (image != null) {
            canvas.drawBitmap(image, null, new Rect(0, 0, buffer.getWidth(), buffer.getHeight()), null);
            image.recycle();
        } else {
            canvas.drawColor(Color.DKGRAY);
        }
    }

    @Implementation
    protected static int native_getMediaInfo(String filepath, int[] vcfg, int[] acfg, String[] infos) {
        MediaProbe.Info info = MediaProbe.probe(filepath);
        if (info.durationMs < 0) {
            return -1;
        }
        if (vcfg != null && info.width > 0) {
            vcfg[5] = info.width;
            vcfg[6] = info.height;
            vcfg[10] = info.durationMs;
        }
        if (acfg != null && info.hasAudio) {
            acfg[0] = info.sampleRate > 0 ? info.sampleRate : 44100;
            acfg[1] = info.channels > 0 ? info.channels : 2;
            acfg[4] = acfg[0] * acfg[1] * (info.bits > 0 ? info.bits : 16);
        }
        return info.durationMs;
    }

    private void post(int what, int arg1, int arg2) {
        ReflectionHelpers.callStaticMethod(EnhanceVideoEditor.class, "postEventFromNative",
                ClassParameter.from(Object.class, ref), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, null));
    }
}
