/*
 * Parses one animation block of a theme's JSON into keyframes and later turns each pair of
 * adjacent keyframes into a move animation effect. parse reads the frame width and height,
 * converts second values to milliseconds, and builds each keyframe with AnimationKeyframe.parse.
 * AnimationKeyframe.parse scales the show and clip rectangles with the matrix shared through
 * ThemeLoader and turns them into fractions of the width and height. toMediaObjects is called with
 * the owning theme and takes the gray setting from that theme's first built-in effect.
 */
package com.alvaza.models.theme;

import android.graphics.RectF;
import android.text.TextUtils;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.VisualM;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ThemeAnimationInfo {
    final int beginTime, duration, width, height;
    final String type;
    final List<AnimationKeyframe> keyframes;

    private ThemeAnimationInfo(int time, int duration, int width, int height, String type,
                               List<AnimationKeyframe> keyframes) {
        this.beginTime = time;
        this.duration = duration;
        this.width = width;
        this.height = height;
        // A null or empty type falls back to "normal".
        this.type = TextUtils.isEmpty(type) ? "normal" : type;
        this.keyframes = keyframes;
    }


    /**
     * Returns null when there are no keyframes, and an empty list when no pair qualifies, for
     * example a single keyframe. Example: beginTime 1000, duration 3000 and frames at 0, 2000 and
     * 5000 give two effects, 1000–3000 and 3000–4000, because the end time is clamped to duration.
     */
    public List<M> toMediaObjects(ThemeInfo theme) {
        if (keyframes.size() > 0) {
            List<M> objects = new ArrayList<>();
            int filterType = 0;
            // Only the first effect whose filter type is buildin counts, and getBuildinGray gives
            // 1 for its gray filter and 0 otherwise.
            for (ThemeEffectInfo effect : theme.getEffects()) {
                if ("buildin".equalsIgnoreCase(effect.getFilterType())) {
                    filterType = effect.getBuildinGray();
                    break;
                }
            }
            for (int i = 0; i < keyframes.size(); i++) {
                // A pair is skipped when the next frame's time is not positive. The last frame
                // only serves as the end of the pair before it.
                if (i + 1 < keyframes.size() && keyframes.get(i + 1).time > 0) {
                    AnimationKeyframe frame = keyframes.get(i);
                    AnimationKeyframe nextFrame = keyframes.get(i + 1);
                    AnimationEffects effect = new AnimationEffects(VisualM.AnimationType.MOVE,
                            beginTime + Math.min(frame.time, duration),
                            beginTime + Math.min(nextFrame.time, duration));
                    effect.setShowRectangle(frame.showRect, nextFrame.showRect);
                    effect.setClipRectangle(frame.clipRect, nextFrame.clipRect);
                    effect.setFilterType(filterType);
                    // Fade-in comes from the starting frame and fade-out from the ending frame of
                    // the pair.
                    effect.setFadeInOut(frame.fadeIn, nextFrame.fadeOut);
                    objects.add(effect);
                }
            }
            return objects;
        }
        return null;
    }

    /**
     * Any missing or mistyped key, whether on the block or on one of its tracks, drops the whole
     * animation: the stack trace is printed and null is returned.
     */
    public static ThemeAnimationInfo parse(JSONObject json) {
        try {
            JSONArray tracks = json.getJSONArray("tracks");
            int width = json.getInt("w"), height = json.getInt("h");
            List<AnimationKeyframe> frames = new ArrayList<>();
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                AnimationKeyframe frame = AnimationKeyframe.parse(width, height, tracks.getJSONObject(i));
                if (frame != null) {
                    frames.add(frame);
                }
            }
            // Seconds become whole milliseconds by truncation, so 1.5 becomes 1500.
            return new ThemeAnimationInfo((int) (json.getDouble("begintime") * 1000),
                    (int) (json.getDouble("duration") * 1000), width, height,
                    json.getString("type"), frames);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static class AnimationKeyframe {
        int time, fadeIn, fadeOut, pivotX, pivotY;
        float x, y, scaleX, scaleY;
        RectF showRect, clipRect;

        /**
         * x and y are stored relative to the frame centre. For example, x 100 in a 640-wide frame
         * becomes -220, and showRect is a width-by-height box at that offset.
         */
        static AnimationKeyframe parse(int width, int height, JSONObject json) throws JSONException {
            AnimationKeyframe frame = new AnimationKeyframe();
            frame.time = (int) (json.getDouble("tp") * 1000);
            frame.x = (float) json.getDouble("x") - width / 2f;
            frame.y = (float) json.getDouble("y") - height / 2f;
            frame.pivotX = json.getInt("cx");
            frame.pivotY = json.getInt("cy");
            frame.scaleX = (float) json.getDouble("sw");
            // A zero scale is treated as 1 (no scaling) on each axis.
            frame.scaleX = frame.scaleX == 0 ? 1 : frame.scaleX;
            frame.scaleY = (float) json.getDouble("sh");
            frame.scaleY = frame.scaleY == 0 ? 1 : frame.scaleY;

            frame.showRect = new RectF(frame.x, frame.y, frame.x + width, frame.y + height);
            // When both scales are above 1, clipRect is the full source box shrunk by the inverse
            // scale about the pivot. For example, 100×100 with scale 2 and pivot 50,50 maps to
            // 25,25–75,75, which becomes 0.25–0.75 once divided. In every other case clipRect
            // stays null.
            if (frame.scaleX > 1 && frame.scaleY > 1) {
                RectF srcRect = new RectF(0, 0, width, height);
                frame.clipRect = new RectF(srcRect);
                // The matrix is shared through the ThemeLoader instance, so it is reset before
                // each use to drop any earlier transform.
                ThemeLoader.getInstance().matrix.reset();
                ThemeLoader.getInstance().matrix.setScale(1f / frame.scaleX, 1f / frame.scaleY, frame.pivotX, frame.pivotY);
                ThemeLoader.getInstance().matrix.mapRect(frame.clipRect, srcRect);
                frame.clipRect.left /= width;
                frame.clipRect.right /= width;
                frame.clipRect.top /= height;
                frame.clipRect.bottom /= height;
            } else if (!(frame.scaleX == 1 && frame.scaleY == 1)) {
                RectF srcRect = new RectF(frame.showRect);
                ThemeLoader.getInstance().matrix.reset();
                ThemeLoader.getInstance().matrix.setScale(frame.scaleX, frame.scaleY, frame.pivotX, frame.pivotY);
                ThemeLoader.getInstance().matrix.mapRect(frame.showRect, srcRect);
            }
            // showRect becomes fractions of the frame size, so a left of -220 in a 640-wide frame
            // becomes -0.34375.
            frame.showRect.left /= width;
            frame.showRect.right /= width;
            frame.showRect.top /= height;
            frame.showRect.bottom /= height;
            // Fade values are also read in seconds and truncated to milliseconds.
            frame.fadeIn = (int) (json.getDouble("fi") * 1000);
            frame.fadeOut = (int) (json.getDouble("fo") * 1000);
            return frame;
        }
    }
}
