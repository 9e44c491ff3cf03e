package com.alvaza.base.http;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

/**
 * Answer of an AsyncHttpClient request. Every callback runs on the handler's Looper, in the order
 * onStart, then onSuccess or onFailure, then onFinish.
 */
public abstract class AsyncHttpResponseHandler {
    private final Handler handler;

    /**
     * Callbacks go to the calling thread's Looper, or to the main Looper when it has none.
     */
    public AsyncHttpResponseHandler() {
        this(null != Looper.myLooper() ? Looper.myLooper() : Looper.getMainLooper());
    }

    public AsyncHttpResponseHandler(Looper looper) {
        handler = new Handler(looper);
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    /**
     * @param response what parseResponse made of the body (the body text here)
     */
    public void onSuccess(int statusCode, Object response) {
    }

    /**
     * @param statusCode the HTTP code, or 0 when no answer came
     */
    public void onFailure(int statusCode, Throwable error) {
    }

    protected Object parseResponse(String responseBody) throws JSONException {
        return responseBody;
    }

    void sendStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    /**
     * Runs on the client's thread: the body is parsed there, the result is posted.
     */
    void sendResponse(final int statusCode, String responseBody) {
        Object response = null;
        Throwable error = null;
        try {
            response = parseResponse(responseBody);
        } catch (JSONException e) {
            error = e;
        }
        final Object result = response;
        final Throwable failure = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null == failure) {
                    onSuccess(statusCode, result);
                } else {
                    onFailure(statusCode, failure);
                }
                onFinish();
            }
        });
    }

    void sendFailure(final int statusCode, final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, error);
                onFinish();
            }
        });
    }
}
