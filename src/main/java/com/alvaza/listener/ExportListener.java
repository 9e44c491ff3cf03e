package com.alvaza.listener;

/**
 * 导出文件(AE特效,2D合成，MediaObject#exportMedia)的监听器. 请勿做耗时操作
 */
public interface ExportListener {
    /**
     * 即将开始
     */
    void onExportStart();

    /**
     * 导出中,每帧回调一次. 请勿做耗时操作。
     *
     * @param current 当前进度
     * @param total   总进度
     * @return false 终止
     */
    boolean onExporting(int current, int total);

    /**
     * 导出结束
     *
     * @param result &gt;=0 成功
     */
    void onExportEnd(int result);
}
