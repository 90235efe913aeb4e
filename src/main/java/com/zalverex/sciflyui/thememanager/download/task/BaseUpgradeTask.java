/*
 * Drives one download task through a status-driven sequence of prepare then download, leaving the
 * real work to abstract hooks that a subclass implements. run reads the status stored on the
 * shared TaskModel and enters the matching phase. Each phase persists its status through
 * TaskPersisManager before calling its hook, then reports the outcome to the registered state
 * listeners. The control methods set flags and call notify on this object, so a thread waiting on
 * its monitor wakes up.
 */
package com.zalverex.sciflyui.thememanager.download.task;

import android.content.Context;
import android.util.Log;

import com.zalverex.sciflyui.thememanager.download.IDownloadProgressListener;
import com.zalverex.sciflyui.thememanager.download.IUpgradeStateListener;
import com.zalverex.sciflyui.thememanager.download.db.TaskPersisManager;
import com.zalverex.sciflyui.thememanager.task.TaskModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * BaseUpgradeTask.
 */
public abstract class BaseUpgradeTask implements Runnable {

    private static final String TAG = "ThemeSample";

    protected TaskModel mTask;

    protected Context mContext;

    /**
     * Set after a successful pause, and cleared by resume and commitInstall.
     */
    protected boolean mIsWait = false;

    /**
     * Set by resume only when it ends a wait that pause started.
     */
    protected boolean mIsReDownload = false;

	/**
     * Download progress monitor changes to the reminder of interval
     * percentage.
     */
    protected int mNotifyRate;

    protected TaskPersisManager mUpgradeDatamanager;

    /**
     * Checked at the start of each phase and after a failed onDownload, so a cancelled task stops
     * without being marked failed.
     */
    protected boolean isCancel = false;

    /**
     * Set only by notifyInstallSuccess.
     */
    protected boolean installSuccess = false;

    /**
     * Duplicates are kept, and null entries are skipped at each notification.
     */
    protected List<IUpgradeStateListener> mStatusChangeListeners = new ArrayList<IUpgradeStateListener>();

    protected IDownloadProgressListener mDownloadSizeChangeListener = null;

    protected int mError;

    protected abstract boolean onPrepared();

    protected abstract boolean onDownload();

    protected abstract boolean onInstall();

    protected abstract boolean onPause();

    protected abstract boolean onResume();

    protected abstract boolean onFailed(int code);

    /**
     * Defaults to 1 until commitInstall stores the caller's type.
     */
    protected int installType = 1;

    public BaseUpgradeTask(Context context, TaskModel task,
            TaskPersisManager upgradeDatamanager) {
        mTask = task;
        mUpgradeDatamanager = upgradeDatamanager;
        mContext = context;
    }

    /**
     * Running upgrade task, continuing from the stored status.
     */
    @Override
    public void run() {
        Log.i(TAG,
                "BaseUpgrade.run and status is:" + this.getStatus());
        // Status 0, prepared and failed-prepare restart at prepare; downloading and
        // failed-download go to download. For a paused task, pause() finds no DOWNLOADING status
        // and returns, so run ends without work. Any other status, such as downloaded, also does
        // nothing.
        if (this.getStatus() == 0
                || this.getStatus() == TaskModel.STATUS_PREPARED) {
            prepare();
        } else if (this.getStatus() == TaskModel.STATUS_DOWNLOADING) {
            download();
        } else if (this.getStatus() == TaskModel.STATUS_INPAUSE) {
            pause();
        } else if (this.getStatus() == TaskModel.STATUS_PREPARED_FAILED) {
            prepare();
        } else if (this.getStatus() == TaskModel.STATUS_DOWNLOAD_FAILED) {
            download();
        }
    }

    /**
     * cancel updateTask.
     */
    public void cancelAndDeleteTask() {
        // The flag is set before cancelTask so that a phase reaching its isCancel check stops. By
        // default cancelTask deletes the file and the row.
        isCancel = true;
        cancelTask();
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Stops later phases and wakes a waiter but keeps the file and the row, which lets
     * UpgradeManager restart the same task.
     */
    public void cancelThread() {
        isCancel = true;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Get upgrade task entity
     */
    public TaskModel getModel() {
        return mTask;
    }

    /**
     * Resume task.
     */
    public boolean resume() {
        // paused or download failed
        if ((this.getStatus() == TaskModel.STATUS_INPAUSE)
                || (this.getStatus() == TaskModel.STATUS_DOWNLOAD_FAILED)) {
            Log.i(TAG, "resumeTask inpause||" +
                    " download_failed.");
            // DOWNLOADING is set on the shared model and persisted before the waiter is woken, so
            // the worker finds the new status when it continues.
            this.setStatus(TaskModel.STATUS_DOWNLOADING);
            mUpgradeDatamanager.updateUpgradeTask(mTask);
            // Only a wait begun by a successful pause is flagged as a re-download.
            if (mIsWait) {
                mIsReDownload = true;
            }
            mIsWait = false;
            synchronized (this) {
                this.notify();
            }
            if (onResume()) {
                for (IUpgradeStateListener listener : mStatusChangeListeners) {
                    if (listener != null) {
                        listener.onResume(mTask.getTaskId(), "");
                    }
                }
                return true;
            } else {
                // Failure overwrites the DOWNLOADING status just stored with STATUS_RESUME_FAILED.
                // The method still returns true, as every branch here does.
                failed(TaskModel.STATUS_RESUME_FAILED);
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Pause task.
     */
    public boolean pause() {
        Log.i(TAG,
                "BaseUpgrade.pause:" + this.getStatus());
        // Only a downloading task can pause. The status is stored before onPause, so it stays
        // INPAUSE even if the hook fails.
        if (this.getStatus() == TaskModel.STATUS_DOWNLOADING) {
            this.setStatus(TaskModel.STATUS_INPAUSE);
            mUpgradeDatamanager.updateUpgradeTask(mTask);
            if (onPause()) {
                for (IUpgradeStateListener listener : mStatusChangeListeners) {
                    if (listener != null) {
                        listener.onPause(mTask.getTaskId(), "");
                    }
                }
                // Set after the listeners have run, and only when onPause succeeded.
                mIsWait = true;
                return true;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Commits install upgradeTask.
     * 
     * @param type
     *            the install type
     */
    public boolean commitInstall(int type) {
        // The type is stored before notify so the woken thread reads the caller's choice.
        installType = type;
        mIsWait = false;
        synchronized (this) {
            this.notify();
        }
        return true;
    }

    /**
     * Prepare to upgrade environment.
     */
    private void prepare() {
        if (isCancel) {
            return;
        }
        if (this.getStatus() == 0
                || this.getStatus() == TaskModel.STATUS_PREPARED
                || this.getStatus() == TaskModel.STATUS_PREPARED_FAILED) {

            // PREPARED is persisted before onPrepared, so a task interrupted during the hook is
            // sent back to prepare by run().
            this.setStatus(TaskModel.STATUS_PREPARED);
            mUpgradeDatamanager.updateUpgradeTask(mTask);
            if (onPrepared()) {
                // DOWNLOADING is set in memory only; download() persists it right after.
                this.setStatus(TaskModel.STATUS_DOWNLOADING);
                for (IUpgradeStateListener listener : mStatusChangeListeners) {
                    if (listener != null) {
                        listener.onPreparedSuccess(mTask.getTaskId(), "");
                    }
                }
            } else {
                // failed() stores the status and calls onFailed before the listeners hear of it.
                // The row stays PREPARED_FAILED, which run() later sends back to prepare.
                failed(TaskModel.STATUS_PREPARED_FAILED);
                for (IUpgradeStateListener listener : mStatusChangeListeners) {
                    if (listener != null) {
                        listener.onPreparedFailed(mTask.getTaskId(), "");
                    }
                }
                return;
            }
        }
        // Falls straight into download on the same thread, so one run() call covers both phases.
        download();
    }

    /**
     * Download upgrade package.
     */
    private void download() {
        if (isCancel) {
            return;
        }
        if (this.getStatus() == TaskModel.STATUS_DOWNLOADING
                || this.getStatus() == TaskModel.STATUS_DOWNLOAD_FAILED) {
            // A failed download is switched back to DOWNLOADING and stored before onDownload tries
            // again.
            this.setStatus(TaskModel.STATUS_DOWNLOADING);
            mUpgradeDatamanager.updateUpgradeTask(mTask);
            if (onDownload()) {
                // DOWNLOADED is set on the model but is not written to the database here.
                this.setStatus(TaskModel.STATUS_DOWNLOADED);
                for (IUpgradeStateListener listener : mStatusChangeListeners) {
                    if (listener != null) {
                        listener.onDownloadedSuccess(mTask.getTaskId(),
                                mTask.getLocalUrl());
                    }
                }
            } else {
                // A cancelled download reports "canceled" to the listeners and keeps its current
                // status instead of being marked failed.
                if (isCancel) {
                    for (IUpgradeStateListener listener : mStatusChangeListeners) {
                        if (listener != null) {
                            listener.onDownloadFailed(mTask.getTaskId(),
                                    "canceled");
                        }
                    }
                    return;
                }
                failed(TaskModel.STATUS_DOWNLOAD_FAILED);
                for (IUpgradeStateListener listener : mStatusChangeListeners) {
                    if (listener != null) {
                        listener.onDownloadFailed(mTask.getTaskId(), "");
                    }
                }
                return;
            }
        }
    }

    protected void cancelTask() {
        // By default, cancelling deletes the file and the row; subclasses can override this
        // method.
        upgradeSuccessJudgement();
    }

    /**
     * add download progress listener.
     */
    public void setDownloadSizeChangeListener(IDownloadProgressListener listener, int notifyRate) {
        // Only one progress listener is held; a later call replaces both it and its rate.
        mNotifyRate=notifyRate;
        mDownloadSizeChangeListener = listener;
    }

    /**
     * add task status change listener.
     */
    public void registUpgradeStateListener(IUpgradeStateListener listener) {
        mStatusChangeListeners.add(listener);
    }

    /**
     * get task status.
     */
    protected int getStatus() {
        return mTask.getStatus();
    }

    /**
     * set task status.
     */
    private void setStatus(int s) {
        mTask.setStatus(s);
    }

    protected void failed(int error) {
        // The error code doubles as the new status. For example, failed(STATUS_DOWNLOAD_FAILED)
        // leaves a row that run() sends to download again.
        this.setStatus(error);
        mUpgradeDatamanager.updateUpgradeTask(mTask);
        this.onFailed(error);
    }

    /**
     * Deletes the downloaded file and the task record; keeps the record, marked as
     * download failed, when the file cannot be removed.
     */
    protected void upgradeSuccessJudgement() {
        try {
            // Example: the file exists and delete() returns false, so the row is kept as
            // DOWNLOAD_FAILED and run() would send it to download again. A missing file goes
            // straight to deleting the row.
            File file = new File(mTask.getLocalUrl());
            if (file.exists()) {
                if (!file.delete()) {
                    mTask.setStatus(TaskModel.STATUS_DOWNLOAD_FAILED);
                    mUpgradeDatamanager.updateUpgradeTask(mTask);
                    return;
                }
            }
            mUpgradeDatamanager.deleteUpgradeTask(mTask.getTaskId());
        } catch (Exception e) {
            // An exception leaves the row in the same DOWNLOAD_FAILED state as a failed delete.
            mTask.setStatus(TaskModel.STATUS_DOWNLOAD_FAILED);
            mUpgradeDatamanager.updateUpgradeTask(mTask);
            Log.e(TAG,
                    "ExceptionMSG:" + e.getMessage());
        }
    }

    public void notifyInstallSuccess() {
        // The flag is set before notify so the woken thread finds it set.
        installSuccess = true;
        synchronized (this) {
            this.notify();
        }
    }
}
