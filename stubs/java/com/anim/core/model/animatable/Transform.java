package com.anim.core.model.animatable;

import org.json.JSONObject;

/**
 * Stand-in for a layer's transform in the maker's closed AE animation library, read from the
 * layer's "ks": anchor "a", position "p", scale "s", rotation "r", opacity "o".
 */
public class Transform {
    private final KeyframedValue anchorPoint;
    private final KeyframedValue position;
    private final KeyframedValue scale;
    private final KeyframedValue rotation;
    private final KeyframedValue opacity;

    public Transform(JSONObject ks) {
        anchorPoint = new KeyframedValue(null != ks ? ks.optJSONObject("a") : null);
        position = new KeyframedValue(null != ks ? ks.optJSONObject("p") : null);
        scale = new KeyframedValue(null != ks ? ks.optJSONObject("s") : null);
        rotation = new KeyframedValue(null != ks ? ks.optJSONObject("r") : null);
        opacity = new KeyframedValue(null != ks ? ks.optJSONObject("o") : null);
    }

    public KeyframedValue getAnchorPoint() {
        return anchorPoint;
    }

    public AnimatedValue getPosition() {
        return position;
    }

    public KeyframedValue getScale() {
        return scale;
    }

    public KeyframedValue getRotation() {
        return rotation;
    }

    public KeyframedValue getOpacity() {
        return opacity;
    }
}
