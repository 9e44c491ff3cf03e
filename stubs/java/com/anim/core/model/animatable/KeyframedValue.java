package com.anim.core.model.animatable;

import com.anim.core.value.Keyframe;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the keyframed property of the maker's closed AE animation library, read from a
 * template property ({"a":1,"k":[{"t":0,"s":[..]},{"t":30,"s":[..]}]}). Each keyframe ends where
 * the next starts; a trailing entry without a value only gives that end. A static or missing
 * property has no keyframes.
 */
public class KeyframedValue implements AnimatedValue {
    private final List<Keyframe> keyframes = new ArrayList<>();

    public KeyframedValue(JSONObject property) {
        JSONArray k = null != property ? property.optJSONArray("k") : null;
        if (null == k || !(k.opt(0) instanceof JSONObject) || !((JSONObject) k.opt(0)).has("t")) {
            return;
        }
        for (int i = 0; i < k.length(); i++) {
            JSONObject entry = k.optJSONObject(i);
            float frame = (float) entry.optDouble("t", 0);
            if (i > 0) {
                keyframes.get(i - 1).endFrame = frame;
            }
            keyframes.add(new Keyframe(valueOf(entry.opt("s")), frame, frame));
        }
        if (keyframes.size() > 1 && keyframes.get(keyframes.size() - 1).startValue == null) {
            keyframes.remove(keyframes.size() - 1);
        }
    }

    private static Object valueOf(Object s) {
        if (s instanceof Number) {
            return ((Number) s).floatValue();
        }
        if (s instanceof JSONArray) {
            JSONArray a = (JSONArray) s;
            float[] values = new float[a.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = (float) a.optDouble(i, 0);
            }
            return values;
        }
        return null;
    }

    public List<Keyframe> getKeyframes() {
        return keyframes;
    }
}
