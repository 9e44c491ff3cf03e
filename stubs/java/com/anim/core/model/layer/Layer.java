package com.anim.core.model.layer;

import com.anim.core.Composition;
import com.anim.core.model.animatable.Transform;
import com.anim.core.value.Keyframe;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a layer of the maker's closed AE animation library, read from a template layer:
 * name "nm", type "ty", asset "refId", in/out frames "ip"/"op", start frame "st", transform "ks".
 * The in/out frames become visibility keyframes (0 before "ip", 1 from "ip" to "op", 0 after), and
 * the progress values are read from those keyframes against the root composition's length, so a
 * caller that moves the keyframes moves the layer.
 */
public class Layer {

    /**
     * In the order of the template's "ty" numbers.
     */
    public enum LayerType {
        PRE_COMP, SOLID, IMAGE, NULL, SHAPE, TEXT, UNKNOWN
    }

    private final Composition composition;
    private final String name;
    private final String refId;
    private final LayerType layerType;
    private final float startFrame;
    private final List<Keyframe> inOutKeyframes = new ArrayList<>();
    private final Transform transform;

    public Layer(JSONObject json, Composition composition, float compositionEndFrame) {
        this.composition = composition;
        name = json.optString("nm");
        refId = json.optString("refId");
        int ty = json.optInt("ty", -1);
        layerType = ty >= 0 && ty < LayerType.UNKNOWN.ordinal() ? LayerType.values()[ty] : LayerType.UNKNOWN;
        startFrame = (float) json.optDouble("st", 0);
        float inFrame = (float) json.optDouble("ip", 0);
        float outFrame = (float) json.optDouble("op", 0);
        if (outFrame <= 0) {
            outFrame = compositionEndFrame;
        }
        if (inFrame > 0) {
            inOutKeyframes.add(new Keyframe(0f, 0f, inFrame));
        }
        inOutKeyframes.add(new Keyframe(1f, inFrame, outFrame));
        inOutKeyframes.add(new Keyframe(0f, outFrame, Float.MAX_VALUE));
        transform = new Transform(json.optJSONObject("ks"));
    }

    public LayerType getLayerType() {
        return layerType;
    }

    public String getName() {
        return name;
    }

    public String getRefId() {
        return refId;
    }

    /**
     * The root composition, also for layers inside a precomp.
     */
    public Composition getComposition() {
        return composition;
    }

    public List<Keyframe> getInOutKeyframes() {
        return inOutKeyframes;
    }

    public Transform getTransform() {
        return transform;
    }

    /**
     * Where the layer becomes visible, as a fraction of the composition's length.
     */
    public float getStartProgress() {
        Keyframe visible = visibleKeyframe();
        return null != visible ? visible.startFrame / composition.getDurationFrames() : 0;
    }

    /**
     * Where the layer stops being visible, as a fraction of the composition's length.
     */
    public float getEndProgress() {
        Keyframe visible = visibleKeyframe();
        return null != visible ? visible.endFrame / composition.getDurationFrames() : 0;
    }

    /**
     * The start frame "st" as a fraction of the composition's length: how far a precomp layer
     * shifts its children.
     */
    public float getTimeOffset() {
        return startFrame / composition.getDurationFrames();
    }

    private Keyframe visibleKeyframe() {
        Keyframe visible = null;
        for (Keyframe k : inOutKeyframes) {
            if (Float.valueOf(1f).equals(k.startValue)) {
                visible = k;
            }
        }
        return visible;
    }
}
