package com.zalverex.tm.cpe.core;

import com.zalverex.tm.cpe.autoconfig.DataConfig;

/**
 * CPE flags kept in cpe_data.cfg through DataConfig.
 */
public class Settings {
    private static final String IS_BOOTSTRAP = "is_bootstrap";
    private static final String IS_REBOOT = "is_reboot";
    private static final String REBOOT_PARAMETERKEY = "reboot_parameterkey";
    private static final String USB_STORAGE_PATH = "usb_storage_path";
    private static final String LAZY_INSTALL = "lazy_install";

    private final DataConfig mConfig = new DataConfig();

    public boolean isBootstrap() {
        // A box with no stored flag counts as not yet bootstrapped.
        return Boolean.parseBoolean(mConfig.getProperty(IS_BOOTSTRAP, "true"));
    }

    /**
     * The first contact of a fresh box is a bootstrap, not a reboot: both flags are cleared.
     */
    public void completeBootstrap() {
        mConfig.setProperty(IS_BOOTSTRAP, "false");
        mConfig.setProperty(IS_REBOOT, "false");
    }

    public void reSetBootstrap() {
        mConfig.setProperty(IS_BOOTSTRAP, "true");
    }

    public boolean isReboot() {
        // With no stored flag, no reboot is pending.
        return Boolean.parseBoolean(mConfig.getProperty(IS_REBOOT, "false"));
    }

    public void setRebootValue(boolean reboot) {
        mConfig.setProperty(IS_REBOOT, String.valueOf(reboot));
    }

    public String getRebootParameterKey() {
        // With no stored key, this is an empty string.
        return mConfig.getProperty(REBOOT_PARAMETERKEY, "");
    }

    public void setRebootParameterKey(String parameterKey) {
        mConfig.setProperty(REBOOT_PARAMETERKEY, parameterKey);
    }

    public String getUsbStoragePath() {
        return mConfig.getProperty(USB_STORAGE_PATH, "");
    }

    public void setUsbStoragePath(String path) {
        mConfig.setProperty(USB_STORAGE_PATH, path);
    }

    public String getLazyInstall() {
        return mConfig.getProperty(LAZY_INSTALL, "");
    }

    public void removeLazyInstall() {
        // Stores an empty value rather than removing the key. getLazyInstall reads it the same as
        // a missing key.
        mConfig.setProperty(LAZY_INSTALL, "");
    }
}
