/*
 * Static helpers for the live-streaming service, each sending a request to a fixed endpoint
 * through RdHttpClient: asynchronously with a response handler, or blocking for the methods that
 * return a string. initApp configures RdHttpClient with the key and secret and builds a device
 * description. Stream status changes all go to one endpoint with a numeric status.
 */
package com.alvaza.base.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.alvaza.base.http.AsyncHttpResponseHandler;
import com.alvaza.base.http.NameValuePair;
import com.alvaza.base.net.RdHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveUtils {
    // 应用初始化 ,用于直播页面引用。
    public static void initApp(Context context, String appkey, String secrect) {
        RdHttpClient.init(appkey, secrect);
        initDeviceinfo(context);
    }

    /**
     * @param uid: 用户ID
     */
    public static void getUserinfo(final AsyncHttpResponseHandler requestHandle, String uid) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("uid", uid);
        String url = "https://live.example/api/live/getuserinfo";
        RdHttpClient.asyncPost(url, requestHandle, map);
    }

    /**
     * @param liveid: 直播ID
     */
    public static void getuploadpath(final AsyncHttpResponseHandler requestHandle, String liveid) {
        String url = "https://live.example/api/live/getuploadpath";
        NameValuePair nvp = new NameValuePair("liveid", liveid);
        RdHttpClient.asyncPostJson(url, requestHandle, nvp);
    }

    /**
     * Blocking variant that returns whatever RdHttpClient.PostJson yields for the request.
     */
    public static String getuploadpath(String liveid) {
        String url = "https://live.example/api/live/getuploadpath";
        NameValuePair nvp = new NameValuePair("liveid", liveid);
        String ret = RdHttpClient.PostJson(url, nvp);
        return ret;
    }

    /**
     * @param url  上传地址
     * @param file 文件路径
     */
    public static String postFile(String url, String file, String liveid) {
        List<NameValuePair> files = new ArrayList<NameValuePair>();
        files.add(new NameValuePair("upfile", file));
        // The file is sent under the form field "upfile" with liveid as an extra parameter; null
        // is passed as the first argument.
        return RdHttpClient.postFile(null, url, files, new NameValuePair("liveid", liveid));
    }

    /**
     * 通过用户的liveid获取已经存在的流信息
     */
    public static void getinfo(final AsyncHttpResponseHandler requestHandle, String liveid) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("liveid", liveid);
        String url = "https://live.example/api/live/getinfo";
        RdHttpClient.asyncPost(url, requestHandle, map);
    }

    /**
     * Asynchronous JSON post with no handler, so the response is ignored. The callers use status 2
     * for reconnection, 3 for pausing and 4 for end.
     */
    private static void setLiveStatus(String liveid, int status) {
        String url = "https://live.example/api/live/setliveid";
        NameValuePair nvp = new NameValuePair("liveid", liveid);
        NameValuePair nvp2 = new NameValuePair("status", Integer.toString(status));
        RdHttpClient.asyncPostJson(url, null, nvp, nvp2);
    }

    public static void setReconnection(String liveid) {
        // Null or empty ids send nothing.
        if (!TextUtils.isEmpty(liveid)) {
            setLiveStatus(liveid, 2);
        }

    }

    /**
     * 结束直播
     */
    public static void setLiveEnd(String liveid) {
        if (!TextUtils.isEmpty(liveid)) {
            setLiveStatus(liveid, 4);
        }
    }

    /**
     * 进入暂停中。
     */
    public static void setLivePausing(String liveid) {
        if (!TextUtils.isEmpty(liveid)) {
            setLiveStatus(liveid, 3);
        }
    }

    /**
     * Keeps its default until initDeviceinfo runs.
     */
    private static String deviceInfo = "未知";

    public static String getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * 初始化设备信息
     */
    public static void initDeviceinfo(Context context) {
        new Build();
        // Produces "Model=...&VN=...&VC=...&OS=...&PRODUCT=...". A null context or a failed
        // package lookup leaves only the Model part.
        StringBuilder sb = new StringBuilder(100);
        sb.append("Model=" + Build.MODEL);
        if (null != context) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                sb.append("&VN=" + packageInfo.versionName);
                sb.append("&VC=" + packageInfo.versionCode);
                sb.append("&OS=" + Build.VERSION.RELEASE);
                sb.append("&PRODUCT=" + Build.PRODUCT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        deviceInfo = sb.toString();
    }

    /**
     * 获取可直播用户列表
     */
    public static void getliveuser(final AsyncHttpResponseHandler requestHandle) {
        String url = "https://live.example/api/live/getliveuser";
        RdHttpClient.asyncPost(url, requestHandle);

    }
}
