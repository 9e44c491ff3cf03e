/*
 * Downloads one URL into a local file on a pool thread. It reports progress, completion, failure
 * or cancellation to a listener on the main thread. DownFile validates the URL and starts retry,
 * which counts the attempt and calls doDownload. doDownload follows HTTP redirects itself, streams
 * the body through writeStream into a temporary .io file and renames it onto the path from
 * buildFilePath. Errors go to handleError, which either posts a failure or cancel message or
 * sleeps and calls retry again; cancel flags are polled between buffer reads and before retries.
 */
package com.alvaza.base.downfile.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alvaza.base.http.MD5;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.HttpUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.base.lib.utils.ThreadPoolUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class DownLoadUtils {
    private String tag = "DownLoadUtils";
    private String url;
    private String fileName;
    private IDownFileListener listener;
    private long taskId;
    private Context mContext;

    /**
     * Retry budget checked in handleError: DownFile sets retryCount to 1 and each retry adds 1
     * before downloading, so failures at counts 2 and 3 retry and a failure at 4 gives up, three
     * attempts in all.
     */
    private final int maxRetry = 3;
    private final int MSG_PROGRESS = 8000;
    private final int MSG_FAILED = -8000;
    private final int MSG_CANCELED = -8001;
    private final int MSG_FINISHED = 2000;
    public static final int RESULT_NET_UNCONNECTED = -1;

    /**
     * Bound to the main looper, so every listener callback runs on the UI thread whatever thread
     * posted the message; arg1 carries taskId cast to int, while the failure case passes the full
     * long taskId field.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_PROGRESS:
                    listener.onProgress(msg.arg1, msg.arg2);
                    break;

                case MSG_FINISHED:
                    listener.Finished(msg.arg1, (String) msg.obj);
                    break;

                case MSG_FAILED:
                    ((IDownListener) listener).onFailed(taskId, RESULT_NET_UNCONNECTED);
                    break;

                case MSG_CANCELED:
                    listener.Canceled(msg.arg1);
                    break;
            }
        }
    };

    /**
     * @param taskId
     * @param url      文件地址
     * @param fileName null or "*.JPG"
     */
    @Deprecated
    public DownLoadUtils(long taskId, String url, String fileName) {
        this(null, taskId, url, fileName);
    }

    /**
     * Removes every space in the URL, not only leading and trailing ones, then trims other
     * whitespace; an empty or null URL is only logged here and is rejected later by DownFile.
     */
    public DownLoadUtils(Context context, long taskId, String url, String fileName) {
        mContext = context;
        this.taskId = taskId;
        this.url = url;
        if (!TextUtils.isEmpty(this.url)) {
            this.url = this.url.replace(" ", "");
            this.url = this.url.trim();
        } else {
            LogUtil.e(tag, "DownLoadUtils param url:" + url);
        }
        this.fileName = fileName;
    }

    private boolean usePost = false;

    public void setMethod(boolean post) {
        usePost = post;
    }

    /**
     * An interval from 2 to 99 becomes a step of 100 / interval, so 10 gives a step of 10 percent,
     * and other values leave the step unchanged; a positive fixedLength replaces the server's
     * Content-Length for progress, and itemTime is stored without setItemTime's clamp.
     */
    public void setConfig(long fixedLength, int interval, int itemTime) {
        this.fixedLength = fixedLength;
        if (interval > 1 && interval < 100)
            this.progressStep = 100 / interval;
        this.itemTime = itemTime;
    }

    private int itemTime = 600;
    private long fixedLength = 0;

    /**
     * Unlike setConfig, the value is used directly as the step, clamped to 1..20, so 50 becomes
     * 20.
     */
    public void setInterval(final int interval) {
        this.progressStep = Math.min(20, Math.max(1, interval));
    }

    /**
     * Minimum milliseconds between progress messages, clamped to 50..1000.
     */
    public void setItemTime(final int itemTime) {
        this.itemTime = Math.min(1000, Math.max(50, itemTime));
    }

    private int progressStep = 8;
    /**
     * 用于强制取消下载
     */
    private static volatile boolean forceCancelled = false;
    /**
     * Per instance, so setCancel stops only this download; each DownFile call clears it again.
     */
    private volatile boolean cancelled = false;

    /**
     * Sets the static flag seen by every instance, stopping running writes at the next buffer and
     * blocking retries; any later DownFile call on any instance clears it again.
     */
    public static void forceCancelAll() {
        forceCancelled = true;
    }

    public void setCancel() {
        cancelled = true;
    }

    /**
     * Creates the directory tree if needed plus an empty .nomedia marker, which Android's media
     * scanner uses to skip the folder; failure to create the marker is ignored.
     */
    private void ensureDir(final File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
        File nomedia = new File(file, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                // ignore it
            }
        }
    }

    /**
     * Set to 1 by DownFile and raised by every retry call, including redirect hops, so redirects
     * use up the same budget that handleError checks.
     */
    private int retryCount = 1;
    private long contentLength = 0;

    public long getContentLength() {
        return contentLength;
    }

    /**
     * @param url      资源名称
     * @param fileName "/sdcard/xxx.png"
     * @return 完整的本地路径
     */
    private String buildFilePath(final String url, final String fileName) {
        // An absolute path is used unchanged, with no directory setup and no MD5 prefix.
        if (!TextUtils.isEmpty(fileName) && fileName.startsWith("/"))
            return fileName;
        // download cache  DIRECTORY_DOWNLOADS
        // "/sdcard/Download/"
        File downloadCache = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (null == downloadCache) {
            downloadCache = new File(Environment.getExternalStorageDirectory(), "rd");
        }
        // With a context, files go into one subfolder per package name.
        if (null != mContext) {
            File infoFile = new File(downloadCache, mContext.getPackageName());
            downloadCache = infoFile;

        }
        ensureDir(downloadCache);
        // The name is the MD5 of the current URL, then "_." and fileName, so fileName "png" gives
        // "<md5>_.png"; after a redirect url holds the new location, so the hash comes from the
        // final URL, and a null fileName is formatted as the text null.
        return new File(downloadCache.getAbsolutePath(), String.format("%s_.%s", MD5.getMD5(url), fileName)).toString();
    }

    /**
     * Resets the retry count and both cancel flags, then validates on the calling thread: a null
     * listener returns silently, while an empty URL or one not starting with http or ftp, ignoring
     * case, is reported as Canceled through the handler.
     */
    public void DownFile(IDownFileListener downListener) {
        retryCount = 1;
        cancelled = false;
        forceCancelled = false;
        this.listener = downListener;
        if (null == this.listener) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            LogUtil.e(tag, "DownFile: url is error,url: " + url);
            handler.obtainMessage(MSG_CANCELED, (int) taskId, 0).sendToTarget();
            return;
        }
        String lowUrl = url.toLowerCase();
        if (!(lowUrl.startsWith("http".toLowerCase())
                || lowUrl.startsWith("ftp".toLowerCase()))) {
            LogUtil.e(tag, "DownFile: url is error,url: " + url);
            handler.obtainMessage(MSG_CANCELED, (int) taskId, 0).sendToTarget();
        } else {
            // 下载文件
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    // Rechecks cancellation because setCancel or forceCancelAll may run while the
                    // task waits in the pool; progress is reset here and not in retry, so a retry
                    // never reports a lower percentage than one already shown.
                    if (cancelled || forceCancelled) {
                        return;
                    }
                    progress = 0;
                    DownLoadUtils.this.retry();
                }
            });
        }
    }

    /**
     * OkHttp interceptor that follows a single 301 or 302 hop by reissuing the request to the
     * Location header; a further redirect in that reply is returned as is.
     */
    public class RedirectInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);

            int code = response.code();
            LogUtil.i(tag, "intercept: " + code);
            if (code == 302 || code == 301) {
                //获取原服务器重定向的url
                String location = response.headers().get("Location");
                Log.e(tag, "intercept: " + location);
                Request newRequest = request.newBuilder().url(location).build();
                response = chain.proceed(newRequest);
            }
            return response;
        }
    }

    /**
     * Runs one attempt on the worker thread; it may end in a recursive retry after a redirect, a
     * Finished or Canceled message, or handleError, which may itself recurse into retry.
     */
    private void doDownload() {
        HttpURLConnection con = null;
        InputStream is = null;
        try {
            con = HttpUtils.getHttpUrlConnection(url);
            con.setDoInput(true);
            con.setDoOutput(false);
            con.setUseCaches(false);
            con.setRequestProperty("Content-type",
                    "application/x-java-serialized-object");
            con.setRequestMethod(usePost ? "POST" : "GET");
            con.setRequestProperty("connection", "Keep-Alive");
            con.setRequestProperty("Charsert", "UTF-8");
            con.setConnectTimeout(100000);
            con.setReadTimeout(300000);
            // With automatic redirects off, redirect codes reach the branch below, which stores
            // Location in url and starts a new attempt with the same method.
            con.setInstanceFollowRedirects(false);

            con.connect();
            int responseCode = con.getResponseCode();
            LogUtil.i(tag, "downloadFileTask: >>>" + responseCode);
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                    || responseCode == 307 || responseCode == 308) {
                String redirectUrl = con.getHeaderField("Location");
                LogUtil.i(tag, "downloadFileTask: redirectUrl " + redirectUrl);
                // A redirect without a Location ends the attempt with no listener message.
                if (redirectUrl != null && !redirectUrl.isEmpty()) {
                    url = redirectUrl;
                    retry();
                }
                return;
            }
            // Any 2xx or 3xx other than 301, 302, 303, 307 and 308 is written out as the file body.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < 400) {
                String cachefilePath = buildFilePath(url, fileName);
                File fileTemp = tempFile(cachefilePath);
                is = con.getInputStream();
                // A positive fixedLength wins; otherwise HttpURLConnection reports -1 when the
                // server sends no length.
                if (fixedLength <= 0)
                    contentLength = con.getContentLength();
                else
                    contentLength = fixedLength;
                writeStream(is, contentLength, fileTemp);
                if (null != con) {
                    con.disconnect();
                    con = null;
                }
                // writeStream only breaks its loop on cancel, so the check is made here: the
                // partial .io file is deleted and any queued cancel message is replaced by one new
                // one.
                if (cancelled || forceCancelled) {
                    handler.removeMessages(MSG_CANCELED);
                    handler.obtainMessage(MSG_CANCELED, (int) taskId, 0).sendToTarget();
                    fileTemp.delete();
                    return;
                }
                File fileDes = new File(cachefilePath);
                // An existing file at the target is deleted first, so a finished download replaces
                // an earlier copy.
                if (fileDes.exists()) {
                    fileDes.delete();
                }
                if (fileTemp.renameTo(fileDes)) {
                    Message msg = handler.obtainMessage(MSG_FINISHED, (int) taskId, 0);
                    msg.obj = fileDes.getAbsolutePath();
                    msg.sendToTarget();
                } else {
                    LogUtil.i(tag, "renameto failed:"
                            + fileTemp.getAbsolutePath()
                            + "...."
                            + fileDes.getAbsolutePath());
                    // A failed rename takes the same retry path as a network error.
                    handleError(null);
                }
                return;
            } else if (responseCode == 405) {
                // 405 flips between GET and POST, 411 forces GET, and 404 or 502 set retryCount to
                // 8, above maxRetry, so handleError will not retry; all of them still reach the
                // exception below.
                usePost = !usePost;
            } else if (responseCode == HttpURLConnection.HTTP_LENGTH_REQUIRED) {
                usePost = false;
            } else if (responseCode == 404 || responseCode == 502) {
                retryCount = 8;
            }
            if (null != con) {
                // con is still set here, so every status not returned above becomes an exception
                // for the catch block.
                throw new Exception("responscode:" + responseCode + "..->" + url);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (null != con) {
                con.disconnect();
                con = null;
            }
            // Read failures from writeStream arrive here too, because it wraps IOException in a
            // RuntimeException.
            handleError(e);
            return;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (null != con) {
                con.disconnect();
                con = null;
            }
        }
    }

    /**
     * The .io suffix keeps a partial download apart from the final path until the rename; a
     * leftover file from an earlier attempt is replaced by an empty one.
     */
    private File tempFile(String cachefilePath) {
        File fileTemp = new File(cachefilePath + ".io");
        if (fileTemp.exists()) {
            try {
                fileTemp.delete();
                fileTemp.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileTemp;
    }

    /**
     * Calls doDownload on the current thread, so retries and redirects nest as recursive calls on
     * the pool thread.
     */
    private void retry() {
        LogUtil.i(tag, "downloadFileTask:" + url + " >" + usePost);
        retryCount++;
        doDownload();

    }

    private int progress = 0;

    /**
     * Copies in 8 KiB chunks, checking cancellation before each write and updating progress after
     * it; length is used only for the percentage.
     */
    private void writeStream(InputStream is, long length, File cacheFile) {
        byte[] buffer = new byte[1024 * 8];
        int len = -1;
        long total = 0;

        logtime = 0;
        // lastprogress starts at -1, so with the default step of 8 the first report needs at least
        // 8 percent.
        lastprogress = -1;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cacheFile);
            while ((len = is.read(buffer)) != -1) {
                if (!isNotCancelled())
                    break;
                total += len;
                fos.write(buffer, 0, len);
                process(total, length);
            }
            fos.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown unchecked so doDownload's catch passes the failure to handleError.
            throw new RuntimeException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore it
                }
                fos = null;
            }
        }
    }

    private long logtime = 0;

    private int lastprogress = 0;

    /**
     * Uses float division, so 250 of 1000 bytes gives 25; a message goes out only when the value
     * passes lastprogress plus progressStep, more than itemTime ms have passed, it exceeds the
     * last reported value and that value is below 100, so nothing follows a reported 100.
     */
    private void process(long total, long length) {
        int progress2 = (int) ((total) * 100 / (length + 0.f));
        if (progress2 > lastprogress + progressStep
                && (System.currentTimeMillis() - logtime) > itemTime
                && progress2 > (progress)
                && progress < 100) {
            lastprogress = progress2;
            progress = progress2;
            logtime = System.currentTimeMillis();
            // Drops any pending progress message so only the newest percentage waits for the main
            // thread.
            handler.removeMessages(MSG_PROGRESS);
            handler.obtainMessage(MSG_PROGRESS, (int) taskId, progress).sendToTarget();
        }
    }

    /**
     * Runs on the worker thread. With a context and CoreUtils.checkNetworkInfo returning 0 there
     * is no retry: an IDownListener gets onFailed unless cancelled, other listeners get Canceled.
     * Otherwise it sleeps one second, blocking the pool thread, and retries while the budget and
     * cancel flags allow; every other case ends as Canceled.
     */
    private void handleError(final Exception e) {
        if (null != mContext
                && CoreUtils.checkNetworkInfo(mContext) == 0) {
            if (listener instanceof IDownListener && isNotCancelled()) {
                handler.obtainMessage(MSG_FAILED, (int) taskId, RESULT_NET_UNCONNECTED).sendToTarget();
            } else {
                handler.obtainMessage(MSG_CANCELED, (int) taskId, 0).sendToTarget();
            }
        } else if (retryCount <= maxRetry && isNotCancelled()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (isNotCancelled()) {
                retry();
            } else {
                handler.obtainMessage(MSG_CANCELED, (int) taskId, 0).sendToTarget();
            }
        } else {
            handler.obtainMessage(MSG_CANCELED, (int) taskId, 0).sendToTarget();
        }
    }

    /**
     * True only while neither this instance's flag nor the shared static flag is set.
     */
    private boolean isNotCancelled() {
        return !forceCancelled && !cancelled;
    }

}
