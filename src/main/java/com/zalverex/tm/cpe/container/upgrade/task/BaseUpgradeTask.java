package com.zalverex.tm.cpe.container.upgrade.task;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.zalverex.tm.cpe.container.upgrade.TaskModel;
import com.zalverex.tm.cpe.container.upgrade.UpgradeTaskManager;

/**
 * An upgrade task: prepares, downloads, installs and cleans up, in that order, stopping at the first
 * step that fails. A task whose model has no download url installs the file already at its local
 * url.
 */
public abstract class BaseUpgradeTask implements Runnable {
    private static final String TAG = "BaseUpgradeTask";

    /**
     * The folder of the local file could not be made.
     */
    public static final int ERROR_PREPARE = 5;

    /**
     * The download failed.
     */
    public static final int ERROR_DOWNLOAD = 6;

    /**
     * The install did not succeed.
     */
    public static final int ERROR_INSTALL = 7;

    /**
     * Told the download's progress in percent.
     */
    public interface DownloadSizeChangeListener {
        void onDownloadSizeChange(String taskId, int percent);
    }

    protected final TaskModel mTask;

    public DownloadSizeChangeListener mDownloadSizeChangeListener;

    /**
     * Progress is told again once it has grown by at least this many percent; 100 is always told.
     */
    public int mNotifyRate = 5;

    /**
     * True while the task waits: for its install's answer, or paused during the download.
     */
    public volatile boolean mIsWait = false;

    /**
     * Set to download the file once more when the current download ends.
     */
    public volatile boolean mIsReDownload = false;

    public volatile boolean isCancel = false;

    /**
     * 1: installed by the firmware's PackageManagerExtra; 2: by the system installer, which a
     * package-added broadcast answers.
     */
    public int installType;

    /**
     * The install listener sets this on the thread that receives the broadcast.
     */
    public volatile boolean installSuccess = false;

    /**
     * 0 means no step has failed yet.
     */
    private volatile int mErrorId = 0;

    /**
     * The context and the manager are not kept here.
     */
    public BaseUpgradeTask(Context context, TaskModel task, UpgradeTaskManager upgradeTaskManager) {
        mTask = task;
    }

    @Override
    public void run() {
        // onClean runs whether or not the download and the install succeeded. The result of
        // onInstall is not looked at here.
        if (download()) {
            onInstall();
        }
        onClean();
    }

    /**
     * Prepares and downloads; with no download url there is nothing to download.
     *
     * @return whether the file is there
     */
    public boolean download() {
        if (!onPrepared()) {
            failed(ERROR_PREPARE);
            return false;
        }
        // A null or empty url skips onDownload and counts as downloaded. A false result from
        // onDownload is returned as it is, and no error id is set here for it.
        return TextUtils.isEmpty(mTask.getDownloadUrl()) || onDownload();
    }

    /**
     * Records that the task failed and tells onFailed.
     */
    protected void failed(int errorId) {
        // Each call overwrites the error id, so the last failure wins. onFailed runs on the
        // caller's thread.
        Log.i(TAG, "task " + mTask.getTaskId() + " failed: " + errorId);
        mErrorId = errorId;
        onFailed(errorId);
    }

    /**
     * The task succeeded when its install did; a task that ends otherwise, with no earlier failure,
     * failed its install.
     */
    protected void upgradeSuccessJudgement() {
        // The check of mErrorId keeps an earlier ERROR_PREPARE or ERROR_DOWNLOAD from being
        // overwritten by ERROR_INSTALL.
        if (!installSuccess && mErrorId == 0) {
            failed(ERROR_INSTALL);
        }
    }

    /**
     * @return 0, or the ERROR_ code of the step that failed
     */
    public int getErrorId() {
        return mErrorId;
    }

    protected abstract boolean onPrepared();

    protected abstract boolean onDownload();

    protected abstract boolean onInstall();

    protected abstract boolean onClean();

    protected abstract boolean onPause();

    protected abstract boolean onResume();

    protected abstract boolean onFailed(int errorId);

    public abstract void uninstallApk(String packageName) throws RemoteException;
}
