package com.alvaza.base.downfile.utils;

/**
 * Callbacks arrive on the main thread; exhausted retries arrive as Canceled.
 */
public interface IDownFileListener {
    /**
     * 下载成功
     *
     * @param path
     *            本地存储位置
     */
    void Finished(long taskId, String path);

    /**
     * 进度变化
     *
     * @param progress
     *            0-100
     */
    void onProgress(long taskId, int progress);

    /**
     * 停止
     */
    void Canceled(long taskId);
}
