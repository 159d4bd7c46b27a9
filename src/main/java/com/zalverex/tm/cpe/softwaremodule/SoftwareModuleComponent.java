/*
 * Handles TR-069 Download requests for an Android set-top client and carries out the matching
 * local actions. On start it registers a Download listener, a removable-storage receiver and a
 * handler thread. Each Download arrives as positional arguments, which parseMaps turns into named
 * values; the file type then selects a path: image upgrades and cloud pushes become message-store
 * entries, apps go to the message center, boot logo and sound get a message of their own, and
 * wallpapers are set once or unpacked from a zip for rotation. Each path reports back with a "7
 * TRANSFER COMPLETE" Inform and then a TransferComplete request sent from that Inform's response.
 * The handler thread runs UpgradTask callbacks and the wallpaper timer, and shares mHandler,
 * wallpapers and wallpaperTntervel with the startup and download threads.
 */
package com.zalverex.tm.cpe.softwaremodule;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RecoverySystem;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalverex.tm.common.zip.UnZip;
import com.zalverex.tm.common.CommUtility;
import com.zalverex.tm.common.MessageCenterUtil;
import com.zalverex.tm.common.StorageUtil;
import com.zalverex.tm.cpe.R;
import com.zalverex.tm.cpe.core.CpeComonent;
import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.cpe.core.CpeRpcMethodListener;
import com.zalverex.tm.cpe.core.manager.SoftwaremoduleManager;
import com.zalverex.tm.cpe.core.manager.listener.OperatorListner;
import com.zalverex.tm.cpe.monitor.monitortask.DownloadHelper;
import com.zalverex.tm.cpe.softwaremodule.upgrand.DownloadTask;
import com.zalverex.tm.cpe.softwaremodule.upgrand.FileUtil;
import com.zalverex.tm.cpe.softwaremodule.upgrand.IDownloadListener;
import com.zalverex.tm.cpe.softwaremodule.upgrand.SoftwareModuleConstants;
import com.zalverex.tm.cpe.softwaremodule.upgrand.UpgradTask;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.AcsRpcMethodCallback;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.AcsRpcMethodResponse;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.InformRequest;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.TransferCompleteRequest;
import com.zalverex.tm.cpe.tr069.common.FaultStruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import sylelor.permission.Permission;
import sylelor.provider.SylelorStore;
import sylelor.provider.metadata.Msg;

/**
 * The SoftwaremoduleManager methods install, uninstall and start each build a new UpgradTask bound
 * to mHandler and hand the work to it. Download RPCs from the ACS reach this class through the
 * listener registered in onStart.
 */
public class SoftwareModuleComponent extends CpeComonent implements SoftwaremoduleManager {

    // log TAG
    private static final String TAG = "SoftwareModuleComponent";

    /**
     * Milliseconds that onStart waits, one time only, for the handler thread to create mHandler
     * before it goes on.
     */
    private static final long SLEEP_TIME = 100;

    /**
     * Verification progress is logged only at multiples of this step, so percents 0 through 100
     * give 21 log lines (0, 5, ..., 100).
     */
    private static final int VERIFY_LOG_STEP = 5;

    /**
     * Positions of the Download RPC's arguments, which its listener gets keyed by position.
     */
    private static final int ARG_FILE_TYPE = 1;

    private static final int ARG_URL = 2;

    private static final int ARG_USERNAME = 3;

    private static final int ARG_PASSWORD = 4;

    private static final int ARG_FILE_SIZE = 5;

    /**
     * The value at this position is stored under the "pkgName" key and is used as the local file
     * name of downloads.
     */
    private static final int ARG_TARGET_FILE_NAME = 6;

    private static final int ARG_DELAY_SECONDS = 7;

    private static final int ARG_SUCCESS_URL = 8;

    private static final int ARG_FAILURE_URL = 9;

    /**
     * A null or empty value at this position makes the Download listener fall back to the app's
     * cache directory.
     */
    private static final int ARG_DOWNLOAD_PATH = 10;

    /**
     * The value "AppUninstall" at this position sends downLoadApp down its uninstall branch; any
     * other value is treated as an install.
     */
    private static final int ARG_APP_TYPE = 11;

    // software module context
    private CpeContext mContext;

    // handler thread
    private HandlerThread mHandlerThread;

    // upgrad task
    private UpgradTask mUpgradTask;

    // permission
    private Permission mPermission;

    // disk receiver flag
    private boolean isDiskReceiverRegist = false;

    /**
     * The inflater, panel, dialog and the two buttons below are built on the first call to
     * upgradRomWithNotity and reused on later calls.
     */
    private LayoutInflater inflater;

    // main panel
    private LinearLayout mMainPanel;

    // notify dialog
    private Dialog notifyDialog;
    // sure
    private Button romUpgradButton;

    // cancel
    private Button cancelButton;

    // diskReceiver
    private BroadcastReceiver diskChangeReceiver = new BroadcastReceiver() {

        // On MEDIA_REMOVED the stored USB path is cleared. Every other action in the filter
        // (mounted, unmounted, checking, eject, shared) checks the directory again and stores its
        // path only if it exists and can be both read and written; otherwise the stored path is
        // cleared.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "======receive diskChangeReceiver=====" + action);
            if (action.equals("android.intent.action.MEDIA_REMOVED")) {
                String devicePath = intent.getData().getPath();
                Log.i(TAG, "====remove external device========" + devicePath);
                // An empty string is what this class stores to mean that no usable external device
                // is recorded.
                mContext.getSettings().setUsbStoragePath("");
            } else {
                String devicePath = intent.getData().getPath();
                Log.i(TAG, "====external device========" + devicePath);
                File externalFile = new File(devicePath);
                // All three checks must pass. A mount point that can be read but not written, for
                // example, clears the path instead of storing it.
                if (externalFile.exists() && externalFile.canRead() && externalFile.canWrite()) {
                    mContext.getSettings().setUsbStoragePath(devicePath);
                } else {
                    mContext.getSettings().setUsbStoragePath("");
                }
                // Logs the path StorageUtil resolves right after the setting changed, to show the
                // effect of this broadcast.
                Log.i(TAG, "==========StorageUtil.getExternalPath(mContext)========"
                        + StorageUtil.getExternalPath(mContext));
                Log.i(TAG, "this path can read " + externalFile.canRead() + "----this path can write "
                        + externalFile.canWrite());
            }
        }
    };

    /**
     * inner class SoftWareModuleHandler.
     * 
     */
    private class SoftWareModuleHandler extends Handler {

        /**
         * Bound to the HandlerThread's looper, so every message below runs on that background
         * thread and not on the main thread.
         */
        public SoftWareModuleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages come from UpgradTask (which gets mHandler in its constructor) and from this
            // class's own wallpaper code. Each case acts on the UpgradTask created most recently.
            switch (msg.what) {
                // install
                case SoftwareModuleConstants.INSTALL:
                    Log.i(TAG, "==handleMessage  INSTALL=====");
                    mUpgradTask.installCallBack();
                    break;
                // uninstall
                case SoftwareModuleConstants.UNINSTALL:
                    Log.i(TAG, "==handleMessage  ONUNINSTALL=====");
                    mUpgradTask.uninstallCallBack();
                    break;
                // connect failed
                case SoftwareModuleConstants.ONCONNECTFAIL:
                    Log.i(TAG, "==handleMessage  ONCONNECTFAIL=====");
                    // The reconnect method travels as an int under the "RECONNECTMETHOD" key of
                    // the message bundle and is passed on unchanged.
                    mUpgradTask.reconnectToJrm(msg.getData().getInt("RECONNECTMETHOD"));
                    break;
                // download
                case SoftwareModuleConstants.DOWNLOAD:
                    Log.i(TAG, "==handleMessage  DOWNLOAD=====");
                    // A DOWNLOAD message means a download has finished, and the install step of
                    // the current task runs next.
                    mUpgradTask.executeInstall();
                    break;

                // change wallpaper
                case SoftwareModuleConstants.ONCHANGEWALLPAPER:
                    Log.i(TAG, "==handleMessage  ONCHANGEWALLPAPER=====");
                    // Wallpaper changes run on a separate thread so that setBitmap does not hold
                    // up the handler thread. After each change the thread posts the same message
                    // again, delayed by wallpaperTntervel milliseconds, which keeps the rotation
                    // going. removeMessages can only cancel a message that is still pending; a
                    // thread already running here will post a new one when it finishes.
                    new Thread() {
                        public void run() {
                            changeWallpaper();
                            Message ms = new Message();
                            ms.what = SoftwareModuleConstants.ONCHANGEWALLPAPER;
                            // Waits once through CommUtility.sleep if the handler is not there
                            // yet, then checks again; if it is still null, the next change is not
                            // scheduled.
                            if (mHandler == null) {
                                CommUtility.sleep(1);
                            }
                            if (mHandler != null) {
                                mHandler.sendMessageDelayed(ms, wallpaperTntervel);
                            }
                        }
                    }.start();
                    break;

                // Any other message code is only logged.
                default:
                    Log.i(TAG, "not implement method");
                    break;
            }
        }
    }

    /**
     * software module handler.
     */
    private Handler mHandler = null;

    /**
     * The order matters: the TR-069 listener and the disk receiver are registered first, both
     * through mContext, so setContext must already have been called. After that the handler thread
     * starts, and a background thread runs any pending lazy install and loads the stored
     * wallpapers.
     */
    @Override
    protected void onStart() throws Exception {
        Log.d(TAG, "onStart SoftwareModuleComponent..");
        super.onStart();
        registerTr069Listener();
        registerExternalDiskReceiver();

        // The null check means a second onStart does not create a second handler thread or run the
        // startup work again.
        if (null == mHandlerThread) {
            mHandlerThread = new HandlerThread(TAG) {

                @Override
                protected void onLooperPrepared() {
                    // onLooperPrepared runs on the new thread just before its loop starts, so
                    // mHandler is assigned asynchronously from that thread.
                    mHandler = new SoftWareModuleHandler(mHandlerThread.getLooper());
                }

            };

            mHandlerThread.start();
            // A single wait of SLEEP_TIME milliseconds gives onLooperPrepared time to run before
            // the startup thread below uses mHandler.
            if (mHandler == null) {
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            // Runs off the caller's thread because lazyInstall and bitmap decoding do file and
            // settings I/O.
            new Thread() {
                public void run() {
                    // check if need lazy install
                    lazyInstall();
                    // A fresh list replaces whatever list the field held before, and the scan
                    // below fills it.
                    wallpapers = new ArrayList<Bitmap>();
                    String wallPaperPath = StorageUtil.getExternalPath(mContext) + "/" + "wallpaper";
                    File wallpeperDir = new File(wallPaperPath);
                    File[] files = wallpeperDir.listFiles();
                    // listFiles returns null when the wallpaper directory is missing or is not a
                    // directory; then no rotation is scheduled and the interval keeps its default.
                    if (files == null) {
                        return;
                    }
                    for (File file : files) {
                        // wallpaper.properties supplies the rotation interval. Every other file is
                        // decoded as an image, and a file that does not decode (null bitmap) is
                        // skipped.
                        if (!file.getName().equals("wallpaper.properties")) {
                            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                            if (bm != null) {
                                wallpapers.add(bm);
                            }
                        } else {
                            wallpaperTntervel = getWallpaperIntervel();
                        }
                    }
                    // Rotation starts only if at least one image decoded. This first message
                    // changes the wallpaper at once, and each change after that schedules the next
                    // one.
                    if (wallpapers.size() != 0) {
                        Message msg = new Message();
                        msg.what = SoftwareModuleConstants.ONCHANGEWALLPAPER;
                        mHandler.sendMessage(msg);
                    }

                };
            }.start();

        }

    }

    /**
     * Releases the disk receiver registered in onStart, after the superclass has stopped.
     */
    @Override
    protected void onStop() throws Exception {
        super.onStop();
        unregisterExternalReceiver();
    }

    /**
     * Must be called before onStart, since onStart and every handler path dereference mContext.
     */
    @Override
    public void setContext(CpeContext context) {
        this.mContext = context;
    }

    /**
     * Uses the fixed file type "X Jrm Boot App File" and an empty appType, so lazyInstall and
     * other in-process callers follow the app-install route.
     */
    @Override
    public void install(String pkgName, String version, String downloadUrl, int installType, boolean runImmediately,
            boolean bootStart, OperatorListner listener) {
        installOrupdate(pkgName, version, downloadUrl, installType, runImmediately, bootStart, "X Jrm Boot App File",
                listener, "");

    }

    @Override
    public void update(String pkgName, String version, String downloadUrl, int installType, boolean runImmediately,
            boolean bootStart, OperatorListner listener) {

    }

    /**
     * With a null mContext this only logs, and the listener is never called back.
     */
    @Override
    public void uninstall(String pkgName, int uninstallType, OperatorListner listener) {
        if (null != mContext) {
            mUpgradTask = new UpgradTask(mContext.getAndroidContext(), mHandler);
            mUpgradTask.uninstall(pkgName, uninstallType, listener);
        } else {
            Log.d(TAG, "uninstall mContext is null");
        }

    }

    /**
     * Like uninstall, it replaces mUpgradTask, so later handler messages act on this new task.
     */
    @Override
    public void start(String pkgName, OperatorListner listener) {
        Log.d(TAG, "start softwareModuleComponnt..");
        if (null != mContext) {
            mUpgradTask = new UpgradTask(mContext.getAndroidContext(), mHandler);
            mUpgradTask.start(pkgName, listener);
        } else {
            Log.d(TAG, "start mContext is null");
        }

    }

    @Override
    public void stop(String pkgName, OperatorListner listener) {

    }

    @Override
    public void executeCmd(String action, OperatorListner listener) {

    }

    /**
     * install.
     * 
     * @param pkgName
     *            pkgName
     * @param version
     *            version
     * @param downloadUrl
     *            url
     * @param installType
     *            install type
     * @param runImmediately
     *            runImmediately
     * @param bootStart
     *            bootStart
     * @param fileType
     *            filetype
     * @param listener
     *            OperatorListner
     * @param appType
     *            appType
     */
    private void installOrupdate(String pkgName, String version, String downloadUrl, int installType,
            boolean runImmediately, boolean bootStart, String fileType, OperatorListner listener, String appType) {
        // Each call replaces mUpgradTask, so INSTALL and DOWNLOAD messages on the handler thread
        // always act on the newest task. With a null mContext only a log line is written and the
        // listener gets no callback.
        if (null != mContext) {
            mUpgradTask = new UpgradTask(mContext.getAndroidContext(), mHandler);
            mUpgradTask.install(pkgName, version, downloadUrl, installType, runImmediately, bootStart, fileType,
                    listener, appType);
        } else {
            Log.d(TAG, "install mContext is null");
        }

    }

    /**
     * registerTr069Listener.
     */
    private void registerTr069Listener() {
        // The listener below fires once for each Download RPC that the TR-069 layer passes on to
        // this component.
        Log.i(TAG, "register RPC_METHOD_BOARDCAST_DOWNLOAD_FUI listener");
        mContext.registerTr069Listener(new CpeRpcMethodListener("tr069.rpcmethod.download", false, new String[0]) {

            @Override
            public void onReceive(Map<String, String> changedMaps, String parameterKey, String taskId) {
                // The incoming map is keyed by argument position; parseMaps turns it into named
                // keys, and any position missing from the input comes back as null from get.
                Map<String, String> maps = parseMaps(changedMaps);
                final String pkgName = maps.get("pkgName");
                final String fileType = maps.get("fileType");
                final String downloadUrl = maps.get("downloadUrl");
                final String appType = maps.get("appType");

                // The app cache directory is the default target when the RPC gives no download
                // path.
                String cacheDirPath = mContext.getAndroidContext().getCacheDir().getPath();
                // A non-null, non-empty downloadPath argument is used as it is; null or "" falls
                // back to the cache directory path.
                String downloadPath =
                        maps.get("downloadPath") != null && !maps.get("downloadPath").equals("") ? maps
                                .get("downloadPath") : cacheDirPath;
                Log.i(TAG, "========receive download==========pkgName:" + pkgName + "====fileType:" + fileType
                        + "apptype: " + appType + "======downloadUrl:" + downloadUrl);

                // File types are matched as exact strings. fileType must be present, because
                // calling equals on a null value throws before any branch runs.
                if (fileType.equals("X Jrm Force Upgrade Image")) {
                    Log.i(TAG, "rom image download path :" + downloadPath);
                    Log.i(TAG, "file tye: X Jrm Force Upgrade Image");
                    // Both image types go through upgradRomByInterface, which downloads nothing
                    // itself: it passes the URL on through the message store and reports
                    // completion.
                    upgradRomByInterface(pkgName, fileType, downloadUrl, downloadPath, taskId, parameterKey);

                } else if (fileType.equals("1 Firmware Upgrade Image")) {
                    Log.i(TAG, "file type: 1 Firmware Upgrade Image");
                    upgradRomByInterface(pkgName, fileType, downloadUrl, downloadPath, taskId, parameterKey);
                } else if (fileType.equals("2 Cloud Upgrade Push")) {
                    Log.i(TAG, "file type: 2 Cloud Upgrade Push");
                    // A cloud push also only passes its URL on through the message store and
                    // reports completion.
                    cloudPushUpgrade(taskId, parameterKey, downloadUrl, pkgName);
                } else {
                    if (fileType.equals("X Jrm Boot App File")) {
                        // App files go to downLoadApp, where appType chooses between install and
                        // uninstall.
                        downLoadApp(parameterKey, pkgName, fileType, downloadUrl, taskId, appType);
                    } else if (fileType.equals("X Jrm Boot Logo File") || fileType.equals("X Jrm Boot Sound File")) {
                        Log.i(TAG, "boot logo storage path :" + downloadPath);
                        // Boot logo and boot sound files share one path; the cache directory and
                        // the chosen download path are both passed on.
                        setBootLogo(pkgName, downloadUrl, cacheDirPath, downloadPath, taskId, parameterKey);

                    } else if (fileType.equals("X Jrm Wallpaper File")) {
                        Log.i(TAG, "setWallpaper url :" + downloadUrl);
                        try {
                            String extension = downloadUrl.substring(downloadUrl.lastIndexOf("."));
                            if (extension != null && extension.equalsIgnoreCase(".zip")) {
                                // A zip is downloaded to external storage and unpacked there into
                                // the rotating wallpaper set.
                                saveWallpaperZip(downloadUrl, StorageUtil.getExternalPath(mContext), taskId, parameterKey);
                            } else {

                                // Any other extension is loaded as a single image and set as a
                                // fixed wallpaper.
                                setWallpaper(downloadUrl, taskId, parameterKey);
                            }
                        } catch (Exception e) {
                            // A failure here is only logged, and this branch sends no
                            // TransferComplete for the task.
                            Log.e(TAG, e.getMessage() + "");
                        }

                    }
                }
            }
        });
    }

    private void registerExternalDiskReceiver() {
        // Listens for every media state change so that the stored USB path follows the device's
        // mount state.
        IntentFilter mIntentfilter = new IntentFilter();
        mIntentfilter.addAction(Intent.ACTION_MEDIA_SHARED);
        mIntentfilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mIntentfilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mIntentfilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        mIntentfilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mIntentfilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mIntentfilter.addDataScheme("file");
        mContext.getAndroidContext().registerReceiver(diskChangeReceiver, mIntentfilter);
        // Records the registration so that unregisterExternalReceiver only unregisters a receiver
        // that was really registered.
        isDiskReceiverRegist = true;
    }

    private void unregisterExternalReceiver() {
        // The flag guard keeps an onStop with no earlier registration from calling
        // unregisterReceiver, which throws for a receiver that is not registered.
        if (isDiskReceiverRegist) {
            mContext.getAndroidContext().unregisterReceiver(diskChangeReceiver);
            isDiskReceiverRegist = false;
        }
    }

    /**
     * convert map.
     * 
     * @param changedMaps
     *            changed parameters
     * @return map
     */
    private Map<String, String> parseMaps(Map<String, String> changedMaps) {
        // Positions count from zero in the map's iteration order, so the input must iterate in RPC
        // argument order. The second entry (count 1) becomes fileType, the third downloadUrl, the
        // seventh pkgName, the eleventh downloadPath and the twelfth appType; every other position
        // is skipped. A map with fewer than twelve entries simply lacks the later keys.
        Map<String, String> maps = new HashMap<String, String>();
        Iterator<Map.Entry<String, String>> it = changedMaps.entrySet().iterator();
        int count = 0;
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            switch (count) {
                case ARG_FILE_TYPE:
                    maps.put("fileType", entry.getValue());
                    break;
                case ARG_URL:
                    maps.put("downloadUrl", entry.getValue());
                    break;
                case ARG_TARGET_FILE_NAME:
                    maps.put("pkgName", entry.getValue());
                    break;
                case ARG_DOWNLOAD_PATH:
                    maps.put("downloadPath", entry.getValue());
                    break;
                case ARG_APP_TYPE:
                    maps.put("appType", entry.getValue());
                    break;

                default:
                    break;
            }
            // The counter goes up for every entry, matched or not, so positions stay aligned with
            // the argument order.
            count++;

        }

        return maps;
    }

    /**
     * upgradRomByInterface.
     * 
     * @param pkgName
     *            pkgName
     * @param fileType
     *            fileType
     * @param downloadUrl
     *            downloadUrl
     * @param downloadPath
     *            downloadPath
     * @param taskId
     *            taskId
     * @param parameterKey
     *            parameterKey
     */
    private void upgradRomByInterface(final String pkgName, final String fileType, final String downloadUrl,
            final String downloadPath, String taskId, String parameterKey) {
        // callback acs
        InformRequest.EventStruct event = new InformRequest.EventStruct();
        // Downloads nothing. It sends the TRANSFER COMPLETE Inform with the command key, and once
        // the ACS responds it writes a message holding the download URL to the message store and
        // then sends TransferComplete with the completion time.
        event.setEventCode("7 TRANSFER COMPLETE");
        event.setCommandKey(parameterKey);
        final TransferCompleteRequest transferCompleteRequest = new TransferCompleteRequest();
        transferCompleteRequest.setId(taskId);
        transferCompleteRequest.setCommandKey(parameterKey);
        // The start time is taken before the Inform goes out; the completion time is set only
        // inside the response callback.
        transferCompleteRequest.setStartTime(String.valueOf(CommUtility.getCurrentTime()));
        mContext.getAcsAgent().callAcsInform(event, null, new AcsRpcMethodCallback() {

            @Override
            public void onResponse(AcsRpcMethodResponse response) {
                try {
                    // The message fields are fixed values except mData, which carries the image
                    // URL for whatever reads the message store.
                    Msg msg = new Msg();
                    msg.mTitle = "有新版本号";
                    msg.mExtra = "更新日志";
                    msg.mUserId = "cpe3";
                    msg.mSource = 3;
                    msg.mCategory = 10;
                    msg.mData = downloadUrl;
                    Log.d(TAG, "SylelorStore.Messages begin download image");
                    SylelorStore.Messages.putMessage(mContext.getAndroidContext().getContentResolver(), msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "down load image sylelor.provider.SylelorStore error");
                }
                // Completion time is taken after the message write, so the reported interval
                // covers the Inform round trip and the store write.
                transferCompleteRequest.setCompleteTime(String.valueOf(CommUtility.getCurrentTime()));
                mContext.getAcsAgent().callAcs(transferCompleteRequest, null, true);
            }

            @Override
            public void onFailed(AcsRpcMethodResponse response) {

            }
        }, true);
    }

    /**
     * cloudPushUpgrade.
     * 
     * @param taskId
     *            taskId
     * @param parameterKey
     *            key
     * @param downloadUrl
     *            url
     * @param pkgName
     *            name
     */
    private void cloudPushUpgrade(String taskId, String parameterKey, final String downloadUrl, final String pkgName) {
        // callback acs
        InformRequest.EventStruct event = new InformRequest.EventStruct();
        // Follows the same Inform, message and TransferComplete order as upgradRomByInterface; the
        // message differs in carrying pkgName in mExtra and a different category.
        event.setEventCode("7 TRANSFER COMPLETE");
        event.setCommandKey(parameterKey);
        final TransferCompleteRequest transferCompleteRequest = new TransferCompleteRequest();
        transferCompleteRequest.setId(taskId);
        transferCompleteRequest.setCommandKey(parameterKey);
        transferCompleteRequest.setStartTime(String.valueOf(CommUtility.getCurrentTime()));
        mContext.getAcsAgent().callAcsInform(event, null, new AcsRpcMethodCallback() {

            @Override
            public void onResponse(AcsRpcMethodResponse response) {
                // As in the image path, an error while writing the message is logged and the
                // TransferComplete that follows still reports success.
                try {
                    Msg msg = new Msg();
                    msg.mTitle = "有新版本号";
                    msg.mExtra = pkgName;
                    msg.mUserId = "cpe3";
                    msg.mSource = 3;
                    msg.mCategory = 25;
                    msg.mData = downloadUrl;
                    Log.d(TAG, "notify SylelorStore.Messages cloud push");
                    SylelorStore.Messages.putMessage(mContext.getAndroidContext().getContentResolver(), msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "cloud push image sylelor.provider.SylelorStore error");
                }
                transferCompleteRequest.setCompleteTime(String.valueOf(CommUtility.getCurrentTime()));
                mContext.getAcsAgent().callAcs(transferCompleteRequest, null, true);
            }

            @Override
            public void onFailed(AcsRpcMethodResponse response) {

            }
        }, true);
    }

    /**
     * upgradRom.
     * 
     * @param pkgName
     *            pkgName
     * @param fileType
     *            fileType
     * @param downloadUrl
     *            downloadUrl
     * @param downloadPath
     *            downloadPath
     * @param taskId
     *            taskId
     * @param parameterKey
     *            parameterKey
     */
    private void upgradRom(final String pkgName, final String fileType, final String downloadUrl,
            final String downloadPath, String taskId, final String parameterKey) {
        // Downloads the image into external storage. At 100% it reports completion, then copies
        // the file to downloadPath/update_signed.zip, verifies it, and asks RecoverySystem to
        // reboot and install it. Every step after the download runs only once both ACS calls have
        // responded.
        Log.i(TAG, "====downloadPath===" + downloadPath);
        // callback acs
        InformRequest.EventStruct event = new InformRequest.EventStruct();
        event.setEventCode("7 TRANSFER COMPLETE");
        event.setCommandKey(parameterKey);
        final TransferCompleteRequest transferCompleteRequest = new TransferCompleteRequest();
        transferCompleteRequest.setId(taskId);
        transferCompleteRequest.setCommandKey(parameterKey);
        transferCompleteRequest.setStartTime(String.valueOf(CommUtility.getCurrentTime()));
        // Temporary location for the download; the file inside it is named pkgName, taken from the
        // last DownloadTask argument.
        final String tmpStoragePath = StorageUtil.getExternalPath(mContext);
        // 1.download
        DownloadTask downLoadTask = new DownloadTask(downloadUrl, tmpStoragePath, new IDownloadListener() {

            @SuppressLint("NewApi")
            @Override
            public void onDownloadSizeChange(int percent) {
                Log.i(TAG, "download percent:" + percent);
                // Progress below FULL_PERCENT is only logged; everything else waits for the
                // complete download.
                if (percent == SoftwareModuleConstants.FULL_PERCENT) {

                    // Only the two image file types go on to the copy and install step.
                    if (fileType.equals("X Jrm Force Upgrade Image") || fileType.equals("1 Firmware Upgrade Image")) {
                        Log.i(TAG, "rom download sucess,call acs now,parameterKey:" + parameterKey);
                        // first callback acs: rom download sucess
                        mContext.getAcsAgent().callAcsInform(event, null, new AcsRpcMethodCallback() {

                            @Override
                            public void onResponse(AcsRpcMethodResponse response) {
                                // Completion time is stamped in the Inform response, just before
                                // TransferComplete is sent.
                                transferCompleteRequest.setCompleteTime(String.valueOf(CommUtility.getCurrentTime()));
                                mContext.getAcsAgent().callAcs(transferCompleteRequest, new AcsRpcMethodCallback() {

                                    @Override
                                    public void onResponse(AcsRpcMethodResponse response) {
                                        // 2.copy rom to desk world
                                        Log.i(TAG, "download success,begain copy file " + "tmpStoragePath:"
                                                + tmpStoragePath + "/" + pkgName + " deskPath:" + downloadPath
                                                + "/update_signed.zip");
                                        // The source is tmpStoragePath/pkgName and the destination
                                        // always has the fixed name update_signed.zip, so each new
                                        // image overwrites the previous one.
                                        File srcFile = new File(tmpStoragePath + "/" + pkgName);
                                        File deskFile = new File(downloadPath + "/update_signed.zip");
                                        // Passing false for ownerOnly grants the permission to all
                                        // users, not only the owner; the same goes for the
                                        // directory and the destination file below.
                                        srcFile.setExecutable(true, false);
                                        srcFile.setReadable(true, false);
                                        srcFile.setWritable(true, false);
                                        File parentFileDir = new File(downloadPath);
                                        // Creates any missing parent directories of downloadPath
                                        // before copying.
                                        if (!parentFileDir.exists()) {
                                            parentFileDir.mkdirs();
                                        }
                                        parentFileDir.setExecutable(true, false);
                                        parentFileDir.setReadable(true, false);
                                        parentFileDir.setWritable(true, false);
                                        // The copy result is only logged, and the source is
                                        // deleted either way. If the copy failed, verifyPackage
                                        // meets a missing or partial file and throws, which the
                                        // catch logs.
                                        boolean copyFile = FileUtil.copyFile(srcFile, deskFile);
                                        Log.i(TAG, "copy file " + copyFile + " begain delete tmp file ");
                                        boolean delete = srcFile.delete();
                                        Log.i(TAG, "delete file " + delete);
                                        // 3.update
                                        deskFile.setExecutable(true, false);
                                        deskFile.setWritable(true, false);
                                        deskFile.setReadable(true, false);
                                        try {
                                            // verifyPackage checks the package signature and
                                            // throws GeneralSecurityException on a mismatch, so
                                            // installPackage is reached only for a package that
                                            // verifies. A null key store selects the platform
                                            // default.
                                            RecoverySystem.verifyPackage(deskFile,
                                                    new RecoverySystem.ProgressListener() {

                                                @Override
                                                public void onProgress(int paramInt) {
                                                    // Example: progress 37 is not logged, progress 40
                                                    // is.
                                                    if (paramInt % VERIFY_LOG_STEP == 0) {
                                                        Log.i(TAG, downloadPath + "/update_signed.zip" + paramInt
                                                                + "%");
                                                    }

                                                }
                                            }, null);

                                            // 4.re-start Android system into recovery
                                            RecoverySystem.installPackage(mContext.getAndroidContext(), deskFile);
                                        } catch (IOException e) {
                                            Log.e(TAG, e.getMessage() + "");
                                        } catch (GeneralSecurityException e) {
                                            Log.e(TAG, e.getMessage() + "");
                                        }
                                    }

                                    @Override
                                    public void onFailed(AcsRpcMethodResponse response) {

                                    }
                                }, true);
                            }

                            @Override
                            public void onFailed(AcsRpcMethodResponse response) {

                            }
                        }, true);

                    }
                }
            }

            @Override
            public void onDownloadException(int errorCode) {

            }
        }, pkgName);

        Log.i(TAG, "start download task.........");
        // The download runs on its own thread, so every listener callback above, including the
        // whole copy and install chain, runs on that thread.
        new Thread(downLoadTask).start();
    }

    /**
     * upgradRomWithNotity.
     * 
     * @param parameterKey
     *            key
     * @param taskId
     *            taskId
     * @param pkgName
     *            pkgName
     * @param fileType
     *            fileType
     * @param downloadUrl
     *            downloadUrl
     * @param downloadPath
     *            downloadPath
     */
    @SuppressWarnings("unused")
    private void upgradRomWithNotity(final String parameterKey, String taskId, final String pkgName,
            final String fileType, final String downloadUrl, final String downloadPath) {
        // Asks the user through an overlay dialog. The confirm button starts upgradRom and the
        // cancel button reports TransferComplete without a fault. This event has no command key
        // set, unlike the other paths.
        final InformRequest.EventStruct event = new InformRequest.EventStruct();
        event.setEventCode("7 TRANSFER COMPLETE");
        final TransferCompleteRequest transferCompleteRequest = new TransferCompleteRequest();
        transferCompleteRequest.setId(taskId);
        transferCompleteRequest.setCommandKey(parameterKey);
        transferCompleteRequest.setStartTime(String.valueOf(CommUtility.getCurrentTime()));
        // The inflater, panel and dialog are created once and kept in fields for later calls.
        if (inflater == null) {
            inflater = LayoutInflater.from(mContext.getAndroidContext());
        }
        if (mMainPanel == null) {
            mMainPanel = (LinearLayout) inflater.inflate(R.layout.rom_notify_message, null);
        }
        if (notifyDialog == null) {
            notifyDialog = createPanelDialog(mContext.getAndroidContext(), mMainPanel, null);
        }
        if (romUpgradButton == null || cancelButton == null) {
            // Both buttons come from the rom_notify_message layout inflated above.
            romUpgradButton = (Button) mMainPanel.findViewById(R.id.rom_sure_button);
            cancelButton = (Button) mMainPanel.findViewById(R.id.rom_cancel_button);
            romUpgradButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i(TAG, "user select upgrad");
                    // Closes the dialog after the download thread has been started by upgradRom.
                    upgradRom(pkgName, fileType, downloadUrl, downloadPath, taskId, parameterKey);
                    cancelDialog();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i(TAG, "user select cancel this task");
                    // Cancelling still reports the task to the ACS, with no fault, so the ACS
                    // receives a completion for it.
                    mContext.getAcsAgent().callAcsInform(event, null, new AcsRpcMethodCallback() {

                        @Override
                        public void onResponse(AcsRpcMethodResponse response) {
                            // cancel this task
                            transferCompleteRequest.setCompleteTime(String.valueOf(CommUtility.getCurrentTime()));
                            mContext.getAcsAgent().callAcs(transferCompleteRequest, null, true);

                        }

                        @Override
                        public void onFailed(AcsRpcMethodResponse response) {

                        }
                    }, true);
                    cancelDialog();
                }
            });
        }
        // Shows the dialog only if it is not already showing.
        showDialog();
        // Gives the confirm button initial focus, so a plain OK key press selects the upgrade.
        romUpgradButton.requestFocus();
    }

    /**
     * download app.
     * 
     * @param parameterKey
     *            key
     * @param pkgName
     *            name
     * @param fileType
     *            fileType
     * @param downloadUrl
     *            url
     * @param taskId
     *            id
     * @param appType
     *            appType
     */
    private void downLoadApp(final String parameterKey, final String pkgName, String fileType,
            final String downloadUrl, String taskId, String appType) {
        // callback acs
        final InformRequest.EventStruct event = new InformRequest.EventStruct();
        // Neither this event nor the request carries a fault here; a command key is set on the
        // request only.
        event.setEventCode("7 TRANSFER COMPLETE");
        final TransferCompleteRequest transferCompleteRequest = new TransferCompleteRequest();
        transferCompleteRequest.setId(taskId);
        transferCompleteRequest.setCommandKey(parameterKey);
        transferCompleteRequest.setStartTime(String.valueOf(CommUtility.getCurrentTime()));

        new OperatorListner() {

            @Override
            public void onUpdateSuccess(String pkgName, String version, String downloadUrl) {

            }

            @Override
            public void onUpdateFailed(String pkgName, String version, String downloadUrl) {

            }

            @Override
            public void onUninstallSuccess(String pkgName) {
                mContext.getAcsAgent().callAcsInform(event, null, new AcsRpcMethodCallback() {

                    @Override
                    public void onResponse(AcsRpcMethodResponse response) {
                        transferCompleteRequest.setCompleteTime(String.valueOf(CommUtility.getCurrentTime()));
                        mContext.getAcsAgent().callAcs(transferCompleteRequest, null, true);

                    }

                    @Override
                    public void onFailed(AcsRpcMethodResponse response) {

                    }
                }, true);

            }

            @Override
            public void onUninstallFailed(String pkgName) {

            }

            @Override
            public void onStopSuccess(String pkgName) {

            }

            @Override
            public void onStopFailed(String pkgName) {

            }

            @Override
            public void onStartSuccess(String pkgName) {

            }

            @Override
            public void onStartFailed(String pkgName) {

            }

            @Override
            public void onInstallSuccess(String pkgName, String version, String downloadUrl) {
                Log.i(TAG, "install sucess,call acs now,parameterKey:" + parameterKey);
                mContext.getAcsAgent().callAcsInform(event, null, new AcsRpcMethodCallback() {

                    @Override
                    public void onResponse(AcsRpcMethodResponse response) {
                        transferCompleteRequest.setCompleteTime(String.valueOf(CommUtility.getCurrentTime()));
                        mContext.getAcsAgent().callAcs(transferCompleteRequest, null, true);
                    }

                    @Override
                    public void onFailed(AcsRpcMethodResponse response) {
                    }
                }, true);
            }

            @Override
            public void onInstallFailed(String pkgName, String version, String downloadUrl, final int faultCode) {
                Log.i(TAG, "install error");
                mContext.getAcsAgent().callAcsInform(event, null, new AcsRpcMethodCallback() {

                    @Override
                    public void onResponse(AcsRpcMethodResponse response) {
                        FaultStruct faultStruct = new FaultStruct();
                        faultStruct.setFaultCode(faultCode);
                        faultStruct.setFaultString("install fault");
                        transferCompleteRequest.setFaultStruct(faultStruct);
                        transferCompleteRequest.setCompleteTime(String.valueOf(CommUtility.getCurrentTime()));
                        mContext.getAcsAgent().callAcs(transferCompleteRequest, null, true);
                    }

                    @Override
                    public void onFailed(AcsRpcMethodResponse response) {
                    }
                }, true);

            }
        };
        // appType must not be null. install passes "" and the RPC path passes the parsed value,
        // and a missing value throws here.
        if (appType.equals("AppUninstall")) {
            Log.i(TAG, "uninstall app, send it to message center");
            // For uninstall, the request goes to the message center, and completion is reported at
            // once, without waiting for any uninstall result.
            MessageCenterUtil.sendMessage(mContext, 17, 3, "cpe3", pkgName, pkgName, "uninstall app");
            mContext.getAcsAgent().callAcsInform(event, null, new AcsRpcMethodCallback() {

                @Override
                public void onResponse(AcsRpcMethodResponse response) {
                    transferCompleteRequest.setCompleteTime(String.valueOf(CommUtility.getCurrentTime()));
                    mContext.getAcsAgent().callAcs(transferCompleteRequest, null, true);

                }

                @Override
                public void onFailed(AcsRpcMethodResponse response) {

                }
            }, true);

        } else {
            Log.i(TAG, "download app,send it to message center now, and response to acs now.");
            // The message-store write runs on its own thread, while the Inform below is sent at
            // the same time, so the ACS gets a completion report without waiting for the install.
            new Thread() {
                public void run() {
                    Log.d(TAG, "new thread to send to message center");
                    Msg msgCenter = new Msg();
                    msgCenter.mCategory = 16;
                    msgCenter.mData = downloadUrl;
                    msgCenter.mSource = 3;
                    // mExtra holds "silent_installation" and mTitle holds the package name,
                    // alongside the URL in mData, for the installer that reads the message.
                    msgCenter.mExtra = "silent_installation";
                    msgCenter.mUserId = "cpe3";
                    msgCenter.mTitle = pkgName;
                    // The message is stamped with wall-clock milliseconds at the time it is
                    // created.
                    msgCenter.mTime = System.currentTimeMillis();
                    try {
                        Log.d(TAG, "send message .......title: " + msgCenter.mExtra + ", content: " + msgCenter.mData);
                        SylelorStore.Messages.putMessage(mContext.getAndroidContext().getContentResolver(), msgCenter);

                    } catch (Exception e) {
                        // Only logged; this does not change the report, which is sent
                        // independently below.
                        e.printStackTrace();
                        Log.e(TAG, "SylelorStore.Messages.putMessage error :" + e.getMessage());
                    }

                };
            }.start();

            mContext.getAcsAgent().callAcsInform(event, null, new AcsRpcMethodCallback() {

                @Override
                public void onResponse(AcsRpcMethodResponse response) {
                    transferCompleteRequest.setCompleteTime(String.valueOf(CommUtility.getCurrentTime()));
                    mContext.getAcsAgent().callAcs(transferCompleteRequest, null, true);

                }

                @Override
                public void onFailed(AcsRpcMethodResponse response) {

                }
            }, true);
        }
    }

    /**
     * setBootLogo.
     * 
     * @param pkgName
     *            pkgName
     * @param downloadUrl
     *            downUrl
     * @param tmpStoragePath
     *            path
     * @param downloadPath
     *            downPath
     * @param taskId
     *            id
     * @param parameterKey
     *            key
     */
    private void setBootLogo(final String pkgName, String downloadUrl, String tmpStoragePath, String downloadPath,
            String taskId, final String parameterKey) {
        // Writes the boot logo or sound request to the message store on the caller's thread: the
        // image URL goes in mImgUrl, the file name in mData and the target directory in mExtra. It
        // then reports to the ACS.
        Msg msg = new Msg();
        msg.mTitle = "Set Boot Logo";
        msg.mUserId = "cpe3";
        msg.mSource = 3;
        msg.mCategory = 15;
        msg.mImgUrl = downloadUrl;
        msg.mData = pkgName;
        msg.mExtra = downloadPath;
        Log.d(TAG, "setBootLogo, downloadUrl: " + downloadUrl + " ,pkgName: " + pkgName + " ,mExtra: " + downloadPath);
        // This call has no try block, so an exception from it leaves this method before any ACS
        // report and reaches the Download listener.
        SylelorStore.Messages.putMessage(mContext.getAndroidContext().getContentResolver(), msg);
        Log.d(TAG, "notify message center to set boot logo");
        final TransferCompleteRequest transferCompleteRequest = new TransferCompleteRequest();
        transferCompleteRequest.setId(taskId);
        transferCompleteRequest.setCommandKey(parameterKey);
        // Start and completion times are both taken here, before the Inform, so they are nearly
        // the same value.
        transferCompleteRequest.setStartTime(String.valueOf(CommUtility.getCurrentTime()));
        transferCompleteRequest.setCompleteTime(String.valueOf(CommUtility.getCurrentTime()));
        final InformRequest.EventStruct event = new InformRequest.EventStruct();
        event.setEventCode("7 TRANSFER COMPLETE");
        event.setCommandKey(parameterKey);
        mContext.getAcsAgent().callAcsInform(event, null, new AcsRpcMethodCallback() {
            @Override
            public void onResponse(AcsRpcMethodResponse response) {
                // The completion time was already set above, so the request is sent as it is.
                mContext.getAcsAgent().callAcs(transferCompleteRequest, null, true);

            }

            @Override
            public void onFailed(AcsRpcMethodResponse response) {
                // When the Inform fails, the same request is sent again with a fault attached,
                // through transferFailed.
                transferFailed(transferCompleteRequest);

            }
        }, true);

    }

    private void transferFailed(TransferCompleteRequest transferCompleteRequest) {
        // Attaches fault 9010 with the text "copy file failed." to the request and sends it; the
        // caller's request already carries its start and completion times.
        FaultStruct faultStruct = new FaultStruct();
        faultStruct.setFaultCode(9010);
        faultStruct.setFaultString("copy file failed.");
        transferCompleteRequest.setFaultStruct(faultStruct);
        mContext.getAcsAgent().callAcs(transferCompleteRequest, null, true);
    }

    private void showDialog() {
        // Avoids calling show on a dialog that is already visible.
        if (!notifyDialog.isShowing()) {
            notifyDialog.show();
        }
    }

    private void cancelDialog() {
        // Does nothing if the dialog is not showing; otherwise it dismisses and then cancels.
        if (notifyDialog.isShowing()) {
            notifyDialog.dismiss();
            notifyDialog.cancel();
        }
    }

    private Dialog createPanelDialog(Context context, View panel, String title) {
        // Returns the cached dialog, so the window settings below are applied only once.
        if (null != notifyDialog) {
            return notifyDialog;
        }
        // This local variable shadows the field of the same name; the caller stores the returned
        // dialog in the field.
        Dialog notifyDialog = new Dialog(context, R.style.AppTheme) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                        && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                        && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    return super.onKeyDown(keyCode, event);
                }
                return false;
            };
        };

        // The panel already inflated by the caller becomes the dialog's whole content.
        notifyDialog.setContentView(panel);

        notifyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // Gravity END with x 450 and y 0 places a 400 by 300 pixel window toward the trailing edge
        // of the screen.
        Window notifyWindow = notifyDialog.getWindow();
        notifyWindow.setGravity(Gravity.END);
        final WindowManager.LayoutParams panelParams = notifyWindow.getAttributes();
        panelParams.token = null;
        // TYPE_SYSTEM_ALERT lets the dialog show from a non-activity context with no window token,
        // and it needs the SYSTEM_ALERT_WINDOW permission.
        panelParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        panelParams.width = 400;
        panelParams.height = 300;
        panelParams.y = 0;
        panelParams.x = 450;
        // A translucent pixel format lets see-through parts of the panel show what lies beneath.
        panelParams.format = PixelFormat.TRANSLUCENT;
        notifyWindow.setAttributes(panelParams);
        // FLAG_ALT_FOCUSABLE_IM changes how the window relates to the input method, according to
        // the window's focusable setting.
        notifyWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        return notifyDialog;
    }

    /**
     * install apk when softModule intial.
     */
    private void lazyInstall() {
        // The settings value names a package whose install was left pending; null or "" means
        // there is nothing to do.
        String pkgName = mContext.getSettings().getLazyInstall();
        Log.i(TAG, "lazy install apk name:" + pkgName);
        if (null != pkgName && !pkgName.equals("")) {
            SoftwaremoduleManager mSoftwaremoduleManager = mContext.getManager(SoftwaremoduleManager.class);
            // Installs through the registered manager with version "1.0", an empty URL, install
            // type 1, no immediate run, no boot start and no listener.
            mSoftwaremoduleManager.install(pkgName, "1.0", "", 1, false, false, null);
        }
        // The pending entry is removed in every case, including empty values, so each stored name
        // is tried at most once.
        mContext.getSettings().removeLazyInstall();
    }

    /**
     * setWallpaper.
     * 
     * @param imageUrl
     *            url
     * @param taskId
     *            id
     * @param parameterKey
     *            key
     */
    private void setWallpaper(String imageUrl, String taskId, String parameterKey) {
        // Loads the image synchronously on the caller's thread and then reports to the ACS. The
        // wallpaper is changed only after TransferComplete has been answered.
        final InformRequest.EventStruct event = new InformRequest.EventStruct();
        event.setEventCode("7 TRANSFER COMPLETE");
        event.setCommandKey(parameterKey);
        final TransferCompleteRequest transferCompleteRequest = new TransferCompleteRequest();
        transferCompleteRequest.setId(taskId);
        transferCompleteRequest.setCommandKey(parameterKey);
        transferCompleteRequest.setStartTime(String.valueOf(CommUtility.getCurrentTime()));
        Bitmap bitmapTmp = null;
        try {
            // Any exception while loading goes to the catch, which attaches a fault to the request
            // before returning.
            bitmapTmp = DownloadHelper.loadImageFromUrl(imageUrl, 1, false);
        } catch (Exception e) {
            e.printStackTrace();
            FaultStruct faultStruct = new FaultStruct();
            faultStruct.setFaultCode(9010);
            faultStruct.setFaultString("download wallpaper failed.");
            transferCompleteRequest.setFaultStruct(faultStruct);
            return;
        } finally {

            // The finally block runs even after the catch returns. The Inform and TransferComplete
            // therefore go out in both cases: on success the request has no fault, and on failure
            // it carries the fault and bitmap is null.
            final Bitmap bitmap = bitmapTmp;
            mContext.getAcsAgent().callAcsInform(event, null, new AcsRpcMethodCallback() {
                @Override
                public void onResponse(AcsRpcMethodResponse response) {
                    transferCompleteRequest.setCompleteTime(String.valueOf(CommUtility.getCurrentTime()));
                    mContext.getAcsAgent().callAcs(transferCompleteRequest, new AcsRpcMethodCallback() {

                        @SuppressLint("NewApi")
                        @Override
                        public void onResponse(AcsRpcMethodResponse response) {
                            // A null bitmap leaves the current wallpaper alone. Otherwise the
                            // rotation and its files are removed first, so the rotation does not
                            // replace this fixed image.
                            if (bitmap != null) {
                                deleteOldWallpaper();
                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext
                                        .getAndroidContext());
                                try {
                                    wallpaperManager.setBitmap(bitmap);
                                } catch (IOException e) {
                                    // A failure of setBitmap is only printed; the ACS has already
                                    // been told the transfer completed.
                                    e.printStackTrace();
                                }
                            }

                        };

                        @Override
                        public void onFailed(AcsRpcMethodResponse response) {

                        }
                    }, true);

                }

                @Override
                public void onFailed(AcsRpcMethodResponse response) {

                }
            }, true);

        }

    }

    private void saveWallpaperZip(final String imageUrl, final String externalPath, String taskId, String parameterKey) {
        // Images are unpacked into a "wallpaper" directory under the external path, the same
        // directory onStart scans and deleteOldWallpaper empties.
        final String wallPaperPath = externalPath + "/" + "wallpaper";
        String zipFileName = "wallpaper.zip";
        // Deletes any earlier wallpaper.zip first, since the download below saves to that same
        // name in externalPath.
        File oldzipFile = new File(externalPath + "/" + zipFileName);
        if (oldzipFile != null && oldzipFile.exists()) {
            oldzipFile.delete();
        }

        final InformRequest.EventStruct event = new InformRequest.EventStruct();
        event.setEventCode("7 TRANSFER COMPLETE");
        event.setCommandKey(parameterKey);
        final TransferCompleteRequest transferCompleteRequest = new TransferCompleteRequest();
        transferCompleteRequest.setId(taskId);
        transferCompleteRequest.setCommandKey(parameterKey);
        transferCompleteRequest.setStartTime(String.valueOf(CommUtility.getCurrentTime()));
        // 1.download
        DownloadTask downLoadTask = new DownloadTask(imageUrl, externalPath, new IDownloadListener() {

            @Override
            public void onDownloadSizeChange(int percent) {
                Log.i(TAG, "WallpaperZip download percent:" + percent);
                if (percent == SoftwareModuleConstants.FULL_PERCENT) {
                    mContext.getAcsAgent().callAcsInform(event, null, new AcsRpcMethodCallback() {
                        @Override
                        public void onResponse(AcsRpcMethodResponse response) {
                            transferCompleteRequest.setCompleteTime(String.valueOf(CommUtility.getCurrentTime()));
                            mContext.getAcsAgent().callAcs(transferCompleteRequest, new AcsRpcMethodCallback() {
                                @Override
                                public void onResponse(AcsRpcMethodResponse response) {
                                    try {
                                        deleteOldWallpaper();
                                        Log.i(TAG, "unzip file ,wallpaper storage path " + wallPaperPath);
                                        // Unpacks over the directory that deleteOldWallpaper just
                                        // emptied, so only the new zip's files remain.
                                        UnZip.unZip(externalPath + "/" + "wallpaper.zip", wallPaperPath);
                                        File zipFile = new File(externalPath + "/" + "wallpaper.zip");
                                        // Removes the zip once it has been unpacked; the unpacked
                                        // files are what onStart reloads on the next start.
                                        zipFile.delete();
                                        // A new list replaces the old one, so the rotation only
                                        // ever sees the freshly unpacked images.
                                        wallpapers = new ArrayList<Bitmap>();
                                        File wallpeperDir = new File(wallPaperPath);
                                        // If the directory cannot be listed, listFiles returns
                                        // null and the loop throws; the catch below logs it.
                                        File[] files = wallpeperDir.listFiles();
                                        for (File file : files) {
                                            if (!file.getName().equals("wallpaper.properties")) {
                                                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                if (bm != null) {
                                                    wallpapers.add(bm);
                                                }
                                            } else {
                                                wallpaperTntervel = getWallpaperIntervel();
                                            }
                                        }
                                        Message msg = new Message();
                                        msg.what = SoftwareModuleConstants.ONCHANGEWALLPAPER;
                                        // Waits once through CommUtility.sleep if mHandler has not
                                        // been created yet.
                                        if (mHandler == null) {
                                            CommUtility.sleep(1);
                                        }
                                        // Removing pending changes before sending leaves a single
                                        // scheduled rotation message, and the first new image
                                        // appears at once.
                                        mHandler.removeMessages(SoftwareModuleConstants.ONCHANGEWALLPAPER);
                                        mHandler.sendMessage(msg);
                                    } catch (Exception e) {
                                        // Any failure while unpacking or loading is only logged,
                                        // after success has already been reported to the ACS.
                                        Log.e(TAG, e.getMessage() + "");
                                    }
                                }

                                @Override
                                public void onFailed(AcsRpcMethodResponse response) {

                                }
                            }, true);
                        }

                        @Override
                        public void onFailed(AcsRpcMethodResponse response) {
                        }
                    }, true);
                }
            }

            @Override
            public void onDownloadException(int errorCode) {

            }
        }, "wallpaper.zip");

        Log.i(TAG, "WallpaperZip File start download");
        // The zip download and every callback above run on this new thread.
        new Thread(downLoadTask).start();

    }

    private void deleteOldWallpaper() {
        // The pending rotation is cancelled before files are deleted, so no change is scheduled
        // against a directory being emptied.
        mHandler.removeMessages(SoftwareModuleConstants.ONCHANGEWALLPAPER);
        String wallPaperPath = StorageUtil.getExternalPath(mContext) + "/" + "wallpaper";
        File wallPaperDir = new File(wallPaperPath);
        if (wallPaperDir.exists()) {
            File[] files = wallPaperDir.listFiles();
            // Deletes each entry in the directory but keeps the directory itself; File.delete
            // fails on a subdirectory that is not empty.
            for (File file : files) {
                file.delete();
            }
        }
    }

    @SuppressLint("NewApi")
    private void changeWallpaper() {
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext.getAndroidContext());
            // A null or empty list makes this a no-op. That covers the time before the first load
            // and a load that decoded nothing.
            if (wallpapers == null || wallpapers.size() == 0) {
                return;
            }
            // nextInt(size) returns 0 to size-1; with 3 images the index is 0, 1 or 2, and the
            // same image may be chosen twice in a row.
            int index = new Random().nextInt(wallpapers.size());
            Bitmap bitmap = wallpapers.get(index);
            if (bitmap != null) {
                wallpaperManager.setBitmap(bitmap);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }

    }

    /**
     * Null until the first load in onStart or saveWallpaperZip; each load replaces the whole list
     * instead of clearing it.
     */
    private List<Bitmap> wallpapers = null;
    /**
     * Delay in milliseconds between wallpaper changes, passed to sendMessageDelayed; it keeps the
     * default until a wallpaper.properties file is read.
     */
    private long wallpaperTntervel = SoftwareModuleConstants.DEFAULT_WALLPAPER_INTERVAL;

    private long getWallpaperIntervel() {
        // Reads the "interval" key from wallpaper.properties. For example, interval=60000 gives
        // 60000 ms, one change per minute. A missing file, a missing key (parseLong(null) throws)
        // or a non-numeric value returns the default.
        Properties properties = new Properties();
        try {
            String wallPaperPath =
                    StorageUtil.getExternalPath(mContext) + "/" + "wallpaper" + "/wallpaper.properties";
            // try-with-resources closes the stream whether or not load throws.
            try (FileInputStream in = new FileInputStream(wallPaperPath)) {
                properties.load(in);
            }
            String intervelStr = properties.getProperty("interval");
            return Long.parseLong(intervelStr);
        } catch (Exception e) {
            e.printStackTrace();
            return SoftwareModuleConstants.DEFAULT_WALLPAPER_INTERVAL;
        }
    }
}
