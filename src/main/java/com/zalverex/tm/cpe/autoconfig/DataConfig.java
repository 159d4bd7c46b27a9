package com.zalverex.tm.cpe.autoconfig;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

/**
 * config util.
 *
 */
public class DataConfig {
    private static final String TAG = DataConfig.class.getSimpleName();
    private static final String CONFIGPATH = "/data/cpe/files/cpe_data.cfg";
    /**
     * Whole "key=value" line written verbatim as a default entry.
     */
    private static final String MODEFORLOCKSCREENFLAG = "com.jrm.biaoqi.iappstore.lockscreen.lockflag=0";

    private static final String sslKey = "com.mstar.iptv.jetty.pref_ssl=false";
    private static final String nioKey = "com.mstar.iptv.jetty.pref_nio=true";
    private static final String portKey = "com.mstar.iptv.jetty.pref.port=8080";
    private static final String sslPortKey = "com.mstar.iptv.jetty.pref.sslport=8843";
    private static final String keystorePwdKey = "com.mstar.iptv.jetty.pref.keystore.pwd=OBF:1vny1zlo1x8e1vnw1vn61x8g1zlu1vn4";
    private static final String keymgrPwdKey = "com.mstar.iptv.jetty.pref.keymgr.pwd=OBF:1u2u1wml1z7s1z7a1wnl1u2g";
    private static final String truststorePwdKey = "com.mstar.iptv.jetty.pref.truststore.pwd=OBF:1vny1zlo1x8e1vnw1vn61x8g1zlu1vn4";
    private static final String keystoreFileKey = "com.mstar.iptv.jetty.pref.keystore.file=Keystore Filename";
    private static final String truststoreFileKey = "com.mstar.iptv.jetty.pref.truststore.file=Truststore Filename";
    private static final String pwdKey = "com.mstar.iptv.jetty.pref.pwd=admin";

    private static final String BBNO = "bbno=";
    private static final String PRODUCT_CLASS = "product_class=";
    private static final String SN = "serial_number=";
    private static final String SPARE_ACS_FLAG = "spare_acs_flag=0";
    private static final String CHECK_AD_TIME = "checkAdTime=";
    private static final String BOOTVIDEO_MD5 = "bootVideoMD5=";

    private static final String IS_BOOTSTRAP_TAG = "is_bootstrap=true";
    private static final String IS_REBOOT_TAG = "is_reboot=true";
    private static final String IS_RESTART_CPE = "is_restart_cpe=false";
    private static final String IS_CPE_INIT_SUCCESS = "is_cpe_init_success=false";
    private static final String REBOOT_PARAMETERKEY = "reboot_parameterkey=";
    private static final String USB_STORAGE_PATH = "usb_storage_path=";

    private static final String IS_LOCK_TAG = "is_locked=false";
    /**
     * 开机自启动程序
     */
    private static final String BOOT_START_APK = "boot_start_apk=";
    private static final String LAZY_INSTALL = "lazy_install=";

    /**
     * Each entry is one complete "key=value" line, written in this order only when the file is
     * first created; entries ending in "=" load as keys with an empty value.
     */
    private static final String[] DEFAULT_ENTRIES = {
            MODEFORLOCKSCREENFLAG, IS_BOOTSTRAP_TAG,
            IS_REBOOT_TAG, IS_RESTART_CPE,
            IS_CPE_INIT_SUCCESS, REBOOT_PARAMETERKEY,
            USB_STORAGE_PATH,
            IS_LOCK_TAG, BOOT_START_APK,
            LAZY_INSTALL,
            sslKey, nioKey, portKey,
            sslPortKey, keystorePwdKey, keymgrPwdKey,
            truststorePwdKey, keystoreFileKey, truststoreFileKey,
            pwdKey, BBNO, PRODUCT_CLASS,
            SN, SPARE_ACS_FLAG, CHECK_AD_TIME,
            BOOTVIDEO_MD5
    };

    private static Properties mProperties = null;

    static {
        File file = new File(CONFIGPATH);
        if (!file.exists() && createFile(CONFIGPATH)) {
            writeDefaults(CONFIGPATH);
        }
        if (file.exists()) {
            mProperties = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                mProperties.load(in);
            } catch (FileNotFoundException e) {
                Log.d(TAG, e.getMessage());
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns true only when this call newly created the file; an existing file, a path ending in
     * a separator, or a parent directory that cannot be made all give false.
     */
    private static boolean createFile(String destFileName) {
        if (destFileName.endsWith(File.separator)) {
            Log.d(TAG, "创建单个文件" + destFileName + "失败，目标文件不能为目录！");
            return false;
        }
        File file = new File(destFileName);
        if (file.exists()) {
            Log.d(TAG, "创建单个文件" + destFileName + "失败，目标文件已存在！");
            return false;
        } else {
            if (!file.getParentFile().exists()) {
                Log.d(TAG, "目标文件所在目录不存在，准备创建它！");
                if (!file.getParentFile().mkdirs()) {
                    Log.d(TAG, "创建目标文件所在目录失败！");
                    return false;
                }
            }
        }
        try {
            if (file.createNewFile()) {
                Log.d(TAG, "创建单个文件" + destFileName + "成功！");
                return true;
            } else {
                Log.d(TAG, "创建单个文件" + destFileName + "失败！");
                return false;
            }
        } catch (IOException e) {
            Log.d(TAG, "创建单个文件" + destFileName + "失败！" + e.getMessage());
            return false;
        }
    }

    private static void writeDefaults(String filePath) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
            fos = new FileOutputStream(new File(filePath));
            osw = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osw);
            for (String s : DEFAULT_ENTRIES) {
                // Properties.load accepts "\r\n" as a line terminator, so these lines parse as
                // separate entries.
                bw.write(s + "\r\n");

            }

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        } finally {
            try {

                // Closing the BufferedWriter flushes pending text and closes the streams beneath
                // it; the later close calls then have no effect.
                if (bw != null) {
                    bw.close();
                }
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }

            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * getProperty.
     *
     * @param name name
     * @param defualtValue defualtValue
     * @return value
     */
    public String getProperty(String name, String defualtValue) {
        // Values come from the file as read at class load; defualtValue is returned only when the
        // key is absent.
        return mProperties.getProperty(name, defualtValue);
    }

    /**
     * setProperty.
     *
     * @param name name
     * @param value value
     */
    public synchronized void setProperty(String name, String value) {
        OutputStream os = null;
        Log.d(TAG, "setProperty name:" + name + ",value:" + value);
        try {
            // Opening the stream truncates the file, so store() must rewrite the whole property
            // set each time, not just the changed key.
            os = new FileOutputStream(CONFIGPATH);
            mProperties.setProperty(name, value);
            mProperties.store(os, null);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        } finally {
            try {
                if (os != null) {
                    os.flush();
                }
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * removeProperty.
     *
     * @param name name
     */
    public void removeProperty(String name) {
        mProperties.remove(name);
    }
}
