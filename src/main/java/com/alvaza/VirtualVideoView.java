/*
 * Hosts an EnhancePlaybackView for previewing an edited video, with a centred overlay frame above
 * it that holds a layer for caption editing controls. Playback calls such as start, pause, seek,
 * duration and position are passed to the playback view, and times are converted between float
 * seconds and int milliseconds. Sources are staged: build resets the playback view and hands this
 * view to VirtualVideo.build, addMedia queues sources in pendingSources, and finishBuild passes
 * the queue to the playback view. Playback callbacks are wrapped so that on prepare the overlay's
 * aspect ratio follows the video, captions leave edit mode outside their time range, and the
 * attached VirtualVideo is notified on completion and on seek.
 */
package com.alvaza;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.internal.editor.EnhancePlaybackView;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.VisualCustomFilter;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 视频编辑后的预览View
 */
public final class VirtualVideoView extends FrameLayout implements
        PlayerControl {
    /**
     * seekTo clamps any option into the range 0..1, so these two values are the only ones passed
     * to the playback view.
     */
    public static final int SEEK_OPTION_CLOSEST_SYNC = 0;
    public static final int SEEK_OPTION_CLOSEST = 1;
    @Deprecated
    public static int MEDIA_INFO_GET_VIDEO_HIGHTLIGHTS = 201;

    @Deprecated
    public static int INFO_WHAT_PLAYBACK_PREPARING = 2;
    /**
     * Set by setOnPlaybackListener and cleared by cleanUp; while it is null, handlePlayerError
     * returns false and the wrapped callbacks skip it.
     */
    private VideoViewListener listener;
    private final EnhancePlaybackView playbackView;

    /**
     * Overlay layered above the playback view; onPlayerPrepared sets its aspect ratio so the
     * caption layer lines up with the picture.
     */
    private PreviewFrameLayout previewFrame;
    private FrameLayout wordLayout;
    /**
     * 0 means no explicit maximum, so prepare may apply its own size and getPreviewMaxWH falls
     * back to a screen-based value.
     */
    private int previewMaxWH = 0;
    private float previewAspectRatio = 0f;
    /**
     * Sources queued by addMedia until finishBuild; finishBuild does not empty it, and only reset
     * and cleanUp clear it.
     */
    private List<M> pendingSources = new ArrayList<M>();

    /**
     * An explicit positive previewMaxWH from setPreviewAspectRatio wins over previewWH. The aspect
     * ratio and the square flag are overwritten on every call.
     */
    void prepare(int previewWH, float aspect, boolean isCalcSquare) {
        if (previewMaxWH <= 0) {
            playbackView.setMaximumWH(previewWH);
        }
        playbackView.setFixedAspectRatio(aspect);
        playbackView.setCalcSquare(isCalcSquare);
    }

    /**
     * Children are added in order, so previewFrame draws above the video. It spans the full width,
     * takes its content's height and is centred, and wordLayout fills it. Audio focus is requested
     * by default.
     */
    public VirtualVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playbackView = new EnhancePlaybackView(context, attrs);
        addView(playbackView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        previewFrame = new PreviewFrameLayout(context, null);

        wordLayout = new FrameLayout(context);
        FrameLayout.LayoutParams flp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        FrameLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        previewFrame.addView(wordLayout, lp);
        addView(previewFrame, flp);
        setRequestAudioFocus(true);
    }

    public EnhancePlaybackView getPlaybackView() {
        return playbackView;
    }

    /**
     * 这里一般是指 字幕 等，需要在vv上显示delete等控件的东西
     */
    public FrameLayout getWordLayout() {
        return wordLayout;
    }

    /**
     * currentPosition is in seconds. A caption child leaves edit mode when the position falls
     * outside its inclusive start..end range; for example, with a range of 2.0 to 5.0 it stays at
     * 5.0 and exits at 5.01. Children whose tag is not a CaptionObject are removed.
     */
    private void updateCaptionVisibility(float currentPosition) {
        int count = wordLayout.getChildCount();
        // 倒序遍历，移除子View时不会跳过后面的子View
        for (int i = count - 1; i >= 0; --i) {
            View view = wordLayout.getChildAt(i);

            if (null != view) {
                Object tag = view.getTag();
                if (tag instanceof CaptionObject) {
                    CaptionObject caption = (CaptionObject) tag;
                    if (null != caption) {
                        if (!((caption.getTimelineStart() <= currentPosition) && (currentPosition <= caption.getTimelineEnd()))) {
                            caption.quitEditCaptionMode(false);
                        }
                    }
                } else {
                    wordLayout.removeView(view);
                }
            }
        }

    }

    /**
     * 置于顶层显示
     */

    public void setZOrderOnTop(boolean isOnTop) {
        playbackView.setZOrderOnTop(isOnTop);
    }

    /**
     * 置于下层显示可以显示透明
     */
    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        playbackView.setZOrderMediaOverlay(isMediaOverlay);
    }

    /**
     * 置于大层同 {@link #setZOrderOnTop(boolean) } 、 {@link #setZOrderMediaOverlay(boolean) }.
     */
    public void setZOrder(boolean isOnTop, boolean isMediaOverlay) {
        setZOrderOnTop(isOnTop);
        setZOrderMediaOverlay(isMediaOverlay);
    }

    /**
     * 设置暂停时，是否释放播放器 <br>
     * <p>
     * true则重新播放时，播放器会重新初始化 <br>
     * false 则不释放播放器，下次播放直接resume.
     *
     * @see #isReleasePlaybackOnPause()
     */

    public void setReleasePlaybackOnPause(boolean isRelease) {
        playbackView.setReleasePlaybackOnPause(isRelease);
    }

    /**
     * 获取 暂停时，是否释放播放器
     *
     * @see #setReleasePlaybackOnPause(boolean)
     */

    public boolean isReleasePlaybackOnPause() {
        return playbackView.isReleasePlaybackOnPause();
    }

    /**
     * 是否请求 AudioFocus ，默认:true
     */
    public void setRequestAudioFocus(boolean requestAudioFocus) {
        playbackView.setRequestAudioFocus(requestAudioFocus);
    }

    /**
     * 刷新最后一帧
     */
    public void refresh() {
        playbackView.refresh();
    }

    /**
     * Created lazily on first call, so any caller that goes through this getter, reset included,
     * creates an instance.
     */
    public VirtualVideo getVirtualVideo() {
        if (null == virtualVideo) {
            virtualVideo = new VirtualVideo();
        }
        return virtualVideo;
    }

    private VirtualVideo virtualVideo;

    /**
     * The playback view is reset before rebuilding. An InvalidStateException reaches the listener
     * as error -11 with extra 0 and the exception message; with no listener it is dropped.
     */
    @Override
    public void build() {

        playbackView.reset();
        try {
            getVirtualVideo().build(VirtualVideoView.this);
        } catch (InvalidStateException e) {
            if (null != listener) {
                listener.onPlayerError(-11, 0, e.getMessage());
            }
        }
    }

    protected EnhancePlaybackView getEditor() {
        return playbackView;
    }

    protected void addMedia(M obj) {
        pendingSources.add(obj);
    }

    /**
     * Sources are added in queue order while holding the playbackView lock.
     */
    protected void finishBuild() {
        synchronized (playbackView) {
            for (M obj : pendingSources) {
                playbackView.addDataSource(obj);
            }
        }
    }

    protected boolean removeMedia(VisualM obj, boolean delayRemove) {
        return playbackView.removePreparedSource(obj, delayRemove);
    }

    protected boolean insertMedia(VisualM obj, VisualM oldObj, boolean add, boolean autoApply) {
        return playbackView.addOrUpdateSource(obj, oldObj, add, autoApply);
    }

    protected void updateAudio(AudioObject audio, boolean sync) {
        playbackView.addAudioSource(audio, sync);
    }

    /**
     * Also chooses which ratio onPlayerPrepared gives the overlay; cleanUp sets it back to
     * KEEP_ASPECTRATIO.
     */
    private AspectRatioFitMode aspectRatioFitMode = AspectRatioFitMode.KEEP_ASPECTRATIO;

    public AspectRatioFitMode getAspectRatioFitMode() {
        return aspectRatioFitMode;
    }

    /**
     * 设置填充 或拉伸的模式。
     *
     * @see AspectRatioFitMode
     * <br><b>{@link #setPreviewAspectRatio(int, float)}</b>
     */
    public void setAspectRatioFitMode(AspectRatioFitMode mode) {
        // The three known modes map to layout modes 0, 1 and 2. For null or any other value the
        // field is stored but the layout mode is left unchanged.
        Log.i(logTag, "AspectRatioFitMode :" + (null != mode ? mode : "null"));
        aspectRatioFitMode = mode;
        if (mode == AspectRatioFitMode.IGNORE_ASPECTRATIO) {
            this.playbackView.setLayoutMode(0);
        } else if (mode == AspectRatioFitMode.KEEP_ASPECTRATIO) {
            this.playbackView.setLayoutMode(1);
        } else if (mode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
            this.playbackView.setLayoutMode(2);
        }
    }

    public void setPreviewAspectRatio(float ratio) {
        // Passing 0 resets previewMaxWH to 0 and leaves any maximum already set on the playback
        // view in place.
        setPreviewAspectRatio(0, ratio);
    }

    /**
     * @see #getPreviewMaxWH()
     * @see #getPreviewAspectRatio()
     * @see AspectRatioFitMode
     */
    public void setPreviewAspectRatio(int maxwh, float videoaspct) {
        // Zero or negative values are stored too, which brings back the screen-based fallback and
        // lets prepare apply its size; a positive value is pushed to the playback view at once.
        previewMaxWH = maxwh;
        playbackView.setFixedAspectRatio(videoaspct);
        if (previewMaxWH > 0) {
            playbackView.setMaximumWH(maxwh);
        }
        previewAspectRatio = videoaspct;
    }

    /**
     * 获取最大的宽或高
     *
     * @see #setPreviewAspectRatio(float)
     * @see #setPreviewAspectRatio(int, float)
     */
    public int getPreviewMaxWH() {
        if (previewMaxWH > 0) {
            return previewMaxWH;
        }
        // Fallback based on screen width: a width of 1080 gives 960, 720 gives 640, and 480 gives
        // 480.
        int value = Math.min(CoreUtils.getMetrics().widthPixels, 960);
        if (value < 960) {
            value = Math.min(640, CoreUtils.getMetrics().widthPixels);
        }
        return value;
    }

    /**
     * 返回宽高比。
     *
     * @see #setPreviewAspectRatio(float)
     * @see #setPreviewAspectRatio(int, float)
     */
    public float getPreviewAspectRatio() {
        return previewAspectRatio;
    }

    /**
     * 设置预览的帧率
     */
    public void setPreviewFrameRate(int frameRate) {
        // Clamped to 0..30, so 60 becomes 30 and -5 becomes 0.
        frameRate = Math.min(30, Math.max(0, frameRate));
        playbackView.setPreviewFrameRate(frameRate);
    }

    /**
     * handle whether player error
     *
     * @return true 真正的处理了此事件
     */
    boolean handlePlayerError(int what, int extra, String msg) {

        if (null == listener) {
            return false;
        }

        // Codes -2, -4, -7, -9, -10 and -11 are forwarded as they are. Any other code is reported
        // as -101 with the original code moved into extra and the original extra dropped; for
        // example, what=-5 and extra=3 become onPlayerError(-101, -5, msg).
        switch (what) {
            case -2:
            case -4:
            case -9:
            case -7:
            case -10:
            case -11:
                return listener.onPlayerError(what, extra, msg);
            default:
                break;

        }
        return listener.onPlayerError(-101, what, msg);

    }

    @Override
    public void setOnPlaybackListener(final VideoViewListener l) {
        // With null, both this field and the playback view's listener are cleared; otherwise l is
        // wrapped.
        if (l == null) {
            listener = null;
            playbackView.setOnPlaybackListener(null);
        } else {
            listener = l;
            playbackView.setOnPlaybackListener(new EnhancePlaybackView.PlaybackListener() {

                @Override
                public void onPlayerPrepared(EnhancePlaybackView eplayerView) {
                    // In expanding mode the overlay takes the ratio of the playback view's own
                    // size; otherwise it takes the video's pixel size, so 1280x720 gives about
                    // 1.78. Adding 0.0f forces float division.
                    if (aspectRatioFitMode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                        if (null != previewFrame) {
                            previewFrame.setAspectRatio(playbackView.getWidth() / (playbackView.getHeight() + 0.0f));
                        }
                    } else {
                        if (null != previewFrame) {
                            previewFrame.setAspectRatio(playbackView.getVideoWidth() / (playbackView.getVideoHeight() + 0.0f));
                        }
                    }

                    // The wrapper reads the field rather than l, so after cleanUp nulls it,
                    // callbacks stop reaching the old listener.
                    if (null != listener) {
                        listener.onPlayerPrepared();
                    }
                }

                @Override
                public boolean onPlayerError(EnhancePlaybackView eplayerView, int what,
                                             int extra) {
                    return handlePlayerError(what, extra, null);
                }

                @Override
                public void onPlayerCompletion(EnhancePlaybackView eplayerView) {
                    // The attached VirtualVideo is updated before the listener hears of
                    // completion.
                    if (null != attachedVideo) {
                        attachedVideo.notifyPlaybackChanged();
                    }

                    if (null != listener) {

                        listener.onPlayerCompletion();
                    }

                }

                @Override
                public void onGetCurrentPosition(EnhancePlaybackView eplayerView, int position) {
                    // Milliseconds to seconds, so 2500 becomes 2.5.
                    float currentPosition = position / 1000.f;
                    // 控制字幕的显示周期
                    updateCaptionVisibility(currentPosition);
                    if (null != listener) {

                        listener.onGetCurrentPosition(currentPosition);
                    }
                }
            });
        }

    }

    @Override
    public void setOnInfoListener(final VirtualVideo.OnInfoListener lsn) {
        if (lsn == null) {
            playbackView.setOnInfoListener(null);
        } else {
            // Adapts the editor callback by dropping its editor argument and returns lsn's result
            // as the handled flag.
            playbackView.setOnInfoListener(new EnhanceVideoEditor.InfoListener() {

                @Override
                public boolean onInfo(EnhanceVideoEditor ve, int what, int extra, Object more) {
                    boolean ret = lsn.onInfo(what, extra, more);
                    return ret;
                }
            });
        }
    }

    /**
     * This view calls the three-argument onPlayerError, which by default delegates to the
     * two-argument form that returns false, so subclasses may override either one.
     */
    public static abstract class VideoViewListener {
        public abstract void onPlayerPrepared();

        public boolean onPlayerError(int what, int extra) {
            return false;
        }

        public boolean onPlayerError(int what, int extra, String msg) {
            return onPlayerError(what, extra);
        }

        public abstract void onPlayerCompletion();

        public abstract void onGetCurrentPosition(float value);
    }

    public void setClearFirst(boolean clearFirst) {
        Log.i(logTag, "setClearFirst :" + clearFirst);
        playbackView.setClearFirst(clearFirst);
    }

    public void setAutoRepeat(boolean autoRepeat) {
        Log.i(logTag, "setAutoRepeat :" + autoRepeat);
        playbackView.setAutoRepeat(autoRepeat);
    }

    /**
     * <h2>弃用方法</h2>
     */
    @Deprecated
    public void setFilterType(int type) {
    }

    /**
     * 设置软件解码大小。
     */

    public void setSWDecoderSize(int swDecoderSize) {
        playbackView.setSWDecoderSize(swDecoderSize);
    }

    public boolean setAudioNsLevel(int level) {
        // The level is applied to VirtualVideo only if one already exists, so none is created
        // here; the return value comes from the playback view.
        if (null != virtualVideo) {
            virtualVideo.setAudioNsLevel(level);
        }
        return playbackView.setAudioNsLevel(level);
    }

    public int getAudioNsLevel() {
        return playbackView.getAudioNsLevel();
    }

    private String logTag = "VirtualVideoView";

    @Override
    public void start() {
        Log.i(logTag, "start ");
        playbackView.start();
    }

    @Override
    public void pause() {
        Log.i(logTag, "pause");
        playbackView.pause();
    }

    @Override
    public void stop() {
        Log.i(logTag, "stop");
        playbackView.stop();
    }

    public int getVideoWidth() {
        return playbackView.getVideoWidth();
    }

    public int getVideoHeight() {
        return playbackView.getVideoHeight();
    }

    /**
     * 获取视频总时长
     *
     * @return 播放长度 float
     */
    @Override
    public float getDuration() {
        // Milliseconds to seconds.
        return playbackView.getDuration() / 1000.0f;
    }

    /**
     * 获取当前的播放位置
     *
     * @return 播放位置 float
     */
    @Override
    public float getCurrentPosition() {
        return playbackView.getCurrentPosition() / 1000.0f;
    }

    /**
     * 将播放位置设置到指定时间点
     *
     * @param timeMS 播放位置 float
     */
    @Override
    public void seekTo(float timeMS) {
        seekTo(timeMS, SEEK_OPTION_CLOSEST_SYNC);
    }

    /**
     * 将播放位置设置到指定时间点
     *
     * @param timeMS 播放位置 float
     * @see #SEEK_OPTION_CLOSEST
     * @see #SEEK_OPTION_CLOSEST_SYNC
     */
    public void seekTo(float timeMS, int option) {
        // The value is in seconds: 1.5 is sent to the playback view as 1500 ms.
        Log.d(logTag, String.format(Locale.getDefault(), "seekTo:%.4f", timeMS));

        // 判定字幕是否在播放周期内，退出不在周期内字幕的编辑状态
        updateCaptionVisibility(timeMS);

        if (timeMS >= 0) {
            // Clamps the option, so 5 becomes 1 and -3 becomes 0.
            int optionvalue = Math.max(SEEK_OPTION_CLOSEST_SYNC, Math.min(SEEK_OPTION_CLOSEST, option));
            playbackView.seekTo((int) (timeMS * 1000), optionvalue);
            // 已关联VirtualVideo时通知其更新状态
            if (null != attachedVideo) {
                attachedVideo.notifyPlaybackChanged();
            }
        }
    }

    /**
     * 判断是否正在播放
     *
     * @return 是否播放
     */
    @Override
    public boolean isPlaying() {
        return playbackView.isPlaying();
    }

    /**
     * 释放当前播放器的所有内容,释放后，播放器重新调用
     */
    public void cleanUp() {
        Log.i(logTag, "cleanUp ");
        // Releases VirtualVideo only if one was created. The fit-mode field returns to its default
        // without calling setLayoutMode, and the playback view keeps its wrapper listener, which
        // does nothing once listener is null.
        if (null != virtualVideo) {
            getVirtualVideo().release();
        }
        pendingSources.clear();
        playbackView.cleanUp();
        aspectRatioFitMode = AspectRatioFitMode.KEEP_ASPECTRATIO;
        listener = null;
        attachedVideo = null;
    }

    @Override
    public void reset() {
        // Unlike cleanUp, keeps the listener and the fit mode. getVirtualVideo never returns null,
        // so a VirtualVideo is always created and reset.
        attachedVideo = null;
        playbackView.reset();
        pendingSources.clear();
        if (getVirtualVideo() != null)
            getVirtualVideo().reset();
    }

    private int backgroundColor;

    @Override
    public void setBackgroundColor(int color) {
        // Cached for getBackgroundColor and applied only to the playback view, because
        // super.setBackgroundColor is not called.
        backgroundColor = color;
        playbackView.setBackgroundColor(color);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int registerCustomFilter(VisualCustomFilter customFilter) {
        // Returns whatever the playback view's registration returns for the wrapped filter.
        return playbackView.registerCustomFilter(customFilter.getFilterInternl());
    }


    // 播放结束或seek时需要通知的编辑对象
    private VirtualVideo attachedVideo = null;

    /**
     * Package-private hook; the stored video is cleared by reset and cleanUp.
     */
    void setVirtualVideo(VirtualVideo video) {
        attachedVideo = video;
    }

}
