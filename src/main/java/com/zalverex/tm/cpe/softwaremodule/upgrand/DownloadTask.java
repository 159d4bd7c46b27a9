package com.zalverex.tm.cpe.softwaremodule.upgrand;

import android.util.Log;

import com.zalverex.tm.cpe.container.upgrade.TaskModel;
import com.zalverex.tm.cpe.container.upgrade.task.BaseUpgradeTask;
import com.zalverex.tm.cpe.container.upgrade.task.UpgradeTask;

import java.io.File;

/**
 * Downloads a file into a folder through the container's UpgradeTask (resuming a partial file),
 * telling a listener the progress or the kind of failure.
 */
public class DownloadTask implements Runnable {
    private static final String TAG = "DownloadTask";

    private final String mUrl;
    private final String mFolder;
    private final IDownloadListener mListener;
    private final String mFileName;

    public DownloadTask(String url, String folder, IDownloadListener listener, String fileName) {
        mUrl = url;
        mFolder = folder;
        mListener = listener;
        mFileName = fileName;
    }

    @Override
    public void run() {
        String localUrl = new File(mFolder, mFileName).getPath();
        Log.i(TAG, "download " + mUrl + " to " + localUrl);
        UpgradeTask task = new UpgradeTask(null, new TaskModel(mFileName, mFileName, mUrl, localUrl), null);
        task.mDownloadSizeChangeListener = new BaseUpgradeTask.DownloadSizeChangeListener() {
            @Override
            public void onDownloadSizeChange(String taskId, int percent) {
                mListener.onDownloadSizeChange(percent);
            }
        };
        if (!task.download()) {
            mListener.onDownloadException(task.getErrorId() == BaseUpgradeTask.ERROR_PREPARE
                    ? SoftwareModuleConstants.IO_EXCEPTION : SoftwareModuleConstants.NET_EXCEPTION);
        }
    }
}
