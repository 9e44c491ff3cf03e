/*
 * Describes one extra scene slot that is filled either with a solid source color or with a media
 * object, and turns it into an ImageObject placed on the timeline. A sourceColor of -1 means the
 * media is used; setMedia restores -1, so the most recent setMedia overrides an earlier color.
 * createImageObject builds a VideoObject or ImageObject from the media, or a color-only
 * ImageObject. For audible, unmuted video it also applies the music filter and appends the clip to
 * the caller's audio list. Parceling and copy carry only the color, media, layout mode and weight.
 */
package com.alvaza.models.internal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.PermutationMode;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.aefragment.MediaObjectBuilder;

import java.util.List;

public class ExtScene implements Parcelable {

    private int sourceColor = -1;
    private MediaObject media;
    private int layoutMode;
    private float weight;
    private ImageObject lastImage;

    public ExtScene() {
        sourceColor = -1;
        media = null;
        layoutMode = 0;
        weight = 0;
        lastImage = null;
    }


    protected ExtScene(Parcel in) {
        // Reads fields in the order writeToParcel writes them; lastImage is not parceled.
        sourceColor = in.readInt();
        media = in.readParcelable(MediaObject.class.getClassLoader());
        layoutMode = in.readInt();
        weight = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sourceColor);
        dest.writeParcelable(media, flags);
        dest.writeInt(layoutMode);
        dest.writeFloat(weight);
    }

    public ExtScene copy() {
        ExtScene extScene = new ExtScene();
        extScene.sourceColor = sourceColor;
        extScene.layoutMode = layoutMode;
        extScene.weight = weight;
        // The media is cloned, so the copy can be changed independently; lastImage is left null.
        if (null != media)
            extScene.media = ((MediaObject) media.clone());
        return extScene;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    public void setSourceColor(final int sourceColor) {
        this.sourceColor = sourceColor;
    }

    public void setMedia(final MediaObject media) {
        sourceColor = -1;
        this.media = media;
    }

    public ImageObject createImageObject(final boolean isFirst,
                                         final int startTime, final int duration, final Rect rect,
                                         PermutationMode mode,
                                         final List<VideoObject> audios,
                                         final MusicParams musicParams) {
        lastImage = null;
        ImageObject imageObject = null;
        // -1 selects the media branch; without media there is nothing to build and null is
        // returned.
        if (-1 == sourceColor) {
            if (null == media) {
                return null;
            }
            media.setShowRectF(new RectF(0, 0, 1, 1));
            media.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
            if (media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                // This value also reaches the VideoObject below through media.getMixFactor().
                media.setMixFactor(100);
                int dur = MiscUtils.s2ms(media.getIntrinsicDuration());
                imageObject = new VideoObject(media.getMediaPath(), dur, media.getWidthInternal(), media.getHeightInternal(), media.isHasAudio());
                // A clip shorter than its slot loops: with dur 2000 and duration 5000, both the
                // media and the video repeat, and the media's range is set to the slot's span.
                if (dur < duration) {
                    media.enableRepeat(true);
                    imageObject.enableRepeat(true);
                    media.setTimelineRange(MiscUtils.ms2s(startTime), MiscUtils.ms2s(startTime + duration));//则重复
                }
            } else {
                // An image has no intrinsic length, so it takes the slot duration before dur is
                // derived from it.
                media.setIntrinsicDuration(MiscUtils.ms2s(duration));
                int dur = MiscUtils.s2ms(media.getIntrinsicDuration());
                imageObject = new ImageObject(media.getMediaPath(),
                        dur, media.getWidthInternal(), media.getHeightInternal());
            }
            MediaObjectBuilder.bindImageFromMedia(null, imageObject, media,
                    isFirst
                    , rect, mode == PermutationMode.COMBINATION_MODE);
            imageObject.setAnimationType(VisualM.AnimationType.STATIC);
            imageObject.setBackgroundVisiable(media.isBackgroundVisiable());
            imageObject.setSpeed(media.getSpeed());
            if (imageObject instanceof VideoObject && media.isHasAudio()) {
                ((VideoObject) imageObject).setMixFactor(media.getMixFactor());
                ((VideoObject) imageObject).enableForceSW(media.isForceSWDecoder());
                ((VideoObject) imageObject).setAudioMute(media.isAudioMute());
                // Only unmuted, audible video gets an audio type, the music filter and a place in
                // audios; type 2 is used when the media has an independent mix factor, otherwise
                // 0.
                if (!media.isAudioMute()) {
                    ((VideoObject) imageObject).setAudioType(media.isIndependentMixFactor() ? 2 : 0);
                    MediaObjectBuilder.applyAudioFilter((VideoObject) imageObject, media, musicParams);
                    audios.add(((VideoObject) imageObject));
                }
            }
        } else {
            // In the color branch, the rect is passed as both arguments of setShowRectangle.
            imageObject = new ImageObject(duration).setMediaSourceColor(sourceColor);
            imageObject.setShowRectangle(rect, rect);
        }
        // Both branches end here, so every returned object has layout mode 0 and spans startTime
        // to startTime + duration.
        imageObject.setLayoutMode(0);
        imageObject.setTimelineRange(startTime, startTime + duration);
        lastImage = imageObject;
        return imageObject;
    }

    /**
     * Delegates to copy and does not throw.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }


    public static final Creator<ExtScene> CREATOR = new Creator<ExtScene>() {
        @Override
        public ExtScene createFromParcel(Parcel source) {
            return new ExtScene(source);
        }

        @Override
        public ExtScene[] newArray(int size) {
            return new ExtScene[size];
        }
    };
}
