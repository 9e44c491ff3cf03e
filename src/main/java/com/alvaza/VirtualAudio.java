/*
 * Collects music tracks for audio-only playback and export. Each Music added gets an AudioObject,
 * which goes into either the original or the music list according to its flag. Filter, mix and
 * noise-suppression settings are written to those stored objects and to their Music wrappers.
 * build() creates a fresh player from both lists and must run before start, pause, stop or seekTo
 * do anything. While playing, a main-thread runnable reports the position to the listener.
 * export() saves clones of the same objects through a second editor whose non-null field marks an
 * export in progress, and reset() recycles and releases everything.
 */
package com.alvaza;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.AudioConfig;
import com.alvaza.models.MusicFilterType;
import com.alvaza.utils.Log;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.aefragment.MediaObjectBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


public final class VirtualAudio implements PlayerControl {

    private static final String TAG = "VirtualAudio";

    /**
     * Bound to the main looper, so position reports reach the listener on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds between position reports while playback continues.
     */
    private long positionInterval = 16;

    /**
     * Non-null only while an export runs, and export() turns away new requests while it is set.
     */
    private EnhanceVideoEditor exporter;

    /**
     * Kept within 0 to 3 by setAudioNsLevel and passed to both the player and the exporter.
     */
    private int nsLevel;

    /**
     * Every Music accepted by addMusic is held here, and its AudioObject is placed in exactly one
     * of the two lists below, chosen by the isOriginal flag.
     */
    private List<Music> musicList;
    private List<AudioObject> originalAudio;
    private List<AudioObject> musicAudio;

    /**
     * Last custom parameter, clamped to 0..1 by the global setMusicFilter and set back to 0 by
     * reset.
     */
    private float filterParam;

    private Context context;

    private EnhanceVideoEditor player;
    private VirtualVideoView.VideoViewListener playbackListener;
    private VirtualVideo.OnInfoListener infoListener;
    /**
     * Read only by build; when a player already exists, setAutoRepeat sends the value straight to
     * it and leaves this field unchanged.
     */
    private boolean autoRepeat;

    public VirtualAudio(Context context) {
        // Only logs a message; the object is still constructed.
        if (!AlvaZa.isInitialized()) {
            LogUtil.e(TAG, "AlvaZa  not be initialized....");
        }
        this.context = context;
        musicList = new ArrayList<>();
        originalAudio = new ArrayList<>();
        musicAudio = new ArrayList<>();
    }


    public void cleanUp() {
        reset();
        playbackListener = null;
        infoListener = null;
    }

    @Override
    public synchronized void reset() {
        for (AudioObject m : originalAudio) {
            m.recycle();
        }
        originalAudio.clear();

        for (AudioObject m : musicAudio) {
            m.recycle();
        }
        musicAudio.clear();

        for (Music m : musicList) {
            m.setAudioObject(null);
        }
        musicList.clear();


        if (exporter != null) {
            exporter.release();
            exporter = null;
        }

        filterParam = 0;

        if (null != player) {
            // Queued position reports are removed before the player is released, so none is left
            // pending after release.
            handler.removeCallbacks(positionUpdater);
            player.release();
            player = null;
        }

        System.gc();
    }

    public Music addMusic(String musicPath) throws InvalidArgumentException {
        // Passes trim 0 to 0 and a mix factor of 100.
        return addMusic(musicPath, 0, 0, 100);
    }

    public Music addMusic(String path, boolean isOriginal) throws InvalidArgumentException {
        // Passes a 0 to 0 trim, mix 100, speed 1 and the normal filter.
        return addMusic(path, 0, 0, 100, 1.0f, MusicFilterType.MUSIC_FILTER_NORMAL, isOriginal);
    }

    public Music addMusic(String musicPath, float trimStart, float trimEnd,
                          int mixFactor) throws InvalidArgumentException {
        return addMusic(musicPath, trimStart, trimEnd, mixFactor, MusicFilterType.MUSIC_FILTER_NORMAL);
    }

    public Music addMusic(String musicPath, float trimStart, float trimEnd,
                          int mixFactor, MusicFilterType musicFilter) throws InvalidArgumentException {
        // Both timeline values are 0, which is the one pair with from >= to that addMusic accepts.
        return buildMusic(musicPath, trimStart, trimEnd, 0, 0, mixFactor, 1.0f, musicFilter, 0, false);
    }

    public Music addMusic(String musicPath, float trimStart, float trimEnd,
                          int mixFactor, MusicFilterType musicFilter, float filterParam) throws InvalidArgumentException {
        return buildMusic(musicPath, trimStart, trimEnd, 0, 0, mixFactor, 1.0f, musicFilter, filterParam, false);
    }

    public Music addMusic(String musicPath, float startTimeline, float endTimeline,
                          int mixFactor, float speed, boolean isOriginal) throws InvalidArgumentException {
        return addMusic(musicPath, startTimeline, endTimeline, mixFactor, speed, MusicFilterType.MUSIC_FILTER_NORMAL, isOriginal);
    }

    public Music addMusic(String musicPath, float startTimeline, float endTimeline, int mixFactor,
                          float speed, MusicFilterType musicFilter, boolean isOriginal) throws InvalidArgumentException {
        return buildMusic(musicPath, 0, 0, startTimeline, endTimeline, mixFactor, speed, musicFilter, 0, isOriginal);
    }

    public Music addMusic(String musicPath, float trimStart, float trimEnd, float startTimeline,
                          float endTimeline, int mixFactor, float speed, boolean isOriginal) throws InvalidArgumentException {
        return buildMusic(musicPath, trimStart, trimEnd, startTimeline, endTimeline, mixFactor, speed, MusicFilterType.MUSIC_FILTER_NORMAL, 0, isOriginal);
    }

    /**
     * Builds a Music from second-based values and registers it. If its timeline is rejected, the
     * Music is still returned but is in none of the lists.
     */
    private Music buildMusic(String musicPath, float trimStart, float trimEnd, float startTimeline,
                             float endTimeline, int mixFactor, float speed, MusicFilterType musicFilter, float filterParam,
                             boolean isOriginal) throws InvalidArgumentException {
        Music music = VirtualVideo.createMusic(musicPath);
        music.setTimeRange(trimStart, trimEnd);
        music.setTimelineRange(startTimeline, endTimeline);
        music.setMixFactor(mixFactor);
        music.setSpeed(speed);
        music.setMusicFilter(musicFilter, filterParam);
        addMusic(music, isOriginal);
        return music;
    }

    public VirtualAudio addMusic(Music music) throws InvalidArgumentException {
        return addMusic(music, false);
    }

    public VirtualAudio addMusic(Music music, boolean isOriginal) throws InvalidArgumentException {
        if (null == music) {
            throw new InvalidArgumentException("null music object.");
        }
        // Adding the same Music again does nothing and raises no error.
        if (musicList.contains(music)) {
            return this;
        }

        M m = EnhanceVideoEditor.createMediaObject(null, music.getMusicPath(), true);
        if (m instanceof AudioObject) {
            AudioObject audio = (AudioObject) m;
            audio.setTimeRange(MiscUtils.s2ms(music.getTrimStart()), MiscUtils.s2ms(music.getTrimEnd()));
            audio.setTimelineRange(MiscUtils.s2ms(music.getTimelineStart()), MiscUtils.s2ms(music.getTimelineEnd()));
            // Rejects a timeline whose start is not before its end unless both are 0. Start 5 and
            // end 3 is logged and skipped without an exception, while 0 and 0 is accepted.
            if (audio.getTimelineFrom() >= audio.getTimelineTo() && !(audio.getTimelineTo() == 0 && audio.getTimelineFrom() == 0)) {
                Log.e(TAG, "addMusic invalid timeline: " + music.getTimelineStart() + "," + music.getTimelineEnd());
            } else {
                audio.setMixFactor(music.getMixFactor());
                audio.setSpeed(music.getSpeed());
                audio.setFadeInOut(MiscUtils.s2ms(music.getFadeIn()), MiscUtils.s2ms(music.getFadeOut()));
                if (null != music.getMusicFilter()) {
                    AudioObject.AudioEffectParams params = null;
                    // Only the custom filter builds effect parameters from the Music's strength,
                    // echo and reverb; every other filter passes null.
                    if (music.getMusicFilter() == MusicFilterType.MUSIC_FILTER_CUSTOM) {
                        params = MediaObjectBuilder.buildAudioEffectParams(music.getFilterStrength(), music.getEchoParam(), music.getReverbParam());
                    }
                    // The filter goes down as its enum ordinal, so the order of MusicFilterType
                    // values matters.
                    audio.setAudioFilterType(music.getMusicFilter().ordinal(), params);
                }
                music.setAudioObject(audio);

                if (isOriginal) {
                    originalAudio.add(audio);
                } else {
                    musicAudio.add(audio);
                }
                // This flag decides which Music wrappers setOriginalMixFactor and
                // setMusicMixFactor update.
                music.original = isOriginal;
                musicList.add(music);
            }
        } else {
            throw new InvalidArgumentException("Add invalid music..");
        }
        return this;
    }

    public void getCadenceTime(CadenceTimeCallback l) {
        // Uses a default threshold of 0.5.
        getCadenceTime(0.5f, l);
    }

    public void getCadenceTime(float threshold, CadenceTimeCallback l) {
        // Runs in the background and answers through l once it finishes.
        computeCadenceTimes(musicList, threshold, l);
    }

    public boolean setAudioNsLevel(int level) {
        // An out-of-range level returns false and keeps the previous level.
        if (level < 0 || level > 3) {
            return false;
        }

        nsLevel = level;
        // Without a player, the level waits for the next build or export.
        if (player != null) {
            player.setAudioNsLevel(nsLevel);
        }
        return true;
    }

    public int getAudioNsLevel() {
        return nsLevel;
    }


    public VirtualAudio setMusicFilter(String file, MusicFilterType filterType) {
        setMusicFilter(file, filterType, 0f);
        return this;
    }

    public VirtualAudio setMusicFilter(String file, MusicFilterType filterType, float filterArg) {
        return setMusicFilter(file, filterType, filterArg, null, null);
    }

    /**
     * A null or empty file does nothing. Every audio object in both lists and every Music whose
     * path equals file is updated, and a null type means the normal filter.
     */
    public VirtualAudio setMusicFilter(String file, MusicFilterType filterType, float customParam,
                                       MusicFilterType.MusicReverbOption[] echo, MusicFilterType.MusicReverbOption[] reverb) {
        if (!TextUtils.isEmpty(file)) {
            MusicFilterType mst = filterType == null ? MusicFilterType.MUSIC_FILTER_NORMAL : filterType;
            // Custom effect parameters are built only for the custom type with a non-NaN
            // parameter; otherwise null goes with the ordinal.
            boolean custom = (mst == MusicFilterType.MUSIC_FILTER_CUSTOM) && !Float.isNaN(customParam);

            AudioObject m;
            for (int i = 0; i < musicAudio.size(); i++) {
                m = musicAudio.get(i);
                if (file.equals(m.getMediaFilePath())) {
                    m.setAudioFilterType(mst.ordinal(), custom ? MediaObjectBuilder.buildAudioEffectParams(customParam, echo, reverb) : null);
                }
            }
            for (int i = 0; i < originalAudio.size(); i++) {
                m = originalAudio.get(i);
                if (file.equals(m.getMediaFilePath())) {
                    m.setAudioFilterType(mst.ordinal(), custom ? MediaObjectBuilder.buildAudioEffectParams(customParam, echo, reverb) : null);
                }
            }

            Music music;
            for (int i = 0; i < musicList.size(); i++) {
                music = musicList.get(i);
                if (file.equals(music.getMusicPath())) {
                    // Unlike the global overload, customParam reaches the Music unclamped.
                    music.setMusicFilter(mst, customParam);
                }
            }
        }

        return this;
    }

    public VirtualAudio setMusicFilter(MusicFilterType filterType) {
        setMusicFilter(filterType, 0f);
        return this;
    }

    public VirtualAudio setMusicFilter(MusicFilterType filterType, float filterArg) {
        return setMusicFilter(filterType, filterArg, null, null);
    }

    public VirtualAudio setMusicFilter(MusicFilterType filterType, float customParam,
                                       MusicFilterType.MusicReverbOption[] echo, MusicFilterType.MusicReverbOption[] reverb) {
        // Applies one filter to every track in both lists and to every Music.
        MusicFilterType mst = filterType == null ? MusicFilterType.MUSIC_FILTER_NORMAL : filterType;
        boolean custom = mst == MusicFilterType.MUSIC_FILTER_CUSTOM;
        if (custom) {
            // Clamps the parameter into 0..1, so 1.7 becomes 1.0 and -0.2 becomes 0.0.
            this.filterParam = Math.min(1.0f, Math.max(0.0f, customParam));
        }

        int i;
        for (i = 0; i < originalAudio.size(); i++) {
            originalAudio.get(i).setAudioFilterType(mst.ordinal(), custom ? MediaObjectBuilder.buildAudioEffectParams(filterParam, echo, reverb) : null);
        }
        for (i = 0; i < musicAudio.size(); i++) {
            musicAudio.get(i).setAudioFilterType(mst.ordinal(), custom ? MediaObjectBuilder.buildAudioEffectParams(filterParam, echo, reverb) : null);
        }
        for (i = 0; i < musicList.size(); i++) {
            // For non-custom types filterParam is not reassigned, so each Music receives the last
            // clamped value, or 0 after reset.
            musicList.get(i).setMusicFilter(mst, this.filterParam);
        }

        return this;
    }

    /**
     * No range check is made; the factor goes to every original audio object and to every Music
     * flagged original.
     */
    public void setOriginalMixFactor(int factor) {
        for (int i = 0; i < originalAudio.size(); i++) {
            originalAudio.get(i).setMixFactor(factor);
        }
        for (int i = 0; i < musicList.size(); i++) {
            Music m = musicList.get(i);
            if (m.original) {
                m.setMixFactor(factor);
            }
        }
    }

    public void setOriginalMixFactor(String musicPath, int factor) {
        // An empty or null path changes nothing; otherwise only original tracks with that exact
        // path are updated.
        if (!TextUtils.isEmpty(musicPath)) {
            for (int i = 0; i < originalAudio.size(); i++) {
                AudioObject m = originalAudio.get(i);
                if (musicPath.equals(m.getMediaFilePath())) {
                    m.setMixFactor(factor);
                }
            }
            for (int i = 0; i < musicList.size(); i++) {
                Music m = musicList.get(i);
                if (m.original) {
                    if (musicPath.equals(m.getMusicPath())) {
                        m.setMixFactor(factor);
                    }
                }
            }
        }
    }

    /**
     * The counterpart of setOriginalMixFactor for tracks added with isOriginal false.
     */
    public void setMusicMixFactor(int factor) {
        for (int i = 0; i < musicAudio.size(); i++) {
            musicAudio.get(i).setMixFactor(factor);
        }

        for (int i = 0; i < musicList.size(); i++) {

            Music m = musicList.get(i);
            if (!m.original)
                m.setMixFactor(factor);
        }
    }

    @Override
    public float getDuration() {
        if (player != null) {
            // Converts the player's milliseconds to seconds, so 12500 gives 12.5; without a player
            // the result is -1.
            return player.getDuration() / 1000f;
        }
        return -1;
    }

    @Override
    public float getCurrentPosition() {
        if (player != null) {
            // Also seconds from milliseconds, and -1 before build or after reset.
            return player.getCurrentPostion() / 1000f;
        }
        return -1;
    }

    @Override
    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }


    public void setAutoRepeat(boolean repeat) {
        if (player != null) {
            player.setAutoRepeat(repeat);
        } else {
            this.autoRepeat = repeat;
        }
    }

    @Override
    public void setOnPlaybackListener(VirtualVideoView.VideoViewListener l) {
        playbackListener = l;
    }

    @Override
    public void setOnInfoListener(VirtualVideo.OnInfoListener l) {
        infoListener = l;
    }


    @Override
    public void build() {
        // Any earlier player is released, so each build starts from the current lists and
        // settings.
        if (player != null) {
            player.release();
        }
        player = new EnhanceVideoEditor(context);
        player.setOnPreparedListener(new EnhanceVideoEditor.PreparedListener() {
            @Override
            public void onPrepared(EnhanceVideoEditor mediaPlayer) {
                // The listener fields are read when each callback fires, so listeners set after
                // build still receive events.
                if (playbackListener != null) {
                    playbackListener.onPlayerPrepared();
                }
            }
        });

        player.setOnErrorListener(new EnhanceVideoEditor.ErrorListener() {
            @Override
            public boolean onError(EnhanceVideoEditor enhanceMediaPlayer, int type, int msg) {
                if (playbackListener != null) {
                    return playbackListener.onPlayerError(type, msg);
                }
                return false;
            }
        });
        player.setOnCompletionListener(new EnhanceVideoEditor.CompletionListener() {
            @Override
            public void onCompletion(EnhanceVideoEditor enhanceMediaPlayer) {
                if (playbackListener != null) {
                    playbackListener.onPlayerCompletion();
                }
            }
        });
        player.setOnInfoListener(new EnhanceVideoEditor.InfoListener() {
            @Override
            public boolean onInfo(EnhanceVideoEditor editor, int type, int extra, Object attachInfo) {
                if (infoListener != null) {
                    infoListener.onInfo(type, extra, attachInfo);
                }
                // The info callback always returns false, whatever the listener does.
                return false;
            }
        });
        // Original tracks are added before music tracks.
        for (AudioObject m : originalAudio) {
            player.addDataSource(m);
        }
        for (AudioObject m : musicAudio) {
            player.addDataSource(m);
        }
        player.setAudioNsLevel(nsLevel);
        player.setAutoRepeat(autoRepeat);
        player.prepare();
    }

    @Override
    public void start() {
        if (player != null) {
            player.start();
            // Starts the position loop, which posts itself again while the player reports that it
            // is playing.
            handler.post(positionUpdater);
        } else {
            Log.e(TAG, "Please build first.");
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
            // Removing the runnable stops position reports until the next start.
            handler.removeCallbacks(positionUpdater);
        } else {
            Log.e(TAG, "Please build first.");
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            player.stop();
            handler.removeCallbacks(positionUpdater);
        } else {
            Log.e(TAG, "Please build first.");
        }
    }

    @Override
    public void seekTo(float pos) {

        if (player != null) {
            // Seconds are truncated to whole milliseconds, so 1.2345 seeks to 1234.
            player.seekTo((int) (pos * 1000f));
        } else {
            Log.e(TAG, "Please build first.");
        }
    }

    /**
     * Completion codes: -10 when AlvaZa is not initialised, -2 when an export is already running
     * (that call is turned away, and only a given listener hears it), -2002 when export is not
     * enabled, otherwise the code from the save.
     * settings must be non-null. An empty dst throws IllegalArgumentException.
     */
    public VirtualAudio export(Context context, String dst, AudioConfig settings, final ExportListener l) {

        if (!AlvaZa.isInitialized()) {
            LogUtil.e("AlvaZa not be initialized.................");
            if (l != null) l.onExportEnd(-10);
            return this;
        }

        if (!TextUtils.isEmpty(dst)) {
            // Parent folders are created before the check for a running export, so a turned-away
            // call may still have created them.
            File f = new File(dst).getParentFile();
            if (null != f && (!f.exists())) {
                f.mkdirs();
            }
            if (exporter != null) {
                Log.e(TAG, "Exporting.");
                if (l != null) {
                    l.onExportEnd(-2);
                }
                return this;
            }

            // Setting exporter here makes export() turn away further calls until releaseExporter
            // clears it.
            exporter = new EnhanceVideoEditor(context);
            AlvaZaAuth.checkExport();

            // Clones are passed instead of the stored objects, with originals first and the same
            // order as build.
            for (AudioObject m : originalAudio) {
                exporter.addDataSource(m.clone());
            }
            for (AudioObject m : musicAudio) {
                exporter.addDataSource(m.clone());
            }
            exporter.setAudioNsLevel(nsLevel);
            int ret = exporter.save(dst, null, null, settings.getAudioConfiguration(), false, new EnhanceVideoEditor.SaveListener() {
                private boolean cancelled;

                @Override
                public void onSaveStart(EnhanceVideoEditor enhanceMediaPlayer) {
                    if (null != l) {
                        l.onExportStart();
                    }
                }

                @Override
                public void onSaving(EnhanceVideoEditor enhanceMediaPlayer, int current, int total) {
                    // Once cancelled, later progress callbacks are ignored, so cancelSave is
                    // requested only once.
                    if (cancelled) {
                        return;
                    }
                    // A listener that returns false from onExporting cancels the save.
                    if (null != l && !l.onExporting(current, total)) {
                        cancelled = true;
                        exporter.cancelSave();
                    }

                    if (!AlvaZaAuth.exportEnable()) {
                        cancelled = true;
                        exporter.cancelSave();

                    }

                }

                @Override
                public void onSavePost(EnhanceVideoEditor enhanceMediaPlayer, int i) {
                    // The exporter is cleared before the listener is told, so onExportEnd can
                    // start a new export.
                    releaseExporter();
                    if (null != l) {
                        if (AlvaZaAuth.exportEnable()) {
                            l.onExportEnd(i);
                        } else {
                            Log.e(TAG, "onSavePost: " + AlvaZaAuth.exportFailedMsg());
                            l.onExportEnd(-2002);
                        }
                    }
                }
            });

            // A failing code from save itself releases the exporter and goes straight to the
            // listener.
            if (ret < VirtualVideo.RESULT_SUCCESS) {
                releaseExporter();
                if (null != l) {
                    l.onExportEnd(ret);
                }
            }

            return this;
        } else {
            throw new IllegalArgumentException("Export file path is null.");
        }

    }

    private void releaseExporter() {
        if (exporter != null) {
            // reset runs before release, and clearing the field lets the next export start.
            exporter.reset();
            exporter.release();
            exporter = null;
        }
    }

    public VirtualAudio cancelExport() {
        // Does nothing when no export is running.
        if (exporter != null) {
            exporter.cancelSave();
        }
        return this;
    }

    // Reports the playback position to the listener while playing.
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackListener != null) {
                playbackListener.onGetCurrentPosition(getCurrentPosition());
                // The loop ends when playback stops, and also stops at once if no playback
                // listener is set, so only a new start() brings reports back.
                if (isPlaying()) {
                    handler.postDelayed(this, positionInterval);
                }
            }
        }
    };


    /**
     * Static, so it works only from the list passed in. Cadence times of all tracks are merged
     * into one list in seconds, sorted ascending, and handed to l in onEnd, which calls l without
     * a null check.
     */
    static void computeCadenceTimes(final List<Music> musicList, final float threshold, final CadenceTimeCallback l) {

        ThreadPoolUtils.executeEx(new ThreadPoolUtils.ThreadPoolRunnable() {

            private final List<Float> cadenceTimes = new ArrayList<>();

            @Override
            public void onBackground() {
                for (Music m : musicList) {
                    // A Music without an AudioObject is skipped, as is a track that returns null
                    // times.
                    AudioObject a = m.getAudioObject();
                    if (a != null) {
                        int[] timelines = a.getCadenceTime(threshold);
                        if (null != timelines) {
                            for (int time : timelines) {
                                // The time is divided by speed and truncated, then offset by the
                                // timeline start and converted to seconds. For example, 3000 at
                                // speed 2.0 gives 1500, and with timelineFrom 1000 the value is
                                // 2.5.
                                int realTime = (int) (time / a.getSpeed());
                                cadenceTimes.add((realTime + a.getTimelineFrom()) / 1000f);
                            }
                        }
                    }
                }

                Collections.sort(cadenceTimes);
            }

            @Override
            public void onEnd() {
                l.onGetCadenceTime(cadenceTimes);
            }
        });

    }

    /**
     * Receives the merged cadence times in seconds, ascending, or an empty list when no track has
     * any.
     */
    public interface CadenceTimeCallback {
        void onGetCadenceTime(List<Float> times);
    }
}
