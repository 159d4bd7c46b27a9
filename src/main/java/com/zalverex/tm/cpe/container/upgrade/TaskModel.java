package com.zalverex.tm.cpe.container.upgrade;

/**
 * One upgrade task: the package, where it is downloaded from and kept, and how far the download has
 * come.
 */
public class TaskModel {

    /**
     * The task's identity and paths are fixed once the model is built; only the progress fields
     * change.
     */
    private final String mTaskId;
    private final String mPackageName;
    private final String mDownloadUrl;
    private final String mLocalUrl;
    /**
     * The progress fields are volatile so a value set on the task's thread is seen by other
     * threads.
     */
    private volatile long mTotalSize;
    private volatile long mDownloadSize;
    private volatile int mPercent;

    /**
     * @param taskId the task's id, handed back with its progress
     * @param packageName the package the task installs
     * @param downloadUrl where the package file is downloaded from; empty when it is already at localUrl
     * @param localUrl the path the package file is kept at
     */
    public TaskModel(String taskId, String packageName, String downloadUrl, String localUrl) {
        // No values are checked. A null download url counts as empty, because BaseUpgradeTask
        // tests it with TextUtils.isEmpty.
        mTaskId = taskId;
        mPackageName = packageName;
        mDownloadUrl = downloadUrl;
        mLocalUrl = localUrl;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getLocalUrl() {
        return mLocalUrl;
    }

    public void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
    }

    public void setDownloadSize(long downloadSize) {
        mDownloadSize = downloadSize;
    }

    public void setPercent(int percent) {
        mPercent = percent;
    }
}
