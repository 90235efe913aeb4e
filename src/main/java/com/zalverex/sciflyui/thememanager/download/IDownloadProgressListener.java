package com.zalverex.sciflyui.thememanager.download;

/**
 * DownloadProgressListener.
 */
public interface IDownloadProgressListener {

    /**
     * call-back function when the downloading percentage changing
     */
    void onDownloadSizeChange(int taskId, int downloadedSize);
}
