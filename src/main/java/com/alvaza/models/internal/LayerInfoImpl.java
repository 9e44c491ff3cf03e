/*
 * Describes one animation layer: its name, refId, length, edit type, media and aspect, plus the
 * time lines on which it appears. Each TimeLineImpl keeps start and end as fractions of the layer
 * length, clamped to 0..1, and multiplies them by that length when asked for times. The layer's
 * own start and end are the smallest normalized start and the largest normalized end across its
 * time lines, scaled by duration. compareTo orders layers by their earliest time line, which is
 * how AEFragmentInfoImpl sorts its layers.
 */
package com.alvaza.models.internal;

import android.graphics.RectF;

import com.alvaza.models.AEFragmentInfo.LayerCallBack;
import com.alvaza.models.AEFragmentInfo.LayerInfo;
import com.alvaza.models.AEFragmentInfo.LayerType;
import com.alvaza.models.AEFragmentInfo.TimeLine;
import com.alvaza.models.MediaObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LayerInfoImpl implements LayerInfo, Comparable {
    /**
     * Orders time lines by scaled start time only, ascending.
     */
    private static final Comparator<TimeLine> TIMELINE_COMPARATOR = new Comparator<TimeLine>() {
        @Override
        public int compare(TimeLine l, TimeLine r) {
            return Float.compare(l.getStartTime(), r.getStartTime());
        }
    };


    private String name;
    private String refId;

    private float duration;

    private List<TimeLine> timeLines;

    private String path;
    private LayerType layerType = LayerType.UNKNOWN;
    private LayerCallBack callBack;

    private MediaObject mediaObject;

    private float aspect = 1;

    public LayerInfoImpl(String name, String refId, float duration) {
        this.name = name;
        this.refId = refId;
        this.duration = duration;
        timeLines = new ArrayList<>();

    }

    /**
     * Used by clone: the media object is cloned, and the time-line list is new, but the TimeLine
     * objects in it are shared with the source.
     */
    private LayerInfoImpl(LayerInfoImpl source) {
        this.name = source.name;
        this.refId = source.refId;
        this.duration = source.duration;
        this.layerType = source.layerType;
        this.path = source.path;
        if (null != source.mediaObject) {
            this.mediaObject = source.mediaObject.clone();
        }
        this.timeLines = new ArrayList<>();
        if (null != source.timeLines) {
            this.timeLines.addAll(source.timeLines);
        }
        this.aspect = source.aspect;
    }


    /**
     * Layers with no timeline sort after those with one, and two such layers compare equal.
     * Otherwise compares the earliest start times.
     */
    public int compareByStart(LayerInfoImpl layerInfo) {
        int cmp = 0;
        TimeLine thisEarliest = getEarliestTimeLine();
        TimeLine thatEarliest = layerInfo.getEarliestTimeLine();
        if (null == thisEarliest || null == thatEarliest) {
            // For example, a layer without time lines compared against one that has them returns
            // 1, and the reverse comparison returns -1.
            return null == thisEarliest ? (null == thatEarliest ? 0 : 1) : -1;
        }
        cmp = Float.compare(thisEarliest.getStartTime(), thatEarliest.getStartTime());
        return cmp;
    }

    public LayerType getLayerType() {
        return layerType;
    }

    public LayerInfo setLayerType(LayerType editType) {
        this.layerType = editType;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRefId() {
        return refId;
    }

    @Override
    public void setMediaObject(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    @Override
    public MediaObject getMediaObject() {
        return mediaObject;
    }

    public float getMinStart() {
        float start = 1.0f;
        for (TimeLine timeLine : this.getTimeLine()) {
            TimeLineImpl tline = (TimeLineImpl) timeLine;

            start = tline.normalizedStart() < start ? tline.normalizedStart() : start;
        }
        return start;
    }

    @Override
    public String getPath() {
        return path;
    }

    public void setAspect(final RectF rectF) {
        if (null != rectF) {
            // Width over height of the given rect; null falls back to 1.
            aspect = rectF.width() / rectF.height();
        } else {
            aspect = 1;
        }

    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public float getAsp() {
        return aspect;
    }

    @Override
    public float getAspectRatio() {
        return aspect;
    }

    public float getMaxEnd() {
        // Starts at 0, so a layer with no time lines reports 0; the example time lines above give
        // 0.9.
        float end = 0;
        for (TimeLine timeLine : this.getTimeLine()) {
            TimeLineImpl tline = (TimeLineImpl) timeLine;
            end = tline.normalizedEnd() > end ? tline.normalizedEnd() : end;
        }
        return end;

    }

    public float getEndTime() {
        // With duration 10 and the time lines above, getStartTime returns 2 and getEndTime returns
        // 9.
        return getMaxEnd() * duration;
    }

    @Override
    public float getStartTime() {
        return getMinStart() * duration;
    }

    @Override
    public List<TimeLine> getTimeLine() {
        return timeLines;
    }

    public void setCallBack(LayerCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public LayerInfoImpl clone() {

        return new LayerInfoImpl(this);
    }

    public LayerCallBack getCallBack() {
        return callBack;
    }

    public boolean hasOverlap() {
        // Compares every pair with strict bounds, so 0 to 2 and 1 to 3 overlap while 0 to 2 and 2
        // to 4 do not. Pairs that are equal under TimeLineImpl.equals, including an entry paired
        // with itself, are skipped.
        boolean rst = false;
        for (TimeLine aline : timeLines) {
            for (TimeLine bline : timeLines) {
                if (!bline.equals(aline) && aline.getStartTime() < bline.getEndTime()
                        && aline.getEndTime() > bline.getStartTime()) {
                    rst = true;
                    break;
                }
            }
            if (rst) {
                break;
            }
        }

        return rst;
    }

    public List<TimeLine> getSortedTimeLines() {
        // Sorts a copy, leaving the stored order unchanged.
        ArrayList<TimeLine> timeLines = new ArrayList<>(this.timeLines);
        Collections.sort(timeLines, TIMELINE_COMPARATOR);
        return timeLines;
    }

    public TimeLine getEarliestTimeLine() {
        TimeLine earliest = null;
        int size;
        if (null != timeLines && (size = timeLines.size()) > 0) {
            earliest = timeLines.get(0);

            TimeLine timeLine;
            for (int i = 1; i < size; i++) {
                timeLine = timeLines.get(i);
                // Ties on start are broken by the earlier end, so 1 to 3 wins over 1 to 4.
                if (timeLine.getStartTime() < earliest.getStartTime() || (timeLine.getStartTime() == earliest.getStartTime() && timeLine.getEndTime() < earliest.getEndTime())) {
                    earliest = timeLine;
                }
            }
        }
        return earliest;
    }

    public void addTimeLine(TimeLine timeLine) {
        timeLines.add(timeLine);
    }

    @Override
    public String toString() {
        return "LayerInfoImpl{" +
                "name='" + name + '\'' +
                ", refId='" + refId + '\'' +
                ", mDuration=" + duration +
                ", mListTimeLine=" + timeLines +
                ", path='" + path + '\'' +
                ", mLayerType=" + layerType +
                ", mMediaObject=" + mediaObject +
                ", asp=" + aspect +
                " ,line=" + (getStartTime()) + " <>" + (getEndTime()) +
                '}';
    }


    /**
     * A time line stored as a normalized start and end, plus the layer length used to scale them.
     */
    public static class TimeLineImpl implements TimeLine {

        private float start;
        private float end;
        private float scale;

        public TimeLineImpl(float start, float end, float duration) {
            // Clamping keeps both values in 0..1: start -0.1 becomes 0 and end 1.3 becomes 1, so
            // with duration 8 getEndTime returns 8.
            this.start = Math.min(1.0f, Math.max(0f, start));
            this.end = Math.min(1.0f, Math.max(0f, end));
            this.scale = duration;
        }

        public float normalizedStart() {
            return this.start;
        }

        public float normalizedEnd() {
            return this.end;
        }

        boolean isClose(float f1, float f2) {
            return Math.abs(f1 - f2) < 0.0001;
        }


        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj instanceof TimeLine) {
                TimeLine timeLine = (TimeLine) obj;
                // Equality uses scaled times within 0.0001, so two time lines from different
                // layers can be equal if their products match.
                return isClose(this.getStartTime(), timeLine.getStartTime()) && isClose(this.getEndTime(), timeLine.getEndTime());
            }
            return super.equals(obj);
        }

        @Override
        public String toString() {
            return "Timeline{" +
                    "start:" + start +
                    "end:" + end +
                    '}';
        }

        @Override
        public float getStartTime() {
            return start * scale;
        }

        @Override
        public float getEndTime() {
            return end * scale;
        }
    }

    @Override
    public int compareTo(Object o) {
        // Expects another LayerInfoImpl; any other type fails the cast.
        return compareByStart(((LayerInfoImpl) o));
    }
}
