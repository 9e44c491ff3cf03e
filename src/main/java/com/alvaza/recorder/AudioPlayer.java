/*
 * An RdMediaPlayer subclass whose listener interfaces hand back the AudioPlayer itself. The
 * constructor registers one adapter per base callback. Each adapter reads the matching listener
 * field when the event fires and passes AudioPlayer.this on, so listeners can be set or replaced
 * at any time without registering them with the base again. With no listener set, the info and
 * error adapters return false. release clears all four fields.
 */
package com.alvaza.recorder;

/**
 * AudioPlayer类可以播放音效，音乐，语音等音频资源;
 */

public final class AudioPlayer extends RdMediaPlayer {

    /**
     * 播放完成监听器
     */
    public interface OnCompletionListener {
        void onCompletion(AudioPlayer mp);
    }

    /**
     * 播放错误监听器
     */
    public interface OnErrorListener {
        boolean onError(AudioPlayer mp, int what, int extra);
    }

    /**
     * 播放信息监听器
     */
    public interface OnInfoListener {
        boolean onInfo(AudioPlayer mp, int what, int extra);
    }

    /**
     * 已经准备好的监听器
     */
    public interface OnPreparedListener {
        void onPrepared(AudioPlayer mp);
    }

    /**
     * Adds nothing to the base progress listener; it only gives the type a name under AudioPlayer.
     */
    public interface onProgressListener extends RdMediaPlayer.OnProgressListener {

    }

    private OnInfoListener infoListener;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    /**
     * The adapters must be installed here, or base events would never reach the listener fields.
     */
    public AudioPlayer() {
        super();
        installListeners();
    }


    /**
     * 释放资源, 相应的Listener会被释放
     */
    @Override
    public final void release() {
        // Releases the base first and then clears the fields, so any callback that arrives
        // afterwards finds null and does nothing or returns false.
        super.release();
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;
    }

    private void installListeners() {
        super.setInfoListener(new RdMediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(RdMediaPlayer mp, int what, int extra) {
                if (null != infoListener)
                    return infoListener.onInfo(AudioPlayer.this, what, extra);
                return false;
            }
        });
        super.setPreparedListener(new RdMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(RdMediaPlayer mp) {
                if (null != preparedListener)
                    preparedListener.onPrepared(AudioPlayer.this);

            }
        });

        super.setCompletionListener(new RdMediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(RdMediaPlayer mp) {
                if (null != completionListener)
                    completionListener.onCompletion(AudioPlayer.this);
            }
        });

        super.setErrorListener(new RdMediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(RdMediaPlayer mp, int what, int extra) {
                if (null != errorListener)
                    return errorListener.onError(AudioPlayer.this, what, extra);
                return false;
            }
        });

    }

    /**
     * Replaces any earlier listener, and null turns info forwarding off.
     */
    public void setOnInfoListener(OnInfoListener l) {
        infoListener = l;
    }

    /**
     * 注册监听 播放器已经准备好进行播放 :{@link OnPreparedListener}
     */
    public final void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    /**
     * 注册监听 播放器完成当前播放 :{@link OnCompletionListener}
     */
    public final void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    /**
     * 注册监听 播放资源发生错误 :{@link OnErrorListener}
     */
    public final void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

}
