/*
 * Shows editor playback on a GL surface. Media objects gathered through addDataSource and
 * addAudioSource are copied into a fresh EnhanceVideoEditor by prepareEditor, which starts
 * asynchronous preparation. onPrepared then replays any start, pause or seek that was requested
 * before preparation finished. Calls made before preparation record a pending request and start
 * prepareEditor themselves, so a caller may call start or seekTo right after adding sources. While
 * playing, progressRunnable reports the position to the PlaybackListener every progressDelayTime
 * milliseconds. releaseInternal tears the editor down, reset also drops the sources, and cleanUp
 * also drops the renderer and listeners.
 */
package com.alvaza.internal.editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.alvaza.internal.editor.EnhanceVideoEditor.CompletionListener;
import com.alvaza.internal.editor.EnhanceVideoEditor.ErrorListener;
import com.alvaza.internal.editor.EnhanceVideoEditor.InfoListener;
import com.alvaza.internal.editor.EnhanceVideoEditor.MediaObjectList;
import com.alvaza.internal.editor.EnhanceVideoEditor.PreparedListener;
import com.alvaza.internal.editor.EnhanceVideoEditor.VideoSizeChangedListener;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.ShaderFilter;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.parcel.Utils;
import com.alvaza.internal.view.GL2ViewBase;

import java.util.ArrayList;

/**
 * 播放器视图，使用 {@link SurfaceRenderer} 绘制，由 {@link EnhanceVideoEditor} 处理播放
 */
public class EnhancePlaybackView extends GL2ViewBase implements EditorHost {
    /**
     * 播放器准备中
     */
    public static final int INFO_WHAT_PLAYBACK_PREPARING = 2;
    /**
     * 获取到Fps值
     */
    public static final int INFO_WHAT_PLAYBACK_FPS = 3;
    /**
     * 第一帧图像已经绘制出来
     */
    public static final int INFO_WHAT_PLAYBACK_FIRST_FRAME = 4;
    /**
     * Forwards to onPrepared, which marks the view prepared and replays pending requests.
     */
    private final PreparedListener preparedListener = new PreparedListener() {
        public void onPrepared(EnhanceVideoEditor player) {
            EnhancePlaybackView.this.onPrepared(player);
        }

    };
    /**
     * Stores the reported size and hands width divided by height to the renderer as the aspect
     * ratio, so 1280x720 gives about 1.78; a height of 0 makes this float division give infinity,
     * or NaN when the width is also 0.
     */
    private final VideoSizeChangedListener videoSizeListener = new VideoSizeChangedListener() {
        public void onVideoSizeChanged(EnhanceVideoEditor mp, int width, int height) {
            m_nVideoWidth = width;
            m_nVideoHeight = height;
            if (null != renderer) {
                renderer.setAspectRatio((float) m_nVideoWidth / m_nVideoHeight);
            }
        }
    };
    private final CompletionListener completionListener = new CompletionListener() {
        public void onCompletion(EnhanceVideoEditor player) {
            EnhancePlaybackView.this.onCompletion(player);
        }

    };
    /**
     * Sets the error flag so onCompletion skips its final position report, and clears preparing so
     * a later prepareEditor can run again. It also stops progress polling. The editor gets back
     * the listener's return value, or false when no listener is set.
     */
    private final ErrorListener errorListener = new ErrorListener() {
        public boolean onError(EnhanceVideoEditor mp, int what, int extra) {
            preparing = false;
            m_bGotError = true;
            removeCallbacks(progressRunnable);
            if (m_listener != null) {
                return m_listener.onPlayerError(EnhancePlaybackView.this, what, extra);
            } else {
                return false;
            }
        }

    };
    /**
     * 播放监听
     */
    protected PlaybackListener m_listener;
    protected int m_nVideoWidth;
    protected int m_nVideoHeight;
    /**
     * Set by errorListener and by an empty source list in prepareEditor; cleared by every
     * releaseInternal.
     */
    protected boolean m_bGotError;
    /**
     * Each run reports the position and reposts itself only while playing, so polling ends on its
     * own after a pause or the end of playback; with no listener it reports nothing and does not
     * repost.
     */
    private Runnable progressRunnable = new Runnable() {

        public void run() {
            if (m_listener != null) {
                m_listener.onGetCurrentPosition(EnhancePlaybackView.this,
                        getCurrentPosition());
                if (isPlaying()) {
                    postDelayed(this, progressDelayTime);
                }
            }
        }
    };
    private EnhanceVideoEditor editor;
    private boolean prepared;
    /**
     * Sources gathered for the next prepare; null until the first addDataSource and again after
     * reset, and while null prepareEditor returns false.
     */
    private MediaObjectList dataSources;
    /**
     * Audio objects handed to the editor after the visual sources at prepare time; they survive
     * editor releases and are cleared by reset.
     */
    private ArrayList<AudioObject> audioSources;
    /**
     * True from prepareAsync until onPrepared or an error; while it is set prepareEditor does
     * nothing, so repeated start calls do not build several editors.
     */
    private boolean preparing;
    /**
     * startPending, pausePending and pendingSeekPosition record requests made before preparation;
     * onPrepared consumes them.
     */
    private boolean startPending;
    private boolean pausePending;
    private boolean autoRepeat;
    private SurfaceRenderer renderer;
    /**
     * Set for the whole of releaseInternal so that a prepareEditor reached during teardown returns
     * false.
     */
    private boolean releasing;
    /**
     * -1 means no seek is pending.
     */
    private int pendingSeekPosition = -1;
    private int pendingSeekTime = 0;
    private float fixedAspectRatio = 0.0f;
    private InfoListener infoListener;
    /**
     * Clamped by setMaximumWH to the longest side of the screen.
     */
    private int maximumWH = 720;
    private AudioManager audioManager;
    private boolean requestAudioFocus;
    private int swDecoderSize = 400 * 1024;
    private boolean calcSquare = true;
    private int audioNsLevel;
    private int previewFrameRate = 0;
    /**
     * Transient loss, loss with ducking and change code 0 only pause. Permanent loss pauses and
     * also gives up focus. Gaining focus calls start, which prepares first if needed.
     */
    private OnAudioFocusChangeListener focusListener = new OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (isPlaying()) {
                    pause();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                start();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (isPlaying()) {
                    pause();
                }
                abandonFocus();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                if (isPlaying()) {
                    pause();
                }
            } else if (focusChange == 0) {
                if (isPlaying()) {
                    pause();
                }
            }
        }
    };
    /**
     * Milliseconds between progress reports; 16 gives roughly 60 reports per second.
     */
    private int progressDelayTime = 16;
    /**
     * Seek tolerance of the last seekTo, reused when a recreated surface redraws the current
     * position.
     */
    private int lastSeekTime;
    private boolean useAudioManagerConfig;

    /**
     * Non-positive values fall back to defaultFrameRate, so setPreviewFrameRate(0) gives 30 on
     * KitKat or later and 20 before. The value is read only when prepareEditor runs.
     */
    public int getPreviewFrameRate() {
        return previewFrameRate <= 0 ? defaultFrameRate() : previewFrameRate;
    }

    /**
     * Set the preview frame rate.<br>
     * Make sure to call this method before {code: {@link #start()} }
     *
     * @param frameRate preview frame rate.The default is 30 HZ on
     *                  {@link android.os.Build.VERSION_CODES#KITKAT KITKAT} or later, 20
     *                  HZ on previous version.
     * @return {@link EnhancePlaybackView}
     */
    public EnhancePlaybackView setPreviewFrameRate(int frameRate) {
        this.previewFrameRate = frameRate;
        return this;
    }

    public int getGetProgressDelayTime() {
        return progressDelayTime;
    }

    /**
     * 设置获取当前进度的间隔时间
     */
    public EnhancePlaybackView setGetProgressDelayTime(int progressDelayTime) {
        this.progressDelayTime = progressDelayTime;
        return this;
    }

    /**
     * 设置是否自动重复播放
     */
    public void setAutoRepeat(boolean isAutoRepeat) {
        // The value is also passed to prepareAsync, so setting it before preparation is enough;
        // after preparation it is forwarded directly.
        autoRepeat = isAutoRepeat;
        if (prepared && editor != null) {
            editor.setAutoRepeat(isAutoRepeat);
        }
    }

    /**
     * 是否自动重复播放
     */
    public boolean getAutoRepeat() {
        return autoRepeat;
    }

    /**
     * 获取视频宽度
     */
    public int getVideoWidth() {
        return m_nVideoWidth;
    }

    /**
     * 获取视频高度
     */
    public int getVideoHeight() {
        return m_nVideoHeight;
    }

    /**
     * 设置一个固定的宽高比
     *
     * @param fixedAspectRatio ，默认为0
     */
    public void setFixedAspectRatio(float fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
    }

    /**
     * 获取播放时支持的最大宽高，不能大于手机屏幕的最长边
     */
    public int getMaximumＷＨ() {
        return maximumWH;
    }

    /**
     * 设置解码后的最大宽高
     * <p>默认720
     *
     * @param maxWidth 不能大于手机屏幕的最长边
     */
    public void setMaximumWH(int maxWidth) {
        // Caps the request at the longer screen side: on a 1080x1920 display a request of 4000
        // becomes 1920, while 720 stays 720. The editor receives the value at the next prepare.
        this.maximumWH = Math.min(
                maxWidth,
                Math.max(Resources.getSystem().getDisplayMetrics().widthPixels,
                        Resources.getSystem().getDisplayMetrics().heightPixels));
        if (renderer != null) {
            renderer.setMaxWH(maximumWH);
        }
    }

    /**
     * 是否对图片进行正方形缩放，默认为true
     */
    public boolean isCalcSquare() {
        return calcSquare;
    }

    /**
     * 是否对图片进行正方形缩放，默认为true
     */
    public void setCalcSquare(boolean calcSquare) {
        this.calcSquare = calcSquare;
    }

    /**
     * 组合滤镜
     */
    @Deprecated
    public boolean setFilterType(int filter) {
        if (editor != null) {
            return editor.setFilterType(filter);
        }
        return false;
    }

    @Deprecated
    public boolean isClearFirst() {
        return false;
    }

    @Deprecated
    public void setClearFirst(boolean clearFirst) {

    }

    /**
     * 设置是否使用AudioManager的配置，需在播放器准备之前设置
     */
    public EnhancePlaybackView setUseAudioManagerConfig(
            boolean requestAudioFocus) {
        // Read only by prepareEditor, so a change made after preparation applies from the next
        // prepare on.
        this.useAudioManagerConfig = requestAudioFocus;
        return this;
    }

    /**
     * Ignored until initRenderer has created the renderer.
     */
    public void setLayoutMode(int layoutMode) {
        if (renderer != null) {
            renderer.setLayoutMode(layoutMode);
        }
    }

    /**
     * 获取软解的最大值，默认为400*1024
     */
    public int getSWDecoderSize() {
        return swDecoderSize;
    }

    /**
     * 设置软解的最大值，默认为400*1024
     */
    public void setSWDecoderSize(int swDecoderSize) {
        this.swDecoderSize = swDecoderSize;
    }

    /**
     * <p>
     * Constructor{@inheritDoc}.
     */
    public EnhancePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioSources = new ArrayList<AudioObject>();
        // Both branches fetch the same audio service; the class-based lookup is used on
        // Marshmallow or later.
        if (Utils.hasMarshmallow()) {
            audioManager = context.getSystemService(AudioManager.class);
        } else {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }


    @Override
    public void onPause() {

    }


    @Override
    public void onResume() {

    }

    /**
     * Add a single media file(video or audio files)
     *
     * @param object media object
     * @return false if already prepared or the object is null
     */
    public synchronized boolean addDataSource(M object) {
        // The source list is fixed once prepared; later visual changes go through
        // addOrUpdateSource or removePreparedSource.
        if (prepared || object == null) {
            return false;
        }
        if (null == dataSources) {
            dataSources = new MediaObjectList();
        }
        return dataSources.add(object);
    }

    /**
     * 添加音频素材，使用同{#addDataSource}
     *
     * @param audio
     * @param isReset true 先移除已有的音频素材
     */
    public synchronized boolean addAudioSource(AudioObject audio, boolean isReset) {
        // Audio entries are collected into a separate list first, so dataSources is not changed
        // while it is being iterated.
        if (isReset) {
            if (dataSources != null) {
                ArrayList<M> aList = new ArrayList<M>();
                for (M object : dataSources) {
                    if (object instanceof AudioObject) {
                        aList.add(object);
                    }
                }
                for (M object : aList) {
                    dataSources.remove(object);
                }
            }
            audioSources.clear();
        }
        if (null != audio) {
            audioSources.add(audio);
        }
        // The audio is always kept for the next prepare, but the result is true only when a live
        // editor accepts it; before prepareEditor has created an editor this returns false.
        if (editor != null) {
            return editor.addAudioSource(audio, isReset);
        }
        return false;
    }

    /**
     * 获取编辑器，播放器准备后才可用
     */
    public EnhanceVideoEditor getEditor() {
        return editor;
    }

    /**
     * 移除
     *
     * @param removed
     */
    public boolean removePreparedSource(VisualM removed, boolean isReset) {
        // Passing no new visual makes updateSource remove the given source from the editor and
        // then from dataSources.
        return updateSource(removed, null, null, false, isReset);
    }

    /**
     * 添加或更新一个源
     *
     * @param update  对外开放的素材元素
     * @param isReset
     */
    public boolean addOrUpdateSource(VisualM update, boolean isReset) {
        return addOrUpdateSource(update, null, false, isReset);
    }

    /**
     * 在某一个源中插入/替换一个元素，
     *
     * @param update  既更新的MediaObject
     * @param replace 既被更改的MediaObject
     * @param isAfter
     * @param isReset
     */
    public boolean addOrUpdateSource(VisualM update, VisualM replace,
                                     boolean isAfter, boolean isReset) {
        return updateSource(null, update, replace, isAfter, isReset);
    }

    /**
     * Does nothing and returns false until prepared. A visual that already belongs to a group is
     * not added to dataSources. A replaced item inside a group is dropped, so the visual is added
     * with no anchor; a top-level replaced item has its sort weight reset. Playback is paused
     * around updateDataSource and resumed afterwards.
     */
    private synchronized boolean updateSource(VisualM removed,
                                              VisualM visual, VisualM replaced, boolean isAfter, boolean isReset) {
        if (prepared && editor != null) {
            boolean needAdd = true;
            if (visual != null) {
                needAdd = visual.getParentGroup() == null;
                if (needAdd) {
                    if (null != replaced) {
                        if (replaced.getParentGroup() != null) {
                            replaced = null;
                        } else {
                            replaced.resetSortWeight();
                        }
                    }
                    dataSources.add(visual, replaced, isAfter);
                    if (null == removed) {
                        // With no explicit removal, the entry that shares the visual's id becomes
                        // the one to remove.
                        removed = (VisualM) dataSources.getById(visual.getId());
                    }
                }
            }
            // needAdd is false only for a non-null visual, so visual cannot be null here.
            if (!needAdd && removed != null) {
                if (visual.getId() == removed.getId()) { //未添加且与被移除的是同一个源时，不移除
                    removed = null;
                }
            }
            boolean playing = editor.isPlaying();
            try {
                if (playing) {
                    editor.pause();
                }
                return editor.updateDataSource(removed,
                        visual, replaced, isAfter, isReset);
            } finally {
                // Runs after the editor call even if it throws, and never removes an entry with
                // the visual's own id. Removed id 7 with visual id 7 keeps the entry; removed id 7
                // with visual id 9, or with no visual, drops it.
                if (removed != null && visual != null && removed.getId() != visual.getId() ||
                        (removed != null && visual == null)) {
                    dataSources.remove(removed);
                }
                if (playing) {
                    editor.start();
                }
            }

        }
        return false;
    }

    /**
     * 刷新画面，未准备时直接返回false
     */
    public boolean refresh() {
        if (prepared && editor != null) {
            return editor.refresh();
        }
        return false;
    }

    @Override
    public void setBackgroundColor(int color) {
        // The view's own background stays transparent (0) and the renderer draws the requested
        // color instead; a call made before initRenderer has no renderer, so the color is not
        // kept.
        super.setBackgroundColor(0);
        if (null != renderer) {
            renderer.setBackgrondColor(color);
        }
    }

    @Deprecated
    public boolean isReleasePlaybackOnPause() {
        return false;
    }

    /**
     * 已声明该属性 不再自动调用
     */
    public EnhancePlaybackView setReleasePlaybackOnPause(
            boolean releasePlaybackOnPause) {
        return this;
    }

    public void start() {
        startPlayback(false);
    }

    /**
     * With a prepared editor, a normal start gains focus, keeps the screen on and restarts polling
     * after one delay. It routes the volume keys to the music stream, then starts the editor
     * unless it is already playing. Otherwise it records a pending start and prepares, and
     * onPrepared calls start again. Exceptions are printed and swallowed.
     */
    private void startPlayback(boolean fresh) {
        try {
            if (prepared && null != editor) {
                if (!fresh) {
                    gainAudioFocus();
                    setKeepScreenOn(true);
                    removeCallbacks(progressRunnable); // Just in case
                    postDelayed(progressRunnable, progressDelayTime);
                    setVolumeStream(AudioManager.STREAM_MUSIC);
                }
                if (!isPlaying()) {
                    editor.start();
                }
            } else {
                startPending = true;
                prepareEditor();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isPlaying() {
        if (null != editor) {
            return editor.isPlaying();
        }
        return false;
    }

    public void pause() {

        // Before preparation, this starts preparing and leaves the pause to onPrepared, which
        // shows the first frame and stays paused.
        if (!prepared) {
            prepareEditor();
            pausePending = true;

        } else if (editor != null) {
            editor.pause();
            removeCallbacks(progressRunnable); // Just in case
            setKeepScreenOn(false);
            pausePending = false;
        }
    }

    /**
     * Unlike pause, this also returns the volume keys to the default stream; the editor stays
     * allocated.
     */
    public void stop() {
        if (prepared && editor != null) {
            editor.stop();
        }
        removeCallbacks(progressRunnable); // Just in case
        setKeepScreenOn(false);
        setVolumeStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * 停止并释放当前数据资源
     */
    public void reset() {
        // Drops all sources and releases the editor with reset, which also clears pending requests
        // and the noise level. Listeners stay set, so the view can be filled and prepared again.
        if (null != dataSources) {
            dataSources.resetSortWeight();
            dataSources.clear();
            dataSources = null;
        }
        audioSources.clear();
        removeCallbacks(progressRunnable);
        releaseEditor(false);
    }

    /**
     * 设置音频降噪等级 默认为0
     *
     * @param level 0 到 3
     */
    public boolean setAudioNsLevel(int level) {
        // Before preparation, the level is stored only when it lies within 0 to 3 and is applied
        // at the next prepare; 5 returns false and keeps the old level. After preparation the
        // editor decides.
        if (prepared && editor != null) {
            return editor.setAudioNsLevel(level);
        } else if (level >= 0
                && level <= 3) {
            audioNsLevel = level;
            return true;
        }
        return false;
    }

    public int getAudioNsLevel() {
        if (prepared && editor != null) {
            return editor.getAudioNsLevel();
        }
        return audioNsLevel;
    }

    public int registerCustomFilter(ShaderFilter filter) {
        if (prepared && editor != null) {
            return editor.registerCustomFilter(filter);
        }
        // -4 whenever no prepared editor exists.
        return -4;
    }

    /**
     * 跳至指定时间
     *
     * @param msec    时间（毫秒）
     * @param seekPer ms
     */
    public void seekTo(int msec, int seekPer) {
        // Before preparation the target is remembered, and onPrepared seeks there and cancels a
        // pending pause; the values are stored even when prepareEditor could not start.
        if (!prepared) {
            prepareEditor();
            pendingSeekPosition = msec;
            pendingSeekTime = seekPer;
        } else if (editor != null) {
            editor.seekTo(msec, seekPer);
            // Kept for surfaceCreated, which redraws with the same tolerance.
            lastSeekTime = seekPer;
        }

    }

    /**
     * 获取当前播放的时间（毫秒）
     */
    public int getCurrentPosition() {
        // Reports 0 until preparation ends, even though an editor already exists.
        if (prepared && editor != null) {
            return editor.getCurrentPostion();
        }
        return 0;
    }

    /**
     * 获取当前视频总时长
     */
    public int getDuration() {
        // Unlike getCurrentPosition, this asks the editor as soon as one exists, even during
        // preparation.
        if (null != editor) {
            return editor.getDuration();
        }
        return 0;
    }

    public EnhanceVideoEditor getVideoEditor() {
        return editor;
    }

    public boolean getSnapshot(int time, Bitmap bm) {
        if (editor != null) {
            return editor.getSnapshot(time, bm);
        }
        return false;
    }

    /**
     * 播放器监听事件{@link PlaybackListener}
     */
    public void setOnPlaybackListener(PlaybackListener listener) {
        this.m_listener = listener;
    }

    /**
     * Returns false and does nothing while preparing or releasing, or when no source was ever
     * added. An empty list reports error -275 to the listener instead. Otherwise a new editor
     * replaces any old one, receives the sorted visual sources and then the audio sources, and
     * starts asynchronous preparation.
     */
    private synchronized boolean prepareEditor() {
        if (preparing || releasing || null == dataSources) {
            return false;
        }
        if (dataSources.size() <= 0) {
            preparing = false;
            m_bGotError = true;
            removeCallbacks(progressRunnable);
            if (m_listener != null) {
                return m_listener.onPlayerError(this, -275, 0);
            }
            return false;
        }

        if (null != infoListener) {
            infoListener.onInfo(null, INFO_WHAT_PLAYBACK_PREPARING, 0, null);
        }
        // Without reset, startPending (set by startPlayback just before this call) and any earlier
        // pending pause or seek survive for onPrepared.
        releaseInternal(false, false);
        editor = new EnhanceVideoEditor(getContext());
        editor.setOnPreparedListener(this.preparedListener);
        editor.setOnVideoSizeChangedListener(this.videoSizeListener);
        editor.setOnCompletionListener(this.completionListener);
        editor.setOnErrorListener(this.errorListener);
        editor.setOnInfoListener(infoListener);
        // Visual sources are sorted before being handed over; audio sources follow them in
        // insertion order.
        EnhanceVideoEditor.sortDataSources(dataSources);
        for (int i = 0; i < dataSources.size(); i++) {
            editor.addDataSource(dataSources.get(i));
        }
        for (AudioObject audio : audioSources) {
            editor.addDataSource(audio);
        }
        // The renderer is null if initRenderer has not run; surfaceCreated sets the display again.
        editor.setDisplay(renderer);
        editor.setMaximumWH(maximumWH);
        editor.setAudioNsLevel(audioNsLevel);
        int frameRate = getPreviewFrameRate();
        editor.prepareAsync(autoRepeat, fixedAspectRatio, frameRate, swDecoderSize, useAudioManagerConfig, isCalcSquare());
        // prepared stays false until onPrepared, so requests made meanwhile are queued as pending.
        preparing = true;
        prepared = false;
        return true;
    }

    /**
     * 30 fps on KitKat or later, 20 before.
     */
    static int defaultFrameRate() {
        return Utils.hasKITKAT() ? 30 : 20;
    }

    /**
     * Audio flags handed to the editor's synchronous prepare; the preview sets none.
     */
    static int getAudioFlags() {
        return 0;
    }

    /**
     * Without an earlier error, a final report at the full duration lets progress reach the end
     * before the completion callback. Polling is stopped and the volume stream restored whether or
     * not a listener is set.
     */
    protected void onCompletion(EnhanceVideoEditor mp) {
        if (m_listener != null) {
            if (!m_bGotError) {
                m_listener.onGetCurrentPosition(EnhancePlaybackView.this,
                        getDuration());
            }
            m_listener.onPlayerCompletion(this);
        }
        removeCallbacks(progressRunnable); // Just in case
        setVolumeStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    private void setVolumeStream(int streamType) {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setVolumeControlStream(streamType);
        }
    }

    /**
     * A pending seek is performed and drops any pending pause. With neither start nor pause
     * pending, it seeks to 0 so the first frame shows. Then a pending start plays, a pending pause
     * rewinds to 0 and pauses, and the listener is told. seekTo(5000, x) followed by start before
     * preparation seeks to 5000 and plays.
     */
    protected void onPrepared(EnhanceVideoEditor mp) {
        synchronized (this) {
            prepared = true;
            preparing = false;
            if (pendingSeekPosition >= 0) {
                seekTo(pendingSeekPosition, pendingSeekTime);
                pendingSeekPosition = -1;
                pendingSeekTime = 0;
                pausePending = false;
            } else if (!pausePending && !startPending) {
                seekTo(0, 0);
            }
            if (startPending) {
                startPending = false;
                start();
            }
            if (pausePending) {
                seekTo(0, 0);
                pause();
            }
            if (m_listener != null) {
                m_listener.onPlayerPrepared(this);
            }
        }
    }

    /**
     * Leaves the view with no renderer, listeners or progress runnable, so it is final teardown;
     * finalize calls it too.
     */
    public void cleanUp() {
        stop();
        reset();
        if (null != renderer) {
            renderer.release();
            renderer = null;
        }
        releaseEditor(true);
    }

    private void releaseEditor(boolean isClearListener) {
        releaseInternal(isClearListener, true);
    }

    /**
     * Under the view's lock, stops, resets and releases any editor and clears prepared and
     * preparing. reset also clears pending requests, and isClearListener drops the callbacks.
     * Focus is given up and a garbage collection is requested afterwards.
     */
    private void releaseInternal(boolean isClearListener, boolean reset) {
        synchronized (this) {
            releasing = true;
            m_bGotError = false;
            if (reset) {
                pausePending = false;
                startPending = false;
                pendingSeekPosition = -1;
                audioNsLevel = 0;
            }
            if (editor != null) {
                if (editor.isPlaying()) {
                    editor.stop();
                }
                editor.reset();
                editor.release();
                editor = null;
                removeCallbacks(progressRunnable); // Just in case
                prepared = false;
                preparing = false;
            }
            if (isClearListener) {
                progressRunnable = null;
                m_listener = null;
                infoListener = null;
            }
            // The noise level returns to 0 only on a resetting release, not on the one at the
            // start of prepareEditor.
            setKeepScreenOn(false);
            releasing = false;
            abandonFocus();
        }
        System.gc();
    }

    /**
     * Throws IllegalStateException unless the editor library has been initialized, then sets up an
     * OpenGL ES 3 context with the new renderer.
     */
    @Override
    protected void initRenderer(boolean translucent, int depth, int stencil) {
        if (!EnhanceVideoEditor.isInitialized()) {
            throw new IllegalStateException("AlvaZa not initialized!");
        }
        setEGLContextClientVersion(3);
        setEGLConfigChooser(translucent, depth, stencil);
        renderer = new SurfaceRenderer(this);
        renderer.setOnInfoListener(new SurfaceRenderer.InfoListener() {

            public void onInfo(SurfaceRenderer renderer, int what, int arg, Object extra) {
                if (null != infoListener) {
                    // Renderer code 1 becomes INFO_WHAT_PLAYBACK_FPS and code 2 becomes
                    // INFO_WHAT_PLAYBACK_FIRST_FRAME; other codes are dropped.
                    if (what == 1) {
                        infoListener.onInfo(editor, INFO_WHAT_PLAYBACK_FPS, arg, extra);
                    } else if (what == 2) {
                        infoListener.onInfo(editor, INFO_WHAT_PLAYBACK_FIRST_FRAME, arg, extra);
                    }

                }
            }
        });
        setRenderer(renderer);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        // A new surface gets the renderer again, and once prepared a seek to the current position
        // redraws that frame on it.
        if (editor != null) {
            editor.setDisplay(renderer);
            if (prepared) {
                seekTo(getCurrentPosition(), lastSeekTime);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Pauses and detaches the display before the superclass destroys the surface, so the
        // editor holds no display while the surface is gone.
        if (editor != null) {
            if (editor.isPlaying()) {
                editor.pause();
            }
            editor.setDisplay(null);
        }
        if (null != renderer) {
            renderer.resetSize();
        }
        super.surfaceDestroyed(surfaceHolder);
    }

    public void setOnInfoListener(InfoListener listener) {
        this.infoListener = listener;

    }

    /**
     * 当前播放器是否在播放时申请焦点
     */
    public boolean isRequestAudioFocus() {
        return requestAudioFocus;
    }

    /**
     * 设置在播放时申请音频的焦点
     */
    public void setRequestAudioFocus(boolean requestAudioFocus) {
        this.requestAudioFocus = requestAudioFocus;
    }

    /**
     * Requests focus only when enabled, and returns true only when the system grants it.
     */
    private boolean gainAudioFocus() {
        if (requestAudioFocus) {
            return audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return false;
    }

    private void abandonFocus() {
        if (requestAudioFocus) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    /**
     * 不支持设置背景，调用被忽略
     */
    public void setBackground(Drawable background) {

    }

    /**
     * Runs cleanUp at collection and still calls super.finalize if cleanUp throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            cleanUp();
        } finally {
            super.finalize();
        }
    }

    /**
     * 播放监听事件
     */
    public static interface PlaybackListener {
        /**
         * 准备完成
         */
        void onPlayerPrepared(EnhancePlaybackView player);

        /**
         * 播放出错
         *
         * @param what  错误信息
         * @param extra 附加信息
         */
        boolean onPlayerError(EnhancePlaybackView player, int what, int extra);

        /**
         * 播放完成
         */
        void onPlayerCompletion(EnhancePlaybackView player);

        /**
         * 获取当前播放的时间
         *
         * @param player
         * @param position 毫秒
         */
        void onGetCurrentPosition(EnhancePlaybackView player, int position);
    }

}
