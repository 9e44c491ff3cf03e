/*
 * Holds one overlay entry parsed from JSON, plus the bitmap loaded for it, which recycleBitmap
 * frees and clears.
 */
package com.alvaza.recorder;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OverlayItem {

    Bitmap bitmap;
    int width;
    int height;
    String name;
    String id;
    double[] position;
    int type;// 1：按position定位；2：按pPoint定位

    int pointId;
    int anchor;
    String path;
    int index;

    void recycleBitmap() {
        if (null != bitmap) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    /**
     * width, height, id and name are required; anchor defaults to 0 and type to 1. Type 2 reads
     * the pPoint id, type 1 a two-element position array, and other types neither. A missing
     * required key ends parsing silently, keeping the fields already read.
     */
    OverlayItem(JSONObject jo) {
        try {
            this.width = jo.getInt("width");
            this.height = jo.getInt("height");
            this.id = jo.getString("id");
            this.name = jo.getString("name");
            this.anchor = jo.optInt("anchor");
            this.type = jo.optInt("type", 1);
            if (this.type == 2) {
                pointId = jo.getInt("pPoint");
            } else if (this.type == 1) {
                position = new double[2];
                JSONArray jArray = jo.getJSONArray("position");
                position[0] = jArray.getDouble(0);
                position[1] = jArray.getDouble(1);
            }

        } catch (JSONException e) {
        }
    }

}
