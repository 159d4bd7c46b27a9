package com.zalverex.tm.cpe.container.upgrade.task;

import android.app.IPackageInstallListener;
import android.app.PackageManagerExtra;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.FileUtils;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.zalverex.tm.cpe.container.upgrade.DefaultAppInstallListener;
import com.zalverex.tm.cpe.container.upgrade.IUpgradeServiceImp;
import com.zalverex.tm.cpe.container.upgrade.TaskModel;
import com.zalverex.tm.cpe.container.upgrade.UpgradeTaskManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Upgrade Task.
 */
public class UpgradeTask extends BaseUpgradeTask {
    private static final String TAG = "UpgradeTask";
    private static final int UNIT_1024_SIZE = 1024;
    private static final int MULTIPLE = 5;
    private static final int DOWNLOAD_PERCENT = 100;
    private static final int RWX = 0755;
    private Context mContext;

    private long downloadedSize = 0;
    private long totalSize;
    private int percent;
    private static final String ACTION_REMOVE_FAIL = "com.action.jrm.DELETE_FAILED";
    private static final String ACTION_REMOVE_SUCESS = "com.action.jrm.DELETE_SUCESS";

    /**
     * constructor method.
     *
     * @param context context
     * @param task task
     * @param upgradeTaskManager upgradeTaskManager.
     */
    public UpgradeTask(Context context, TaskModel task,
            UpgradeTaskManager upgradeTaskManager) {
        super(context, task, upgradeTaskManager);
        mContext = context;
    }

    /**
     * Returns true only if the parent directory of the local file exists after the attempt to
     * create it.
     */
    @Override
    protected boolean onPrepared() {
        boolean isOk = false;
        File file = new File(mTask.getLocalUrl());
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        isOk = file.getParentFile().exists();
        return isOk;
    }

    /**
     * Resumable download: the length of any existing local file is the resume offset. A first
     * request only reads the size; a second request asks for the remaining range.
     */
    @Override
    protected boolean onDownload() {
        Log.i(TAG,
                "onDownload::::::" + mTask.getLocalUrl() + " , "
                        + mTask.getDownloadUrl());
        String localFile = mTask.getLocalUrl();
        File file = new File(localFile);
        Log.i(TAG, "onDownload::::::file.exists:" + file.exists());
        if (file.exists()) {
            downloadedSize = file.length();
        } else {
            downloadedSize = 0;
        }
        try {
            // set connect timeout and read timeout
            System.setProperty("sun.net.client.defaultConnectTimeout",
                    String.valueOf(3 * 1000));
            System.setProperty("sun.net.client.defaultReadTimeout",
                    String.valueOf(3 * 1000));

            URL url = new URL(mTask.getDownloadUrl());
            // get total size of download file
            HttpURLConnection httpConnection = (HttpURLConnection) url
                    .openConnection();
            // without compression
            httpConnection.setRequestProperty("Accept-Encoding", "identity");
            // Returns -1 when the length is unknown; then downloadedSize < totalSize never holds,
            // so no percent is computed.
            totalSize = httpConnection.getContentLength();

            // A local file exactly as long as the server copy counts as complete. This shortcut
            // needs a listener; without one, the ranged request below runs from the end offset.
            if (downloadedSize == totalSize
                    && super.mDownloadSizeChangeListener != null) {
                super.mDownloadSizeChangeListener.onDownloadSizeChange(
                        mTask.getTaskId(), DOWNLOAD_PERCENT);
                Log.i(TAG, "downloadedSize == totalSize::::::");
                httpConnection.disconnect();
                return true;
            } else {
                // A local file longer than the server copy cannot be a prefix of it, so the
                // download restarts at offset 0.
                if (downloadedSize > totalSize) {
                    if (!file.delete()) {
                        Log.i(TAG, "downloadedSize,totalSize::::::"
                                + downloadedSize + "," + totalSize);
                    }
                    downloadedSize = 0;
                }
            }
            // 1024 * 5 = 5120-byte read buffer.
            int bufferSize = UNIT_1024_SIZE * MULTIPLE;
            mTask.setTotalSize(totalSize);
            httpConnection.disconnect();
            httpConnection = null;
            String timestamp = String.valueOf(System.currentTimeMillis());
            // begin to download
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("Accept-Encoding", "identity"); // without
                                                                              // compression
            httpConnection
                    .setRequestProperty(
                            "Accept",
                            "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, "
                                    + "application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, "
                                    + "application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, "
                                    + "application/msword, */*");
            httpConnection.setRequestProperty("Accept-Language", "zh-CN");
            httpConnection.setRequestProperty("Referer", mTask.getDownloadUrl());
            httpConnection.setRequestProperty("Charset", "UTF-8");
            // the start position of the range
            httpConnection.setRequestProperty("Range", "bytes=" + downloadedSize
                    + "-");// 设置获取实体数据的范围
            String bbNumer = "105075";
            httpConnection.setRequestProperty("Tcip", bbNumer + "_0_" + timestamp + "_0");
            httpConnection.setRequestProperty("Ttag",
                    "ZALVEREX" + "_" + "0.0.3490.1" + "_1");
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            InputStream inStream = httpConnection.getInputStream();
            // a server that ignores the range sends the whole file
            if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                downloadedSize = 0;
            }

            byte[] buffer = new byte[bufferSize];
            File saveFile = new File(localFile);
            // "rwd" writes content to storage synchronously on every write; seek places new bytes
            // right after the kept prefix.
            RandomAccessFile threadfile = new RandomAccessFile(saveFile, "rwd");
            threadfile.seek(downloadedSize);
            int readCount = 0;
            int prePercent = 0;
            try {
                try {
                    while ((readCount = inStream.read(buffer, 0, bufferSize)) != -1) {
                        // Cancel returns false without calling failed(); the partial file is kept,
                        // so a later onDownload resumes from its length.
                        if (isCancel) {
                            Log.i(TAG, "isCancel=" + isCancel);
                            return false;
                        }
                        threadfile.write(buffer, 0, readCount);
                        // Progress is recorded before readCount is added, so it trails by one
                        // buffer. percent = downloaded * 100 / total in long arithmetic, e.g.
                        // 2,560,000 of 5,120,000 gives 50. The listener fires only when percent
                        // grew by at least mNotifyRate and is below 100.
                        mTask.setDownloadSize(downloadedSize);
                        if (downloadedSize < totalSize) {
                            percent = (int) (downloadedSize * DOWNLOAD_PERCENT / totalSize);
                            mTask.setPercent(percent);
                            if (super.mDownloadSizeChangeListener != null
                                    && percent < DOWNLOAD_PERCENT
                                    && percent - prePercent >= mNotifyRate) {
                                prePercent = percent;
                                super.mDownloadSizeChangeListener.onDownloadSizeChange(
                                        mTask.getTaskId(), percent);
                            }
                        }
                        downloadedSize += readCount;
                        Log.d(TAG, "mTask.getPackageName: " + mTask.getPackageName() + "mIsWait: " + mIsWait + ",start");
                        // onPause sets mIsWait, so the loop blocks here after its current buffer
                        // until another thread notifies this object. An interrupt ends the
                        // download with false.
                        if (super.mIsWait) {
                            try {
                                synchronized (this) {
                                    wait();
                                }
                            } catch (InterruptedException e) {
                                Log.i(TAG, "isCancel=" + isCancel, e);
                                return false;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                Log.d(TAG, "mTask.getPackageName: " + mTask.getPackageName() + "mIsWait: " + mIsWait + ",end");
            } finally {
                threadfile.close();
                inStream.close();
                httpConnection.disconnect();
            }
            // A re-download request clears the flag and runs the whole method again, re-reading
            // the file length as the new offset.
            if (!mIsReDownload) {
                if (super.mDownloadSizeChangeListener != null) {
                    super.mDownloadSizeChangeListener.onDownloadSizeChange(
                            mTask.getTaskId(), DOWNLOAD_PERCENT);
                }
                mTask.setDownloadSize(totalSize);
            } else {
                mIsReDownload = false;
                return onDownload();
            }
            Log.d(TAG, "download finished.");
            return true;
        } catch (MalformedURLException e) {
            Log.e(TAG, "MSG1:" + e.getMessage(), e);
            failed(ERROR_DOWNLOAD);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "MSG2:" + e.getMessage(), e);
            failed(ERROR_DOWNLOAD);
            return false;
        } catch (Throwable e) {
            Log.e(TAG, "MSG3:" + e.getMessage(), e);
            failed(ERROR_DOWNLOAD);
            return false;
        }
    }

    @Override
    protected boolean onInstall() {
        Log.i(TAG, "onInstall::::::" + mTask.getLocalUrl());
        // mIsWait must be set before the install starts, so waitWithNoException blocks until a
        // listener clears it and notifies. For installType 1 the listener below does this; for any
        // other type, nothing started here clears it.
        mIsWait = true;
        IUpgradeServiceImp.registeAppInstallListener(mTask.getPackageName(),
                new DefaultAppInstallListener(this));
        Log.d(TAG, " FileUtils.setPermissions:" + RWX);
        // 0755 is rwxr-xr-x; -1 leaves owner and group unchanged. The chmod command applies the
        // same mode, and its failure is ignored.
        FileUtils.setPermissions(mTask.getLocalUrl(), RWX, -1, -1);
        String[] chmodCommand = { "chmod", "755", mTask.getLocalUrl() };
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(chmodCommand);
        } catch (IOException e) {
        }
        Log.d(TAG, "onInstall installType:" + installType);
        if (installType == 1) {
            Uri uri = Uri.fromFile(new File(mTask.getLocalUrl()));
            int installFlags = PackageManager.INSTALL_REPLACE_EXISTING;
            PackageManagerExtra managerExtra = PackageManagerExtra.getInstance();
            try {
                PackageInfo pi = null;
                if (pi != null) {
                    installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "onInstall," + mTask.getLocalUrl() + "," + e.getMessage());
            }
            Log.d(TAG, "installPackage:" + mTask.getLocalUrl()
                    + ",installFlags:" + installFlags);
            managerExtra.installPackage(mContext, uri,
                    new IPackageInstallListener() {

                        @Override
                        public void packageInstalled(String packageName,
                                int returnCode) {
                            Log.d(TAG,
                                    "Listener : >>>PackageManager PackageName : "
                                            + packageName + " ReturnCode : "
                                            + returnCode);
                            // Only return code 1 counts as a successful install.
                            if (returnCode == 1) {
                                installSuccess = true;
                            } else {
                                installSuccess = false;
                            }
                            mIsWait = false;
                            // notify must hold the same monitor that waitWithNoException waits on.
                            synchronized (UpgradeTask.this) {
                                UpgradeTask.this.notify();
                            }
                        }
                    });
        } else if (installType == 2) {
            Log.i(TAG, "installType 2::::::");
            installAPK(mTask.getLocalUrl());
        }
        waitWithNoException();
        return installSuccess;
    }

    /**
     * Hands the file to the system installer UI; FLAG_ACTIVITY_NEW_TASK is required when starting
     * an activity from a non-Activity context.
     */
    private void installAPK(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 新启动的activity需要运行在新任务中
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)),
                "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    /**
     * Loops on mIsWait to survive spurious wakeups; an interrupt returns early with installSuccess
     * as it stands.
     */
    private void waitWithNoException() {
        try {
            synchronized (UpgradeTask.this) {
                while (mIsWait) {
                    wait();
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getClass().getName() + "," + e.getMessage(), e);
        }
    }

    @Override
    protected boolean onPause() {
        super.mIsWait = true;
        return true;
    }

    @Override
    protected boolean onResume() {
        return true;
    }

    @Override
    protected boolean onClean() {
        upgradeSuccessJudgement();
        return true;
    }

    @Override
    protected boolean onFailed(int errorId) {
        return false;
    }
    /**
     * unInstallApk.
     *
     * @param packageName packageName
     * @throws RemoteException RemoteException
     */
    @Override
    public void uninstallApk(String packageName) throws RemoteException {
        if (null != packageName) {
            PackageDeleteObserver observer = new PackageDeleteObserver();
            IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager
                    .getService("package"));
            // Removal runs for the calling process's user with flags 0; the result arrives later
            // on the observer, which reports it by broadcast.
            pm.deletePackageAsUser(packageName, observer, android.os.Process.myUserHandle().getIdentifier(), 0);
        }
    }

    private class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        public void packageDeleted(String packagename, int returnCode)
                throws RemoteException {
            Intent intent = new Intent();
            // The broadcast action reflects the result, and the package name goes in the
            // "packagename" extra.
            if (returnCode != PackageManager.DELETE_SUCCEEDED) {
                intent.setAction(ACTION_REMOVE_FAIL);
            } else {
                intent.setAction(ACTION_REMOVE_SUCESS);
            }
            intent.putExtra("packagename", packagename);
            mContext.sendBroadcast(intent);
        }
    }
}
