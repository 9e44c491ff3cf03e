// Stand-in for the maker's native media player (closed library, not available). Only the members
// the recorder code uses: the listeners it registers and release(); it plays nothing.
package com.alvaza.recorder;

public class RdMediaPlayer {

    public interface OnProgressListener {
        void onProgress(RdMediaPlayer mp, int position);
    }

    public interface OnInfoListener {
        boolean onInfo(RdMediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(RdMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(RdMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(RdMediaPlayer mp, int what, int extra);
    }

    private OnInfoListener infoListener;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    public RdMediaPlayer() {
    }

    public void release() {
        infoListener = null;
        preparedListener = null;
        completionListener = null;
        errorListener = null;
    }

    protected void setInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    protected void setPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    protected void setCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    protected void setErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }
}
