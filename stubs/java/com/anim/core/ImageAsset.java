package com.anim.core;

import com.media.info.SizeInfo;

import org.json.JSONObject;

/**
 * Stand-in for an image asset of the maker's closed AE animation library, read from a template
 * asset: "id", size "w"/"h", file name "p" and folder "u".
 */
public class ImageAsset extends SizeInfo {
    private final String id;
    private final String fileName;
    private final String dirName;

    ImageAsset(JSONObject json) {
        super(json.optInt("w"), json.optInt("h"));
        id = json.optString("id");
        fileName = json.optString("p");
        dirName = json.optString("u");
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDirName() {
        return dirName;
    }
}
