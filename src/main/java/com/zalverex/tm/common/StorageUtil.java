package com.zalverex.tm.common;

import android.text.TextUtils;

import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.cpe.softwaremodule.upgrand.SoftwareModuleConstants;

/**
 * Where the CPE keeps the files it downloads.
 */
public class StorageUtil {

    /**
     * @return the USB disk that the settings keep, else SoftwareModuleConstants.DOWNLOAD_DEFAULT_PATH
     */
    public static String getExternalPath(CpeContext context) {
        String usbPath = context.getSettings().getUsbStoragePath();
        // Null and empty both fall back to the default path. The USB path is used as it is kept,
        // without checking that it exists.
        return TextUtils.isEmpty(usbPath) ? SoftwareModuleConstants.DOWNLOAD_DEFAULT_PATH : usbPath;
    }
}
