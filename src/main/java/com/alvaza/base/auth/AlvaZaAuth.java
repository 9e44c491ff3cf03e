/*
 * Gates SDK features behind native licence checks. init stores the application context, key,
 * secret and tag, signs the key and secret, and passes them to native checkAppkey; each enable
 * method asks native enableItem about a feature index and re-runs init when the answer is nonzero.
 * checkExport triggers a native export check, while getExportJson and getJniRtmp parse JSON result
 * strings into the export flag and message or into the saved live id. The last live id is kept in
 * the SharedPreferences file "data" so that getUidRtmp can end a previous stream before requesting
 * a new one.
 */
package com.alvaza.base.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alvaza.base.net.SHA1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能授权验证的JNI
 *
 */
public final class AlvaZaAuth {

    /**
     * 已授权
     */
    public static final int AUTH_OK = 0;
    /**
     * 未激活
     */
    public static final int AUTH_NONACTIVATED = -1;
    /**
     * 已过期
     */
    public static final int AUTH_EXPIRED = 1;

    /**
     * 无权限，未激活
     */
    public static final String AUTH_NONACTIVATED_STR = "This feature is not yet available!";
    public static final String AUTH_EXPIRED_STR = "This feature has expired, please contact us!";

    /**
     * Holds the application context rather than the caller's context, and is reused by reinit and
     * by the preference helpers.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static String appKey;
    private static String appSecret;
    private static String appTag;


    /**
     * 初始化
     *
     * @param context   上下文
     * @param appKey    key
     * @param appSecret secret
     */
    public static void init(Context context, String appKey, String appSecret) {
        init(context, appKey, appSecret, null);
    }

    public static void init(Context context, String appKey, String appSecret, String TAG) {
        // With a null context, nothing is stored and native code is not called. With an empty key,
        // checkAppkey gets only nulls. With a non-empty secret, a secret saved in preferences
        // takes priority for the secretStr argument, while the signature always uses the given
        // secret cut to 32 characters; the appSecret field keeps the uncut value.
        String secret = null;
        String signature = null;
        if (null == context) {
            Log.e("Auth", "init: Context invalid.");
            initialized = false;
            return;
        }
        appContext = context.getApplicationContext();
        if (TextUtils.isEmpty(appKey)) {
            Log.e("Auth", "init:AppKey invalid.");
            checkAppkey(null, null, null, null, null, null);
            initialized = false;
            return;
        }
        initialized = true;

        AlvaZaAuth.appKey = appKey;
        AlvaZaAuth.appSecret = appSecret;
        AlvaZaAuth.appTag = TAG;
        if (!TextUtils.isEmpty(appSecret)) {

            secret = loadSavedSecret();
            if (TextUtils.isEmpty(secret)) {
                secret = appSecret;
                AlvaZaAuth.appSecret = appSecret;
            }

            if (appSecret.length() > 32) {
                appSecret = appSecret.substring(0, 32);
            }
            signature = buildSignature(appKey, appSecret);

        }
        checkAppkey(appContext, appKey, appSecret, signature, secret, TAG);
    }


    private static void reinit() {
        // If init never received a context, appContext is null and init returns early again.
        init(appContext, appKey, appSecret, appTag);
    }


    private static String buildSignature(String appKey, String appsecret) {
        // 生成签名信息
        String Nonce = "1234566";
        String Timestamp = Long.toString(System.currentTimeMillis() / 1000);
        String signature = appsecret + Nonce + Timestamp;

        String sha1 = SHA1.toSHA1(signature);
        return "Appkey:" + appKey + "_" + "Nonce:" + Nonce + "_" + "Timestamp:" + Timestamp + "_" + "Signature:" + sha1;
    }

    private static void saveData(String appSecret) {
        // Updates the field and persists the secret asynchronously with apply; appContext must
        // already be set by init.
        AlvaZaAuth.appSecret = appSecret;
        SharedPreferences pref = appContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("appSecret", appSecret);
        editor.apply();
    }

    private static String loadSavedSecret() {
        SharedPreferences pref = appContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Returns an empty string when nothing is saved, which init treats as absent and falls
        // back to the given secret.
        String secret = pref.getString("appSecret", "");
        return secret;
    }

    private static String loadLastLiveId() {
        SharedPreferences pref = appContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        String liveId = pref.getString("lastLiveId", "");
        return liveId;
    }

    private static void saveLastLiveId(String liveId) {
        // Does nothing before init has stored a context.
        if (null != appContext) {
            SharedPreferences pref = appContext.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("lastLiveId", liveId);
            editor.apply();
        }

    }

    private static native void checkAppkey(Context context, String appKey, String _appSecret, String signature, String secretStr, String str);

    private static native int enableItem(int what);

    private static native void checkExport(Context context, String signature);

    public static void checkExport() {
        // Resets to allowed with no message before checking. The native check runs only when
        // context, key and secret are all present and the key contains no "-"; otherwise export
        // stays allowed.
        isEnableExport = true;
        msg = null;
        if (null != appContext && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret)) {
            if (!appKey.contains("-")) {
                String appSecret2 = appSecret;
                if (appSecret2.length() > 32) {
                    appSecret2 = appSecret2.substring(0, 32);
                }
                checkExport(appContext, buildSignature(appKey, appSecret2));
            }
        }

    }

    /**
     * 判断当前key 是否 允许export，导出。
     */
    public static boolean exportEnable() {
        return isEnableExport;
    }

    /**
     * 不允许导出的提示语
     *
     * @return null则授权通过
     */
    public static String exportFailedMsg() {
        return msg;
    }

    public static native boolean inited();

    private static int enable(int what) {
        // Returns 1, the same value as AUTH_EXPIRED, while init has not succeeded.
        if (initialized) {
            return enableItem(what);
        } else {
            Log.e("Auth", "尚未授权init failed _context or appkey is null");
        }
        return 1;
    }

    private static boolean initialized = false;

    /**
     * 开通 直播基础 接口
     *
     * @return int
     */
    public static int enableLiveBase() {
        // Feature indices: live base 0, live yun 1, yunyun 2, editor base 3, editor adv 4, screen
        // base 5, screen adv 6, editor lite 7. On failure reinit runs, but the value returned is
        // the one from before the re-run.
        int ret = enable(0);
        if (ret != 0) {
            reinit();
        }
        return ret;
    }

    /**
     * 开通 直播云接口
     *
     * @return int
     */
    public static int enableLiveYun() {
        int ret = enable(1);
        if (ret != 0) {
            reinit();
        }
        return ret;
    }

    /**
     * 开通录播相关接口
     *
     * @return int
     */
    public static int enableYunYun() {
        int ret = enable(2);
        if (ret != 0) {
            reinit();
        }
        return ret;
    }

    /**
     * 开通 编辑 基础接口
     *
     * @return int
     */
    public static int enableEditorBase() {
        int ret = enable(3);
        if (ret != 0) {
            reinit();
        }
        return ret;
    }

    /**
     * 开通 编辑 高级接口
     */
    public static int enableEditorAdv() {
        int ret = enable(4);
        if (ret != 0) {
            reinit();
        }
        return ret;
    }

    /**
     * 开通 编辑 Lite 接口
     */
    public static int enableEditorLite() {
        int ret = enable(7);
        if (ret != 0) {
            reinit();
        }
        return ret;
    }

    /**
     * 开通录屏 基础接口
     */
    public static int enableScreenBase() {
        int ret = enable(5);
        if (ret != 0) {
            reinit();
        }
        return ret;
    }

    /**
     * 开通录屏 高级接口
     */
    public static int enableScreenAdv() {
        int ret = enable(6);
        if (ret != 0) {
            reinit();
        }
        return ret;
    }

    public static void getUidRtmp(final String uid) {
        // 先结束上次直播
        String liveId = loadLastLiveId();
        if (!TextUtils.isEmpty(liveId)){
            LiveUtils.setLiveEnd(liveId);
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    getLiveRtmp(uid);
                }
            };
            handler.postDelayed(runnable, 500);
        }else {
            getLiveRtmp(uid);
        }

    }

    private static native void getLiveRtmp(String uid);

    /**
     * Code 200 saves data.liveid, or an empty string if it is missing. Any other code ends the
     * saved stream and clears its id. A missing "code" field or bad JSON only prints the
     * exception.
     */
    private static void getJniRtmp(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    //保存liveId
                    JSONObject data = jsonObject.getJSONObject("data");
                    String liveid = data.optString("liveid", "");
                    saveLastLiveId(liveid);
                }else {
                    String liveId = loadLastLiveId();
                    if (!TextUtils.isEmpty(liveId)) {
                        LiveUtils.setLiveEnd(liveId);
                        saveLastLiveId("");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public static void clear(){
        saveLastLiveId("");
    }
    /**
     * Starts from allowed. Only code 2002 blocks export and stores its message, defaulting to
     * "==2002"; a missing code counts as 200, and other codes are only logged.
     */
    private static void getExportJson(String str) {
        isEnableExport = true;
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                if (null != jsonObject) {
                    int code = jsonObject.optInt("code", 200);
                    if (code == 2002) {
                        isEnableExport = false;
                        msg = jsonObject.optString("message", "==2002");
                    } else if (code != 200) {
                        Log.i("checkExport", "msg:" + jsonObject.optString("message", "未知错误"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read by exportEnable and exportFailedMsg; written by checkExport and getExportJson.
     */
    private static boolean isEnableExport = true;
    private static String msg = null;

}
