package com.zalverex.tm.cpe.softwaremodule.upgrand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalverex.tm.cpe.autoconfig.DataConfig;
import com.zalverex.tm.cpe.container.upgrade.TaskModel;
import com.zalverex.tm.cpe.container.upgrade.UpgradeTaskManager;
import com.zalverex.tm.cpe.container.upgrade.task.BaseUpgradeTask;
import com.zalverex.tm.cpe.container.upgrade.task.UpgradeTask;
import com.zalverex.tm.cpe.core.manager.listener.OperatorListner;

import java.io.File;

/**
 * Installs, uninstalls and starts one app for the software module. The install runs the container's
 * UpgradeTask; each step's result comes back as a message on the software module's handler, which
 * calls the next step here: DOWNLOAD runs the task (executeInstall), INSTALL reports it
 * (installCallBack), ONCONNECTFAIL retries a failed download (reconnectToJrm), UNINSTALL reports an
 * uninstall (uninstallCallBack). The package file is kept at <cache dir>/<package>.apk, where a lazy
 * install (no download url) finds it.
 */
public class UpgradTask {
    private static final String TAG = "UpgradTask";

    /**
     * Wait before a failed download is tried again.
     */
    private static final long RECONNECT_DELAY = 1000;

    /**
     * CWMP fault codes handed to onInstallFailed: download failure, file corrupted.
     */
    private static final int FAULT_DOWNLOAD = 9010;
    private static final int FAULT_INSTALL = 9018;

    /**
     * What UpgradeTask.uninstallApk broadcasts with the extra "packagename".
     */
    private static final String ACTION_REMOVE_FAIL = "com.action.jrm.DELETE_FAILED";
    private static final String ACTION_REMOVE_SUCESS = "com.action.jrm.DELETE_SUCESS";

    private final Context mContext;
    private final Handler mHandler;
    private final UpgradeTaskManager mUpgradeTaskManager;

    private String mPkgName;
    private String mVersion;
    private String mDownloadUrl;
    private int mInstallType;
    private boolean mRunImmediately;
    private boolean mBootStart;
    private OperatorListner mListener;

    private volatile UpgradeTask mTask;
    private int mReconnectTimes = 0;
    private volatile boolean mUninstallSuccess = false;

    public UpgradTask(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mUpgradeTaskManager = new UpgradeTaskManager(context);
    }

    /**
     * Downloads the package file (none when downloadUrl is empty: the file is already there) and
     * installs it, then calls the listener (which may be null).
     *
     * @param installType 1: by the firmware's PackageManagerExtra; 2: by the system installer
     * @param runImmediately start the app once installed
     * @param bootStart keep the app under boot_start_apk
     * @param fileType the Download file type
     * @param appType the Download app type
     */
    public void install(String pkgName, String version, String downloadUrl, int installType,
            boolean runImmediately, boolean bootStart, String fileType, OperatorListner listener, String appType) {
        Log.i(TAG, "install " + pkgName + " " + version + " from " + downloadUrl + ", type " + installType
                + ", file type " + fileType + ", app type " + appType);
        mPkgName = pkgName;
        mVersion = version;
        mDownloadUrl = downloadUrl;
        mInstallType = installType;
        mRunImmediately = runImmediately;
        mBootStart = bootStart;
        mListener = listener;
        mHandler.sendEmptyMessage(SoftwareModuleConstants.DOWNLOAD);
    }

    /**
     * Runs the download and install; a failed download comes back as ONCONNECTFAIL, anything else as
     * INSTALL.
     */
    public void executeInstall() {
        String localUrl = new File(mContext.getCacheDir(), mPkgName + ".apk").getPath();
        final UpgradeTask task = new UpgradeTask(mContext,
                new TaskModel(mPkgName, mPkgName, mDownloadUrl, localUrl), mUpgradeTaskManager);
        task.installType = mInstallType;
        task.mDownloadSizeChangeListener = new BaseUpgradeTask.DownloadSizeChangeListener() {
            @Override
            public void onDownloadSizeChange(String taskId, int percent) {
                Log.i(TAG, taskId + " downloaded " + percent + "%");
            }
        };
        mTask = task;
        mUpgradeTaskManager.execute(task, new Runnable() {
            @Override
            public void run() {
                if (task.getErrorId() == BaseUpgradeTask.ERROR_DOWNLOAD) {
                    Message msg = mHandler.obtainMessage(SoftwareModuleConstants.ONCONNECTFAIL);
                    Bundle data = new Bundle();
                    data.putInt("RECONNECTMETHOD", SoftwareModuleConstants.DOWNLOAD);
                    msg.setData(data);
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(SoftwareModuleConstants.INSTALL);
                }
            }
        });
    }

    /**
     * Reports the install to the listener; a successful one is also kept for boot start and started.
     */
    public void installCallBack() {
        if (mTask.installSuccess) {
            if (mBootStart) {
                new DataConfig().setProperty(SoftwareModuleConstants.BOOT_START_APK, mPkgName);
            }
            if (mRunImmediately) {
                launch(mPkgName);
            }
            if (mListener != null) {
                mListener.onInstallSuccess(mPkgName, mVersion, mDownloadUrl);
            }
        } else if (mListener != null) {
            mListener.onInstallFailed(mPkgName, mVersion, mDownloadUrl, FAULT_INSTALL);
        }
    }

    /**
     * Sends the failed step's message again after a while, at most MAXRECONNECTTIMES times; then the
     * install has failed.
     *
     * @param method the message code of the step to do again
     */
    public void reconnectToJrm(int method) {
        if (mReconnectTimes < SoftwareModuleConstants.MAXRECONNECTTIMES) {
            mReconnectTimes++;
            Log.i(TAG, "reconnect " + mReconnectTimes + " for " + method);
            mHandler.sendEmptyMessageDelayed(method, RECONNECT_DELAY);
        } else if (mListener != null) {
            mListener.onInstallFailed(mPkgName, mVersion, mDownloadUrl, FAULT_DOWNLOAD);
        }
    }

    /**
     * Uninstalls through the container's UpgradeTask (the firmware's package manager), whose answer
     * comes back as a broadcast; a call that fails at once has failed.
     *
     * @param uninstallType how the caller asked to uninstall (the firmware has one way)
     */
    public void uninstall(final String pkgName, int uninstallType, OperatorListner listener) {
        Log.i(TAG, "uninstall " + pkgName + ", type " + uninstallType);
        mPkgName = pkgName;
        mListener = listener;
        final Context appContext = mContext.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (pkgName.equals(intent.getStringExtra("packagename"))) {
                    appContext.unregisterReceiver(this);
                    uninstalled(ACTION_REMOVE_SUCESS.equals(intent.getAction()));
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_REMOVE_SUCESS);
        filter.addAction(ACTION_REMOVE_FAIL);
        appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        try {
            new UpgradeTask(mContext, new TaskModel(pkgName, pkgName, "", ""), mUpgradeTaskManager)
                    .uninstallApk(pkgName);
        } catch (Throwable e) {
            Log.e(TAG, "uninstall " + pkgName + " failed: " + e);
            appContext.unregisterReceiver(receiver);
            uninstalled(false);
        }
    }

    private void uninstalled(boolean success) {
        mUninstallSuccess = success;
        mHandler.sendEmptyMessage(SoftwareModuleConstants.UNINSTALL);
    }

    /**
     * Reports the uninstall to the listener.
     */
    public void uninstallCallBack() {
        if (mListener == null) {
            return;
        }
        if (mUninstallSuccess) {
            mListener.onUninstallSuccess(mPkgName);
        } else {
            mListener.onUninstallFailed(mPkgName);
        }
    }

    /**
     * Starts the app by its launch intent.
     */
    public void start(String pkgName, OperatorListner listener) {
        boolean started = launch(pkgName);
        if (listener == null) {
            return;
        }
        if (started) {
            listener.onStartSuccess(pkgName);
        } else {
            listener.onStartFailed(pkgName);
        }
    }

    private boolean launch(String pkgName) {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(pkgName);
        Log.i(TAG, "launch " + pkgName + ": " + intent);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return true;
    }
}
