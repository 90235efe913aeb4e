package com.zalverex.sciflyui.thememanager.download;

/**
 * UpgradeTaskChangeListener.
 */
public interface IUpgradeStateListener {

    /**
     * call-back function when a upgradeTask rusume.
     */
    void onResume(int taskId, String info);

    /**
     * call-back function when a upgradeTask pause.
     */
    void onPause(int taskId, String info);

    /**
     * call-back function when a upgradeTask prepare successed.
     */
    void onPreparedSuccess(int taskId, String info);

    /**
     * call-back function when a upgradeTask prepare failed.
     */
    void onPreparedFailed(int taskId, String info);

    /**
     * call-back function when a upgradeTask download successed.
     */
    void onDownloadedSuccess(int taskId, String info);

    /**
     * call-back function when a upgradeTask download failed.
     */
    void onDownloadFailed(int taskId, String info);

    /**
     * call-back function when a upgradeTask install successed.
     */
    void onInstalledSuccess(int taskId, String info);

    /**
     * call-back function when a upgradeTask install failed.
     */
    void onInstalledFailed(int taskId, String info);

    /**
     * call-back function when a upgradeTask clean upgrade cache successed.
     */
    void onCleanSuccess(int taskId, String info);

    /**
     * call-back function when a upgradeTask clean cache failed.
     */
    void onCleanFailed(int taskId, String info);
}
