/*
 * Holds one theme music track and converts it into an AudioObject, using the file's real length
 * read through getMediaInfo.
 */
package com.alvaza.models.theme;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.VideoConfig2;

class ThemeMusicInfo {
    private int beginTime, duration;
    private String path;

    public void setPath(String path) {
        this.path = path;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "ThemeMusicInfo [path=" + path + ", begintime=" + beginTime + ", duration=" + duration + "]";
    }

    public M toMediaObject(ThemeInfo theme) {
        VideoConfig2 config = new VideoConfig2();
        // This local value is the real file length and shadows the configured duration field. A
        // non-positive length gives null.
        int duration = EnhanceVideoEditor.getMediaInfo(path, config, null);
        if (duration > 0) {
            AudioObject obj = new AudioObject(path, duration);
            obj.setTimeRange(0, duration);
            // A duration of -1 plays the whole file from beginTime, so a begin of 2000 with a
            // length of 5000 gives 2000–7000.
            if (this.duration == -1) {
                obj.setTimelineRange(beginTime, beginTime + duration);
            } else {
                // A positive duration cuts the track to that length. Zero or any other negative
                // value passes 0 as the end.
                obj.setTimelineRange(beginTime, this.duration > 0 ? beginTime + this.duration : 0);
            }
            obj.setMixFactor(50);
            return obj;

        }
        return null;
    }

}
