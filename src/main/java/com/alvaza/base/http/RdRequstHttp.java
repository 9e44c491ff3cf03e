package com.alvaza.base.http;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RdRequstHttp {
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Blocking POST on client: a JSON body when the request has one, else a form of its
     * parameters; headers are added in list order. Returns the body text ("" without a body) and
     * throws on a non-2xx code.
     *
     * @param tag set as the request's tag
     */
    public static String doMake(Context ctx, OkHttpClient client, List<NameValuePair> headers,
                                RdUriRequest request, Object tag) throws Exception {
        Request.Builder builder = new Request.Builder().url(request.getUrl());
        AsyncHttpClient.addHeaders(builder, headers);
        if (null != request.getJson()) {
            builder.post(RequestBody.create(JSON, request.getJson()));
        } else {
            builder.post(AsyncHttpClient.formBody(request.getParams()));
        }
        if (null != tag) {
            builder.tag(tag);
        }
        Response response = client.newCall(builder.build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("ResponseCode:" + response.code() + " " + request.getUrl());
            }
            ResponseBody body = response.body();
            return null == body ? "" : body.string();
        } finally {
            response.close();
        }
    }
}
