/*
 * Plays a single audio file for preview through its own EnhanceVideoEditor, with one AudioObject
 * as its only source. setDataSource replaces that source, recycling the previous AudioObject and
 * resetting the editor. Filter, mix, speed, range and volume calls then go to the AudioObject, and
 * playback calls go to the editor. Times are given and returned in seconds and converted to
 * milliseconds for the editor.
 */
package com.alvaza;

import android.content.Context;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.models.MusicFilterType;
import com.alvaza.utils.aefragment.MediaObjectBuilder;

/*
 * 音乐播放器
 */
public class MusicPlayer {
    private EnhanceVideoEditor editor;
    private AudioObject audioObject;


    public MusicPlayer(Context context) {
        editor = new EnhanceVideoEditor(context);
    }


    public void setDataSource(String path, float duration) {
        if (audioObject != null) audioObject.recycle();
        // The duration in seconds becomes whole milliseconds; for example, 12.5 becomes 12500.
        audioObject = new AudioObject(path, (int) (duration * 1000));
        editor.reset();
        editor.addDataSource(audioObject);

    }


    public void setDataSource(String path) {
        if (audioObject != null) audioObject.recycle();
        // The editor works out the media type from the file, and the cast assumes the result is an
        // audio object.
        audioObject = (AudioObject) EnhanceVideoEditor.createMediaObject(path);
        editor.reset();
        editor.addDataSource(audioObject);

    }

    public void setMusicFilter(MusicFilterType filter){
        // The default strength here is 0.5, whereas Music's two-argument form uses 0.
        setMusicFilter(filter,0.5f);
    }

    public void setMusicFilter(MusicFilterType filter,float strength){
        setMusicFilter(filter,strength,null,null);
    }

    public void setMusicFilter(MusicFilterType filter,float strength, MusicFilterType.MusicReverbOption[] echoParam, MusicFilterType.MusicReverbOption[] reverbParam){
        // Calls made before a data source is set, or with a null filter, are ignored. Effect
        // parameters are built only for the custom filter, and the strength is passed on as given.
        if (null != audioObject && filter != null) {
            AudioObject.AudioEffectParams params = filter == MusicFilterType.MUSIC_FILTER_CUSTOM ?
                    MediaObjectBuilder.buildAudioEffectParams(strength,echoParam,reverbParam) : null;
            audioObject.setAudioFilterType(filter.ordinal(),params);
        }
    }





    public void setFactor(int factor) {
        if (null != audioObject) audioObject.setMixFactor(factor);

    }

    public void setSpeed(float speed) {
        if (null != audioObject) audioObject.setSpeed(speed);

    }

    public boolean setTimeRange(float start, float end) {
        if (audioObject != null) {
            // Seconds are truncated to milliseconds. The method returns false when no data source
            // is set.
            audioObject.setTimeRange((int) (start * 1000), (int) (end * 1000));
            return true;
        } else {
            return false;
        }


    }

    public void seekTo(float time) {
        if (null != editor) editor.seekTo((int) (time * 1000));
    }

    public boolean setVolume(float volume) {
        if (audioObject != null) {
            // Volume is clamped to [0,1] and scaled to a mix factor; for example, 0.75 gives 75
            // and 1.4 gives 100.
            volume = Math.max(0.0f, Math.min(1.0f, volume));
            audioObject.setMixFactor((int) (volume * 100));
            return true;
        } else
            return false;

    }

    public void setAutoRepeat(boolean repeat) {
        editor.setAutoRepeat(repeat);

    }

    public void start() {
        editor.start();

    }

    public void pause() {
        editor.pause();

    }

    public void stop() {
        editor.stop();

    }

    public boolean isPlaying() {
        return editor.isPlaying();
    }

    public float getCurrentPostion() {
        // Converts the editor's milliseconds to seconds; for example, 3250 gives 3.25.
        return editor.getCurrentPostion() / 1000f;
    }

    public void reset() {
        editor.reset();
        // Unlike release, the AudioObject is recycled here but stays referenced.
        if (null != audioObject) {
            audioObject.recycle();
        }
    }

    public boolean prepare() {
        return editor.prepare();

    }


    public void release() {
        if (null != editor) {
            editor.release();

            // After this, the methods that call editor without a null check can no longer be used.
            editor = null;
        }
        if (null != audioObject) {
            audioObject.recycle();
            audioObject = null;
        }
    }


    public void setOnCompletionListener(final OnCompletionListener listener) {
        // The adapter drops the editor argument and forwards only the event. editor must not have
        // been released yet.
        this.editor.setOnCompletionListener(new EnhanceVideoEditor.CompletionListener() {

            @Override
            public void onCompletion(EnhanceVideoEditor player) {
                listener.onCompletion();
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        this.editor.setOnErrorListener(new EnhanceVideoEditor.ErrorListener() {

            @Override
            public boolean onError(EnhanceVideoEditor player, int framework_err, int impl_err) {
                // The framework and implementation codes are passed through unchanged, and the
                // listener's result is returned to the editor.
                return listener.onError(framework_err, impl_err);
            }
        });

    }

    public void setOnInfoListener(final OnInfoListener listener) {
        this.editor.setOnInfoListener(new EnhanceVideoEditor.InfoListener() {
            @Override
            public boolean onInfo(EnhanceVideoEditor player, int what, int extra, Object obj) {
                return listener.onInfo(what, extra, obj);
            }
        });
    }


    public interface OnErrorListener {
        /**
         * Called when an error occurs.
         *
         * @param framework_err framework error code
         * @param impl_err      implementation error code
         * @return result of handling the error
         */
        boolean onError(int framework_err, int impl_err);
    }

    /**
     * @hide
     */
    public interface OnInfoListener {
        /**
         * Called to communicate information.
         *
         * @param framework_err info code
         * @param impl_err      extra code
         * @param code          extra object
         * @return result of handling the info
         */
        boolean onInfo(int framework_err, int impl_err, Object code);
    }


    public interface OnCompletionListener {
        /**
         * Called when the current playback has completed.
         */
        void onCompletion();
    }
}
