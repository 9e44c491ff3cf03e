package com.alvaza.base.http;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Posts on OkHttp's own threads and answers through the handler (which may be null). Each request
 * carries the setHeader list first, then its own headers.
 */
public class AsyncHttpClient {
    private final OkHttpClient client = new OkHttpClient().newBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS).build();
    private final List<NameValuePair> clientHeaders = new ArrayList<NameValuePair>();
    /**
     * The calls started with each Context, for cancelRequests.
     */
    private final Map<Context, List<Call>> requestMap = new WeakHashMap<Context, List<Call>>();

    public AsyncHttpClient() {
    }

    public synchronized void setHeader(List<NameValuePair> headers) {
        clientHeaders.clear();
        if (null != headers) {
            clientHeaders.addAll(headers);
        }
    }

    public void AsyncPost(Context ctx, String url, AsyncHttpResponseHandler handler,
                          List<NameValuePair> headers, NameValuePair... params) {
        send(ctx, url, handler, headers, formBody(params));
    }

    public void AsyncPost(Context ctx, String url, AsyncHttpResponseHandler handler,
                          List<NameValuePair> headers, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        if (null != params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        send(ctx, url, handler, headers, form.build());
    }

    public void AsyncPost(Context ctx, String url, AsyncHttpResponseHandler handler,
                          List<NameValuePair> headers, List<NameValuePair> params) {
        send(ctx, url, handler, headers,
                formBody(null == params ? null : params.toArray(new NameValuePair[0])));
    }

    public void AsyncPostJson(Context ctx, String url, List<NameValuePair> headers,
                              AsyncHttpResponseHandler handler, String json) {
        send(ctx, url, handler, headers, RequestBody.create(RdRequstHttp.JSON, json));
    }

    /**
     * Cancels the requests started with ctx that have not answered yet; their handlers hear
     * onFailure.
     */
    public void cancelRequests(Context ctx, boolean mayInterruptIfRunning) {
        List<Call> calls;
        synchronized (this) {
            calls = requestMap.remove(ctx);
        }
        if (null != calls) {
            for (Call call : calls) {
                call.cancel();
            }
        }
    }

    /**
     * Cancels every request; the client stays usable for new ones.
     */
    public void shutdown() {
        client.dispatcher().cancelAll();
        synchronized (this) {
            requestMap.clear();
        }
    }

    private void send(final Context ctx, String url, final AsyncHttpResponseHandler handler,
                      List<NameValuePair> headers, RequestBody body) {
        Request.Builder builder = new Request.Builder().url(url);
        synchronized (this) {
            addHeaders(builder, clientHeaders);
        }
        addHeaders(builder, headers);
        final Call call = client.newCall(builder.post(body).build());
        if (null != ctx) {
            synchronized (this) {
                List<Call> calls = requestMap.get(ctx);
                if (null == calls) {
                    calls = new ArrayList<Call>();
                    requestMap.put(ctx, calls);
                }
                calls.add(call);
            }
        }
        if (null != handler) {
            handler.sendStart();
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                forget(ctx, call);
                if (null != handler) {
                    handler.sendFailure(0, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                forget(ctx, call);
                try {
                    ResponseBody body = response.body();
                    String text = null == body ? "" : body.string();
                    if (null == handler) {
                        return;
                    }
                    if (response.isSuccessful()) {
                        handler.sendResponse(response.code(), text);
                    } else {
                        handler.sendFailure(response.code(), new IOException("ResponseCode:" + response.code()));
                    }
                } catch (IOException e) {
                    if (null != handler) {
                        handler.sendFailure(response.code(), e);
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    private synchronized void forget(Context ctx, Call call) {
        if (null != ctx) {
            List<Call> calls = requestMap.get(ctx);
            if (null != calls) {
                calls.remove(call);
            }
        }
    }

    static void addHeaders(Request.Builder builder, List<NameValuePair> headers) {
        if (null != headers) {
            for (NameValuePair header : headers) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
    }

    static RequestBody formBody(NameValuePair[] params) {
        FormBody.Builder form = new FormBody.Builder();
        if (null != params) {
            for (NameValuePair param : params) {
                form.add(param.getKey(), param.getValue());
            }
        }
        return form.build();
    }
}
