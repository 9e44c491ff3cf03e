/*
 * Two unrelated helpers for transitions and animated frames. findFrame maps a time to one frame of
 * an animation stored in a SparseArray. It addresses frames by position and spaces them by the gap
 * between the first two. The animation can split into a head that plays once, a loop, and an
 * optional tail. toFilterParams copies a generic parameter map into the typed FilterParams of the
 * renderer, and createTransition builds the renderer's transition object for a TransitionType.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.transition.TBlinkBlack;
import com.alvaza.internal.editor.transition.TBlinkWhite;
import com.alvaza.internal.editor.transition.TDown;
import com.alvaza.internal.editor.transition.TGray;
import com.alvaza.internal.editor.transition.TLeft;
import com.alvaza.internal.editor.transition.TOverlap;
import com.alvaza.internal.editor.transition.TRight;
import com.alvaza.internal.editor.transition.TUp;
import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;
import com.alvaza.models.caption.FrameInfo;
import com.alvaza.models.caption.TimeArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransitionUtils {
    private static String TAG = TransitionUtils.class.getName();

    /**
     * timeArrays selects the mode: three entries mean head, loop and tail; two mean head and loop;
     * any other count picks the frame nearest in time. dur set means the item loops with no end,
     * so the tail is never reached. durDuration is the item's total length, used to place the
     * tail.
     */
    public static FrameInfo findFrame(int time, SparseArray<FrameInfo> frameInfos, ArrayList<TimeArray> timeArrays, boolean dur, int durDuration) {
        FrameInfo frameInfo = null;

        int count = 0;

        if (null != frameInfos
                && (count = frameInfos.size()) > 0) {

            int interval = 100;
            try {
                // Frames are assumed evenly spaced. A single frame makes valueAt(1) fail, and the
                // spacing then stays at 100.
                interval = frameInfos.valueAt(1).time
                        - frameInfos.valueAt(0).time;
            } catch (Exception ignore) {
            }
            if (timeArrays.size() == 3) {
                /*modify to map the param between time map to frames */
                int fingreFrameCount = timeArrays.get(0).getDuration()
                        / interval;
                int frameStart = timeArrays.get(0).getDuration();
                // In the head, the nearest frame among the first head-duration / interval frames
                // wins. Using <= lets the later of two equally near frames win. A head shorter
                // than one interval runs no iterations and returns null.
                if (time <= frameStart) {
                    int difTime = Math.abs(frameInfos.valueAt(0).time - time);
                    for (int frameIndex = 0; frameIndex < fingreFrameCount; frameIndex++) {
                        FrameInfo info = frameInfos.valueAt(frameIndex);
                        if (Math.abs(info.time - time) <= difTime) {
                            frameInfo = info;
                            difTime = Math.abs(info.time - time);
                        }
                    }

                } else if (dur) {
                    TimeArray loopTime = timeArrays.get(1);
                    // Evaluated as ((time - head) % loop) / interval. Example: interval 40, head
                    // 400, loop begin 400 and duration 800, time 1500 gives 1100 % 800 = 300, then
                    // 7, so frame 400 / 40 + 7 = 17.
                    int selectIndex = (time - frameStart)
                            % loopTime.getDuration() / interval;
                    frameInfo = frameInfos.valueAt(loopTime.getBegin()
                            / interval + selectIndex);
                } else {
                    TimeArray endTime = timeArrays.get(2);
                    // Without looping forever, the loop plays until there is just enough time left
                    // for the tail before durDuration.
                    if (time < (durDuration - endTime.getDuration())) {
                        TimeArray loopTime = timeArrays.get(1);
                        int selectIndex = (time - frameStart)
                                % loopTime.getDuration() / interval;
                        frameInfo = frameInfos.valueAt(loopTime.getBegin()
                                / interval + selectIndex);

                    } else if (time <= durDuration) {
                        // The tail is counted back from the item's end, so its last frame lands
                        // exactly on durDuration. Example: durDuration 3000, tail end 2000,
                        // interval 40, time 2960 gives selectIndex 1 and frame 50 - 1 - 1 = 48.
                        // The index is clamped to the valid range.
                        int selectIndex = (durDuration - time) / interval;
                        frameInfo = frameInfos.valueAt(Math.min(count - 1,
                                Math.max(0, endTime.getEnd() / interval - 1
                                        - selectIndex)));

                    } else {
                        // Any time past the item's end holds the final frame.
                        frameInfo = frameInfos.valueAt(count - 1);
                    }
                }

            } else if (timeArrays.size() == 2) {
                int startTime = timeArrays.get(0).getDuration();
                int fingre = startTime
                        / interval;
                if (time <= startTime) {
                    int difTime = Math.abs(frameInfos.valueAt(0).time - time);
                    for (int frameIndex = 0; frameIndex < fingre; frameIndex++) {
                        FrameInfo info = frameInfos.valueAt(frameIndex);
                        if (Math.abs(info.time - time) <= difTime) {
                            frameInfo = info;
                            difTime = Math.abs(info.time - time);
                        }
                    }
                } else if (dur) {
                    TimeArray loopTime = timeArrays.get(1);
                    int selectIndex = (time - startTime)
                            % loopTime.getDuration() / interval;
                    // In this mode the loop index is clamped to the array, so a loop reaching past
                    // the stored frames repeats the last one.
                    frameInfo = frameInfos.valueAt(Math.max(
                            0,
                            Math.min(loopTime.getBegin() / interval
                                    + selectIndex, frameInfos.size() - 1)));

                } else {
                    TimeArray loopTime = timeArrays.get(1);
                    // Without a tail, a non-looping item has no frame at or after durDuration, and
                    // null is returned.
                    if (time < durDuration) {
                        int selectIndex = (time - startTime)
                                % loopTime.getDuration() / interval;
                        frameInfo = frameInfos.valueAt(Math.max(
                                0,
                                Math.min(loopTime.getBegin() / interval
                                        + selectIndex, frameInfos.size() - 1)));

                    }

                }

            } else {
                // Fallback without timing segments: a linear scan for the frame nearest time, ties
                // going to the later frame.
                int difTime = Math.abs(frameInfos.valueAt(0).time - time);
                for (int i = 0; i < count; i++) {
                    FrameInfo info = frameInfos.valueAt(i);
                    if (Math.abs(info.time - time) <= difTime) {
                        frameInfo = info;
                        difTime = Math.abs(info.time - time);
                    }
                }
            }
        }
        return frameInfo;
    }

    /**
     * Returns null for a null or empty map. Values of the seven handled types are copied under the
     * same key, and any other type is logged and dropped.
     */
    public static VisualM.FilterParams toFilterParams(HashMap<String, Object> oldParams) {
        VisualM.FilterParams params = null;
        if (null != oldParams
                && oldParams.size() > 0) {
            params = new VisualM.FilterParams();
            Iterator<Map.Entry<String, Object>> iterator = oldParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof Integer) {
                    params.put(key, ((Integer) value).intValue());
                } else if (value instanceof String) {
                    params.put(key, (String) value);
                } else if (value instanceof Float) {
                    params.put(key, (float) ((Float) value));
                } else if (value instanceof Rect) {
                    params.put(key, (Rect) value);
                } else if (value instanceof Point) {
                    params.put(key, (Point) value);
                } else if (value instanceof RectF) {
                    params.put(key, (RectF) value);
                } else if (value instanceof PointF) {
                    params.put(key, (PointF) value);
                } else {
                    Log.e(TAG, "fixTransitionParam: unknown type:" + value);
                }

            }
        }

        return params;
    }

    /**
     * Maps each supported TransitionType to its renderer class, all built from the same front and
     * back visuals and duration. Unmatched types, and a gray transition with no alpha path, give
     * null, so callers must handle a missing transition.
     */
    public static Transition2 createTransition(Transition transition, VisualM front, VisualM back, int duration) {
        Transition2 transition2 = null;
        if (transition.getType() == TransitionType.TRANSITION_OVERLAP) {
            transition2 = new TOverlap(front, back, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_BLINK_BLACK) {
            transition2 = new TBlinkBlack(front, back, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_BLINK_WHITE) {
            transition2 = new TBlinkWhite(front, back, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_TO_DOWN) {
            transition2 = new TDown(front, back, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_TO_UP) {
            transition2 = new TUp(front, back, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_TO_LEFT) {
            transition2 = new TLeft(front, back, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_TO_RIGHT) {
            transition2 = new TRight(front, back, duration);
        } else if (transition.getType() == TransitionType.TRANSITION_GRAY) {
            if (transition.getGrayAlphaPath() != null) {
                transition2 = new TGray(front, back, transition.getGrayAlphaPath(), duration);
            }

        }
        return transition2;
    }

}
