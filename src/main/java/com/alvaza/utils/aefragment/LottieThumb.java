/*
 * Holds one thumbnail request: a start and end time, a lottie key, and a layer info, plus either a
 * MediaObject or a file path. Each constructor sets just one of the two sources and leaves the
 * other null, so callers check which getter returns non-null. The layer info has no getter and
 * appears only in toString.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;

public class LottieThumb {
    private float mStart;
    private float mEnd;
    private String mLottieKey;
    private MediaObject mMediaObject;
    private String mFile;
    private AEFragmentInfo.LayerInfo mLayerInfo;

    public float getStart() {
        return mStart;
    }

    public float getEnd() {
        return mEnd;
    }

    public String getLottieKey() {
        return mLottieKey;
    }

    public String getFile() {
        return mFile;
    }

    public MediaObject getMediaObject() {
        return mMediaObject;
    }

    @Override
    public String toString() {
        return "LottieThumb{" +
                "mStart=" + mStart +
                ", mEnd=" + mEnd +
                ", mLottieKey='" + mLottieKey + '\'' +
                ", mMediaObject=" + mMediaObject +
                ", mFile='" + mFile + '\'' +
                ", mLayerInfo=" + mLayerInfo +
                '}';
    }

    /**
     * Media-backed form; getFile returns null for objects made this way.
     */
    public LottieThumb(float start, float end, String key, MediaObject o, AEFragmentInfo.LayerInfo info) {
        mStart = start;
        mEnd = end;
        mLottieKey = key;
        mMediaObject = o;
        mLayerInfo = info;
    }

    /**
     * File-backed form; getMediaObject returns null for objects made this way.
     */
    public LottieThumb(float start, float end, String key, String file, AEFragmentInfo.LayerInfo info) {
        mStart = start;
        mEnd = end;
        mLottieKey = key;
        mFile = file;
        mLayerInfo = info;
    }
}
