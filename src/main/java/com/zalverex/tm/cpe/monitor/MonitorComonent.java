/*
 * Monitors the device for a TR-069 management server. At start it reads the device identity into
 * local config and runs integrity checks for certain product classes: an su binary, the hosts file
 * and the launcher count. It then registers one receiver for several custom broadcasts and
 * connectivity changes, and sends a boot Inform carrying business, location and app-status
 * parameters. Repeating alarms are armed only after that Inform gets an answer; each alarm
 * broadcast returns to the receiver, which runs a periodic Inform, a health sample or an
 * app-status save. Health samples gathered between Informs are shared in informHealth, averaged
 * into the next periodic Inform, and cleared when that Inform answers or fails.
 */
package com.zalverex.tm.cpe.monitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.zalverex.tm.common.AesCbcUtil;
import com.zalverex.tm.common.ByteArrayHEXStringUtil;
import com.zalverex.tm.common.MessageCenterUtil;
import com.zalverex.tm.common.zip.UnZip;
import com.zalverex.tm.cpe.CpeAndroidService;
import com.zalverex.tm.cpe.autoconfig.DataConfig;
import com.zalverex.tm.cpe.autoconfig.ModifiableParameterNode;
import com.zalverex.tm.cpe.core.CpeComonent;
import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.cpe.core.CpeRpcMethodListener;
import com.zalverex.tm.cpe.core.manager.AutoConfigManager;
import com.zalverex.tm.cpe.core.manager.AutoconfigManagerException;
import com.zalverex.tm.cpe.core.manager.LocalConfigManager;
import com.zalverex.tm.cpe.core.manager.MonitorManager;
import com.zalverex.tm.cpe.core.manager.mode.autoconfig.Node;
import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ParameterNode;
import com.zalverex.tm.cpe.device.AbstractSystemConfig;
import com.zalverex.tm.cpe.diagnostics.method.CpeHealthy;
import com.zalverex.tm.cpe.monitor.monitortask.ApkStatusArray;
import com.zalverex.tm.cpe.monitor.monitortask.DeskMonitorTask;
import com.zalverex.tm.cpe.monitor.monitortask.NetWorkUtil;
import com.zalverex.tm.cpe.monitor.monitortask.UserBehavioMonitorTask;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.AcsRpcMethodCallback;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.AcsRpcMethodResponse;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.InformRequest;
import com.zalverex.tm.cpe.tr069.common.FaultStruct;
import com.zalverex.tm.logging.JrmLogger;
import com.zalverex.tm.logging.JrmLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import sylelor.device.Device;
import sylelor.provider.SylelorStore;

/**
 * Each alarm keeps its AlarmManager and PendingIntent in fields so the matching stop method can
 * cancel it later; the keep-alive and app-status intents are created only inside the boot Inform's
 * success callback, so their start methods have no effect before then.
 */
public class MonitorComonent extends CpeComonent implements MonitorManager {

    private static final JrmLogger LOG = JrmLoggerFactory.getInstance(MonitorComonent.class);
    private static final String TAG = "MonitorComonent";

    /**
     * Expected hosts content after checkHosts strips every whitespace character from each line and
     * joins the lines together; anything else counts as a modified file.
     */
    private static final String INITIAL_HOSTS = "127.0.0.1localhost";
    /**
     * Second accepted hosts content, also holding the IPv6 loopback entry, compared in the same
     * stripped and joined form.
     */
    private static final String INITIAL_H838_HOSTS = "127.0.0.1localhost::1ip6-localhost";
    /**
     * Intent action queried by checkApplication; how many activities resolve it decides whether
     * the launcher check passes.
     */
    private static final String LAUNCHER_ACTION = "com.zalverex.heran.eoslauncher";

    /**
     * Action of every broadcast sent by broadCastToSylelor, which carries the state text in its
     * extras.
     */
    private static final String AUTHORIZE_CHANGED_ACTION = "com.zalverex.sylelor.intent.action.AUTHORIZE_STATE_CHANGED";

    /**
     * Archive unpacked into IDONG_FOLDER for one product class; the unpack runs only while the
     * folder does not exist yet, so later boots skip it.
     */
    private static final String IDONG_ZIP = "/data/idong.zip";
    private static final String IDONG_FOLDER = "/data/idong/";

    private CpeContext mContext;

    private String mMacAddr;
    /**
     * Set only when a hardware address was read: a fixed prefix followed by the address without
     * colons. It is both the key given to AesCbcUtil for the location info and a parameter of its
     * own.
     */
    private String encryptKey;

    /**
     * Prefixes the text of the broadcasts that report identity problems and server fault codes.
     */
    private String mSoftwareVersion;

    /**
     * handler working thread for keeping alive thread.
     */
    protected Handler mKeepAliveHandler;
    /**
     * Created lazily by startAlarmManager; startKeeyAlive and adjustKeeyAliveInterval schedule
     * nothing while it is still null.
     */
    private AlarmManager mAlarmManager;
    // 周期inform的广播
    private PendingIntent mKeeyAlivePendingIntent = null;
    // 网络和磁盘定时广播
    private AlarmManager mNetDeskAlarmManager;
    /**
     * Replaced on every startNetAndDeskMonitor call, so stopNetDeskAlarmManager cancels only the
     * latest schedule.
     */
    private PendingIntent mNetDeskPendingIntent = null;
    // app状态采集的广播
    private AlarmManager mAppAlarmManager;
    /**
     * Built once by startAppAlarmManager; startAppStatusMonitor needs both this and
     * mAppAlarmManager to be set.
     */
    private PendingIntent mAppStatusPendingIntent;

    // 网管配置的inform周期，收到网管下发的setparametervalues后，需要将该值赋给alarmMager
    private long mInterval = 60 * 60 * 1000L;

    /**
     * Taken from the context in setContext, so setContext must run before onStart; used to read
     * the inform interval and to store local parameters.
     */
    private LocalConfigManager mLocalConfigManager;
    /**
     * Guards unRegisterBroadcaseRceiver so that stopping without a registered receiver does not
     * call unregisterReceiver.
     */
    private boolean isRegisterReceiver = false;

    // 自定义的KeepAliveThread
    protected HandlerThread mKeepAliveHandlerThread;

    // 采集的策略结果数据
    private List<Map<String, String>> informHealth;
    /**
     * Instant health values, refreshed by getParameters just before each periodic Inform and
     * cleared when that Inform ends.
     */
    private Map<String, String> instantHealth;
    /**
     * Milliseconds between health samples. onStart overwrites it from the data model and falls
     * back to ten minutes, 600000 ms, when the stored value is empty or not a number.
     */
    long healthyInterval = 10 * 60 * 1000;
    private AlarmManager mHealthyAlarmManager;
    private PendingIntent mHealthyPendingIntent;

    // 自定义的KeepAliveThread
    private class KeepAliveThread extends HandlerThread {
        public KeepAliveThread() {
            super("keepAliveThread");
        }

        @Override
        protected void onLooperPrepared() {
            // Runs on the new thread once its looper exists; onStart also builds a handler on the
            // same looper right after start(), so either assignment gives a handler bound to this
            // thread.
            mKeepAliveHandler = new Handler(mKeepAliveHandlerThread.getLooper());
        }
    }

    /**
     * Single receiver for every action registered in registerBroadcastReceiver. It runs on the
     * main thread, so Informs and health sampling are posted to the keep-alive handler and
     * app-status saving to the common handler, while the desk and network checks run inline.
     */
    private BroadcastReceiver mKeepAliveBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "mKeepAliveBroadcastReceiver " + action);
            // Fired by the repeating keep-alive alarm, and once directly by keepAlive() at the end
            // of onStart.
            if (action.equals("com.jrm.tm.keepalive")) {
                mKeepAliveHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        keepAliveAction();
                    }
                });
                // 网络和磁盘轮询
            } else if (action.equals("com.jrm.tm.netdeskmonitor")) {
                // Runs on the receiver's thread; it may start a forced Inform when the desk check
                // reports full.
                deskAction();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Any connectivity change refreshes the network flag and the stored local IP.
                netAction();
            } else if (action.equals("com.jrm.tm.healthycycle")) {
                mKeepAliveHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Samples pile up here between Informs. Posting to the keep-alive thread
                        // keeps sampling on the same thread that runs getParameters for the
                        // periodic Inform.
                        if (informHealth == null) {
                            informHealth = new ArrayList<Map<String, String>>();
                        }
                        informHealth.add(CpeHealthy.getInstance().health(mContext));
                    }
                });
            } else if (action.equals("com.jrm.tm.lockscreen")) {
                // lock screen broadcasts are ignored
            } else if (action.equals("com.jrm.tm.saveappstatus")) {
                // app信息监控
                mContext.getCommonHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the current app status and writes it to a file, which
                        // getApkStatusOfJson loads at the next start.
                        saveAppStatusAction();
                    }
                });
            }

        }
    };

    /**
     * set the TMCcomponent context.
     */
    @Override
    public void setContext(CpeContext context) {
        // Only stores references; nothing is registered or started until onStart.
        mContext = context;
        mLocalConfigManager = context.getManager(LocalConfigManager.class);
    }

    @Override
    protected void onStart() throws Exception {
        // The base class start runs before this component creates its thread and receiver.
        super.onStart();

        // start the working thread
        mKeepAliveHandlerThread = new KeepAliveThread();
        // start() must come before getLooper(), which waits until the thread's looper is ready.
        mKeepAliveHandlerThread.start();
        mKeepAliveHandler = new Handler(mKeepAliveHandlerThread.getLooper());

        // Runs first because it fills mMacAddr, encryptKey and mSoftwareVersion, which
        // getUserMessageFromConfig and the fault broadcasts read later.
        readDeviceInfo();

        // Registered before keepAlive() at the end of onStart, so the first keep-alive broadcast
        // reaches this receiver.
        registerBroadcastReceiver();
        setLocalIp();
        // Listens for set-parameter RPCs on the two ManagementServer parameters. A new server URL
        // resets bootstrap and restarts the CPE, and the return skips the interval branch even
        // when both changed; otherwise a new interval re-arms the keep-alive alarm.
        mContext.registerTr069Listener(new CpeRpcMethodListener("tr069.rpcmethod.setparametervalues",
                new String[] { "Device.ManagementServer.URL", "Device.ManagementServer.PeriodicInformInterval" }) {
            @Override
            public void onReceive(Map<String, String> changedMaps, String parameterKey, String taskId) {

                // 改变服务器地址
                if (changedMaps.get("Device.ManagementServer.URL") != null) {
                    LOG.info("======Device.ManagementServer.URL========== changed");
                    mContext.getSettings().reSetBootstrap();
                    mContext.restartCpe();
                    return;
                } else if (changedMaps.get("Device.ManagementServer.PeriodicInformInterval") != null) {
                    reSetAliveCycle();
                }
            }
        });

        Log.d(TAG, "Read Business Account");
        // Parameters of the boot Inform. callAcsWhenBoot may add the reboot parameter key, and it
        // stores the business entries locally only after the server answers.
        List<ParameterNode> params = new ArrayList<ParameterNode>();
        // get business info
        getUserMessageFromConfig(params);

        // Adds the app status saved by the last run, if any, as one JSON parameter.
        Log.d(TAG, "get apk status");
        // add ParameterNodes from deParcelable
        getApkStatusOfJson(params);

        try {
            // Example: a stored value of 300000 gives a five-minute health cycle, while an empty
            // string makes parseLong throw and leaves the ten-minute default.
            healthyInterval = Long.parseLong(getValue("Device.X_JRM_TMC.STATISTIC.HealthyInterval"));
        } catch (Exception e) {
            healthyInterval = 10 * 60 * 1000;
        }

        // call acs of boot
        callAcsWhenBoot(params);

        // start keep alive timer
        keepAlive();

    }

    /**
     * Reads identity from the system config and stores each non-empty value as a local DeviceInfo
     * parameter. It broadcasts when the mac and SN pair fails checkMacAndSN, runs the integrity
     * checks for the listed product classes, and unpacks the archive for one class.
     */
    private void readDeviceInfo() {
        AbstractSystemConfig sysCfg = AbstractSystemConfig.getSystemConfig(mContext.getAndroidContext());

        String sManuFacturer = sysCfg.getManufacturer();
        String sManuFacturerOUI = sysCfg.getManufacturerOUI();
        String sProductClass = new CpeAndroidService().getProductClass(mContext.getAndroidContext());

        // the mac address is used as serial number
        String sSerialNumber = Device.getHardwareAddress(mContext.getAndroidContext());
        // Checked against the colon-free address in checkMacAndSN.
        String sn = Device.getDeviceSN();
        if (StringUtils.isNotEmpty(sSerialNumber)) {
            // strip the ':' separators of the mac address
            sSerialNumber = sSerialNumber.replaceAll(":", "");
            // Example: an address AA:BB:CC:00:11:22 becomes AABBCC001122, which is the serial
            // number, mMacAddr and the tail of encryptKey.
            mMacAddr = sSerialNumber;
            encryptKey = "liek" + sSerialNumber;
        }

        String sHardwareVersion = sysCfg.getHardwareVersion();
        String sSoftwareVersion = sysCfg.getSoftwareVersion();
        mSoftwareVersion = sSoftwareVersion;

        LOG.debug("sManuFacturer:" + sManuFacturer);
        LOG.debug("sManuFacturerOUI:" + sManuFacturerOUI);
        LOG.debug("sProductClass:" + sProductClass);
        LOG.debug("sSerialNumber:" + sSerialNumber);
        LOG.debug("sHardwareVersion:" + sHardwareVersion);
        LOG.debug("sSoftwareVersion:" + sSoftwareVersion);

        // Only non-empty values are put, so an empty field is never written.
        Map<String, String> params = new HashMap<String, String>();
        if (StringUtils.isNotEmpty(sManuFacturer)) {
            params.put("Device.DeviceInfo.Manufacturer", sManuFacturer);
        }
        if (StringUtils.isNotEmpty(sManuFacturerOUI)) {
            params.put("Device.DeviceInfo.ManufacturerOUI", sManuFacturerOUI);
        }
        if (StringUtils.isNotEmpty(sProductClass)) {
            params.put("Device.DeviceInfo.ProductClass", sProductClass);
        }
        if (StringUtils.isNotEmpty(sSerialNumber)) {
            params.put("Device.DeviceInfo.SerialNumber", sSerialNumber);
        }
        if (StringUtils.isNotEmpty(sHardwareVersion)) {
            params.put("Device.DeviceInfo.HardwareVersion", sHardwareVersion);
        }
        if (StringUtils.isNotEmpty(sSoftwareVersion)) {
            params.put("Device.DeviceInfo.SoftwareVersion", sSoftwareVersion);
        }

        // Same manager as mLocalConfigManager, fetched again with a null check; a failure to store
        // is only printed, and startup goes on.
        LocalConfigManager manager = mContext.getManager(LocalConfigManager.class);
        if (manager != null) {
            try {
                manager.setLocalParameterValues(params);
            } catch (AutoconfigManagerException e) {
                e.printStackTrace();
            }
        }

        // notify when mac or sn is invalid
        if (!checkMacAndSN(sSerialNumber, sn)) {
            // mSoftwareVersion was set a few lines above, so the broadcast text already carries
            // the version.
            Log.d(TAG, "send broadcast to message center mac or is error");
            broadCastToSylelor("Test version " + mSoftwareVersion + " " + "mac or sn is invalid");
        }

        // Only these product classes run checkYourSystem. checkSimpleOrStandard reads the last two
        // characters, so classes ending in 00 or 01 get the standard or simple launcher rule, and
        // the one ending in 02 skips the launcher check.
        if (sProductClass.equals("EOS0NK20HERNTV00") || sProductClass.equals("EOS0NK20HERNTV01")
                || sProductClass.equals("EOS0MUJIHERNTV00") || sProductClass.equals("EOS0MUJIHERNTV01")
                || sProductClass.equals("EOS0MNETHERNTV00") || sProductClass.equals("EOS0MNETHERNTV01")
                || sProductClass.equals("EOS0MUJIHERNTV02") || sProductClass.equals("EOS0MAXMHERNTV00")) {

            checkYourSystem(sProductClass);

        }

        // unpack the idong archive once if it has not been unpacked yet
        if (sProductClass.equals("EOS0MUJIHERNTV02")) {
            // The archive and folder paths are fixed, so the check is the same on every boot.
            File idongZipFile = new File(IDONG_ZIP);
            Log.i(TAG, "idongZipFile exist?:" + idongZipFile + "  " + idongZipFile.exists());

            File idongFile = new File(IDONG_FOLDER);
            Log.i(TAG, "idongFile exist?:" + idongFile + "  " + idongFile.exists());

            // Unzips only when the archive exists and the folder does not; once the folder exists,
            // later boots skip this block.
            if (idongZipFile.exists() && !idongFile.exists()) {
                try {
                    // Runtime.exec starts each chmod as a separate process and returns without
                    // waiting for it to finish.
                    Runtime rt = Runtime.getRuntime();
                    // readable by the other components, writable by this service only
                    String[] commandZip = { "chmod", "755", IDONG_ZIP };
                    String[] commandFolder = { "chmod", "-R", "755", IDONG_FOLDER };
                    rt.exec(commandZip);
                    UnZip.unZip(IDONG_ZIP, IDONG_FOLDER);
                    rt.exec(commandFolder);
                } catch (ZipException e) {
                    Log.e(TAG, e.getMessage());
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }

            }
        }
    }

    // check device mac and sn
    private boolean checkMacAndSN(String mac, String sn) {
        // True only when both values are non-null, the mac has 12 hex digits and is neither all
        // zeros nor all F, the SN has 24 characters, starts with ES, and contains the mac.
        // Example: mac aabbcc001122 is upper-cased and passes when the 24-character SN holds
        // AABBCC001122.
        if ((mac == null) || (sn == null)) {
            return false;
        }

        // modifiy because of lower and upper case
        mac = mac.toUpperCase();
        sn = sn.toUpperCase();

        Log.i(TAG, "checkMacAndSN as format Mac is:" + mac + ", SN is:" + sn);
        // mac 12 chars, sn 24 chars
        if ((mac.length() != 12) || (sn.length() != 24)) {
            return false;
        }
        // reject all zero or all F
        if (mac.equals("000000000000") || mac.equals("FFFFFFFFFFFF")) {
            return false;
        }
        // check mac format(12 hex digits)
        if (!PatternMacCheck(mac)) {
            // Also rejects lengths of 12 that hold non-hex characters such as G or a colon.
            return false;
        }
        // check SN head is "ES"
        if (!sn.substring(0, 2).equals("ES")) {
            // Compared after upper-casing, so an SN starting with es also passes.
            return false;
        }
        // check mac matching SN
        if (!sn.contains(mac)) {
            // The mac may appear at any position inside the SN.
            return false;
        }
        return true;
    }

    /**
     * The ^ and $ anchors make find() succeed only when the whole string is exactly twelve hex
     * digits of either case.
     */
    public static boolean PatternMacCheck(String mac) {
        String patternMac = "^[a-fA-F0-9]{12}$";
        Pattern pa = Pattern.compile(patternMac);
        return pa.matcher(mac).find();

    }

    /**
     * Reports at most one outcome per boot: the su check comes first, then the hosts check, and
     * the launcher check only when both pass. The states broadcast are 0, 1, and 2 or 3 from
     * checkAction.
     */
    private void checkYourSystem(String ProductClass) {
        // check if your system is root,send 0
        if (isRoot()) {
            LOG.info("MonitorComonent, your system has been root");
            broadCastToSylelor("0");
        }
        // check /system/etc/hosts send 1
        else if (checkHosts()) {
            LOG.info("MonitorComonent, your hosts file has been modified");
            broadCastToSylelor("1");
        } else {
            checkAction(ProductClass);
        }
    }

    /**
     * Any class ending other than 00 or 01 maps to -1 and falls to default, so no launcher check
     * and no broadcast.
     */
    private void checkAction(String ProductClass) {
        switch (checkSimpleOrStandard(ProductClass)) {
        // Check Standard app: Launcher
        case 0:
            // The standard rule wants exactly one activity resolving the launcher action; zero or
            // two both broadcast 2.
            if (checkApplication() != 1) {
                LOG.info("MonitorComonent, Standard, do not have launcher");
                broadCastToSylelor("2");
            }
            break;
        // Check Simple app: Launcher and slaucher
        case 1:
            // The simple rule wants exactly two resolving activities; any other count broadcasts
            // 3.
            if (checkApplication() != 2) {
                LOG.info("MonitorComonent, Simple, do not have launcher or slaucher");
                broadCastToSylelor("3");
            }
            break;
        default:
            break;
        }
    }

    // check if your system is root
    private boolean isRoot() {
        // Only this one path is looked at; an su binary elsewhere is not detected here.
        File file = new File("/system/bin/su");
        return file.exists();
    }

    // check /system/etc/hosts
    private boolean checkHosts() {
        // Returns true when the hosts file differs from both accepted contents or cannot be read.
        LOG.info("MonitorComonent, check hosts");
        File hostsFile = new File("/system/etc/hosts");
        BufferedReader fr = null;
        String oneLine = null;
        StringBuffer sb = new StringBuffer();
        try {
            // A missing or unreadable hosts file counts as modified, since every catch returns
            // true.
            fr = new BufferedReader(new InputStreamReader(new FileInputStream(hostsFile)));
            // read first line
            oneLine = fr.readLine();
            while (oneLine != null) {
                LOG.info("MonitorComonent, oneLine : " + oneLine);
                oneLine = replaceBlankAndTab(oneLine);
                LOG.info("MonitorComonent, oneLineNew : " + oneLine);
                sb.append(oneLine);
                oneLine = fr.readLine();
            }
            if (INITIAL_HOSTS.equals(sb.toString())) {
                return false;
            } else if (INITIAL_H838_HOSTS.equals(sb.toString())) {
                return false;
            } else {
                return true;
            }
        } catch (FileNotFoundException e) {
            LOG.error(TAG, e);
            return true;
        } catch (IOException e) {
            LOG.error(TAG, e);
            return true;
        } catch (Exception e) {
            LOG.error(TAG, e);
            return true;
        } finally {
            // Closing in finally runs after any of the returns above, and a close failure is only
            // logged.
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    LOG.error(TAG, e);
                }
            }
        }
    }

    // get ProductClass end of 00 01
    private int checkSimpleOrStandard(String productClass) {
        // Starts at -1, so the result is 0 for an 00 ending, 1 for 01, and -1 otherwise; a string
        // shorter than two characters makes substring throw.
        int flag = -1;
        String lastTwo = productClass.substring(productClass.length() - 2, productClass.length());
        if (lastTwo.equals("00")) {
            LOG.info("MonitorComonent, productClass : " + "Standard");
            flag++;
        } else if (lastTwo.equals("01")) {
            LOG.info("MonitorComonent, productClass : " + "Simple");
            flag += 2;
        }
        return flag;
    }

    // check Launcher and Slaucher application
    private int checkApplication() {
        // Returns the count of activities, not a yes or no, so checkAction can require one or two.
        PackageManager pm = mContext.getAndroidContext().getPackageManager();
        Intent launcherIntent = new Intent(LAUNCHER_ACTION);
        // MATCH_DEFAULT_ONLY keeps only activities whose filter declares the default category.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY);
        LOG.info("MonitorComonent, resolveInfos size : " + resolveInfos.size());
        LOG.info("MonitorComonent, resolveInfos : " + resolveInfos);
        return resolveInfos.size();
    }

    private String replaceBlankAndTab(String str) {
        String dest = "";
        if (str != null) {
            // Removes every whitespace character, including spaces, tabs, carriage returns and
            // newlines; a null line gives an empty string.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * The state text goes into authorize_message, while authorize_state is 0 for every report sent
     * from here.
     */
    private void broadCastToSylelor(String state) {
        Intent priduct_intent = new Intent();
        priduct_intent.setAction(AUTHORIZE_CHANGED_ACTION);
        priduct_intent.putExtra("authorize_state", 0);
        priduct_intent.putExtra("authorize_message", state);
        mContext.getAndroidContext().sendBroadcast(priduct_intent);
    }

    /**
     * just call the acs inform request when os boot. the request carries
     * 0 BOOTSTRAP when bootstrapping, M Reboot and 1 BOOT after a requested
     * reboot, otherwise 1 BOOT.
     * 
     * @param params
     */
    @Override
    public void callAcsWhenBoot(List<ParameterNode> params) {

        // Captured by the callback, which clears the bootstrap or reboot flag only after the
        // server answers, so a failed boot Inform keeps those flags for the next boot.
        List<InformRequest.EventStruct> events = new ArrayList<InformRequest.EventStruct>();
        if (mContext.getSettings().isBootstrap()) {
            InformRequest.EventStruct event = new InformRequest.EventStruct();
            event.setEventCode("0 BOOTSTRAP");
            events.add(event);
        } else if (mContext.getSettings().isReboot()) {
            InformRequest.EventStruct event = new InformRequest.EventStruct();
            event.setEventCode("M Reboot");
            events.add(event);

            InformRequest.EventStruct event2 = new InformRequest.EventStruct();
            event2.setEventCode("1 BOOT");
            events.add(event2);

            // add parameterKey of reboot to parameters
            String parameterKey = mContext.getSettings().getRebootParameterKey();
            // The parameter key saved with the reboot request is sent back in this Inform and then
            // cleared in onResponse.
            ModifiableParameterNode pk = new ModifiableParameterNode();
            pk.setName("Device.ManagementServer.ParameterKey");
            pk.setValue(parameterKey);

            params.add(pk);
        } else {
            InformRequest.EventStruct event = new InformRequest.EventStruct();
            event.setEventCode("1 BOOT");
            events.add(event);
        }
        // All repeating work is armed in onResponse, so no periodic alarm runs until the server
        // answers the boot Inform; onFailed only reports the fault and leaves every alarm unarmed.
        mContext.getAcsAgent().callAcsInform(events, params, 60, new AcsRpcMethodCallback() {

            @Override
            public void onResponse(AcsRpcMethodResponse response) {
                Log.d(TAG, "callAcsInform.onResponse.");

                for (InformRequest.EventStruct event : events) {
                    // clear the bootsrap or reboot flag.
                    if ("0 BOOTSTRAP".equals(event.getEventCode())) {
                        mContext.getSettings().completeBootstrap();
                    } else if ("M Reboot".equals(event.getEventCode())) {
                        mContext.getSettings().setRebootValue(false);
                        mContext.getSettings().setRebootParameterKey("");
                    }
                }

                // Business parameters are stored locally only after the server has received them.
                saveBusinessMessage(params);

                // Both pending intents must exist before startKeeyAlive and startAppStatusMonitor
                // below, which schedule nothing without them.
                startAlarmManager();
                startAppAlarmManager();
                // 启动检查boot et config的线程
                startCheckBootAdsConfig();
                // 启动keep alive轮询
                startKeeyAlive(SystemClock.elapsedRealtime() + mLocalConfigManager.getManagementServer()
                        .getPeriodicInformInterval().intValue(), mLocalConfigManager.getManagementServer()
                        .getPeriodicInformInterval().intValue());
                // 启动app状态信息的定时广播
                long saveAppStatusInterval = Long.parseLong(getValue("Device.X_JRM_TMC.STATISTIC.SaveAppStatusInterval"));
                // The app-status interval comes from the data model in milliseconds, and the first
                // broadcast fires one interval after now on the elapsed-realtime clock.
                startAppStatusMonitor(SystemClock.elapsedRealtime() + saveAppStatusInterval, saveAppStatusInterval);
                // start the health sampling cycle
                startHealthyMonitor(SystemClock.elapsedRealtime() + healthyInterval, healthyInterval);

                Log.i(TAG, "Boot onResponse:" + response.toString());
                // Set in both callbacks, so it marks only that the boot Inform finished, whatever
                // the outcome.
                CpeAndroidService.FIRST_CALL_ACS = 1;
            }

            @Override
            public void onFailed(AcsRpcMethodResponse response) {

                // Turns known server fault codes into broadcasts before logging.
                callAcsFaultResopnse(response);

                Log.d(TAG, "Boot onFailed:" + (response == null ? "resopnse is null" : response.toString()));

                CpeAndroidService.FIRST_CALL_ACS = 1;
            }
        }, true);

    }

    /**
     * Sends one immediate keep-alive broadcast, so a periodic Inform is queued right after the
     * boot Inform, before any alarm exists.
     */
    private void keepAlive() {
        Log.d(TAG, "send keep alive broadcast on start cpe");

        Intent myIntent = new Intent();
        myIntent.setAction("com.jrm.tm.keepalive");
        mContext.getAndroidContext().sendBroadcast(myIntent);
    }

    /**
     * Only prepares the manager and the pending intent; nothing is scheduled until startKeeyAlive.
     * Once created, the pending intent is kept and reused by later calls.
     */
    private void startAlarmManager() {
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getAndroidContext()
                    .getSystemService(Context.ALARM_SERVICE);
        }
        // keep alive broadcast
        Intent keepAliveIntent = new Intent("com.jrm.tm.keepalive");
        if (mKeeyAlivePendingIntent == null) {
            // All four alarm intents use request code 0 but differ by action, so
            // FLAG_CANCEL_CURRENT replaces only a pending intent with this same action.
            mKeeyAlivePendingIntent = PendingIntent.getBroadcast(mContext.getAndroidContext(), 0, keepAliveIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    private void registerBroadcastReceiver() {
        // start keep alive broadcast
        IntentFilter keeyAliveIntentFilter = new IntentFilter();
        keeyAliveIntentFilter.addAction("com.jrm.tm.keepalive");
        keeyAliveIntentFilter.addAction("com.jrm.tm.netdeskmonitor");
        keeyAliveIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        keeyAliveIntentFilter.addAction("com.jrm.tm.saveappstatus");
        keeyAliveIntentFilter.addAction("com.jrm.tm.healthycycle");
        keeyAliveIntentFilter.addAction("com.jrm.tm.lockscreen");
        // Registered at runtime, so these actions reach the receiver only between onStart and
        // onStop.
        mContext.getAndroidContext().registerReceiver(mKeepAliveBroadcastReceiver, keeyAliveIntentFilter);
        isRegisterReceiver = true;
    }

    private void unRegisterBroadcaseRceiver() {
        if (isRegisterReceiver) {
            // Reset so that a second stop does not unregister twice.
            mContext.getAndroidContext().unregisterReceiver(mKeepAliveBroadcastReceiver);
            isRegisterReceiver = false;
        }
    }

    /**
     * Runs the boot video query at most once per calendar day: checkAdTime holds the millisecond
     * time of the last saved result, and the query runs when it is empty or checkTime reports at
     * least one day.
     */
    private void startCheckBootAdsConfig() {
        // 计算是否一天
        DataConfig dataConfig = new DataConfig();
        String property = dataConfig.getProperty("checkAdTime", "");

        long nowTime = System.currentTimeMillis();
        long checkTime = checkTime(property, nowTime);
        LOG.debug("checkTime is : " + checkTime);

        // Example: if checkAdTime is late yesterday and now is just after midnight, the dates
        // differ by one and the query runs; a stored value that is not a number yields -1 and
        // skips it.
        if (StringUtils.isEmpty(property) || checkTime >= 1) {

            final String pla = new CpeAndroidService().getProductClass(mContext.getAndroidContext());

            final String lver = AbstractSystemConfig.getSystemConfig(mContext.getAndroidContext())
                    .getSoftwareVersion();
            final String devId = new CpeAndroidService().getBbNo(mContext.getAndroidContext());
            // get mac as mac_id
            final String mac = Device.getHardwareAddress(mContext.getAndroidContext());

            // The network call runs on a plain new thread, outside both handler threads.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    callAdInterfaceAction(pla, lver, devId, mac);
                }
            }).start();
        }

    }

    /**
     * Formats both times as yyyy-MM-dd in the default time zone and parses them back to midnight,
     * so the result counts calendar days rather than 24-hour spans. It returns 1 when nothing is
     * stored and -1 when the stored value cannot be parsed.
     */
    private long checkTime(String timeBefore, long timeNow) {
        if (StringUtils.isEmpty(timeBefore)) {
            return 1;
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String dateBefore = null;
        String dateNow = null;
        try {
            dateBefore = df.format(Long.parseLong(timeBefore));
            dateNow = df.format(timeNow);
            LOG.info("dateBefore is : " + dateBefore);
            LOG.info("dateNow is : " + dateNow);
        } catch (Exception e) {
            LOG.error("date format error !!!", e);
        }

        Date DBefore = null;
        Date DNow = null;
        long betweenDate = -1;
        try {
            DNow = df.parse(dateNow);
            DBefore = df.parse(dateBefore);
            // Divides by 86400000 ms per day; whole days between two midnights give an exact
            // count, such as 3 for three days apart.
            betweenDate = (DNow.getTime() - DBefore.getTime()) / (60 * 60 * 24 * 1000);
        } catch (ParseException e) {
            LOG.error("date parse error !!!", e);
        } catch (Exception e) {
            LOG.error("something error !!!", e);
        }
        return betweenDate;

    }

    // app
    private void startAppAlarmManager() {
        // Created lazily, and the pending intent below is built only once, so repeated boot
        // responses reuse it.
        if (mAppAlarmManager == null) {
            mAppAlarmManager = (AlarmManager) mContext.getAndroidContext().getSystemService(
                    Context.ALARM_SERVICE);
        }
        // 启动APP状态定时器
        Intent appStatusIntent = new Intent("com.jrm.tm.saveappstatus");
        if (mAppStatusPendingIntent == null) {
            mAppStatusPendingIntent = PendingIntent.getBroadcast(mContext.getAndroidContext(), 0, appStatusIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Cancels the repeating alarm but keeps the pending intent, so startKeeyAlive can reuse it
     * afterwards.
     */
    protected void stopAlarmManager() {
        if (mKeeyAlivePendingIntent != null && mAlarmManager != null) {
            mAlarmManager.cancel(mKeeyAlivePendingIntent);
        }
    }

    protected void stopHealthyAlarmManager() {
        if (mHealthyPendingIntent != null && mHealthyAlarmManager != null) {
            mHealthyAlarmManager.cancel(mHealthyPendingIntent);
        }
    }

    protected void stopNetDeskAlarmManager() {
        if (mNetDeskPendingIntent != null && mNetDeskAlarmManager != null) {
            mNetDeskAlarmManager.cancel(mNetDeskPendingIntent);
        }
    }

    protected void stopAppAlarmManager() {
        if (mAppStatusPendingIntent != null && mAppAlarmManager != null) {
            mAppAlarmManager.cancel(mAppStatusPendingIntent);
        }
    }

    @Override
    protected void onStop() throws Exception {
        // The base stop runs first, then all four alarms are cancelled and the receiver removed,
        // and quitSafely lets already queued tasks finish before the thread ends.
        super.onStop();
        stopAppAlarmManager();
        stopNetDeskAlarmManager();
        stopHealthyAlarmManager();
        stopAlarmManager();

        unRegisterBroadcaseRceiver();
        // onStart starts a new one
        mKeepAliveHandlerThread.quitSafely();

    }

    @Override
    public void startKeeyAlive(long triggerAtTime, long interval) {
        // triggerAtTime is on the elapsed-realtime clock, for example elapsedRealtime() + 3600000
        // for the first Inform one hour ahead.
        mInterval = interval;
        if (mAlarmManager != null) {
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, mInterval,
                    mKeeyAlivePendingIntent);
        }
    }

    /*
     * start desk and net monitor task
     */
    @Override
    public void startNetAndDeskMonitor(long triggerAtTime, long interval) {
        // Unlike the keep-alive and app-status alarms, this one builds a fresh manager and pending
        // intent on every call; FLAG_CANCEL_CURRENT cancels the earlier intent, so the new
        // schedule replaces the old one.
        mNetDeskAlarmManager = (AlarmManager) mContext.getAndroidContext().getSystemService(Context.ALARM_SERVICE);
        mNetDeskPendingIntent = PendingIntent.getBroadcast(mContext.getAndroidContext(), 0,
                new Intent("com.jrm.tm.netdeskmonitor"), PendingIntent.FLAG_CANCEL_CURRENT);
        if (mNetDeskAlarmManager != null) {
            mNetDeskAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime,
                    interval, mNetDeskPendingIntent);
        }
    }

    /*
     * start app status monitor task
     */
    @Override
    public void startAppStatusMonitor(long triggerAtTime, long interval) {
        // Has no effect until the boot response has run startAppAlarmManager.
        if (mAppAlarmManager != null && mAppStatusPendingIntent != null) {
            mAppAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, interval,
                    mAppStatusPendingIntent);
        }
    }

    public void startHealthyMonitor(long triggerAtTime, long interval) {
        // Same rebuild-on-every-call pattern as the net and desk monitor, so calling it again
        // replaces the earlier health schedule.
        mHealthyAlarmManager = (AlarmManager) mContext.getAndroidContext().getSystemService(Context.ALARM_SERVICE);
        mHealthyPendingIntent = PendingIntent.getBroadcast(mContext.getAndroidContext(), 0,
                new Intent("com.jrm.tm.healthycycle"), PendingIntent.FLAG_CANCEL_CURRENT);
        if (mHealthyAlarmManager != null && mHealthyPendingIntent != null) {
            mHealthyAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, interval,
                    mHealthyPendingIntent);
        }
    }

    @Override
    public void adjustKeeyAliveInterval(long triggerAtTime, long interval) {
        // Cancels the current repeating alarm before setting the new one, so the interval never
        // runs twice at once.
        mInterval = interval;
        if (mKeeyAlivePendingIntent != null && mAlarmManager != null) {
            mAlarmManager.cancel(mKeeyAlivePendingIntent);
        }
        if (mAlarmManager != null) {
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, mInterval,
                    mKeeyAlivePendingIntent);
        }

    }

    /**
     * Updates the CPE's network flag from the active network and refreshes the stored IP.
     */
    private void netAction() {
        // check net state
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getAndroidContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A null active network counts as disconnected, the same as an unavailable one.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            Log.i(TAG, "the network is available");

            mContext.getCpeState().setNetworkConnected(true);
        } else {
            Log.i(TAG, "the network is not available");

            mContext.getCpeState().setNetworkConnected(false);
        }
        // Runs on every connectivity change; setLocalIp writes nothing for an empty address, so
        // the previous value stays.
        setLocalIp();
    }

    /**
     * check the app status and write to file.
     */
    private void saveAppStatusAction() {
        // The status is written to file on each alarm; it is read back only at the next start by
        // getApkStatusOfJson.
        ApkStatusArray apkStatusArray = UserBehavioMonitorTask.getApkStatus(mContext.getAndroidContext());
        UserBehavioMonitorTask.serializableToFile(apkStatusArray, mContext);
    }

    // 这里是keep alive工作
    private void keepAliveAction() {

        // getParameters runs on the keep-alive thread and adds one more health sample before the
        // Inform is sent.
        List<ParameterNode> params = getParameters();
        mContext.getAcsAgent().callAcsInform(new InformRequest.EventStruct("2 PERIODIC"), params, 2,
                new AcsRpcMethodCallback() {

            @Override
            public void onResponse(AcsRpcMethodResponse response) {
                Log.d(TAG, "receive 2 periodic response,clear informHealth and instantHealth");
                // Clearing in both callbacks drops the samples even when the Inform fails, so each
                // Inform averages only the samples taken since the previous attempt.
                clear();
            }

            @Override
            public void onFailed(AcsRpcMethodResponse response) {
                clear();
                callAcsFaultResopnse(response);
            }

            private void clear() {
                if (informHealth != null) {
                    informHealth.clear();
                }
                if (instantHealth != null) {
                    instantHealth.clear();
                }
            }
        }, true);

    }

    /**
     * keepAlive action to get available parameters.
     * 
     * @return parameters lists
     */
    private List<ParameterNode> getParameters() {

        // Builds the periodic Inform list from the instant health values, averages of the
        // accumulated health samples, and the current network type and flow.
        List<ParameterNode> list = new ArrayList<ParameterNode>();

        // 1. get only instant items when inform ,clear it
        if (instantHealth != null) {
            Log.d(TAG, "instantHealth is not null clear it");
            instantHealth.clear();
        }
        // Cleared above, then replaced by a fresh instant snapshot for this Inform.
        instantHealth = CpeHealthy.getInstance().instant(mContext);

        // 2. store every inform items
        if (informHealth == null) {
            Log.d(TAG, "informHealth is null");
            informHealth = new ArrayList<Map<String, String>>();
        }
        // first invoke method then add map.
        informHealth.add(CpeHealthy.getInstance().health(mContext));

        if ((instantHealth != null) && !instantHealth.isEmpty()) {
            for (Map.Entry<String, String> entry : instantHealth.entrySet()) {
                ModifiableParameterNode node = new ModifiableParameterNode();
                node.setName(entry.getKey());
                node.setValue(entry.getValue());
                list.add(node);
            }
        }

        // 3. cpu ,memory,delay数据特殊处理
        if ((informHealth != null) && !informHealth.isEmpty()) {
            String diagnosticsState = "";
            // average delay
            double tAverageResponseTime = 0;
            // cpu总内存
            double tMemoryToltal = 0;

            // 最大delay
            double tMaximumResponseTime = 0;
            // 最小delay
            double tMinimumResponseTime = 0;
            // 丢包
            double tFailureCount = 0;
            // cpu测试结果
            double tCpuResults = 0;
            double tSuccessCount = 0; // 正常传输计数
            // 内存测试结果
            double tMemoryResults = 0;

            // Any exception while reading or parsing a sample is logged, and the loop moves on to
            // the next sample.
            for (Map<String, String> tmpMap : informHealth) {
                try {
                    // After the loop this holds the state from the last sample read, not an
                    // average.
                    diagnosticsState = tmpMap.get("Device.LAN.IPPingDiagnostics.DiagnosticsState");
                    // delay
                    String averageResponseTime = tmpMap.get("Device.LAN.IPPingDiagnostics.AverageResponseTime");
                    // cpu总内存
                    String memoryToltal = tmpMap.get("Device.X_JRM_TMC.CPUMemoryDiagnostics.MemoryToltal");

                    // 最大delay
                    String maximumResponseTime = tmpMap.get("Device.LAN.IPPingDiagnostics.MaximumResponseTime");
                    // 最小delay
                    String minimumResponseTime = tmpMap.get("Device.LAN.IPPingDiagnostics.MinimumResponseTime");
                    // 丢包
                    String failureCount = tmpMap.get("Device.LAN.IPPingDiagnostics.FailureCount");
                    // cpu测试结果
                    String cpuResults = tmpMap.get("Device.X_JRM_TMC.CPUMemoryDiagnostics.CPUResults").split("\\|")[0]
                            .split("\\$")[1];
                    // 正常传输计数
                    String successCount = tmpMap.get("Device.LAN.IPPingDiagnostics.SuccessCount");
                    // 内存测试结果
                    String memoryResults = tmpMap.get("Device.X_JRM_TMC.CPUMemoryDiagnostics.MemoryResults")
                            .split("\\|")[0].split("\\$")[1];

                    // CPU and memory results are the text between the first '$' and the next '|'
                    // or '$'; for example "a$42.5|b$7" yields 42.5.
                    tAverageResponseTime += Double.parseDouble(averageResponseTime);
                    tMemoryToltal += Double.parseDouble(memoryToltal);
                    tMaximumResponseTime += Double.parseDouble(maximumResponseTime);
                    tMinimumResponseTime += Double.parseDouble(minimumResponseTime);
                    tFailureCount += Double.parseDouble(failureCount);
                    tCpuResults += Double.parseDouble(cpuResults);
                    tSuccessCount += Double.parseDouble(successCount);
                    tMemoryResults += Double.parseDouble(memoryResults);

                } catch (Exception e) {
                    LOG.error(e.getMessage() + "");
                }
            }

            // Divides each total by the sample count. Example: two samples with
            // AverageResponseTime 10 and 14 give a total of 24 and report "12.00".
            int size = informHealth.size();

            ModifiableParameterNode node = new ModifiableParameterNode();
            node.setName("Device.LAN.IPPingDiagnostics.DiagnosticsState");
            node.setValue(diagnosticsState);
            list.add(node);

            ModifiableParameterNode node2 = new ModifiableParameterNode();
            node2.setName("Device.LAN.IPPingDiagnostics.AverageResponseTime");
            node2.setValue(String.format("%.2f", tAverageResponseTime / size));
            list.add(node2);

            ModifiableParameterNode node3 = new ModifiableParameterNode();
            node3.setName("Device.X_JRM_TMC.CPUMemoryDiagnostics.MemoryToltal");
            node3.setValue(String.format("%.2f", tMemoryToltal / size));
            list.add(node3);

            ModifiableParameterNode node4 = new ModifiableParameterNode();
            node4.setName("Device.LAN.IPPingDiagnostics.MaximumResponseTime");
            node4.setValue(String.format("%.2f", tMaximumResponseTime / size));
            list.add(node4);

            ModifiableParameterNode node5 = new ModifiableParameterNode();
            node5.setName("Device.LAN.IPPingDiagnostics.MinimumResponseTime");
            node5.setValue(String.format("%.2f", tMinimumResponseTime / size));
            list.add(node5);

            ModifiableParameterNode node6 = new ModifiableParameterNode();
            node6.setName("Device.LAN.IPPingDiagnostics.FailureCount");
            node6.setValue(String.format("%.2f", tFailureCount / size));
            list.add(node6);

            ModifiableParameterNode node7 = new ModifiableParameterNode();
            node7.setName("Device.X_JRM_TMC.CPUMemoryDiagnostics.CPUResults");
            node7.setValue(String.format("%.2f", tCpuResults / size));
            list.add(node7);

            ModifiableParameterNode node8 = new ModifiableParameterNode();
            node8.setName("Device.LAN.IPPingDiagnostics.SuccessCount");
            node8.setValue(String.format("%.2f", tSuccessCount / size));
            list.add(node8);

            ModifiableParameterNode node9 = new ModifiableParameterNode();
            node9.setName("Device.X_JRM_TMC.CPUMemoryDiagnostics.MemoryResults");
            node9.setValue(String.format("%.2f", tMemoryResults / size));
            list.add(node9);
        }

        // 上报网络类型
        ModifiableParameterNode node10 = new ModifiableParameterNode();
        node10.setName("Device.X_JRM_TMC.STATISTIC.NetType");
        // Any "online_" text in the reported lan method name is removed before sending.
        node10.setValue(NetWorkUtil.getActiveLanMethod(mContext.getAndroidContext()).replace("online_", ""));
        list.add(node10);

        // 上报接收网速和发送网速
        Map<String, String> flow = NetWorkUtil.getLANFlow();

        // Values stored under the keys receve and send are reported exactly as returned.
        ModifiableParameterNode node11 = new ModifiableParameterNode();
        node11.setName("Device.X_JRM_TMC.STATISTIC.ReceveFlow");
        node11.setValue(flow.get("receve"));
        list.add(node11);

        ModifiableParameterNode node12 = new ModifiableParameterNode();
        node12.setName("Device.X_JRM_TMC.STATISTIC.SendFlow");
        node12.setValue(flow.get("send"));
        list.add(node12);
        // Network type and flow are added on every Inform, even when no health averages were
        // added.
        return list;
    }

    /**
     * reset keep alive interval cycle.
     */
    private void reSetAliveCycle() {
        // 停掉定时器
        stopAlarmManager();
        // 启动定时器
        startAlarmManager();

        // restart keep alive with the configured interval
        long periodicInformInterval = mLocalConfigManager.getManagementServer().getPeriodicInformInterval().intValue();
        // Cancels, then re-arms with the newly configured interval, with the first Inform one
        // interval from now; startAlarmManager reuses the existing pending intent.
        startKeeyAlive(SystemClock.elapsedRealtime() + periodicInformInterval, periodicInformInterval);
    }

    /**
     * start check user default desk.
     */
    private void deskAction() {
        // Sends a forced periodic Inform with no extra parameters and no callback when the desk is
        // full; otherwise nothing happens.
        if (DeskMonitorTask.isDeskFull()) {
            // force inform
            mContext.getAcsAgent().callAcsInform(new InformRequest.EventStruct("2 PERIODIC"), null, null, true);
        }
    }

    /**
     * call ad interface and store md5 into the data config.
     * 
     * @param productClass
     *            product class
     * @param lver
     *            software version
     * @param bbno
     *            bb no.
     * @param mac
     *            mac address
     */
    private void callAdInterfaceAction(String productClass, String lver, String bbno, String mac) {
        // Posts a JSON request built from the given values. When err is 0 and the returned ETAG
        // differs from the stored bootVideoMD5, it sends a message with the size, url, ETAG and
        // time in seconds, then saves checkAdTime and the new ETAG.
        LOG.info("join in callAdInterfaceAction ::: productClass:" + productClass + " lver:" + lver + " bbno:" + bbno
                + " mac:" + mac);
        // organize json
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("ifid", "BootVideoGet");
            jsonobj.put("pla", productClass);
            jsonobj.put("lver", lver);
            jsonobj.put("devId", bbno);
            jsonobj.put("mac", mac);
        } catch (JSONException e) {
            LOG.error("jsonobj error !!!", e);
        }
        LOG.debug("jsonobj is :::" + jsonobj);
        String invokeUrl = "http://ads.example/interface/clientService.jsp";

        // request json
        String resJson = NetWorkUtil.getJsonString(invokeUrl, jsonobj.toString(), -1);
        // The -1 passed above is given to getJsonString with a meaning defined there.
        LOG.debug("resJson is :::" + resJson);

        // parse json
        int errorCode = -1;
        String url = null;
        String ETAG = null;
        String size = null;

        JSONTokener jsonTokener;
        try {
            jsonTokener = new JSONTokener(resJson);
            // A non-object reply, a parse failure or any missing field ends the method without
            // saving, so checkAdTime stays as it was and the query repeats at the next boot.
            JSONObject resJSONObject = (JSONObject) jsonTokener.nextValue();
            errorCode = resJSONObject.getInt("err");
            url = resJSONObject.getString("url");
            ETAG = resJSONObject.getString("ETAG");
            size = resJSONObject.getString("size");
            LOG.debug("errCode is :::  " + errorCode + " url is :::  " + url + " MD5 is :::  " + ETAG
                    + " size is :::  " + size);
        } catch (Throwable e) {
            LOG.error("resJson error! no json!", e);
            return;
        }

        // Any non-zero err saves nothing.
        if (errorCode == 0) {
            DataConfig dataConfig = new DataConfig();
            // 比较md5
            long nowTime = System.currentTimeMillis();
            String property = dataConfig.getProperty("bootVideoMD5", "");

            // When the ETAG equals the stored one, checkAdTime is not updated either, so the query
            // runs at every boot until a different ETAG arrives.
            if (!StringUtils.isEmpty(ETAG) && (StringUtils.isEmpty(property) || !property.equals(ETAG))) {
                // 发消息
                MessageCenterUtil.sendMessage(mContext, 23, 3, "cpe3", size, url, ETAG + "," + nowTime / 1000);

                LOG.debug("save the md5 is: " + ETAG + " & time is: " + nowTime);
                // Written in milliseconds, which checkTime reads back with parseLong.
                dataConfig.setProperty("checkAdTime", String.valueOf(nowTime));
                dataConfig.setProperty("bootVideoMD5", ETAG);
            }

        }

    }

    /**
     * Stores the current local IP as Device.LAN.IPAddress; a null or empty address is skipped and
     * a store failure only logged.
     */
    private void setLocalIp() {
        String localIp = NetWorkUtil.getLocalIpAddress();
        if (localIp != null && !localIp.equals("")) {
            Map<String, String> ipMap = new HashMap<String, String>();
            ipMap.put("Device.LAN.IPAddress", localIp);

            try {
                mLocalConfigManager.setLocalParameterValues(ipMap);
            } catch (AutoconfigManagerException e) {
                Log.e(TAG, e.getMessage() + "");
            }
        }

    }

    /**
     * get user business message.
     * 
     * @param params
     *            parameter list
     * @throws AutoconfigManagerException
     */
    private void getUserMessageFromConfig(List<ParameterNode> params) throws AutoconfigManagerException {
        // Values come from getValue, so a missing entry is sent as an empty string rather than
        // left out.
        String businessNumber = getValue("Device.X_JRM_TMC.X_UTC.BusinessNumber");
        String businessPassword = getValue("Device.X_JRM_TMC.X_UTC.BusinessPasword");

        ModifiableParameterNode numberNode = new ModifiableParameterNode();
        numberNode.setName("Device.X_JRM_TMC.X_UTC.BusinessNumber");
        numberNode.setValue(businessNumber);

        ModifiableParameterNode passwordNode = new ModifiableParameterNode();
        passwordNode.setName("Device.X_JRM_TMC.X_UTC.BusinessPasword");
        passwordNode.setValue(businessPassword);

        ModifiableParameterNode snNode = new ModifiableParameterNode();
        snNode.setName("Device.X_EOS_TMC.DeviceInfo.SN");
        String sn = Device.getDeviceSN();
        snNode.setValue(sn);

        // device name
        ModifiableParameterNode deviceNameNode = new ModifiableParameterNode();
        deviceNameNode.setName("Device.X_EOS_TMC.DeviceInfo.DeviceName");
        String deviceName = Device.getDeviceName(mContext.getAndroidContext());
        Log.d(TAG, "the device name is: " + deviceName);
        deviceNameNode.setValue(deviceName);

        // location info
        ModifiableParameterNode locationInfoNode = new ModifiableParameterNode();
        locationInfoNode.setName("Device.X_EOS_TMC.DeviceInfo.LocationInfo");
        String locationInfo = getLocationInfo(mContext.getAndroidContext());
        Log.d(TAG, "loc info: " + locationInfo);

        // Depends on encryptKey set by readDeviceInfo; the encoded bytes are sent as hex text, and
        // the key goes out as its own parameter below.
        AesCbcUtil aes = new AesCbcUtil(encryptKey);
        String locInfoEncrypt = ByteArrayHEXStringUtil.ByteArrayToHEXString(aes.encode(locationInfo));
        locationInfoNode.setValue(locInfoEncrypt);

        // encryption key of the location info
        ModifiableParameterNode locationInfoEncryptKeyNode = new ModifiableParameterNode();
        locationInfoEncryptKeyNode.setName("Device.X_EOS_TMC.DeviceInfo.LocationEncrypt");
        locationInfoEncryptKeyNode.setValue(encryptKey);

        // BBNO
        ModifiableParameterNode bbnoNode = new ModifiableParameterNode();
        bbnoNode.setName("Device.X_EOS_TMC.DeviceInfo.BBNumber");
        String bbno = new CpeAndroidService().getBbNo(mContext.getAndroidContext());
        Log.d(TAG, "the device BB number is: " + bbno);
        // A null BB number, or the value 105075, is reported as an empty string.
        if (bbno == null || bbno.equals("105075")) {
            bbno = "";
        }
        bbnoNode.setValue(bbno);

        // add to parameterNode
        params.add(numberNode);
        // The order of these nodes is the order they appear in the boot Inform.
        params.add(passwordNode);
        params.add(snNode);
        params.add(deviceNameNode);
        params.add(locationInfoNode);
        params.add(locationInfoEncryptKeyNode);
        params.add(bbnoNode);

    }

    /**
     * get current location.
     * 
     * @param ctx
     * @return location info
     */
    private final String getLocationInfo(Context ctx) {
        // Falls back to "unknown" when the global setting is missing or empty, so a location
        // string is always encrypted.
        String location = SylelorStore.Global.getString(ctx.getContentResolver(), "location_info");
        if (location != null && !location.equals("")) {
            return location;
        } else {
            return new String("unknown");
        }
    }

    /**
     * get value from data model.
     * 
     * @param key
     *            data model path
     * @return the value
     */
    private String getValue(String key) {
        // Returns the first matching node's value, or an empty string when nothing matches or the
        // query throws; callers that parse the result get a NumberFormatException from parseLong
        // on that empty string.
        AutoConfigManager manager = mContext.getManager(AutoConfigManager.class);
        try {
            List<Node> node = manager.query(key, false);
            if (node == null || node.size() <= 0) {
                return "";
            }
            return ((ParameterNode) node.get(0)).getValue();
        } catch (AutoconfigManagerException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * add the serialized apk status as a parameter.
     * 
     * @param params
     */
    private void getApkStatusOfJson(List<ParameterNode> params) {
        // add parameters form file serializable
        ApkStatusArray apkStatusArray = UserBehavioMonitorTask.deSerializableFromFile(mContext);
        // Nothing is added when parseToJsonArray returns null.
        JSONArray jsonArray = UserBehavioMonitorTask.parseToJsonArray(apkStatusArray);
        if (jsonArray == null) {
            return;
        }

        ModifiableParameterNode apkStatus = new ModifiableParameterNode();
        apkStatus.setName("Device.X_JRM_TMC.STATISTIC.ApkStatus");
        apkStatus.setValue(jsonArray.toString());
        params.add(apkStatus);
    }

    /**
     * save the business parameters locally.
     * 
     * @param params
     */
    private void saveBusinessMessage(List<ParameterNode> params) {
        // Copies only the seven business and device-info entries from the boot parameters; other
        // entries such as ApkStatus or the reboot ParameterKey are not stored locally.
        Map<String, String> businessMessage = new HashMap<String, String>();

        for (ParameterNode parameterNode : params) {
            if (parameterNode.getName().equals("Device.X_JRM_TMC.X_UTC.BusinessNumber")) {
                businessMessage.put("Device.X_JRM_TMC.X_UTC.BusinessNumber", parameterNode.getValue());
            } else if (parameterNode.getName().equals("Device.X_JRM_TMC.X_UTC.BusinessPasword")) {
                businessMessage.put("Device.X_JRM_TMC.X_UTC.BusinessPasword", parameterNode.getValue());
            } else if (parameterNode.getName().equals("Device.X_EOS_TMC.DeviceInfo.SN")) {
                businessMessage.put("Device.X_EOS_TMC.DeviceInfo.SN", parameterNode.getValue());
            } else if (parameterNode.getName().equals("Device.X_EOS_TMC.DeviceInfo.DeviceName")) {
                businessMessage.put("Device.X_EOS_TMC.DeviceInfo.DeviceName", parameterNode.getValue());
            } else if (parameterNode.getName().equals("Device.X_EOS_TMC.DeviceInfo.LocationInfo")) {
                businessMessage.put("Device.X_EOS_TMC.DeviceInfo.LocationInfo", parameterNode.getValue());
            } else if (parameterNode.getName().equals("Device.X_EOS_TMC.DeviceInfo.BBNumber")) {
                businessMessage.put("Device.X_EOS_TMC.DeviceInfo.BBNumber", parameterNode.getValue());
            } else if (parameterNode.getName().equals("Device.X_EOS_TMC.DeviceInfo.LocationEncrypt")) {
                businessMessage.put("Device.X_EOS_TMC.DeviceInfo.LocationEncrypt", parameterNode.getValue());
            }
        }

        try {
            mLocalConfigManager.setLocalParameterValues(businessMessage);
        } catch (AutoconfigManagerException e) {
            e.printStackTrace();
        }
    }

    public void callAcsFaultResopnse(AcsRpcMethodResponse response) {
        // instanceof already fails for null, so only FaultStruct responses are handled; each
        // listed fault code sends a broadcast prefixed with mSoftwareVersion, and any other code
        // is ignored.
        if (response != null && response instanceof FaultStruct) {
            FaultStruct faultStruct = (FaultStruct) response;
            int falutCode = faultStruct.getFaultCode();
            Log.d(TAG, "call acs fault response falutCode :" + falutCode);

            switch (falutCode) {
            case 8845:
                Log.d(TAG, "send broadcast to message center as invalid mac or factory");
                // mMacAddr is null when no hardware address was read at start, and the text then
                // carries that null.
                broadCastToSylelor("Test version " + mSoftwareVersion + " " + mMacAddr);
                break;
            case 8848:
                Log.d(TAG, "send broadcast to message center as serial number auth failed");
                broadCastToSylelor("Test version " + mSoftwareVersion + " " + "Serial Number auth failed");
                break;
            case 8843:
            case 8844:
            case 8846:
            case 8849:
                Log.d(TAG, "send broadcast to message center productclass is error");
                broadCastToSylelor("Test version " + mSoftwareVersion + " " + "product class error");
                break;
            default:
                break;
            }
        }
    }

}
