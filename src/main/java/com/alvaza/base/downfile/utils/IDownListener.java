package com.alvaza.base.downfile.utils;

/**
 * An IDownFileListener that also hears when a download cannot reach the network.
 */
public interface IDownListener extends IDownFileListener {
    /**
     * @param errorCode DownLoadUtils.RESULT_NET_UNCONNECTED when there is no connection
     */
    void onFailed(long taskId, int errorCode);
}
