/*
 * Static HTTP facade over two lazily created clients: a project AsyncHttpClient for callback-based
 * posts and one shared OkHttpClient for blocking calls and the async GET. Header state is shared
 * by every call: base headers, extra headers, and an app key and secret from which authentication
 * headers are rebuilt per request. applyHeaders pushes base plus extra headers into the async
 * client's defaults, while getAllHeaders assembles base, fresh auth and extra headers for each
 * individual request. Blocking methods return the body text, or a fixed message or "" on failure
 * after printing the exception.
 */
package com.alvaza.base.net;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alvaza.base.http.AsyncHttpClient;
import com.alvaza.base.http.AsyncHttpResponseHandler;
import com.alvaza.base.http.FastJsonHttpResponseHandler;
import com.alvaza.base.http.NameValuePair;
import com.alvaza.base.http.RdRequstHttp;
import com.alvaza.base.http.RdUriRequest;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RdHttpClient {
    protected static final String TAG = "com.alvaza.base.net.RdHttpClient";
    /**
     * Created on first use by getAsyncHttpClient and kept for the life of the process.
     */
    protected static AsyncHttpClient mHttpClient;
    protected static OkHttpClient mSyncHttpClient;

    protected RdHttpClient() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    private static synchronized AsyncHttpClient getAsyncHttpClient() {
        if (null == mHttpClient) {
            mHttpClient = new AsyncHttpClient();
        }
        return mHttpClient;
    }

    protected static synchronized OkHttpClient getSyncKXHttpClient() {
        if (null == mSyncHttpClient) {

            // Connect, read and write limits of 20 seconds apply to every call on this shared
            // client; postFile builds its own client instead.
            mSyncHttpClient = new OkHttpClient().newBuilder().
                    connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS).build();


        }
        return mSyncHttpClient;
    }

    /*** 单独请求自己设置头部  **/
    private static ArrayList<NameValuePair> extraHeaders = new ArrayList<NameValuePair>();
    /**
     * Set by either init overload; getAllHeaders puts these first in every request.
     */
    private static ArrayList<NameValuePair> baseHeaders = new ArrayList<NameValuePair>();

    /**
     * Copies the given entries into the static list, so later changes to the caller's list are not
     * seen, then re-pushes headers to the async client.
     */
    private static void setBaseHeaders(ArrayList<NameValuePair> baseHeaders) {
        RdHttpClient.baseHeaders.clear();
        RdHttpClient.baseHeaders.addAll(baseHeaders);
        applyHeaders();
    }

    /**
     * Only base and extra headers go to the async client's defaults here; auth headers are added
     * per request through getAllHeaders.
     */
    private static void applyHeaders() {

        ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
        int len = RdHttpClient.baseHeaders.size();
        for (int i = 0; i < len; i++) {
            headers.add(RdHttpClient.baseHeaders.get(i));
        }
        len = extraHeaders.size();
        for (int i = 0; i < len; i++) {
            headers.add(RdHttpClient.extraHeaders.get(i));
        }
        RdHttpClient.getAsyncHttpClient().setHeader(headers);
    }

    /**
     * Null or no arguments leave the base list empty.
     */
    public static void init(NameValuePair... baseHeaders) {
        // Clearing first makes each call replace the base headers rather than append to them.
        RdHttpClient.baseHeaders.clear();
        if (null != baseHeaders && baseHeaders.length > 0) {
            for (int i = 0; i < baseHeaders.length; i++) {
                RdHttpClient.baseHeaders.add(baseHeaders[i]);
            }
        }
        applyHeaders();
    }

    /**
     * Read by buildAuthHeaders on every request; both stay null until init(String, String) runs.
     */
    private static String appKey, appSecret;

    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    /**
     * Replaces the extra headers wholesale; a null or empty list clears them, and the new set goes
     * to the async client at once.
     */
    public static void setHeaderList(List<NameValuePair> headers) {
        extraHeaders.clear();
        if (null != headers && headers.size() > 0) {
            int nLen = headers.size();
            for (int i = 0; i < nLen; i++) {
                extraHeaders.add(headers.get(i));
            }
        }
        applyHeaders();
    }

    /**
     * 初始化RESTFUL接口
     *
     * @param appKey    应用程序标识
     * @param appSecret 应用程序秘钥
     */
    public static void init(String appKey, String appSecret) {
        // The base list is emptied; signed headers are built afresh for each request by
        // getAllHeaders.
        RdHttpClient.appKey = appKey;
        RdHttpClient.appSecret = appSecret;
        // The empty list is pushed through applyHeaders, so the async client's defaults are reset
        // to just the extra headers.
        setBaseHeaders(new ArrayList<NameValuePair>());
    }

    /**
     * Built anew on every call, in the order base, auth, extra, so each request gets its own
     * timestamp and nonce; with one base and one extra header and a secret set, the result holds
     * six entries.
     */
    private static ArrayList<NameValuePair> getAllHeaders() {
        ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
        for (int i = 0; i < baseHeaders.size(); i++) {
            headers.add(baseHeaders.get(i));
        }
        ArrayList<NameValuePair> authHeaders = buildAuthHeaders();
        int len = authHeaders.size();
        for (int i = 0; i < len; i++) {
            headers.add(authHeaders.get(i));
        }
        len = extraHeaders.size();
        for (int i = 0; i < len; i++) {
            headers.add(extraHeaders.get(i));
        }
        return headers;
    }

    /**
     * Appkey and Timestamp (epoch milliseconds) are always added, Appkey even when null; Nonce and
     * Signature follow only if a secret is set, e.g. secret "s", nonce "42", timestamp "1000" hash
     * the string "s421000".
     */
    private static ArrayList<NameValuePair> buildAuthHeaders() {
        String timestamp = Long.toString(System.currentTimeMillis());
        ArrayList<NameValuePair> arHeaders = new ArrayList<NameValuePair>();
        arHeaders.add(new NameValuePair("Appkey", appKey));
        arHeaders.add(new NameValuePair("Timestamp", timestamp));
        if (!TextUtils.isEmpty(appSecret)) {
            // Nonce lies in 0 to Integer.MAX_VALUE - 1.
            String nonce = Integer.toString(NONCE_RANDOM.nextInt(Integer.MAX_VALUE));
            String signature = SHA1.toSHA1(appSecret + nonce + timestamp);
            arHeaders.add(new NameValuePair("Nonce", nonce));
            arHeaders.add(new NameValuePair("Signature", signature));
        }
        return arHeaders;
    }

    /**
     * Uses addHeader, so two entries with the same name are both sent rather than one replacing
     * the other.
     */
    private static Request.Builder newHeaderedBuilder() {// 后台授权验证头部
        ArrayList<NameValuePair> authHeaders = getAllHeaders();
        Request.Builder builder = new Request.Builder();
        if (authHeaders != null) {
            int nLen = authHeaders.size();
            for (int i = 0; i < nLen; i++) {
                NameValuePair header = authHeaders.get(i);
                builder.addHeader(header.getKey(), header.getValue());
            }
        }

        return builder;
    }

    /**
     * Blocks the calling thread until the response arrives; status codes outside 200–299 return
     * one fixed message, and any exception returns a different fixed message.
     */
    public static String get(String url, NameValuePair... urlParams) {
        try {
            final Request request = (newHeaderedBuilder()).url(buildUrl(url, urlParams)).build();
            Response response = getSyncKXHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                return "返回值异常ResponseCode!=200";
            }
            ResponseBody body = response.body();
            if (null == body)
                return "";

            // Reads the whole body into memory and closes the response.
            return body.string();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "返回值异常ResponseCode:-200";
    }

    /**
     * Keys and values are appended exactly as given with no escaping, so they must already be
     * URL-safe; e.g. "/list" with (a,1),(b,2) gives "/list?a=1&b=2", and no parameters leave the
     * url untouched.
     */
    private static String buildUrl(String url, NameValuePair... urlParams) {
        StringBuffer sb = new StringBuffer();
        boolean bFirstParam = true;
        if (urlParams != null && urlParams.length > 0) {
            sb.append(url + "?");
            for (NameValuePair nameValuePair : urlParams) {
                if (!bFirstParam) {
                    sb.append("&" + nameValuePair.getKey() + "=" + nameValuePair.getValue());
                } else {
                    sb.append(nameValuePair.getKey() + "=" + nameValuePair.getValue());
                    bFirstParam = false;
                }
            }
        } else
            sb.append(url);
        return sb.toString();
    }

    /**
     * onStart runs on the caller's thread before the call is queued; both outcomes only call
     * onFinish on OkHttp's callback thread, and the response is closed without its body being
     * read.
     */
    public static void get(final String url, final AsyncHttpResponseHandler asyncHttpResponseHandler, NameValuePair... urlParams) {

        try {
            // An invalid url throws here, before onStart, so the handler receives no callback at
            // all.
            final Request request = newHeaderedBuilder().url(buildUrl(url, urlParams)).build();
            Call call = getSyncKXHttpClient().newCall(request);


            if (null != asyncHttpResponseHandler) {
                asyncHttpResponseHandler.onStart();
            }

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (null != asyncHttpResponseHandler)
                        asyncHttpResponseHandler.onFinish();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Closing releases the connection back to the client's pool.
                    response.close();
                    if (null != asyncHttpResponseHandler)
                        asyncHttpResponseHandler.onFinish();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static String post(String url, NameValuePair... urlParams) {
        return post(url, false, urlParams);
    }

    /**
     * Headers are always taken from getAllHeaders and the request is sent through
     * RdRequstHttp.doMake on the shared client; any exception yields "".
     */
    public static String post(String url, boolean bAutoHeaders, NameValuePair... urlParams) {
        RdUriRequest uriRequest = new RdUriRequest(url, urlParams);
        ArrayList<NameValuePair> authHeaders = getAllHeaders();
        try {
            return RdRequstHttp.doMake(null, getSyncKXHttpClient(), authHeaders, uriRequest, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Sends the parameters serialized as one JSON object string instead of as form pairs.
     */
    public static String PostJson(String strUrl, NameValuePair... urlParams) {
        try {
            RdUriRequest uriRequest = new RdUriRequest(strUrl, toJson(urlParams));
            ArrayList<NameValuePair> authHeaders = getAllHeaders();
            return RdRequstHttp.doMake(null, getSyncKXHttpClient(), authHeaders, uriRequest, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Sends caller-supplied JSON text as the request body together with all current headers.
     */
    public static String post(String strUrl, String strJson) {

        try {
            RdUriRequest uriRequest = new RdUriRequest(strUrl, strJson);
            ArrayList<NameValuePair> authHeaders = getAllHeaders();
            return RdRequstHttp.doMake(null, getSyncKXHttpClient(), authHeaders, uriRequest, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }


    /**
     * Same as the Context overload with no Context.
     */
    public static void asyncPost(String url,
                                 FastJsonHttpResponseHandler<?> asyncHttpResponseHandler,
                                 NameValuePair... urlParams) {
        asyncPost(null, url, asyncHttpResponseHandler, urlParams);
    }

    public static void asyncPost(Context ctx, String url, AsyncHttpResponseHandler asyncHttpResponseHandler, NameValuePair... urlParams) {

        // Headers, including a new nonce and timestamp, are computed on the calling thread at the
        // moment the post is queued.
        getAsyncHttpClient().AsyncPost(ctx, url, asyncHttpResponseHandler, getAllHeaders(), urlParams);

    }

    public static void asyncPost(String url,
                                 JsonHttpResHandler asyncHttpResponseHandler, ArrayList<NameValuePair> arHeaders) {
        // The caller's list goes in the argument slot that the other overloads fill with request
        // parameters, after the computed headers.
        getAsyncHttpClient().AsyncPost(null, url, asyncHttpResponseHandler, getAllHeaders(), arHeaders);

    }

    /**
     * Null or no parameters give "{}"; a repeated key keeps its last value, e.g. (a,1),(a,2) give
     * {"a":"2"}; a JSONException stops the loop but the pairs already put are still returned.
     */
    private static String toJson(NameValuePair... params) {
        JSONObject jsonObj = new JSONObject();
        try {
            if (null != params && params.length > 0) {
                for (NameValuePair nameValuePair : params) {
                    jsonObj.put(nameValuePair.getKey(), nameValuePair.getValue());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    public static void asyncPostJson(String url,
                                     AsyncHttpResponseHandler asyncHttpResponseHandler, NameValuePair... urlParams) {
        getAsyncHttpClient().AsyncPostJson(null, url, getAllHeaders(), asyncHttpResponseHandler, toJson(urlParams));
    }

    /**
     * Cancels the async client's requests associated with this Activity.
     */
    public static void cancelAsyncPost(Activity context) {
        getAsyncHttpClient().cancelRequests(context, true);
    }


    public static void asyncPost(String url, AsyncHttpResponseHandler asyncHttpResponseHandler, NameValuePair... urlParams) {
        getAsyncHttpClient().AsyncPost(null, url, asyncHttpResponseHandler, getAllHeaders(), urlParams);
    }

    public static void asyncPost(String url, AsyncHttpResponseHandler asyncHttpResponseHandler, Map<String, String> urlParams) {
        getAsyncHttpClient().AsyncPost(null, url, asyncHttpResponseHandler, getAllHeaders(), urlParams);
    }

    /**
     * A non-null list replaces base, auth and extra headers entirely for this request; only null
     * falls back to getAllHeaders.
     */
    public static void asyncPost(String url, AsyncHttpResponseHandler asyncHttpResponseHandler, ArrayList<NameValuePair> headers, NameValuePair... urlParams) {
        getAsyncHttpClient().AsyncPost(null, url, asyncHttpResponseHandler, headers == null ? getAllHeaders() : headers, urlParams);
    }

    /**
     * Sends a plain GET with no base, auth or extra headers, and is true only for a 200–299 status
     * with a Content-Length above zero; an unknown length reports -1, so such bodies give false.
     */
    public static boolean checkUrlByGetMethod(String url) {
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = getSyncKXHttpClient().newCall(request).execute();
            if (null == response)
                return false;

            if (!response.isSuccessful()) {
                response.close();
                return false;
            }
            ResponseBody body = response.body();
            long lLen = body.contentLength();
            body.close();
            return lLen > 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only the base headers are cleared; extra headers and the app key and secret stay, and
     * mHttpClient still holds the shut-down instance for later calls.
     */
    public static void ShutDown() {
        RdHttpClient.getAsyncHttpClient().shutdown();
        if (null != baseHeaders)
            baseHeaders.clear();
    }

    public static String postFile(final IUploadProgress uploadProgress, String url, List<NameValuePair> files) {
        // The null argument reaches the other overload as a null array, which its parameter loop
        // skips.
        return postFile(uploadProgress, url, files, null);
    }

    /**
     * Connection and Charset come first, then all current headers, so each call produces a fresh
     * nonce and timestamp.
     */
    private static Request.Builder newUrlBuilder(String url) {// 后台授权验证头部
        Request.Builder builder = (new Request.Builder()).url(url);
        builder.addHeader("Connection", "Keep-Alive");
        builder.addHeader("Charset", "UTF-8");

        ArrayList<NameValuePair> authHeaders = getAllHeaders();
        if (authHeaders != null) {
            int nLen = authHeaders.size();
            for (int i = 0; i < nLen; i++) {
                NameValuePair header = authHeaders.get(i);
                builder.addHeader(header.getKey(), header.getValue());
            }
        }

        return builder;
    }

    public static String postFile(final IUploadProgress uploadProgress, String url, List<NameValuePair> files, NameValuePair... urlParams) {

        try {
            // The builder from this first call is discarded; an invalid url throws here and the
            // method returns "" through the catch.
            if (newUrlBuilder(url) == null) {
                return "";
            }
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            if (null != urlParams) {
                for (int i = 0; i < urlParams.length; i++) {
                    NameValuePair param = urlParams[i];
                    builder.addFormDataPart(param.getKey(), param.getValue());
                }
            }

            // files must not be null; each pair's key is the form field name and its value a file
            // path, sent under the file's own name with no content type.
            int nLen = files.size();
            for (int i = 0; i < nLen; i++) {
                NameValuePair param = files.get(i);
                File file = new File(param.getValue());
                builder.addFormDataPart(param.getKey(), file.getName(), RequestBody.create(null, file));
            }

            MultipartBody multipartBody = builder.build();
            // Built again, so the upload carries a second, newer set of auth headers.
            Request request = newUrlBuilder(url).post(multipartBody).build();
            // A fresh client per upload, with 50-second connect and read limits and a 20-second
            // write limit, separate from the shared one.
            final OkHttpClient okHttpClient = new OkHttpClient().newBuilder().
                    connectTimeout(50, TimeUnit.SECONDS)
                    .readTimeout(50, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS).build();
            Response response = okHttpClient.newCall(request).execute();

            if (null == response || !response.isSuccessful()) {
                if (null != response)
                    response.close();
                // Returns a fixed failure message for any status outside 200–299.
                return "上传失败";
            }

            ResponseBody body = response.body();
            if (null == body)
                return "";

            return body.string();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Single-method callback taking an int progress value; both postFile overloads accept one as
     * their first argument.
     */
    public interface IUploadProgress {
        void onProgress(int progress);
    }

}
