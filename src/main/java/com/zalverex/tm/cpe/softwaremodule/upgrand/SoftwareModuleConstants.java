/*
 * Shared constants for software-module handling: integer message codes for download, install,
 * uninstall, start, stop, connection result and wallpaper change, plus download description
 * strings, error categories, paths and app-type labels. Callers compare against these values, so
 * changing one changes what any matching code recognises.
 */
package com.zalverex.tm.cpe.softwaremodule.upgrand;

public class SoftwareModuleConstants {

    /**
     * Message codes share the high half 0x0001 and are numbered 1 to 8 in the low half; INSTALL
     * below fills slot 5, and each value must stay distinct.
     */
    public final static int DOWNLOAD = 0x00010001;

    public final static int UNINSTALL = 0x00010002;

    public final static int START = 0x00010003;

    public final static int STOP = 0x00010004;

    public final static int ONCONNECTSUCCESS = 0x00010006;

    public final static int ONCONNECTFAIL = 0x00010007;

    public final static int ONCHANGEWALLPAPER = 0x00010008;

    public final static int INSTALL = 0X00010005;

    public final static int MAXRECONNECTTIMES = 10;

    public static final String KEY = "JCheeXN0ZW1fc2VydmVyanJt";

    public static final String DOWNLOAD_IMAGE = "X Jrm Force Upgrade Image";
    
    public final static String DOWNLOAD_IMAGE_WITH_NOTYFY = "1 Firmware Upgrade Image";

    public final static String CLOUD_PUSH_DOWNLOAD_IMAGE = "2 Cloud Upgrade Push";

    public static final String DOWNLOAD_LOGO = "X Jrm Boot Logo File";

    public static final String DOWNLOAD_APP = "X Jrm Boot App File";

    public static final String DOWNLOAD_WALLPAPER_FILE = "X Jrm Wallpaper File";

    public static final String DOWNLOAD_BOOT_SOUND_FILE = "X Jrm Boot Sound File";

    /**
     * Error categories are numbered 1 to 3, ending at DOWNLOAD_EXCEPTION.
     */
    public static final int NET_EXCEPTION = 1;

    public static final int IO_EXCEPTION = 2;

    public static final int DOWNLOAD_EXCEPTION = 3;

    public static final String DOWNLOAD_DEFAULT_PATH = "/data/tmp";

    public static final int FULL_PERCENT = 100;

    public static final String BOOT_START_APK = "boot_start_apk";

    public static final String WALLPAPER_DIR = "wallpaper";

    /**
     * The value is in milliseconds: 1000 * 60 * 10 = 600000, computed in int arithmetic before
     * widening to long.
     */
    public static final long DEFAULT_WALLPAPER_INTERVAL = 1000 * 60 * 10; // 10 minutes
    
    public static final String APP_TYPE_SENDHOME = "SendHome";
    
    public static final String APP_TYPE_CHANGETHEME = "ChangeTheme";
    
    public static final String APP_TYPE_DEFAULTLAUNCH = "DefaultLaunch";
    
    public static final String APP_TYPE_BOOTSTARTAPP = "BootStartApp";

    public static final String APP_TYPE_UNINSTALL = "AppUninstall";
}
