package com.zalverex.sciflyui.thememanager.task;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of one download task, carried between components as a Parcelable. Status values 5 and 7
 * are not defined.
 */
public class TaskModel implements Parcelable {
    /**
     * TaskModel's attribute type.
     */
    public static final int TYPE_APP = 1;

    /**
     * TaskModel's attribute type.
     */
    public static final int TYPE_CMP = 2;

    /**
     * TaskModel's attribute type.
     */
    public static final int TYPE_UI = 3;

    /**
     * TaskModel's status service prepared.
     */
    public static final int STATUS_PREPARED = 1;

    /**
     * TaskModel's status service downloading.
     */
    public static final int STATUS_DOWNLOADING = 2;

    /**
     * TaskModel's status service inpause.
     */
    public static final int STATUS_INPAUSE = 3;

    /**
     * TaskModel's status service downloaded.
     */
    public static final int STATUS_DOWNLOADED = 4;

    /**
     * TaskModel's status service download failed.
     */
    public static final int STATUS_DOWNLOAD_FAILED = 6;

    /**
     * TaskModel's status service prepared failed.
     */
    public static final int STATUS_PREPARED_FAILED = 8;

    /**
     * TaskModel's status service resume failed.
     */
    public static final int STATUS_RESUME_FAILED = 9;

    private int mTaskId;

    private String mTaskName;

    private int mStatus;

    private String mLocalUrl;

    private String mModuleVersion;

    private int mType;

    private String mPackageName;

    private String mDownloadUrl;

    private long mDownloadSize;

    private long mTotalSize;

    /**
     * Progress in whole percent, 0 to 100.
     */
    private int mPercent = 0;

    /**
     * @return the type
     */
    public int getType() {
        return this.mType;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.mType = type;
    }

    /**
     * @return the packageName
     */
    public String getPackageName() {
        return this.mPackageName;
    }

    /**
     * @param packageName the packageName to set
     */
    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }


    /**
     * @return the totalSize
     */
    public long getTotalSize() {
        return this.mTotalSize;
    }

    /**
     * @param totalSize the totalSize to set
     */
    public void setTotalSize(long totalSize) {
        this.mTotalSize = totalSize;
    }

    /**
     * @return the moduleVersion
     */
    public String getModuleVersion() {
        return this.mModuleVersion;
    }

    /**
     * @param moduleVersion the moduleVersion to set
     */
    public void setModuleVersion(String moduleVersion) {
        this.mModuleVersion = moduleVersion;
    }

    /**
     * @return the taskName
     */
    public String getTaskName() {
        return this.mTaskName;
    }

    /**
     * @param taskName the taskName to set
     */
    public void setTaskName(String taskName) {
        this.mTaskName = taskName;
    }

    /**
     * @return the local file.
     */
    public String getLocalUrl() {
        return this.mLocalUrl;
    }

    /**
     * @param file the local file to set
     */
    public void setLocalUrl(String file) {
        this.mLocalUrl = file;
    }

    /**
     * @return the downloadUrl
     */
    public String getDownloadUrl() {
        return this.mDownloadUrl;
    }

    /**
     * @param downloadUrl the downloadUrl to set
     */
    public void setDownloadUrl(String downloadUrl) {
        this.mDownloadUrl = downloadUrl;
    }

    /**
     * @return the taskId
     */
    public int getTaskId() {
        return this.mTaskId;
    }

    /**
     * @param taskId the taskId to set
     */
    public void setTaskId(int taskId) {
        this.mTaskId = taskId;
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return this.mStatus;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(int status) {
        this.mStatus = status;
    }

    /**
     * @return the downloadSize
     */
    public long getDownloadSize() {
        return this.mDownloadSize;
    }

    /**
     * @param downloadSize the downloadSize to set
     */
    public void setDownloadSize(long downloadSize) {
        this.mDownloadSize = downloadSize;
    }

    /**
     * @param percent the percent to set
     */
    public void setPercent(int percent) {
        this.mPercent = percent;
    }

    /**
     * @return percent
     */
    public int getPercent() {
        return this.mPercent;
    }

    @Override
    public String toString() {
        // Id and name are joined without a separator, so id 1 with name "2" prints as "12".
        return "[" + mTaskId + mTaskName + "," + mStatus + "," + mTotalSize + ","
                + mPercent + "," + mDownloadUrl + "]";
    }

    /**
     * Two tasks are equal when their ids match, whatever their other fields hold. Any non-null
     * argument is cast to TaskModel, so it must be one.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        TaskModel tm = (TaskModel) o;
        if (mTaskId == tm.getTaskId()) {
            return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    /**
     * The write order must match the read order in CREATOR exactly. A new field has to be added at
     * the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getTaskId());
        dest.writeString(this.getTaskName());
        dest.writeInt(this.getStatus());
        dest.writeString(this.getLocalUrl());
        dest.writeString(this.getModuleVersion());
        dest.writeInt(this.getType());
        dest.writeString(this.getPackageName());
        dest.writeString(this.getDownloadUrl());
        dest.writeLong(this.getDownloadSize());
        dest.writeLong(this.getTotalSize());
        dest.writeInt(this.getPercent());
    }

    /**
     * The Parcelable framework looks up this public static field by the name CREATOR.
     */
    public static final Parcelable.Creator<TaskModel> CREATOR = new Parcelable.Creator<TaskModel>() {

        @Override
        public TaskModel createFromParcel(Parcel source) {
            TaskModel taskInfo = new TaskModel();
            taskInfo.setTaskId(source.readInt());
            taskInfo.setTaskName(source.readString());
            taskInfo.setStatus(source.readInt());
            taskInfo.setLocalUrl(source.readString());
            taskInfo.setModuleVersion(source.readString());
            taskInfo.setType(source.readInt());
            taskInfo.setPackageName(source.readString());
            taskInfo.setDownloadUrl(source.readString());
            taskInfo.setDownloadSize(source.readLong());
            taskInfo.setTotalSize(source.readLong());
            taskInfo.setPercent(source.readInt());
            return taskInfo;
        }

        @Override
        public TaskModel[] newArray(int size) {
            return new TaskModel[size];
        }
    };
}
