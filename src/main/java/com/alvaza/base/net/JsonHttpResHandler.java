/*
 * Hands its parent the main thread's Looper and parses each body as a JSON value when, after
 * trimming and prefix-stripping, it opens with '{' or '['; otherwise the stripped text is
 * returned.
 */
package com.alvaza.base.net;

import android.os.Looper;

import com.alvaza.base.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONTokener;

public class JsonHttpResHandler extends JsonHttpResponseHandler {

	public JsonHttpResHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	protected Object parseResponse(String responseBody) throws JSONException {
		Object result = null;
		responseBody = responseBody.trim();
		responseBody = JSONObjectEx.checkJsonStringStart(responseBody);
		if (responseBody.startsWith("{") || responseBody.startsWith("["))
			result = new JSONTokener(responseBody).nextValue();
		// Covers bodies with no brace, including the "" that checkJsonStringStart returns for
		// them.
		if (result == null)
			result = responseBody;
		return result;
	}
}
