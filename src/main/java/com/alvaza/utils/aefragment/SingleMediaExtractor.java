/*
 * Decides whether the export can hand back the single source media as it is instead of composing a
 * new video. It returns that media only when exactly one default media sits in one scene, its
 * width, aspect ratio and duration match the request, and no music, watermark, trailer, rotation,
 * flip, captions, effects, fragments or custom drawing are present. Otherwise it returns null.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.Music;
import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.CustomDrawObject;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.WatermarkBuilder;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.internal.AEFragTimeLine;
import com.alvaza.models.internal.EffectResource;
import com.alvaza.utils.MiscUtils;

import java.util.List;

public class SingleMediaExtractor {
    /**
     * Each check returns null as soon as any feature would require rendering. scenes must not be
     * null, because its size is read without a check.
     */
    public static MediaObject extract(float sar, int width, int rotation,
                                      boolean flipVertical, List<Music> musics, WatermarkBuilder watermarkBuilder, Trailer trailer,
                                      List<Scene> scenes, int duration, List<CaptionLiteObject>
                                              captionObjects, List<CaptionLiteObject> captionObjectsA,
                                      List<CaptionObject> customAnims, List<DewatermarkObject> dewatermarks,
                                      List<BlendEffectObject> blendEffectObjects, List<AnimationEffects>
                                              animationEffects, List<EffectResource> effectResources,
                                      List<AEFragTimeLine> aeFragTimeLines,
                                      List<CustomDrawObject> customDrawObjects) {
        if (null != customDrawObjects && customDrawObjects.size() > 0) {
            return null;
        }
        if (rotation != 0) {
            return null;
        }

        if (flipVertical) {
            return null;
        }
        if (null != musics && musics.size() > 0) {
            return null;
        }
        if (null != watermarkBuilder) {
            return null;
        }
        if (null != trailer) {
            return null;
        }
        MediaObject mediaObject = null;
        int size = scenes.size();
        // Only one scene holding exactly one media qualifies, and that media's internal object
        // must report isDefault.
        if (size == 1) {
            Scene scene = scenes.get(0);
            List<MediaObject> list = scene.getAllMedia();
            if (null != list && list.size() == 1) {
                MediaObject tempMedia = list.get(0);
                if (tempMedia.getInternalObj().isDefault()) {
                    mediaObject = tempMedia;
                }
            }
        }

        if (null != mediaObject) {
            // The width must match exactly, and width divided by height must equal sar exactly as
            // a float. Example: 1280×720 media passes with width 1280 and sar 1280f/720f, but
            // fails with width 720.
            if (mediaObject.getWidth() != width
                    || (float) mediaObject.getWidth() / mediaObject.getHeight() != sar) {
                return null;
            }

            // A duration of 0 skips this check. Otherwise it must equal the media's intrinsic
            // duration converted by s2ms.
            if (duration != 0) {
                if (duration != MiscUtils.s2ms(mediaObject.getIntrinsicDuration())) {
                    return null;
                }
            }

            // These lists are checked only once a candidate media exists; without one the result
            // is already null.
            if (null != captionObjects && captionObjects.size() > 0) {
                return null;
            }
            if (null != captionObjectsA && captionObjectsA.size() > 0) {
                return null;
            }
            if (null != customAnims && customAnims.size() > 0) {
                return null;
            }
            if (null != dewatermarks && dewatermarks.size() > 0) {
                return null;
            }
            if (null != blendEffectObjects && blendEffectObjects.size() > 0) {
                return null;
            }
            if (null != animationEffects && animationEffects.size() > 0) {
                return null;
            }
            if (null != effectResources && effectResources.size() > 0) {
                return null;
            }
            if (null != aeFragTimeLines && aeFragTimeLines.size() > 0) {
                return null;
            }
        }

        // Null unless a candidate was found and passed every check.
        return mediaObject;
    }
}
