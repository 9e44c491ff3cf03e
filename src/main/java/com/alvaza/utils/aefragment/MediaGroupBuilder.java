/*
 * Wraps one MediaObject in a repeating MGroup that holds a single ImageObject or VideoObject
 * layer, placed on the timeline with its trim range, clip rectangle and angle. Times arrive in
 * seconds and are converted to milliseconds with s2ms. When the media is not muted and an audio
 * list is given, a separate AudioObject for the file's sound is appended to that list. Building
 * also links the group back to the media's internal object.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.utils.MiscUtils;

import java.util.List;

public class MediaGroupBuilder {
    public static MGroup build(
            float baseSeekTime,
            float duration,
            MediaObject o, VirtualVideo.Size outPutSize,
            List<AudioObject> audiolist) {
        if (null == o) {
            return null;
        }

        MGroup g = new MGroup();
        g.enableRepeat(true);
        g.enableNoneDefaultOutput(true);
        g.setDisAspectRatio(outPutSize.width / (outPutSize.height + 0.0f));
        // The start is offset by baseSeekTime, and the end is capped at baseSeekTime + duration.
        // Example: baseSeekTime 2, timelineFrom 1, lineDuration 5, duration 4 gives from 3 and
        // timeEnd min(6, 8) = 6.
        final float from = baseSeekTime + o.getTimelineFrom();
        final float lineDuration = o.getLineDuration();
        final float maxDuration = baseSeekTime + duration;
        final float timeEnd;
        // A positive line duration takes precedence over the media's own duration.
        if (lineDuration > 0.0f) {
            timeEnd = Math.min(maxDuration, from + lineDuration);
        } else {
            timeEnd = Math.min(maxDuration, from + o.getDuration());
        }
        final ImageObject layer;

        g.setTimelineRange(MiscUtils.s2ms(from), MiscUtils.s2ms(timeEnd));

        String path = o.getMediaPath();

        //显示区域的大小, 用于控制裁切偏移
        RectF show = null;

        // Anything that is not a video becomes a static image layer; video becomes a VideoObject,
        // with software decoding forced when the media asks for it.
        if (o.getMediaType() != MediaType.MEDIA_VIDEO_TYPE) {
            layer = new ImageObject(path,
                    MiscUtils.s2ms(o.getIntrinsicDuration()),
                    o.getWidthInternal(), o.getHeightInternal());
            layer.setAnimationType(VisualM.AnimationType.STATIC);
        } else {
            layer = new VideoObject(path,
                    MiscUtils.s2ms(o.getIntrinsicDuration()),
                    o.getWidthInternal(), o.getHeightInternal(),
                    false
            );
            ((VideoObject) layer).enableForceSW(o.isForceSWDecoder());
        }
        //视频和gif类型 如果有显示范围  需要多设置一下
        if ((layer instanceof VideoObject
                || o.isMotionImage())
                &&
                o.getTrimStart() < o.getTrimEnd()) {
            // Only video or motion images get a source range, and only when trimStart is below
            // trimEnd, so an unset or inverted trim leaves the full source.
            layer.setTimeRange(MiscUtils.s2ms(o.getTrimStart()),
                    MiscUtils.s2ms(o.getTrimEnd()));
        }

        // The fit mode picks the layout mode: 2 for expanding, 1 for keep-aspect, 0 otherwise. For
        // the two aspect modes an empty show rect becomes the whole 0..1 rect, which is then
        // mapped onto the output size.
        if (o.isShowByRectF()) {
            RectF f = o.getShowRectF();
            AspectRatioFitMode fitMode = o.getAspectRatioFitMode();
            if (fitMode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                layer.setLayoutMode(2);
                if (null == f || f.isEmpty()) {
                    f = new RectF(0, 0, 1, 1);
                }
            } else if (fitMode == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                layer.setLayoutMode(1);
                if (null == f || f.isEmpty()) {
                    f = new RectF(0, 0, 1, 1);
                }
            } else {
                layer.setLayoutMode(0);
            }

            if (null != f && !f.isEmpty()) {
                //原始区域
                Rect r0 = new Rect(0, 0, outPutSize.width, outPutSize.height);
                //目标显示区域
                show = MediaObjectBuilder.mapRect(f, r0);
            }
        } else {
            layer.setLayoutMode(0);
        }
        layer.setLayoutMode(0);
        //裁切，设置裁切区域的位置
        if (null != o.getClipRectF() && !o.getClipRectF().isEmpty()) {
            // An explicit clip rect is truncated to whole pixels and used for both clip arguments.
            Rect r = new Rect(
                    (int) o.getClipRectF().left,
                    (int) o.getClipRectF().top,
                    (int) o.getClipRectF().right,
                    (int) o.getClipRectF().bottom);
            layer.setClipRectangle(r, r);
        } else {
            // Without a clip the whole media frame is used, except in expanding mode, where
            // fixClipRect derives a clip that fits the show rect.
            Rect r0 = new Rect(0, 0, o.getWidth(), o.getHeight());
            if (o.getAspectRatioFitMode()== AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING ){
                //如果和show 有冲突，fix 裁切区域
                r0 = new Rect();
                MiscUtils.fixClipRect(show,
                        o.getWidth(),
                        o.getHeight(), r0);
            }else if (o.getAspectRatioFitMode()== AspectRatioFitMode.KEEP_ASPECTRATIO
                    && null != show && !show.isEmpty()){
                //如果和show 有冲突，fix 裁切区域
                RectF f = new RectF();
                // In keep-aspect mode fitAspectRect finds the media-aspect rect inside the show
                // size, and show is shifted by its own origin to sit on the output; the clip stays
                // the full frame.
                EditorSceneBuilder.fitAspectRect(show.width(),
                        show.height()
                        ,o.getWidthInternal() / (o.getHeightInternal() + 0.0f),
                        f);
                show = new RectF(show.left+f.left
                        ,show.top+f.top,
                        show.left + f.right,
                        show.top+f.bottom );
                r0 = new Rect(0, 0, o.getWidth(), o.getHeight());

            }
            layer.setClipRectangle(r0, r0);

        }
        // The layer timeline is relative to the group: from 3 s to timeEnd 6 s gives a range of 0
        // to 3000 ms.
        layer.setTimelineRange(0, MiscUtils.s2ms(timeEnd - from));
        layer.setAngle(o.getOriginalAngle());
        layer.enableRepeat(true);

        //音频
        if (layer instanceof VideoObject) {
            ((VideoObject) layer).setAudioMute(true);
        }
        if (null != show && !show.isEmpty()) {
        }

        layer.setLayoutMode(0);

        // A video layer's own sound is muted, and the sound is instead rebuilt as a separate
        // AudioObject from the same file, so it can carry its own mix factor.
        if (!o.isAudioMute() && null != audiolist) {
            M obj = EnhanceVideoEditor.createMediaObject(null, layer.getMediaFilePath(), true);
            if (obj != null && obj instanceof AudioObject) {
                AudioObject audio = (AudioObject) obj;
                // The source start adds the trim start to the layer's timeline start, both in ms.
                int audiofrom = MiscUtils.s2ms(o.getTrimStart()) + layer.getTimelineFrom();
                audio.setTimeRange(audiofrom, layer.getTimeEnd());
                // Audio starts at the group's start and ends at the earlier of start plus
                // remaining source and timeEnd: from 3000, audiofrom 1000 and a layer end of 5000
                // give min(7000, 6000) = 6000.
                audio.setTimelineRange(MiscUtils.s2ms(from),
                        Math.min(MiscUtils.s2ms(from) + (layer.getTimeEnd() - audiofrom), MiscUtils.s2ms(timeEnd)));
                audio.setAudioType(2);
                audio.setMixFactor(o.getMixFactor());
                audiolist.add(audio);
            }
        }

        // The media object is pointed at its group before the layer is added as the group's only
        // child.
        o.getInternalObj().setGroup(g);
        g.addChild(layer);

        return g;
    }
}
