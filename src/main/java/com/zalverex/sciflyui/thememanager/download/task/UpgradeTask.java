/*
 * Downloads the task's remote file over HTTP into its local path and reports progress percentages
 * to a listener held by the base task. onPrepared creates the parent directory of that path.
 * onDownload first reads the remote length on one connection, then opens a second connection with
 * a Range header and writes into the file from its current length, so an interrupted download
 * continues where it stopped. Cancel, pause and re-download are driven by the inherited flags
 * isCancel, mIsWait and mIsReDownload together with this object's monitor, so code that resumes a
 * paused task must notify on this same instance.
 */
package com.zalverex.sciflyui.thememanager.download.task;

import android.content.Context;
import android.os.FileUtils;
import android.util.Log;

import com.zalverex.sciflyui.thememanager.download.db.TaskPersisManager;
import com.zalverex.sciflyui.thememanager.task.TaskModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpgradeTask extends BaseUpgradeTask {
    private static final String TAG = "ThemeSample";
    /**
     * Remote length from getContentLength, which is an int and is -1 when the server sends no
     * length; with -1 any local file counts as too long, and no intermediate percent is reported.
     */
    private long totalSize;
    /**
     * Bytes already on disk; used both as the Range start and as the file seek offset, then grows
     * by each buffer written.
     */
    private long downloadedSize = 0;
    private int percent;

    /**
     * @param context Context
     * @param task TaskModel
     * @param upgradeDatamanager TaskPersisManager
     */
    public UpgradeTask(Context context, TaskModel task,
            TaskPersisManager upgradeDatamanager) {
        super(context, task, upgradeDatamanager);
    }

    @Override
    protected boolean onPrepared() {
        boolean isOk = false;
        File file = new File(mTask.getLocalUrl());
        // The result of mkdirs is not used; success is judged by checking existence again below,
        // so a directory made by someone else also counts.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        isOk = file.getParentFile().exists();
        if (!isOk) {
            Log.i(TAG,
                    "prepare failed,"
                    + mTask.getLocalUrl()
                    + "'s install dir no exist.");
        } else {
            // Octal 0755 gives the owner full access and everyone else read and traverse access to
            // the download directory.
            FileUtils.setPermissions(file.getParentFile()
                    .getAbsolutePath(), 0755, -1, -1);
            Log.i(TAG, "prepare ok.............");
        }
        return isOk;
    }

    @Override
    protected boolean onDownload() {
        String localFile = mTask.getLocalUrl();
        Log.i(TAG, "UpgradeTask.onDownload().local:" + localFile);
        File file = new File(localFile);
        // The current file length decides where the transfer resumes, for example 3000 bytes on
        // disk means the request asks for bytes=3000- and writing starts at offset 3000.
        if (file.exists()) {
            downloadedSize = file.length();
        } else {
            downloadedSize = 0L;
        }

        HttpURLConnection httpConnection = null;
        try {
            // These are process-wide system properties rather than settings of one connection; the
            // connect timeout is also set on the connection itself below.
            System.setProperty("sun.net.client.defaultConnectTimeout",
                    "6000");
            System.setProperty("sun.net.client.defaultReadTimeout",
                    "6000");

            URL url = new URL(mTask.getDownloadUrl());
            httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.setConnectTimeout(6000);

            // This first connection serves only to learn the length and is closed right away; the
            // data comes from a second connection opened below.
            totalSize = httpConnection.getContentLength();
            httpConnection.disconnect();

            // A local file as long as the remote one counts as complete: no request is made, and a
            // registered listener gets 100.
            if (downloadedSize == totalSize) {
                if (mDownloadSizeChangeListener != null) {
                    mDownloadSizeChangeListener.onDownloadSizeChange(
                            mTask.getTaskId(), 100);
                }
                return true;
            }

            // A local file longer than the remote one is deleted and the download starts again
            // from offset 0. If deletion fails, the task moves to the old path plus "2", and the
            // change is persisted.
            if (downloadedSize > totalSize) {
                Log.i(TAG, "下载的size出现异常");
                downloadedSize = 0L;
                if (!file.delete()) {
                    Log.i(TAG, "下载的file不能被删除");
                    localFile = localFile + "2";
                    mTask.setLocalUrl(localFile);
                    mUpgradeDatamanager.updateUpgradeTask(mTask);
                }
            }

            int bufferSize = 5 * 1024;
            // The total is stored on the task before transfer starts, so readers of the model see
            // it during the download.
            mTask.setTotalSize(totalSize);

            httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.setRequestProperty("Referer", mTask.getDownloadUrl());
            httpConnection.setRequestProperty("Charset", "UTF-8");
            // resume from the bytes already on disk
            httpConnection.setRequestProperty("Range", "bytes="
                    + downloadedSize + "-");
            httpConnection.setRequestProperty("Connection", "Keep-Alive");

            InputStream inStream = httpConnection.getInputStream();
            byte[] buffer = new byte[bufferSize];
            int offset = 0;

            File saveFile = new File(localFile);

            // Mode "rwd" writes each chunk's content through to storage synchronously; the seek
            // places new bytes after those already present.
            RandomAccessFile threadfile = new RandomAccessFile(saveFile,
                    "rwd");

            threadfile.seek(downloadedSize);
            int prePercent = 0;
            try {
                while ((offset = inStream.read(buffer, 0, bufferSize)) != -1) {
                    if (isCancel) {
                        return false;
                    }
                    threadfile.write(buffer, 0, offset);
                    // Progress uses the count before this chunk is added, so it lags one buffer:
                    // with 4000 of 10000 bytes counted, percent is 40 even after the fifth KB is
                    // written. The listener fires only below 100 and once at least mNotifyRate
                    // points have passed since the last report; 100 is sent separately after the
                    // loop.
                    mTask.setDownloadSize(downloadedSize);
                    if (downloadedSize < totalSize) {
                      percent = (int) (downloadedSize * 100 / totalSize);
                       mTask.setPercent(percent);
                        if (mDownloadSizeChangeListener != null && percent < 100 && (percent - prePercent) >= mNotifyRate) {
                        prePercent = percent;
                        Log.d(TAG, "percent:" + percent);
                            mDownloadSizeChangeListener.onDownloadSizeChange(
                                    mTask.getTaskId(), percent);
                        }
                    }
                    downloadedSize += offset;

                    // Stream and file are closed before blocking on this object's monitor. An
                    // interrupt ends the download with false. After a resume the loop is left, so
                    // the download runs again from the bytes on disk.
                    if (mIsWait) {
                        try {
                            synchronized (this) {
                                threadfile.close();
                                inStream.close();
                                wait();
                            }
                        } catch (InterruptedException e) {
                            return false;
                        }
                        if (mIsReDownload) {
                            break;
                        }
                    }
                }
                // Runs after the whole stream was read, or the loop was left for a resume,
                // without cancel or interrupt.
                FileUtils.setPermissions(localFile, 0644, -1, -1);
                Log.d(TAG, "mTask.getPackageName: " + mTask.getPackageName() + "mIsWait: " + mIsWait + ",end");
            } finally {
                threadfile.close();
                inStream.close();
            }
            // When a re-download was requested, the flag is cleared first and the whole method
            // runs again, re-measuring the file on disk, and its result is returned.
            if (!mIsReDownload) {
                if (mDownloadSizeChangeListener != null) {
                    mDownloadSizeChangeListener.onDownloadSizeChange(
                            mTask.getTaskId(), 100);
                }
                // On a finished transfer the stored download size is set to the full length, not
                // to the counted bytes.
                mTask.setDownloadSize(totalSize);
            } else {
                mIsReDownload = false;
                return onDownload();
            }

            Log.d(TAG, "download finished.");

            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e(TAG, "MSG1:" + e.getMessage());
            failed(TaskModel.STATUS_DOWNLOAD_FAILED);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "MSG2:" + e.getMessage());
            failed(TaskModel.STATUS_DOWNLOAD_FAILED);
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(TAG, "MSG3:" + t.getMessage());
            failed(TaskModel.STATUS_DOWNLOAD_FAILED);
            return false;
        } finally {
            // Disconnects whichever connection was opened last, even after an early return or an
            // exception.
            if (httpConnection != null) {
                try {
                    httpConnection.disconnect();
                } catch (Exception ex) {
                    Log.e(TAG, "httpConnect disconnect Exception.");
                }
            }
        }
    }

    @Override
    protected boolean onInstall() {
        return true;
    }

    /**
     * Sets mIsWait and blocks on this object's monitor until notified; an interrupt is only logged
     * and the method returns normally.
     */
    private void waitWithNoException() {
        try {
            synchronized (this) {
                this.mIsWait = true;
                this.wait();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Nothing is done here; within this class a pause takes effect inside onDownload's read loop
     * through mIsWait.
     */
    @Override
    protected boolean onPause() {
        return true;
    }

    @Override
    protected boolean onResume() {
        return true;
    }

    /**
     * Always reports false for any error id.
     */
    @Override
    protected boolean onFailed(int errorId) {

        return false;
    }
}
