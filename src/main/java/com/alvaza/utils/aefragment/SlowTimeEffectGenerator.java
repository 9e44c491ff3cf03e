/*
 * Replaces a single bound video object with up to three copies so that a selected span of its
 * timeline plays slowed: an unchanged piece before the selection, a slowed middle piece and a
 * piece after it. Times arrive in seconds and are converted to milliseconds counted from the
 * object's timeline start. Each piece goes into the returned list, which is the input list cleared
 * and refilled, and is also registered with the media object when one is given. Lists holding more
 * than one object are returned untouched.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.MediaObject;

import java.util.List;

class SlowTimeEffectGenerator implements TimeEffectUtils.TimeEffectGenerator {
    private final int minRange;
    private final float slowRatio;
    String name="SlowTimeEffectGenerator";
    /**
     * minRange is the smallest source span, in milliseconds, that the effect covers; slowRatio is
     * the share of that span played in the middle piece.
     */
    public SlowTimeEffectGenerator(int minRange, float slowRatio) {
        this.minRange = minRange;
        this.slowRatio = slowRatio;
    }

    public SlowTimeEffectGenerator() {
        this(1000, 0.5f); //1s time range, slow ratio 0.5
    }

    @Override
    public List<VisualM> generate(MediaObject videoObjectList, float fromCutStart, List<VisualM> bindedObjectList, float startTime, float endTime, Object... args) {
        if (bindedObjectList.size() > 1) {
            return bindedObjectList;
        }
        final VideoObject videoObject = TimeEffectUtils.firstVideoObject(bindedObjectList);

        final int objectDuration = videoObject.getDuration();
        final int from = (int) (startTime * 1000);
        final int to = (int) (1000 * endTime);

        // A selection shorter than minRange still consumes minRange of source; e.g. 400 ms
        // selected gives a range of 1000.
        final int range = Math.max(minRange, to - from);

        bindedObjectList.clear();

        int vEffectTo = 0;

        int vTimeStart = 0;
        int vTimeTo = 0;

        final int timelineStart = videoObject.getTimelineFrom();
        // A timeline end of 0 falls back to the object's duration.
        int timelineEnd = videoObject.getTimelineTo() == 0? objectDuration : videoObject.getTimelineTo();
        int vEffectStart = timelineStart;

        //time segment 1 -------------------------- range start
        VideoObject v1 = TimeEffectUtils.copyVideoObject(videoObject); //time range

        // The before-piece exists only when the selection starts after 0 and before the object's
        // timeline end.
        if (from > vEffectTo && timelineStart + from < timelineEnd) {
            vTimeStart = videoObject.getTimeStart();
            // Source advances by from times speed; e.g. from 2000 ms at speed 2 ends 4000 ms past
            // the source start.
            vTimeTo = (int) (vTimeStart + from * v1.getSpeed());
            v1.setTimeRange(vTimeStart, vTimeTo);
            int tlTo = timelineStart + from; //time line: range start before
            if (tlTo > timelineEnd) {
                tlTo = timelineEnd;
            }
            v1.setTimelineRange(timelineStart, tlTo);
            bindedObjectList.add(v1);
            if (null != videoObjectList) {
                videoObjectList.addBindedImageObjectInternal(v1, fromCutStart);
            }


            vEffectTo = vTimeTo;
            vEffectStart = tlTo;
        } else {
            // Without a before-piece, the middle starts at the object's own source start and
            // timeline start.
            v1.recycle();
            vEffectTo = videoObject.getTimeStart();
        }
//------------time segment 2--------------------------- middle
        VideoObject v2 = TimeEffectUtils.copyVideoObject(videoObject);
        // The middle takes range * slowRatio of source and stretches it over the
        // selection's timeline span. For example, range 1000 at speed 1 over 1000 ms of timeline
        // gives speed 0.5 with the default ratio.
        vTimeTo = vEffectTo + (int) (range * slowRatio * videoObject.getSpeed());

        v2.setTimeRange(vEffectTo, vTimeTo);
        int tlTo = timelineStart + to;
        if (tlTo > timelineEnd) {
            tlTo = timelineEnd;
        }

        v2.setTimelineRange(vEffectStart, tlTo);
        // Speed is the source span over the timeline span; e.g. 500 ms of source over 1000 ms of
        // timeline gives 0.5.
        float vSpeed = (v2.getTimeEnd() - v2.getTimeStart() + 0f) / (tlTo - vEffectStart);
        v2.setSpeed(vSpeed);
        v2.setAudioMute(false);
        if (null != videoObjectList) {
            videoObjectList.addBindedImageObjectInternal(v2, fromCutStart);
        }
        bindedObjectList.add(v2);
        final int vEffectFrom2 = tlTo;

        // The after-piece's source starts the rest of the range past the middle's end.
        vEffectTo = vTimeTo + (int) (range * (1 - slowRatio) * videoObject.getSpeed());
        vEffectStart = vEffectFrom2;
//------------time segment 3--------------------------- range end after
        VideoObject v3 =  TimeEffectUtils.copyVideoObject(videoObject);

        // The after-piece exists only while the selection ends before the object's duration. Its
        // source starts range times speed past the middle's source start, where normal playback of
        // the selection would have ended, and its speed is recomputed for the remaining timeline.
        if (to < objectDuration) {
            v3.setTimeRange(vEffectTo, videoObject.getTimeEnd());
            v3.setTimelineRange(vEffectStart, timelineEnd);
            vSpeed = (v3.getTimeEnd() - v3.getTimeStart() + 0f) / (v3.getTimelineTo() - v3.getTimelineFrom());
            v3.setSpeed(vSpeed);
            if (null != videoObjectList) {
                videoObjectList.addBindedImageObjectInternal(v3, fromCutStart);
            }
            bindedObjectList.add(v3);
        } else {
            v3.recycle();
        }

        return bindedObjectList;
    }
}
