package com.alvaza.base.http;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Hands onSuccess the JSON value of the body (JSONObject, JSONArray, String, Number, Boolean or
 * JSONObject.NULL); a body that is no JSON goes to onFailure.
 */
public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

    public JsonHttpResponseHandler() {
        super();
    }

    public JsonHttpResponseHandler(Looper looper) {
        super(looper);
    }

    @Override
    protected Object parseResponse(String responseBody) throws JSONException {
        JSONTokener tokener = new JSONTokener(responseBody);
        Object value = tokener.nextValue();
        char first = new JSONTokener(responseBody).nextClean();
        if ((value instanceof String && first != '"' && first != '\'') || tokener.nextClean() != '\0') {
            throw new JSONException("Response body is not JSON");
        }
        return value;
    }
}
