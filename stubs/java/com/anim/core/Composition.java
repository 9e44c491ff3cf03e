package com.anim.core;

import android.graphics.Rect;

import com.anim.core.model.layer.Layer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the composition of the maker's closed AE animation library, read from the
 * template JSON: frame rate "fr", in/out frames "ip"/"op", size "w"/"h", "layers", and "assets"
 * (image assets, and precomps that carry their own "layers"). The out frame can be moved, and the
 * duration follows it.
 */
public class Composition {
    private final float frameRate;
    private final float startFrame;
    private float endFrame;
    private final Rect bounds;
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, ImageAsset> images = new HashMap<>();
    private final Map<String, List<Layer>> precomps = new HashMap<>();

    Composition(JSONObject json) throws JSONException {
        frameRate = (float) json.getDouble("fr");
        startFrame = (float) json.getDouble("ip");
        endFrame = (float) json.getDouble("op");
        bounds = new Rect(0, 0, json.getInt("w"), json.getInt("h"));
        JSONArray assets = json.optJSONArray("assets");
        for (int i = 0; null != assets && i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (asset.has("layers")) {
                precomps.put(asset.getString("id"), readLayers(asset.getJSONArray("layers")));
            } else {
                images.put(asset.getString("id"), new ImageAsset(asset));
            }
        }
        layers.addAll(readLayers(json.getJSONArray("layers")));
    }

    private List<Layer> readLayers(JSONArray array) throws JSONException {
        List<Layer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new Layer(array.getJSONObject(i), this, endFrame));
        }
        return list;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public float getStartFrame() {
        return startFrame;
    }

    public void setEndFrame(float endFrame) {
        this.endFrame = endFrame;
    }

    public float getDurationFrames() {
        return endFrame - startFrame;
    }

    /**
     * In milliseconds.
     */
    public float getDuration() {
        return getDurationFrames() / frameRate * 1000;
    }

    public Rect getBounds() {
        return bounds;
    }

    public List<Layer> getLayers() {
        return layers;
    }

    public Map<String, ImageAsset> getImages() {
        return images;
    }

    /**
     * The layers of the precomp asset refId, or null when there is none.
     */
    public List<Layer> getPrecompLayers(String refId) {
        return precomps.get(refId);
    }
}
