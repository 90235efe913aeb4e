/*
 * Persists theme download tasks and runs each one on its own worker thread. createUpgradeTask
 * turns a ThemeModel into a task row through TaskPersisManager and returns its id.
 * startUpgradeTask loads that row into an UpgradeTask and starts an UpgradeThread for it, keeping
 * the thread in a map keyed by id. cancelUpgradeTask uses that map to reach the running task,
 * while deleteTask removes rows by local path without touching the map.
 */
package com.zalverex.sciflyui.thememanager.download;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.zalverex.sciflyui.thememanager.download.db.TaskPersisManager;
import com.zalverex.sciflyui.thememanager.download.db.UpgradeTaskDBHelper;
import com.zalverex.sciflyui.thememanager.download.task.UpgradeTask;
import com.zalverex.sciflyui.thememanager.task.TaskModel;
import com.zalverex.sciflyui.thememanager.task.ThemeModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * UpgradeManager.
 */
public class UpgradeManager {

    private static final String TAG = "ThemeSample";

    /**
     * Shared with every UpgradeTask this manager creates, so the workers and the manager read and
     * write the same database.
     */
    private TaskPersisManager taskPersisManager;

    /**
     * Holds the latest worker started per task id. Entries are replaced by startUpgradeTask and
     * removed only by cancelUpgradeTask, so a finished thread stays here until then.
     */
    private Map<Long, UpgradeThread> upgradeTaskMap = new HashMap<Long, UpgradeThread>();

    private Context mContext;

    /**
     * constructed method
     */
    public UpgradeManager(Context context) {
        mContext = context;
        taskPersisManager = new TaskPersisManager(context);
    }

    /**
     *
     * @param onlineTheme the theme to create a download task for
     */
    public long createUpgradeTask(ThemeModel onlineTheme) {
        // Returns the id of an existing row with the same title and version instead of inserting.
        // It returns -1 when the insert fails and -2 on an exception, so callers can test for a
        // negative id.
        ContentValues contentValues = new ContentValues();
        contentValues.put(UpgradeTaskDBHelper.TASK_NAME, onlineTheme.mTitle);
        // initial status
        contentValues.put(UpgradeTaskDBHelper.TASK_STATUS,
                0);
        contentValues.put(UpgradeTaskDBHelper.TASK_LOCAL_PATH,
                onlineTheme.mLocalUrl);
        contentValues.put(UpgradeTaskDBHelper.TASK_MODULE_PKGNAME,
                onlineTheme.mPkgName);
        // theme task type
        contentValues.put(UpgradeTaskDBHelper.TASK_MODULE_TYPE,
                TaskModel.TYPE_UI);
        contentValues.put(UpgradeTaskDBHelper.TASK_MODULE_VERSION,
                onlineTheme.mThemeVersion);
        contentValues.put(UpgradeTaskDBHelper.TASK_DOWNLOAD_URL,
                onlineTheme.mDownloadUrl);
        // total size not known yet
        contentValues.put(UpgradeTaskDBHelper.TASK_DOWNLOAD_TOTAL_SIZE,
                -1);
        // The status 0 stored above makes BaseUpgradeTask.run start from the prepare phase once
        // the task is started.
        return taskPersisManager.createUpgradeTask(contentValues);
    }

    /**
     *
     * @param taskId : the task id
     */
    public TaskModel getUpgradeTask(long taskId) {
        // Returns null when no row has this id.
        return taskPersisManager.loadUpgradeTask(taskId);
    }

    public TaskModel[] getAllUpgradeTask(int type) {
        // Returns every stored row of this type, whatever its status, and an empty array when none
        // match.
        return taskPersisManager.getAllActiveUpgradeTask(type);
    }

    /**
     *
     * @param taskid : the task id
     */
    public UpgradeTask startUpgradeTask(long taskid, boolean cancelIfExist) {
        // A running worker is stopped before a new one starts, so two threads never run one task.
        // With cancelIfExist the downloaded file is also deleted; the row stays for the new run.
        UpgradeThread workThread = upgradeTaskMap.get(taskid);
        if (workThread == null) {
            Log.i(TAG, "create new task.");
            TaskModel tm = taskPersisManager.loadUpgradeTask(taskid);
            // The loaded model is shared by reference with the task, so status changes made by the
            // worker are visible through getModel.
            UpgradeTask ut = new UpgradeTask(mContext, tm, taskPersisManager);
            workThread = new UpgradeThread(ut);
            upgradeTaskMap.put(taskid, workThread);
            workThread.start();
        } else {
            Log.i(TAG, "load exieted task.");
            // cancelThread only sets the cancel flag and wakes a waiting worker; it returns
            // without waiting for the old thread to end.
            workThread.getUpgradeTask().cancelThread();
            if (cancelIfExist) {
                new File(workThread.getUpgradeTask().getModel().getLocalUrl()).delete();
            }
            TaskModel tm = workThread.getUpgradeTask().getModel();
            // Resetting to 0 and persisting it makes the new worker's run() start again at
            // prepare, whatever phase the old worker had reached.
            tm.setStatus(0);
            taskPersisManager.updateUpgradeTask(tm);
            workThread = new UpgradeThread(new UpgradeTask(mContext,
                    tm, taskPersisManager));
            upgradeTaskMap.put(taskid, workThread);
            workThread.start();
        }
        return workThread.getUpgradeTask();
    }

    /**
     * Delete upgrade task.
     * 
     * @param localPath :the local path of the task to delete
     */
    public int deleteTask(String localPath) {
       // Deletes every row with this exact path and returns how many were removed; running threads
       // and downloaded files are left alone.
       return taskPersisManager.deleteUpgradeTask(localPath);
    }

    /**
     * Cancel upgrade task.
     * 
     * @param taskid :the taskId will be delete
     */
    public void cancelUpgradeTask(long taskid) {
        // Unknown ids do nothing. For a known id the task deletes its file and row before the map
        // forgets the thread.
        UpgradeThread workThread = upgradeTaskMap.get(taskid);
        if (workThread != null && workThread.getUpgradeTask() != null) {
            workThread.getUpgradeTask().cancelAndDeleteTask();
            upgradeTaskMap.remove(taskid);
        }
    }

    /**
     * Wraps one UpgradeTask so it runs off the caller's thread; any Throwable is printed and ends
     * only this worker.
     */
    private class UpgradeThread extends Thread {
        private UpgradeTask mUpgradeTask;

        public UpgradeTask getUpgradeTask() {
            return mUpgradeTask;
        }

        UpgradeThread(UpgradeTask upgradeTask) {
            this.mUpgradeTask = upgradeTask;
        }

        @Override
        public void run() {
            if (mUpgradeTask != null) {
                try {
                    mUpgradeTask.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            } else {
                Log.e(TAG, "mUpgradeTask is null");
            }
        }
    }
}
