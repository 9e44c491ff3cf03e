/*
 * Sends time effects to generators stored per effect type in a static registry, with SLOW and
 * REPEAT registered when the class loads. generate looks up the generator by type, clears the
 * media object's bound objects and lets the generator rebuild the clip list. The package helpers
 * let generators copy a clip and pick out the first one.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.EffectType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.internal.EffectResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeEffectUtils {

    private static String TAG = "TimeEffectUtils";


    /**
     * Each copy has forced software decoding and preloading turned on and audio unmuted. A
     * generator that wants silence, as the repeat segment does, must mute after copying.
     */
    static VideoObject copyVideoObject(VideoObject video) {
        VideoObject clone = (VideoObject) video.clone();
        clone.enableForceSW(true);
        clone.enablePreloading(true);
        clone.setAudioMute(false);
        return clone;
    }

    /**
     * videos must not be empty. When the first entry is an MGroup, its first child is used
     * instead. Either path throws ClassCastException if the chosen item is not a VideoObject.
     */
    static VideoObject firstVideoObject(List<VisualM> videos) {
        VisualM m = videos.get(0);
        VideoObject video = null;
        if (m instanceof MGroup) {
            video = (VideoObject) ((MGroup) m).getChildAt(0);
        } else {
            video = (VideoObject) m;
        }
        return video;
    }


    private static Map<EffectType, TimeEffectGenerator> generators = new HashMap<EffectType, TimeEffectGenerator>();

    static {
        //关键帧播放特效
        register(EffectType.SLOW, new SlowTimeEffectGenerator());
        register(EffectType.REPEAT, new RepeatTimeEffectGenerator());
    }

    private static void register(EffectType identifier, TimeEffectGenerator generator) {
        generators.put(identifier, generator);
    }

    public interface TimeEffectGenerator {
        /**
         * 生成时间特效片段.
         *
         * @param videos             视频列表
         * @param visualMTimelineIn  特效开始（秒）
         * @param visualMTimelineEnd 特效结束（秒）
         */
        List<VisualM> generate(MediaObject mediaObject1, float realIndex,
                               List<VisualM> videos, float visualMTimelineIn,
                               float visualMTimelineEnd, Object... params);
    }

    public static List<VisualM> generate(MediaObject mediaObject, float realIndex, EffectResource effect, List<VisualM> videos, Object... params) {
        TimeEffectGenerator generator = generators.get(effect.getEffectType());
        // The start must be strictly before the end. Equal times or a type with no generator are
        // logged and return null, and the bound objects are left as they were.
        if (effect.getStartTime() < effect.getEndTime() && generator != null) {
            if (null != mediaObject) {
                mediaObject.cleanBindedImageObjectInternal();
            }
            return generator.generate(mediaObject, realIndex, videos, effect.getStartTime(), effect.getEndTime(), params);
        }
        LogUtil.i(TAG, "parseEffect: null");
        return null;
    }
}
