/*
 * Builds a JSONObject from text after cutting off whatever precedes the first '{' or '['.
 */
package com.alvaza.base.net;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONObjectEx extends JSONObject {

    public JSONObjectEx(String json) throws JSONException {
        super(checkJsonStringStart(json));
    }

    /**
     * Null or empty input comes back unchanged, text with neither '{' nor '[' yields "", and
     * "ab{x}" gives "{x}".
     */
    public static String checkJsonStringStart(String json) {
        int start = 0;
        if (TextUtils.isEmpty(json))
            return json;

        while (start < json.length() && json.charAt(start) != '{') {
            if (json.charAt(start) == '[') {
                break;
            }
            start++;
        }
        start = start > 0 ? start : 0;
        return json.substring(start);
    }

}
