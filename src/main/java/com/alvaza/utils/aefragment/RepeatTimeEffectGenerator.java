/*
 * Splits a single video clip around a repeat effect into up to three segments: an optional head
 * before the effect, the effect segment played at three times the clip speed with repeat on and
 * audio muted, and a tail after it that is retimed to fill the rest of the timeline. A list with
 * more than one entry comes back unchanged, and when a media object is given, each new segment is
 * also bound to it.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.MediaObject;

import java.util.List;

class RepeatTimeEffectGenerator implements TimeEffectUtils.TimeEffectGenerator {
    String name = "RepeatTimeEffectGenerator";

    @Override
    public List<VisualM> generate(MediaObject mediaObject, float realIndex,
                                  List<VisualM> videos, float visualMTimelineIn,
                                  float visualMTimelineEnd, Object... params) {
        if (videos.size() > 1) {
            return videos;
        }
        int effectIn = (int) (visualMTimelineIn * 1000);
        int effectOut = (int) (visualMTimelineEnd * 1000);
        int effectDuration = effectOut - effectIn;

        VideoObject video = TimeEffectUtils.firstVideoObject(videos);
        final float videoSpeed = video.getSpeed();
        int videoDuration = video.getDuration();
        int videoIntrinsicDuration = video.getIntrinsicDuration();
        // The input list is cleared and reused as the output, so the caller's list changes in
        // place.
        videos.clear();

        int timeOffset = video.getTimeStart();
        int cutOffset = video.getTimelineFrom();
        // A timelineTo of 0 means the clip runs for its full duration.
        int rangeTimeline = video.getTimelineTo() == 0 ? videoDuration : video.getTimelineTo();
        int timelineOffset = cutOffset;

        int timeIn;
        int timeOut;

        int timelineFrom;
        int timelineTo;

        VideoObject head = TimeEffectUtils.copyVideoObject(video);
        // Example: an effect from 1 s to 3 s on a 5000 ms clip at speed 1 that starts at 0. The
        // head gets source 0..1000 on timeline 0..1000, the effect gets source 1000..3000 on
        // timeline 1000..3000, and the tail gets source 3000 to the clip end on timeline
        // 3000..5000.
        if ((effectIn) > 0) {
            timeIn = video.getTimeStart();
            timeOut = (int) (timeIn + effectIn * videoSpeed);
            head.setTimeRange(timeIn, timeOut);
            timeOffset = timeOut;

            timelineFrom = timelineOffset;
            timelineTo = Math.min(timelineFrom + effectIn, rangeTimeline);
            head.setTimelineRange(timelineFrom, timelineTo);
            timelineOffset = timelineTo;
            if (null != mediaObject) {
                mediaObject.addBindedImageObjectInternal(head, realIndex);
            }
            videos.add(head);
        }


        VideoObject effect = TimeEffectUtils.copyVideoObject(video);
        timeIn = timeOffset;
        timeOut = (int) (timeIn + effectDuration * videoSpeed);
        effect.setTimeRange(timeIn, timeOut);

        timelineFrom = timelineOffset;
        timelineTo = Math.min(rangeTimeline, cutOffset + effectOut);
        effect.setTimelineRange(timelineFrom, timelineTo);
        timelineOffset = timelineTo;

        effect.setSpeed(videoSpeed * 3);
        effect.setAudioMute(true);
        effect.enableRepeat(true);

        if (null != mediaObject) {
            mediaObject.addBindedImageObjectInternal(effect, realIndex);
        }
        videos.add(effect);
        timeOffset = effect.getTimeEnd();

        if (effectOut < videoDuration) {
            VideoObject tail = TimeEffectUtils.copyVideoObject(video);
            timeIn = timeOffset;
            timeOffset = video.getTimeEnd();
            timeOut = timeOffset;
            tail.setTimeRange(timeIn, timeOut);

            timelineFrom = timelineOffset;
            timelineOffset = rangeTimeline;
            tail.setTimelineRange(timelineFrom, timelineOffset);

            // The tail's speed is its source length divided by its timeline length; 2000 ms over
            // 2000 ms gives 1.
            tail.setSpeed((tail.getTimeEnd() - tail.getTimeStart()) * 1.f / (tail.getTimelineTo() - tail.getTimelineFrom()));

            if (null != mediaObject) {
                mediaObject.addBindedImageObjectInternal(tail, realIndex);
            }
            videos.add(tail);
        }

        return videos;
    }
}
