/*
 * Provides static helpers that read and write device identity and hardware settings from several
 * sources. Those sources are a content-provider-backed global store (MAC address, device name),
 * system properties and Settings.System, sysfs files and network interfaces, a native
 * authorization query with a config-file fallback for the product code, and a 77-byte native
 * vendor-data block. Most model predicates compare getDeviceCode's result against the product-code
 * constants and repeat that lookup on every call. Each vendor-data setter reads the whole block,
 * changes one or two bytes and writes the whole block back, so the DL_* offsets are shared by
 * every getter and setter. Class initialization computes MONITOR_CHIP, isEngVersion and
 * DEFAULT_LANGUAGE_LOCALE first, then the static block loads the native libraries and builds the
 * language maps.
 */
package sylelor.device;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.zalverex.tm.cpe.manager.CpeManager;
import com.jrm.service.core.authorize.MachineAuthorizeNative;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sylelor.picturemanager.PictureManager;
import sylelor.provider.SylelorStore;

/**
 * Device manager mainly for getting or setting device attributes such as macAddress,deviceName and
 * so on.
 * {@hide}
 */
public class Device {

    private static final String TAG = "Device";

    // what getHardwareAddressFromWlan gives when it cannot read wlan0
    private static final String NO_WLAN_ADDRESS = "02:00:00:00:00:00";

    private static final boolean DBG = true;

    /**
     * These values are compared against the ro.sylelor.platform property in getHardwareAddress to
     * choose between the wlan0 and eth0 sources.
     */
    public static final String SYLELOR_PLATFORM_DONGLE = "dongle";
    public static final String SYLELOR_PLATFORM_TV = "tv";
    public static final String SYLELOR_PLATFORM_BOX = "box";

    public static final String SYLELOR_BOARD_PLATFORM_805 = "meson8";
    public static final String SYLELOR_BOARD_PLATFORM_628 = "madison";
    public static final String SYLELOR_BOARD_PLATFORM_828 = "muji";
    public static final String SYLELOR_BOARD_PLATFORM_638 = "monet";
    public static final String SYLELOR_BOARD_PLATFORM_RK3128 = "rk312x";

    /**
     * Broadcast Action: deviceName has been changed, please catch then management it.
     */
    public static final String ACTION_DEVICE_INFO_CHANGED =
            "com.zalverex.sylelor.intent.action.ACTION_DEVICE_INFO_CHANGED";

    /**
     * Returned by getDeviceSN on any board other than rk312x, and also on rk312x when the native
     * serial query returns null.
     */
    public static final String DEFAULT_SN_STR = "ES0000000000000000000000";

    private static final String AML_KEY_NAME_PATH = "/sys/class/aml_keys/aml_keys/key_name";

    private static final String AML_KEY_READ_PATH = "/sys/class/aml_keys/aml_keys/key_read";

    private static final String MAC_READ_PATH = "/sys/class/net/wlan0/address";

    /**
     * Read once at class initialization, with an empty string when the property is unset.
     * getDeviceSN reads the same property again into a local of the same name instead of using
     * this field.
     */
    private static final String boardPlatform = SystemProperties.get(
            "ro.board.platform", "");

    public static final int SUCCESS = 0;

    public static final int FAILED = -1;

    public static final int PROJECTOR_DIRECTION_FRONT = 0;

    public static final int PROJECTOR_DIRECTION_HORIZONTAL = 1;

    public static final int PROJECTOR_DIRECTION_VERTICAL = 2;

    public static final int PROJECTOR_DIRECTION_VERTICAL_HORIZONTAL = 3;

    public static final int EOS_PROJECTOR_FOCUS_FORWARD = 0;

    public static final int EOS_PROJECTOR_FOCUS_BACKWARD = 1;

    public static final int EOS_PROJECTOR_FOCUS_LIMITED = 1;

    public static final int EOS_4G_CONNECTING = 0;

    public static final int EOS_4G_CONNECTED = 1;

    public static final int EOS_4G_DISCONNECTED = 2;

    public static final int EOS_FAN_SPEED_HIGH = 0;

    public static final int EOS_FAN_SPEED_LOW = 1;

    public static final int EOS_PROJECTOR_LED_POWER_ON = 1;

    public static final int EOS_PROJECTOR_LED_POWER_OFF = 0;

    public static final int EOS_BLUETOOTH_SINK_DISCONNECT = 0;

    public static final int EOS_BLUETOOTH_SINK_PAIRING = 1;

    public static final int EOS_BLUETOOTH_SINK_PAIRED = 2;

    public static final int EOS_WIFI_MUSIC_DISCONNECT = 0;

    public static final int EOS_WIFI_MUSIC_CONNECT_NO_NET = 1;

    public static final int EOS_WIFI_MUSIC_CONNECTED = 2;

    public static final int EOS_MUSIC_SPEAKER_NONE = 0;

    public static final int EOS_MUSIC_SPEAKER_WIFI_MODE = 1;

    public static final int EOS_MUSIC_SPEAKER_BT_MODE = 2;

    public static final int CORNER_LB = 0;

    public static final int CORNER_LT = 1;

    public static final int CORNER_RB = 2;

    public static final int CORNER_RT = 3;

    public static final int CORNER_ADJUST_UP = 0;

    public static final int CORNER_ADJUST_DOWN = 1;

    public static final int CORNER_ADJUST_LEFT = 2;

    public static final int CORNER_ADJUST_RIGHT = 3;

    public static final int CORNER_ADJUST_HORIZONTAL = 0;

    public static final int CORNER_ADJUST_VERTIAL = 1;

    public static final int EOS_HDMI_CONNECT_VIDEO_ONLY = 0;

    public static final int EOS_HDMI_CONNECT_AV_BOTH = 1;

    public static final int EOS_HDMI_DISCONNECT = 2;

    /*
     * define product code for rk
     */
    public static final String I_EOS_V59_RK3128_01 = "EOS0RK312800MP00"; // V59 RK3128
    // test board
    public static final String I_EOS_V59_RK3128_02 = "EOS0RK312800MP02"; // V59RK3128
    // GR3128-S1
    public static final String I_EOS_MONITOR_RK3128_01 = "EOS0RK312800MP01"; // 显示屏幕(自带电容屏幕)
    public static final String I_EOS_V59_RK3128_XS = "EOS03128XS00MP00"; // 取消亮度色彩饱和度自动调节选项
    public static final String I_EOS_MONITOR_RK3128_X3_EXPORT = "EOS03128ENG0MP02"; // 显示屏幕（带电容屏但需走电阻屏流程），外销定制，有温控等功能，无补光，
    public static final String I_EOS_MONITOR_RK3128_XS_X5 = "EOS03128XS00MP02"; // 带补光灯
    public static final String I_EOS_MONITOR_RK3128_GOER01 = "GOER31280000MP00";

    public static final String I_EOS_RK3128_X6 = "EOS031280000MP03"; // X6
    public static final String I_EOS_RK3128_X5 = "EOS031280000MP05"; // X5
    public static final String I_EOS_RK3128_X6_XS = "EOS03128XS00MP03"; // X6XS
    public static final String I_EOS_RK3128_X6_YB = "EOS03128YOUCMP03"; // X6英标
    public static final String I_EOS_RK3128_X5_EN = "EOS03128EN00MP05"; // 外销定制
    public static final String I_EOS_RK3128_X5_WB_ZX = "EOS03128WB00MP05"; // X5蜗壳投影机
    public static final String I_EOS_RK3128_X5_WB_EN_ZX = "EOS03128WBENMP05";
    public static final String I_EOS_RK3128_X5_WB_EN_ZX_XS = "EOS03128XSENMP05";
    public static final String I_EOS_RK3128_KLS = "EOS03128KLS0MP00"; // 考拉项目X6英标
    public static final String I_EOS_RK3128_RGR = "EOS03128RGR0MP00";
    public static final String I_EOS_RK3128_RGR_EN = "EOS03128RGR0MP01";
    public static final String I_EOS_RK3128_RGR_TREEE = "EOS03128RGR0MP02";
    public static final String I_EOS_RK3128_RSD = "EOS03128RSD0MP00"; // 定制点读笔

    public static final String I_KLS_C_RK3128_HIGH_MODEL = "V317A2-A2-C1"; // 考拉项目C模块高配
    public static final String I_KLS_C_RK3128_LOW_MODEL = "V317A2-A1-C1"; // 考拉项目C模块低配
    public static final String I_KLS_E_RK3128_HIGH_MODEL = "V317A2-A2-E1"; // 考拉项目E模块高配
    public static final String I_KLS_E_RK3128_LOW_MODEL = "V317A2-A1-E1"; // 考拉项目E模块低配
    
    //同上述模块，D模块；
    public static final String I_KLS_D_RK3128_HIGH_MODEL = "V317A2-A2-D1"; //点读笔高配
    public static final String I_KLS_D_RK3128_LOW_MODEL = "V317A2-A1-D1"; //点读笔低配

    /**
     * Type codes are distinct powers of two (1, 2, 4, 8). setProjectorType and getProjectorType
     * translate them to and from the FLAG_PROJECTOR_TYPE bytes in vendor data, with UNKNOWN stored
     * as 0x00.
     */
    public static final int EOS_PROJECTOR_TYPE_UNKNOWN = 1;
    public static final int EOS_PROJECTOR_TYPE_150LM = 2;
    public static final int EOS_PROJECTOR_TYPE_80LM = 4;
    public static final int EOS_PROJECTOR_TYPE_50LM = 8;
    /**
     * Battery codes follow the same power-of-two scheme as the projector types and are translated
     * to and from the FLAG_BATTERY_TYPE bytes, with UNKNOWN stored as 0x00.
     */
    public static final int EOS_BATTERY_TYPE_UNKNOWN = 1;
    public static final int EOS_BATTERY_TYPE_4000MA = 2;
    public static final int EOS_BATTERY_TYPE_8000MA = 4;
    public static final int EOS_BATTERY_TYPE_10000MA = 8;

    private static final int VENDOR_DATA_LAYOUT_START_INDEX = 0;
    /**
     * The block spans offsets 0 through 0x4c, so VENDOR_DATA_LENGTH is 0x4c - 0 + 1 = 77 bytes.
     * Every vendor getter and setter passes exactly this offset and length.
     */
    private static final int VENDOR_DATA_LAYOUT_END_INDEX = 0x4c;//76
    private static final int VENDOR_DATA_LENGTH = VENDOR_DATA_LAYOUT_END_INDEX
            - VENDOR_DATA_LAYOUT_START_INDEX + 1;
    //vendor data layout
    private static final int DL_PRODUCT_NUMBER_START_INDEX = VENDOR_DATA_LAYOUT_START_INDEX;
    /**
     * The product number occupies offsets 0 through 7, which is eight bytes and matches the
     * eight-character check in setVendorProductNumber.
     */
    private static final int DL_PRODUCT_NUMBER_END_INDEX = DL_PRODUCT_NUMBER_START_INDEX + 7;
    /**
     * Each offset is chained from the previous one: 4G flag at 8, projector type 9 and its
     * reserved byte 10, battery type 11 and its reserved byte 12, package-written flag 13,
     * remote-controller flag 14.
     */
    private static final int DL_4G_FUNCTION_INDEX = DL_PRODUCT_NUMBER_END_INDEX + 1;
    private static final int DL_PROJECTOR_TYPE_INDEX = DL_4G_FUNCTION_INDEX + 1;
    private static final int DL_PROJECTOR_TYPE_RESERVED_INDEX = DL_PROJECTOR_TYPE_INDEX + 1;
    private static final int DL_BATTERY_TYPE_INDEX = DL_PROJECTOR_TYPE_RESERVED_INDEX + 1;
    private static final int DL_BATTERY_TYPE_RESERVED_INDEX = DL_BATTERY_TYPE_INDEX + 1;
    private static final int DL_PRODUCT_PACKAGE_WRITTEN = DL_BATTERY_TYPE_RESERVED_INDEX + 1;
    private static final int DL_BT_REMOTE_CONTROLLER_INDEX = DL_PRODUCT_PACKAGE_WRITTEN + 1;
    /**
     * The custom SN runs from offset 39 to 62 inclusive, which is 24 bytes, the same length that
     * getCustomSN decodes.
     */
    private static final int DL_CUSTOM_SN_START_INDEX =  0x27;//39
    private static final int DL_CUSTOM_SN_END_INDEX =  0x3e;//62
    /**
     * The language-written marker sits at 62 + 2 = 64, leaving offset 63 untouched, and the
     * language type byte follows at 65.
     */
    private static final int DL_LANGUAGE_WRITTEN_INDEX = DL_CUSTOM_SN_END_INDEX + 2;
    private static final int DL_LANGUAGE_TYPE_INDEX = DL_LANGUAGE_WRITTEN_INDEX + 1;
    /**
     * The white-balance written marker is at 75 and the parameter at 76, the last byte of the
     * 77-byte block.
     */
    private static final int DL_PROJECTOR_WB_WRITE_INDEX = VENDOR_DATA_LAYOUT_END_INDEX - 1;
    private static final int DL_PROJECTOR_WB_PARAMETER_INDEX = VENDOR_DATA_LAYOUT_END_INDEX;

    //data layout
    private static final byte FLAG_NO_4G_FUNCTION = 0x00;
    private static final byte FLAG_HAS_4G_FUNCTION = 0x01;

    private static final byte FLAG_PROJECTOR_TYPE_150LM = 0x0f;
    private static final byte FLAG_PROJECTOR_TYPE_80LM = 0x08;
    private static final byte FLAG_PROJECTOR_TYPE_50LM = 0x05;
    private static final byte FLAG_BATTERY_TYPE_4000MA = 0x28;
    private static final byte FLAG_BATTERY_TYPE_8000MA = 0x50;
    private static final byte FLAG_BATTERY_TYPE_10000MA = 0x64;

    private static final byte FLAG_NO_PRODUCT_PACKAGE_WRITTEN = 0x00;
    private static final byte FLAG_HAS_PRODUCT_PACKAGE_WRITTEN = 0x01;

    private static final byte FLAG_NO_BT_REMOTE_CONTROLLER = 0x00;
    private static final byte FLAG_HAS_BT_REMOTE_CONTROLLER = 0x01;

    private static final byte FLAG_HAS_LANGUAGE_WRITTEN = 0x01;

    /**
     * Flags 0 to 30 are defined, but only 0 to 18 are paired with a Locale in the static block. A
     * stored type byte of 19 to 30 therefore makes getLanguage fall back to the default locale.
     */
    private static final byte FLAG_LANGUAGE_SIMPLIFIED_CHINESE = 0;
    private static final byte FLAG_LANGUAGE_TRADITIONAL_CHINESE = 1;
    private static final byte FLAG_LANGUAGE_TAIWAN = 2;
    private static final byte FLAG_LANGUAGE_CHINESE = 3;
    private static final byte FLAG_LANGUAGE_US = 4;
    private static final byte FLAG_LANGUAGE_UK = 5;
    private static final byte FLAG_LANGUAGE_CANADA = 6;
    private static final byte FLAG_LANGUAGE_ENGLISH = 7;
    private static final byte FLAG_LANGUAGE_CANADA_FRENCH = 8;
    private static final byte FLAG_LANGUAGE_FRANCE = 9;
    private static final byte FLAG_LANGUAGE_FRENCH = 10;
    private static final byte FLAG_LANGUAGE_GERMAN = 11;
    private static final byte FLAG_LANGUAGE_GERMANY = 12;
    private static final byte FLAG_LANGUAGE_ITALIAN = 13;
    private static final byte FLAG_LANGUAGE_ITALY = 14;
    private static final byte FLAG_LANGUAGE_JAPAN = 15;
    private static final byte FLAG_LANGUAGE_JAPANESE = 16;
    private static final byte FLAG_LANGUAGE_KOREA = 17;
    private static final byte FLAG_LANGUAGE_KOREAN = 18;
    private static final byte FLAG_LANGUAGE_ARABIC = 19;
    private static final byte FLAG_LANGUAGE_EGYPT_ARABIC = 20;
    private static final byte FLAG_LANGUAGE_ISRAEL_ARABIC = 21;
    private static final byte FLAG_LANGUAGE_CHINESE_HK = 22;
    private static final byte FLAG_LANGUAGE_DUTCH = 23;
    private static final byte FLAG_LANGUAGE_BELGIUM_DUTCH = 24;
    private static final byte FLAG_LANGUAGE_PORTUGUESE = 25;
    private static final byte FLAG_LANGUAGE_BRAZIL_PORTUGUESE = 26;
    private static final byte FLAG_LANGUAGE_INDIA = 27;
    private static final byte FLAG_LANGUAGE_MALAYSIA = 28;
    private static final byte FLAG_LANGUAGE_RUSSIAN = 29;
    private static final byte FLAG_LANGUAGE_SWEDISH = 30;

    // head and wings move control
    public static final int EOS_GOERTEK_CTRL_HEAD_UP = 0;
    public static final int EOS_GOERTEK_CTRL_HEAD_DOWN = 1;
    public static final int EOS_GOERTEK_CTRL_WINGS_OPEN = 0;
    public static final int EOS_GOERTEK_CTRL_WINGS_CLOSE = 1;
    public static final int EOS_GOERTEK_CTRL_LIMITED = 1;

    /**
     * Evaluated once when the class loads. It is true when the product code equals
     * I_EOS_MONITOR_RK3128_01, or when persist.sys.platform is 2 (read as 1 if unset). Later
     * changes to either source do not change it.
     */
    public static final boolean MONITOR_CHIP = (I_EOS_MONITOR_RK3128_01
            .equals(getDeviceCode())) ? true : (
            SystemProperties.getInt("persist.sys.platform", 1) == 2) ? true : false;

    /**
     * Get the hardware address of the device.
     * <p>
     * The address is read from wlan0 or eth0 depending on the sylelor platform and stored into the
     * database when it differs from the stored one. If reading fails, the stored address is
     * returned.
     * 
     * @param context current context where it executed
     */
    public static String getHardwareAddress(Context context) {
        // With a null context the result is "", but with a context the result can still be null:
        // that happens when nothing is stored and the interface read returns empty.
        if (context == null) {
            return "";
        }

        String macAddressfrom = null;
        // The stored address becomes the fallback result only when it is non-empty, so a null or
        // "" entry counts as no stored address.
        String macAddress = SylelorStore.Global.getString(context.getContentResolver(),
                "mac_addr");

        String reMacAddress = null;
        if (!TextUtils.isEmpty(macAddress)) {
            reMacAddress = macAddress;
        }

        String platform = SystemProperties.get("ro.sylelor.platform", "");

        Log.d(TAG, "platform : " + platform);

        // Dongle and any unrecognised or unset platform read wlan0 through NetworkInterface, while
        // tv and box read eth0 from its sysfs address file.
        if (SYLELOR_PLATFORM_DONGLE.equals(platform)) {
            macAddressfrom = getHardwareAddressFromWlan(context);
            Log.d(TAG, "macAddressfrom : " + macAddressfrom);
        } else if (SYLELOR_PLATFORM_TV.equals(platform) || SYLELOR_PLATFORM_BOX.equals(platform)) {
            macAddressfrom = getHardwareAddressFromEth(context, "eth0");
        } else {
            macAddressfrom = getHardwareAddressFromWlan(context);
        }

        // If the macAddress was valid,then setting it to database. The wlan placeholder is kept
        // only while no address is stored.
        if (!TextUtils.isEmpty(macAddressfrom)
                && (reMacAddress == null || !NO_WLAN_ADDRESS.equals(macAddressfrom))) {
            // The freshly read value wins unless it is the wlan placeholder and an address is
            // already stored. For example, with "AA:BB:CC:DD:EE:FF" stored and wlan0 unreadable,
            // the stored address is returned unchanged.
            reMacAddress = macAddressfrom;

            // The store is written only when the read value differs from the raw stored string. If
            // nothing is stored and wlan0 is unreadable, the placeholder itself is stored; a later
            // real address then differs from it and replaces it.
            if (!macAddressfrom.equals(macAddress)) {
                setHardwareAddress(context, macAddressfrom);
            }
        }

        return reMacAddress;
    }

    /**
     * Get the device name from database, or a random default name if none was set.
     */
    public static String getDeviceName(Context context) {
        if (context == null) {
            return "";
        }

        String devName = SylelorStore.Global.getString(context.getContentResolver(),
                "device_name");

        Log.d(TAG, "devName : " + devName);

        if (TextUtils.isEmpty(devName)) {
            // Math.random() lies in [0, 1), so the cast yields a number from 1000 to 9999. The
            // generated name is not stored here, so each call made while no name is stored may
            // return a different number until setDeviceName saves one.
            int num = (int) (Math.random() * 9000 + 1000);
            Log.d(TAG, android.os.Build.DEVICE);
            // Build.DEVICE is matched case-sensitively against two exact identifiers that get
            // their own prefixes; every other device uses the "Sylelor" prefix.
            if (android.os.Build.DEVICE.equals("heran")) {
                devName = "HERAN" + num;
            } else if (android.os.Build.DEVICE.equals("HeranSMARTTV")) {
                devName = "HERTV" + num;
            } else {
                devName = "Sylelor" + num;
            }
        }

        Log.d(TAG, "devName : " + devName);

        return devName;
    }

    /**
     * Set macAddress into database
     */
    private static boolean setHardwareAddress(Context context, String macAddress) {
        // Called from getHardwareAddress when a newly read address differs from the stored one. It
        // returns whatever putString reports, after rejecting a null context or an empty address.
        if (context == null) {
            Log.w(TAG, "context is null. please check!");
            return false;
        }

        if (TextUtils.isEmpty(macAddress)) {
            Log.w(TAG, "macAddress is invalid. please check!");
            return false;
        }

        boolean flag = SylelorStore.Global.putString(context.getContentResolver(),
                "mac_addr", macAddress);
        Log.d(TAG, "set macAddress " + (flag ? "succeed" : "failed"));

        return flag;
    }

    /**
     * Set deviceName into database
     */
    public static boolean setDeviceName(Context context, String devName) {
        if (context == null) {
            Log.w(TAG, "context is null. please check!");
            return false;
        }

        if (TextUtils.isEmpty(devName)) {
            Log.w(TAG, "devName is invalid. please check!");
            return false;
        }

        boolean flag = false;

        final String oldDeviceName = SylelorStore.Global.getString(context.getContentResolver(),
                "device_name");
        // The store write and the ACTION_DEVICE_INFO_CHANGED broadcast happen only when the name
        // differs from the stored one. The broadcast goes out whatever putString returned, and an
        // unchanged name returns false with no broadcast.
        if (!devName.equals(oldDeviceName)) {
            flag = SylelorStore.Global.putString(context.getContentResolver(),
                    "device_name", devName);

            Intent intent = new Intent(ACTION_DEVICE_INFO_CHANGED);
            context.sendBroadcast(intent);
        }

        Log.d(TAG, "set device name " + (flag ? "succeed" : "failed"));

        return flag;
    }

    /**
     * Tip: hwaddr must be 'eth0' or 'eth1'
     *
     * @param context
     * @param hwaddr
     */
    private static String getHardwareAddressFromEth(Context context, String hwaddr) {
        // Only the exact names eth0 and eth1 are accepted; anything else returns "", so
        // getHardwareAddress keeps the stored address. The context argument is not used.
        if (!hwaddr.equals("eth0") && !hwaddr.equals("eth1")) {
            Log.w(TAG, "please check your ifname");
            return "";
        }

        // readFromFile returns just the first line of the sysfs file. It gives "" when the file is
        // missing or unreadable, and null when the file is empty.
        File file = new File("/sys/class/net/" + hwaddr + "/address");
        return readFromFile(file);
    }

    private static String getHardwareAddressFromWlan(Context context) {
        // The placeholder is returned when wlan0 is not listed, when it reports no hardware
        // address, or when any exception is thrown and swallowed below, including a failure to
        // enumerate interfaces.
        String strHardwareAddr = NO_WLAN_ADDRESS;
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return strHardwareAddr;
                }

                StringBuilder address = new StringBuilder();
                for (byte b : macBytes) {
                    // "%02X" prints a negative byte as its unsigned value, so (byte) 0xAB becomes
                    // "AB:". Six bytes give 18 characters, which become 17 once the trailing colon
                    // is removed.
                    address.append(String.format("%02X:", b));
                }

                // This guard covers a zero-length address array, which makes the method return ""
                // rather than the placeholder.
                if (address.length() > 0) {
                    address.deleteCharAt(address.length() - 1);
                }
                return address.toString();
            }
        } catch (Exception ex) {
        }

        return strHardwareAddr;
    }

    /**
     * Return the string of device's IFID.
     */
    public static String getIfid() {
        return "SysIdea";
    }

    /**
     * Return the string of current system software version.
     */
    public static String getVersion() {
        String version = null;
        version = Build.VERSION.INCREMENTAL.substring(1);
        if (TextUtils.isEmpty(version)) {
            version = "1.0.0.0";
        }

        Log.d(TAG, "getVersion : " + version);
        return version;
    }

    /**
     * Get the product code from the authorization info, or from cpe_init.cfg if unavailable.
     */
    public static String getDeviceCode() {
        String deviceCode = "";
        String bBfctInfo = "";
        try {
            // Throwable is caught so that a missing native library or link error only leaves
            // bBfctInfo as "" and the code falls through to the config file.
            bBfctInfo = MachineAuthorizeNative.getBBfctInfo();
        } catch (Throwable e) {
            Log.d(TAG, "getBBfctInfo error");
            e.printStackTrace();
        }

        try {
            // The reply must contain "err" equal to "0" and an object "bd" holding "ProductCode".
            // Unparsable text (including "") or a missing key throws JSONException and leaves
            // deviceCode "", as does any other "err" value.
            JSONObject result = new JSONObject(bBfctInfo);
            String error = result.getString("err"); // Get json value
            if ("0".equals(error)) {
                JSONObject resultBD = result.getJSONObject("bd");
                deviceCode = resultBD.getString("ProductCode");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Get ProductCode  failed.");
        }

        if (TextUtils.isEmpty(deviceCode)) {
            Log.d(TAG, "cpe get product class from cpe_init.cfg");
            // The config file is consulted only when the native reply produced no code, so a valid
            // native code always takes precedence.
            deviceCode = getProductCodeFromCfg();
        }
        return deviceCode;
    }

    private static String getProductCodeFromCfg() {
        String deviceCode = "";
        // The first line that contains CUC_CPE_PRODUCTCLASS and splits on "=" into exactly two
        // parts supplies the value. For example, "CUC_CPE_PRODUCTCLASS = EOS031280000MP03" yields
        // "EOS031280000MP03" after trimming. "KEY=" (trailing empty part dropped) and lines with
        // two "=" are skipped and scanning continues.
        File file = new File("/system/etc/cpe/cpe_init.cfg");
        if (file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String tempString = null;
                while ((tempString = reader.readLine()) != null) {
                    if (tempString.contains("CUC_CPE_PRODUCTCLASS")) {
                        String[] param = tempString.split("=");
                        if (param != null && param.length == 2) {
                            deviceCode = param[1];
                            if (deviceCode != null) {
                                deviceCode = deviceCode.trim();
                                // Returning from inside the try still runs the finally block
                                // below, so the reader is closed on this path too.
                                return deviceCode;
                            }
                        }
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        Log.i(TAG, e1.getMessage());
                    }
                }
            }
        } else {
            Log.i(TAG, " cpe_init.cfg is not exist");
        }

        return deviceCode;
    }

    /**
     * 是否允许选择语言
     */
    public static boolean isAllowSelectLanguage() {
        // Like the other model predicates, this calls getDeviceCode afresh. Every call repeats the
        // native query and, when that fails, the config-file scan.
        String deviceCode = getDeviceCode();
        if (I_EOS_RK3128_X6.equals(deviceCode) || I_EOS_RK3128_X6_XS.equals(deviceCode)
                || I_EOS_RK3128_X5.equals(deviceCode)
                || I_EOS_MONITOR_RK3128_X3_EXPORT.equals(deviceCode) // 外销定制-原英标
                || I_EOS_RK3128_X6_YB.equals(deviceCode) /* 原X5英标 */
                || I_EOS_RK3128_X5_EN.equals(deviceCode) // 外销定制-V59英标
                || I_EOS_RK3128_X5_WB_ZX.equals(deviceCode) // X5蜗壳投影机
                || I_EOS_RK3128_X5_WB_EN_ZX.equals(deviceCode)// X5蜗壳投影机(英文定制)
                || I_EOS_RK3128_X5_WB_EN_ZX_XS.equals(deviceCode)// X5蜗壳XS投影机(英文定制)
                || I_EOS_RK3128_KLS.equals(deviceCode)) {
            return true;
        }
        return false;
    }

    /**
     * 是否需要隐藏语言
     */
    public static boolean isNeedLanguageHide() {
        String deviceCode = getDeviceCode();
        if (I_EOS_RK3128_X5.equals(deviceCode)
                || I_EOS_RK3128_X5_EN.equals(deviceCode) // 外销定制-V59英标
                || I_EOS_RK3128_X5_WB_ZX.equals(deviceCode) // X5蜗壳投影机
                || I_EOS_RK3128_X5_WB_EN_ZX.equals(deviceCode)// X5蜗壳投影机(英文定制)
                || I_EOS_RK3128_X5_WB_EN_ZX_XS.equals(deviceCode)) {// X5蜗壳XS投影机(英文定制)
            return true;
        }
        return false;
    }

    /**
     * 是否设置语言为英文
     */
    public static boolean isSetLanguageEnglish() {
        String deviceCode = getDeviceCode();
        if (I_EOS_RK3128_X5_EN.equals(deviceCode) // 外销定制-V59英标
                || I_EOS_RK3128_X5_WB_EN_ZX.equals(deviceCode)// X5蜗壳投影机(英文定制)
                || I_EOS_RK3128_X5_WB_EN_ZX_XS.equals(deviceCode)) {// X5蜗壳XS投影机(英文定制)
            return true;
        }
        return false;
    }

    /**
     * 是否允许开关机按键长按关机
     */
    public static boolean isAllowShotPressToShutdown() {
        String deviceCode = getDeviceCode();
        // Up to three product-code lookups happen here: the local one above, one inside
        // isBuildWithX3 and one inside isBuildWithXS. Because of those two helpers, X6, X6 YB, KLS
        // and the XS codes also return true.
        if (Device.isBuildWithX3()
                || isBuildWithXS()// XS模块
                || I_EOS_RK3128_X5.equals(deviceCode)
                || I_EOS_RK3128_X5_EN.equals(deviceCode) // 外销定制-V59英标
                || I_EOS_RK3128_X5_WB_ZX.equals(deviceCode) // X5WB
                || I_EOS_RK3128_X5_WB_EN_ZX.equals(deviceCode)// X5蜗壳投影机(英文定制)
                || I_EOS_RK3128_X5_WB_EN_ZX_XS.equals(deviceCode)) {// X5蜗壳XS投影机(英文定制)
            return true;
        }
        return false;
    }

    /**
     * 外销项目，是否添加打开强制热点功能
     */
    public static boolean isAllowOpenWire() {
        // The code returned by this call is not used; the answer comes from isBuildWithX6 alone,
        // so only the X6 and X6 YB codes return true.
        getDeviceCode();
        if (isBuildWithX6()) {
            return true;
        }
        return false;
    }

    /**
     * 是否仰头感应器，调用到LIS3DHTRAPIEmulator进行修改。
     */
    public static boolean isG_SENSOR_LIS3DHTR() {
        String deviceCode = getDeviceCode();
        // Returns true for the two X5 WB variants and the XS_X5 monitor code.
        if (Device.I_EOS_RK3128_X5_WB_ZX.equals(deviceCode)
                || Device.I_EOS_RK3128_X5_WB_EN_ZX.equals(deviceCode)
                || Device.I_EOS_MONITOR_RK3128_XS_X5.equals(deviceCode)) {
            return true;
        }
        return false;
    }

    /**
     * status_bar在projsettings中使用到，根据某些项目设置上下控制条的显示控制.
     */
    public static boolean isHideStatusBar() {
        String deviceCode = getDeviceCode();
        // isBuildWithXS adds all three XS codes to the explicit codes listed here.
        if (Device.I_EOS_MONITOR_RK3128_X3_EXPORT.equals(deviceCode) || // V56
                I_EOS_RK3128_X6.equals(deviceCode) || // X6tsx
                Device.isBuildWithXS() || // X6(补光) xs
                I_EOS_RK3128_X5.equals(deviceCode) || // X5
                I_EOS_RK3128_X6_YB.equals(deviceCode) || // X5YB
                I_EOS_RK3128_X5_EN.equals(deviceCode) // 外销定制-V59英标
                || I_EOS_RK3128_X5_WB_ZX.equals(deviceCode) // X5蜗壳投影机
                || I_EOS_RK3128_X5_WB_EN_ZX.equals(deviceCode)// X5蜗壳投影机(英文定制)
                || I_EOS_RK3128_X5_WB_EN_ZX_XS.equals(deviceCode)// X5蜗壳XS投影机(英文定制)
                || I_EOS_RK3128_KLS.equals(deviceCode)) {
            return true;
        }
        return false;
    }

    /**
     * 弹框页面是否显示升级三个字.
     */
    public static boolean isHideUpgradeTip() {
        String deviceCode = getDeviceCode();
        if (Device.I_EOS_RK3128_X6_YB.equals(deviceCode)) {
            return true;
        }
        return false;
    }

    /**
     * 是否X3(V56)模块
     * I_EOS0RK312800MP02为定制GR3128出货该产品码，归纳为X3；
     * I_EOS03128ENG0MP02为定制需走电阻屏相关流程，但该产品带有电容屏，归纳为V56；
     */
    public static boolean isBuildWithX3() {
        String deviceCode = getDeviceCode();
        // The X3 group also contains the X6, X6 YB and KLS codes, so any predicate that relies on
        // isBuildWithX3 is also true for those products.
        if (I_EOS_V59_RK3128_02.equals(deviceCode) || I_EOS_MONITOR_RK3128_X3_EXPORT.equals(deviceCode)
                || I_EOS_RK3128_X6.equals(deviceCode) || I_EOS_RK3128_X6_YB.equals(deviceCode)
                || I_EOS_RK3128_KLS.equals(deviceCode)) {
            return true;
        }
        return false;
    }

    /**
     * 是否X5模块
     */
    public static boolean isBuildWithX5() {
        String deviceCode = getDeviceCode();
        if (I_EOS_RK3128_X5.equals(deviceCode)) {
            return true;
        }
        return false;
    }

    /**
     * 是否X5蜗壳模块
     */
    public static boolean isBuildWithX5WBZX() {
        String deviceCode = getDeviceCode();
        if (I_EOS_RK3128_X5_WB_ZX.equals(deviceCode)) {
            return true;
        }
        return false;
    }

    /**
     * 是否X5外销EN模块
     */
    public static boolean isBuildWithX5EN() {
        String deviceCode = getDeviceCode();
        if (I_EOS_RK3128_X5_EN.equals(deviceCode)) {
            return true;
        }
        return false;
    }

    /**
     * 是否X6模块
     */
    public static boolean isBuildWithX6() {
        String deviceCode = getDeviceCode();
        if (I_EOS_RK3128_X6.equals(deviceCode) || I_EOS_RK3128_X6_YB.equals(deviceCode)) {
            return true;
        }
        return false;
    }

    /**
     * 是否XS模块
     */
    public static boolean isBuildWithXS() {
        String deviceCode = getDeviceCode();
        if (I_EOS_V59_RK3128_XS.equals(deviceCode) || I_EOS_MONITOR_RK3128_XS_X5.equals(deviceCode)
                || I_EOS_RK3128_X6_XS.equals(deviceCode)) {
            return true;
        }
        return false;
    }

    /**
     * 运营企业用电信设备测试工具Stability Test需要关闭的系统亮度，在性能模式被设置成全亮度；
     */
    public static boolean isCloseBrightBySerial() {
        String deviceCode = getDeviceCode();
        if (I_EOS_V59_RK3128_XS.equals(deviceCode) || I_EOS_V59_RK3128_02.equals(deviceCode)
                || I_EOS_MONITOR_RK3128_X3_EXPORT.equals(deviceCode)
                || I_EOS_V59_RK3128_01.equals(deviceCode)
                || I_EOS_MONITOR_RK3128_01.equals(deviceCode)) {
            return true;
        }
        return false;
    }

    /**
     * 使用灯机的里面的接口setProjectorKeystonecorrection来梯形校正，取代UpdateCornerExtended这种方式（基于andrid），以下产品需要设置；
     */
    public static boolean isSetKeyStoneByLightMachine() {
        String deviceCode = getDeviceCode();
        // For the codes listed here, setManualVerticalKeyStone and getManualVerticalKeyStone use
        // the native keystone call and the persist.v.keystone property; every other code goes
        // through PictureManager.
        if (I_EOS_RK3128_X5.equals(deviceCode) || I_EOS_RK3128_X6.equals(deviceCode)
                || I_EOS_RK3128_X6_XS.equals(deviceCode) || I_EOS_MONITOR_RK3128_XS_X5.equals(deviceCode)
                || I_EOS_RK3128_X6_YB.equals(deviceCode) || I_EOS_RK3128_X5_EN.equals(deviceCode)
                || I_EOS_RK3128_X5_WB_ZX.equals(deviceCode) || I_EOS_RK3128_X5_WB_EN_ZX.equals(deviceCode)
                || I_EOS_RK3128_X5_WB_EN_ZX_XS.equals(deviceCode)) {
            return true;
        }
        return false;
    }

    public static boolean isNotDownloadBootAnimation() {
        String deviceCode = getDeviceCode();
        // Returns true only for the X5 WB and X5 codes.
        if (Device.I_EOS_RK3128_X5_WB_ZX.equals(deviceCode)
                || Device.I_EOS_RK3128_X5.equals(deviceCode)) {
            return true;
        }
        return false;
    }

    /**
     * 对外接口-TTAG规则需要
     *
     * @return 产品码_版本号_1
     */
    public static String getTtag() {
        StringBuffer ttag = new StringBuffer();
        // The result has the form code_version_1; for example, code "EOS031280000MP03" and version
        // "1.2.3" give "EOS031280000MP03_1.2.3_1". If no code can be resolved, the string starts
        // with "_".
        ttag.append(getDeviceCode());
        ttag.append("_");
        ttag.append(getVersion());
        ttag.append("_1");
        if (ttag.toString() != null) {
            Log.d(TAG, "getTtag : " + ttag.toString());
            return ttag.toString();
        } else {
            return "";
        }
    }

    /**
     * Get the BB number from the cpe manager, or a default one if unavailable.
     */
    public static String getBb() {
        String bbNum = "";
        // getInstance may give null. A null instance, a null number or an empty number all end in
        // the fixed default below.
        CpeManager cpe = CpeManager.getInstance();
        if (cpe != null) {
            bbNum = cpe.getBBNumber();
        }

        if (TextUtils.isEmpty(bbNum)) {
            bbNum = "105075";
        }

        return bbNum;
    }

    /**
     * mContext is ignored, and the result is exactly getBb's.
     */
    public static String getDeviceId(Context mContext) {
        return getBb();
    }

    /**
     * Read from the special sys node.
     *
     * @param file
     */
    private static String readFromFile(File file) {
        // Only the first line is returned, untrimmed. A null file, a missing file or an
        // IOException gives "", and the reader is closed in finally on every path.
        if (file != null && file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));

                return reader.readLine();
            } catch (IOException e) {
                Log.w(TAG, "", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return "";
    }

    /**
     * Write the content into the file
     *
     * @param content
     * @param file
     */
    private static boolean writeToFile(String content, File file) {
        // An empty content string or a null file returns false without touching the file.
        // Otherwise FileWriter truncates the file before writing.
        if (!TextUtils.isEmpty(content) && null != file) {
            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(file);
                fileWriter.write(content);
                // A close failure in the finally block returns false, which replaces this true
                // even though the write itself finished.
                return true;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (null != fileWriter) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());

                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 获取设备唯一标识码。
     * 
     * @return SNCode 设备唯一标识码.
     */
    public static final String getDeviceSN() {
        String boardPlatform = SystemProperties.get("ro.board.platform", "");
        String platform = SystemProperties.get("ro.sylelor.platform", "");
        Log.d(TAG, "platform : " + platform);
        Log.d("DeviceTrace", "platform : " + platform);

        Log.d("DeviceTrace", "boardPlatform:" + boardPlatform);
        Log.d("DeviceTrace", "SYLELOR_BOARD_PLATFORM_RK3128:" + SYLELOR_BOARD_PLATFORM_RK3128);
        // Every board whose ro.board.platform is not exactly rk312x gets DEFAULT_SN_STR. On rk312x
        // the native serial is used, and a null result is also replaced by the default.
        if (!SYLELOR_BOARD_PLATFORM_RK3128.equals(boardPlatform)) {
            return DEFAULT_SN_STR;

        } else {
            Log.d("DeviceTrace", "get sn from 3128");
            String sn = getDeviceSN3128();
            return sn != null ? sn : DEFAULT_SN_STR;
        }
    }

    private static boolean byteIsLegal(byte input) {
        // Masking with 0xff makes the byte 0 to 255 so that high bytes are not negative. Only
        // ASCII '0'-'9', 'A'-'Z' and 'a'-'z' pass; zero bytes, spaces and punctuation fail.
        int byteInt = input & 0xff;
        if (byteInt >= 0x30 && byteInt <= 0x39) {
            return true;
        }
        if (byteInt >= 0x41 && byteInt <= 0x5a) {
            return true;
        }
        if (byteInt >= 0x61 && byteInt <= 0x7a) {
            return true;
        }
        return false;
    }

    public static final boolean setVendorProductNumber(String productNumber) {
        // The whole 77-byte block is read first, and a null or shorter array returns false before
        // anything changes. The new bytes are then patched in and the whole block is written back,
        // which keeps every other field as it was read.
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return false;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return false;
        }
        if (productNumber == null) {
            return false;
        }
        // Length is checked in characters, but getBytes uses the platform default charset and only
        // the first 8 bytes are copied. For example, "AB123456" fills offsets 0 to 7 one byte per
        // character.
        if (productNumber.length() != 8) {
            return false;
        }
        byte[] byteNumber = productNumber.getBytes();
        System.arraycopy(byteNumber, 0, vendordata, DL_PRODUCT_NUMBER_START_INDEX, 8);
        // Success means the native write returned exactly 0; any other return value gives false.
        return 0 == setVendorData(vendordata, VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
    }

    public static final String getVendorProductNumber() {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return null;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return null;
        }
        // All eight bytes must be ASCII letters or digits. An unprogrammed block of zero bytes
        // therefore gives "", while a failed or short read gives null, and callers can tell the
        // two apart.
        for (int i = DL_PRODUCT_NUMBER_START_INDEX; i <= DL_PRODUCT_NUMBER_END_INDEX; i++) {
            if (!byteIsLegal(vendordata[i])) {
                Log.d(TAG, "found a letter in Vendor Product Number is illegal!");
                return "";
            }
        }
        String vendorProductNumber = new String(vendordata, DL_PRODUCT_NUMBER_START_INDEX, 8);
        return vendorProductNumber;
    }

    public static final boolean set4GFunctionSupport(boolean support) {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return false;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return false;
        }
        // Writes 0x01 or 0x00 at offset 8, leaving the other 76 bytes as they were read.
        vendordata[DL_4G_FUNCTION_INDEX] = support ? FLAG_HAS_4G_FUNCTION : FLAG_NO_4G_FUNCTION;
        return 0 == setVendorData(vendordata, VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
    }

    public static final boolean has4GFunction() {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return false;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return false;
        }
        // Only exactly 0x01 counts, and a failed read also gives false, so "unsupported" and
        // "unreadable" look the same to callers.
        return FLAG_HAS_4G_FUNCTION == vendordata[DL_4G_FUNCTION_INDEX];
    }

    public static final boolean setProjectorType(int projectorType) {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return false;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return false;
        }
        // Each known type code writes its flag byte. UNKNOWN and any other int clear the byte, so
        // setProjectorType(3) stores 0x00 at offset 9.
        switch (projectorType) {
            case EOS_PROJECTOR_TYPE_150LM:
                vendordata[DL_PROJECTOR_TYPE_INDEX] = FLAG_PROJECTOR_TYPE_150LM;
                // The reserved byte at offset 10 is zeroed on every write, whatever type is
                // chosen.
                vendordata[DL_PROJECTOR_TYPE_RESERVED_INDEX] = 0x00;
                break;
            case EOS_PROJECTOR_TYPE_80LM:
                vendordata[DL_PROJECTOR_TYPE_INDEX] = FLAG_PROJECTOR_TYPE_80LM;
                vendordata[DL_PROJECTOR_TYPE_RESERVED_INDEX] = 0x00;
                break;
            case EOS_PROJECTOR_TYPE_50LM:
                vendordata[DL_PROJECTOR_TYPE_INDEX] = FLAG_PROJECTOR_TYPE_50LM;
                vendordata[DL_PROJECTOR_TYPE_RESERVED_INDEX] = 0x00;
                break;
            case EOS_PROJECTOR_TYPE_UNKNOWN:
            default:
                vendordata[DL_PROJECTOR_TYPE_INDEX] = 0x00;
                vendordata[DL_PROJECTOR_TYPE_RESERVED_INDEX] = 0x00;
                break;
        }
        return 0 == setVendorData(vendordata, VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
    }

    public static final int getProjectorType() {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return EOS_PROJECTOR_TYPE_UNKNOWN;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return EOS_PROJECTOR_TYPE_UNKNOWN;
        }
        // The stored byte is compared against the three flag values. 0x00 or any other byte gives
        // UNKNOWN, which is also what a failed read returns.
        switch (vendordata[DL_PROJECTOR_TYPE_INDEX]) {
            case FLAG_PROJECTOR_TYPE_150LM:
                return EOS_PROJECTOR_TYPE_150LM;
            case FLAG_PROJECTOR_TYPE_80LM:
                return EOS_PROJECTOR_TYPE_80LM;
            case FLAG_PROJECTOR_TYPE_50LM:
                return EOS_PROJECTOR_TYPE_50LM;
            default:
                return EOS_PROJECTOR_TYPE_UNKNOWN;
        }
    }

    public static final boolean setBatteryType(int batteryType) {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return false;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return false;
        }
        // Uses the same scheme as the projector type, at offsets 11 and 12: a known battery code
        // writes its flag and zeroes the reserved byte, and anything else clears both bytes.
        switch (batteryType) {
            case EOS_BATTERY_TYPE_4000MA:
                vendordata[DL_BATTERY_TYPE_INDEX] = FLAG_BATTERY_TYPE_4000MA;
                vendordata[DL_BATTERY_TYPE_RESERVED_INDEX] = 0x00;
                break;
            case EOS_BATTERY_TYPE_8000MA:
                vendordata[DL_BATTERY_TYPE_INDEX] = FLAG_BATTERY_TYPE_8000MA;
                vendordata[DL_BATTERY_TYPE_RESERVED_INDEX] = 0x00;
                break;
            case EOS_BATTERY_TYPE_10000MA:
                vendordata[DL_BATTERY_TYPE_INDEX] = FLAG_BATTERY_TYPE_10000MA;
                vendordata[DL_BATTERY_TYPE_RESERVED_INDEX] = 0x00;
                break;
            case EOS_BATTERY_TYPE_UNKNOWN:
            default:
                vendordata[DL_BATTERY_TYPE_INDEX] = 0x00;
                vendordata[DL_BATTERY_TYPE_RESERVED_INDEX] = 0x00;
                break;
        }
        return 0 == setVendorData(vendordata, VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
    }

    public static final int getBatteryType() {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return EOS_BATTERY_TYPE_UNKNOWN;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return EOS_BATTERY_TYPE_UNKNOWN;
        }
        // Any byte other than the three battery flags, including 0x00, reads back as
        // EOS_BATTERY_TYPE_UNKNOWN.
        switch (vendordata[DL_BATTERY_TYPE_INDEX]) {
            case FLAG_BATTERY_TYPE_4000MA:
                return EOS_BATTERY_TYPE_4000MA;
            case FLAG_BATTERY_TYPE_8000MA:
                return EOS_BATTERY_TYPE_8000MA;
            case FLAG_BATTERY_TYPE_10000MA:
                return EOS_BATTERY_TYPE_10000MA;
            default:
                return EOS_BATTERY_TYPE_UNKNOWN;
        }
    }

    public static final boolean setProductPackageWritten(boolean written) {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return false;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return false;
        }
        // Writes the marker at offset 13; hasProductPackageWritten treats only 0x01 as written.
        vendordata[DL_PRODUCT_PACKAGE_WRITTEN] = written ? FLAG_HAS_PRODUCT_PACKAGE_WRITTEN : FLAG_NO_PRODUCT_PACKAGE_WRITTEN;
        return 0 == setVendorData(vendordata, VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
    }

    public static final boolean hasProductPackageWritten() {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return false;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return false;
        }
        return FLAG_HAS_PRODUCT_PACKAGE_WRITTEN == vendordata[DL_PRODUCT_PACKAGE_WRITTEN];
    }

    public static final boolean setBTRemoteControllerSupport(boolean support) {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return false;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return false;
        }
        // Writes the marker at offset 14; hasBTRemoteController treats only 0x01 as present.
        vendordata[DL_BT_REMOTE_CONTROLLER_INDEX] = support ? FLAG_HAS_BT_REMOTE_CONTROLLER : FLAG_NO_BT_REMOTE_CONTROLLER;
        return 0 == setVendorData(vendordata, VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
    }

    public static final boolean hasBTRemoteController() {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return false;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return false;
        }
        return FLAG_HAS_BT_REMOTE_CONTROLLER == vendordata[DL_BT_REMOTE_CONTROLLER_INDEX];
    }

    public static final String getCustomSN() {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return null;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return null;
        }
        // All 24 bytes from offset 39 to 62 must be ASCII letters or digits. An unreadable block
        // gives null, and one bad byte gives "".
        for (int i = DL_CUSTOM_SN_START_INDEX; i <= DL_CUSTOM_SN_END_INDEX; i++) {
            if (!byteIsLegal(vendordata[i])) {
                Log.d(TAG, "found a letter in CSN is illegal!");
                return "";
            }
        }
        // Every byte has already been checked as ASCII, so decoding 24 bytes yields a 24-character
        // string.
        String customSN = new String(vendordata, DL_CUSTOM_SN_START_INDEX, 24);
        return customSN;
    }

    /**
     * Evaluated once during class initialization. It is true for the E high model or for any
     * English product code, and it calls getDeviceCode while the class is still initializing.
     */
    static boolean isEngVersion = I_KLS_E_RK3128_HIGH_MODEL.equals(SystemProperties.get("ro.product.model", "null")) // 考拉英文版
            || Device.isSetLanguageEnglish(); // 英文流程
    /**
     * This public mutable field is the fallback locale for getLanguage. getDefaultLanguage can
     * switch it to Locale.US, and getLanguage returns whatever it holds at that moment.
     */
    public static Locale DEFAULT_LANGUAGE_LOCALE = isEngVersion ? Locale.US : Locale.SIMPLIFIED_CHINESE;

    /**
     * Both maps and both arrays are declared above the static block because static initializers
     * run in textual order. The block fills the maps from the arrays, so moving it above these
     * fields would make it see null.
     */
    private static final Map<Byte, Locale> sLangMap = new HashMap<Byte, Locale>();
    private static final Map<Locale, Byte> sLocaleMap = new HashMap<Locale, Byte>();
    /**
     * Entries are paired by index with sLocaleArray, so flag i maps to locale i; inserting into
     * one array without the other shifts every later pairing.
     */
    private static final byte[] sLangFlagArray = new byte[]{
            FLAG_LANGUAGE_SIMPLIFIED_CHINESE,
            FLAG_LANGUAGE_TRADITIONAL_CHINESE,
            FLAG_LANGUAGE_TAIWAN,
            FLAG_LANGUAGE_CHINESE,
            FLAG_LANGUAGE_US,
            FLAG_LANGUAGE_UK,
            FLAG_LANGUAGE_CANADA,
            FLAG_LANGUAGE_ENGLISH,
            FLAG_LANGUAGE_CANADA_FRENCH,
            FLAG_LANGUAGE_FRANCE,
            FLAG_LANGUAGE_FRENCH,
            FLAG_LANGUAGE_GERMAN,
            FLAG_LANGUAGE_GERMANY,
            FLAG_LANGUAGE_ITALIAN,
            FLAG_LANGUAGE_ITALY,
            FLAG_LANGUAGE_JAPAN,
            FLAG_LANGUAGE_JAPANESE,
            FLAG_LANGUAGE_KOREA,
            FLAG_LANGUAGE_KOREAN
    };
    /**
     * Locale.TAIWAN equals Locale.TRADITIONAL_CHINESE (both zh_TW). sLocaleMap keeps the later
     * pairing, so zh_TW is written as flag 2, while sLangMap reads both flag 1 and flag 2 back as
     * zh_TW.
     */
    private static final Locale[] sLocaleArray = new Locale[]{
            Locale.SIMPLIFIED_CHINESE,
            Locale.TRADITIONAL_CHINESE,
            Locale.TAIWAN,
            Locale.CHINESE,
            Locale.US,
            Locale.UK,
            Locale.CANADA,
            Locale.ENGLISH,
            Locale.CANADA_FRENCH,
            Locale.FRANCE,
            Locale.FRENCH,
            Locale.GERMAN,
            Locale.GERMANY,
            Locale.ITALIAN,
            Locale.ITALY,
            Locale.JAPAN,
            Locale.JAPANESE,
            Locale.KOREA,
            Locale.KOREAN
    };

    static {
        try {
            // UnsatisfiedLinkError is caught, so the class still initializes but its native
            // methods throw when called. If the first load fails, the second library is not
            // attempted.
            System.loadLibrary("sylelor_deviceinfo_jni");
            System.loadLibrary("AuthorizeNative20");
            Log.d("DeviceTrace", "load libscifly_deviceinfo_jni.so success !");
        } catch (UnsatisfiedLinkError e) {
            Log.e("DeviceTrace", "Failed to load libscifly_deviceinfo_jni.so", e);
        }
        // Taking the shorter array's length keeps the loop in bounds if the arrays ever differ in
        // size; surplus entries in the longer array are then ignored.
        int length = sLangFlagArray.length;
        if (sLocaleArray.length < sLangFlagArray.length) {
            length = sLocaleArray.length;
        }
        for (int i = 0; i < length; i++) {
            sLangMap.put(sLangFlagArray[i], sLocaleArray[i]);
            sLocaleMap.put(sLocaleArray[i], sLangFlagArray[i]);
        }
    }

    public static final boolean setLanguage(Locale locale) {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return false;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return false;
        }
        // Locale equality compares language, country and variant, so new Locale("en", "US")
        // matches Locale.US, while a locale outside the 19 pairs, such as new Locale("ru"), is
        // rejected before any write.
        if (!sLocaleMap.containsKey(locale)) {
            Log.d(TAG, "Locale is illegal!");
            return false;
        }
        // Writes the 0x01 marker at offset 64 and the flag at offset 65; for example, Locale.US
        // stores 4.
        vendordata[DL_LANGUAGE_WRITTEN_INDEX] = FLAG_HAS_LANGUAGE_WRITTEN;
        vendordata[DL_LANGUAGE_TYPE_INDEX] = sLocaleMap.get(locale);
        return 0 == setVendorData(vendordata, VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
    }

    public static final Locale getDefaultLanguage() {
        // This change only ever goes one way: once set to Locale.US, the shared default stays US
        // for the life of the process, and later getLanguage fallbacks return US as well.
        if (isSetLanguageEnglish())
            DEFAULT_LANGUAGE_LOCALE = Locale.US;

        return DEFAULT_LANGUAGE_LOCALE;
    }

    public static final Locale getLanguage() {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return DEFAULT_LANGUAGE_LOCALE;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return DEFAULT_LANGUAGE_LOCALE;
        }
        // The default is returned when the block is unreadable, when the marker at 64 is not 0x01,
        // or when the type byte has no pairing (for example 19 to 30, or 0xFF).
        if (FLAG_HAS_LANGUAGE_WRITTEN != vendordata[DL_LANGUAGE_WRITTEN_INDEX]) {
            Log.d(TAG, "Language has not been set!");
            return DEFAULT_LANGUAGE_LOCALE;
        }
        if (!sLangMap.containsKey(vendordata[DL_LANGUAGE_TYPE_INDEX])) {
            Log.d(TAG, "Unsupported language!");
            return DEFAULT_LANGUAGE_LOCALE;
        }
        return sLangMap.get(vendordata[DL_LANGUAGE_TYPE_INDEX]);
    }

    /**
     * 作用:获取设备唯一标识码 输入参数:无 返回值:字符串形式的Device SN。
     */
    public static final native String getDeviceSN3128();

    public static final native int getCurProjector();

    public static final native int setProjector(int value);

    public static final native int setBrightness(int value);

    public static final native int setContrast(int value);

    public static final native int setSaturation(int value);

    public static final native int setProjectorFocus(int focus);

    public static final native int set4GConnectState(int state);

    public static final native int setFanSpeed(int speed);

    public static final int getFanSpeed() {
        int fanSpeed = nativeGetFanSpeed();
        // Only native values 0 and 1 are accepted, and they index SPEED_CONFIG, which holds the
        // same two values. Anything else, such as 2, logs and returns -1.
        if (fanSpeed >= EOS_FAN_SPEED_HIGH && fanSpeed <= EOS_FAN_SPEED_LOW) {
            return SPEED_CONFIG[fanSpeed];
        } else {
            Log.d(TAG, "get fan speed error!");
            return -1;
        }
    }

    public static final native int nativeGetFanSpeed();

    /**
     * Callers in this class treat a return of 0 as success and always pass offset 0 with length
     * 77, the whole vendor block.
     */
    public static final native int setVendorData(byte[] buf, int offset, int length);

    public static final native byte[] getVendorData(int offset, int length);

    public static final native int setGoertekHead(int action);

    public static final native int setGoertekWings(int status);

    public static final native int setProjectorLedPower(int power);

    public static final native boolean getProjectorLedPower();

    public static final native int getFocusMotoMax();

    public static final native int setProjectorLedRGB(int red, int green, int blue);

    public static final native int setProjectorFanSpeed(int value);

    public static final native int setProjectorKeystoneCorrection(int value, int direction);

    /**
     * getFanSpeed uses the native value as the index into this array. The array is public and its
     * elements can be reassigned.
     */
    public static final int SPEED_CONFIG[] =
            {EOS_FAN_SPEED_HIGH,
                    EOS_FAN_SPEED_LOW,};

    /*
     * 设置亮度
     */
    public static int setBright(Context mContext, int value) {
        // The raw value is stored in Settings before the native call, so it is kept even if the
        // native call fails. The native layer receives eight times the value, for example 10
        // becomes 80, and its result is returned.
        Settings.System.putInt(mContext.getContentResolver(), "brightness_value_power", value);

        return setBrightness(8 * value);
    }

    public static int getBrightness(Context mContext) {
        // Returns the raw setting stored by setBright, not the scaled native value, and defaults
        // to 10 when unset.
        return android.provider.Settings.System.getInt(mContext.getContentResolver(),
                "brightness_value_power", 10);
    }

    public static int setManualContrast(Context mContext, int value) {
        // Only the setting is stored and 0 is returned; setContrast is not called here.
        Settings.System.putInt(mContext.getContentResolver(), "contrast_value_power", value);

        return 0;
    }

    public static int getContrast(Context mContext) {
        return android.provider.Settings.System.getInt(mContext.getContentResolver(),
                "contrast_value_power", 80);
    }

    public static int setManualSaturation(Context mContext, int value) {
        // Only the setting is stored and 0 is returned; setSaturation is not called here.
        Settings.System.putInt(mContext.getContentResolver(), "saturation_value_power", value);
        return 0;
    }

    public static int getSaturation(Context mContext) {
        return android.provider.Settings.System.getInt(mContext.getContentResolver(),
                "saturation_value_power", 80);
    }

    public static void setAutoKeyStone(boolean isAuto) {
        PictureManager.getInstance().setAutoKeyStone(isAuto);
    }

    public static boolean getAutoKeyStone() {
        return PictureManager.getInstance().getAutoKeyStone();
    }

    public static void setManualVerticalKeyStone(int value) {
        if (Device.isSetKeyStoneByLightMachine()) {
            // A negative value selects direction 1 and a non-negative one direction 0, with the
            // magnitude passed separately. For example, -5 sends (5, 1) and 7 sends (7, 0), and
            // the signed value is kept in persist.v.keystone for the getter.
            int updown = value < 0 ? 1 : 0;// 1为向上校正,down

            setProjectorKeystoneCorrection(Math.abs(value), updown);
            // 设置实现存梯形校正值
            SystemProperties.set("persist.v.keystone", value + "");
        } else {
            PictureManager.getInstance().setKeyStoneForV(value);
        }
    }

    public static int getManualVerticalKeyStone() {
        if (Device.isSetKeyStoneByLightMachine()) {
            // Reads back the signed value saved by setManualVerticalKeyStone, or 0 when the
            // property is unset.
            return Integer.parseInt(SystemProperties.get("persist.v.keystone", "0"));
        } else {
            return PictureManager.getInstance().getKeyStoneForV();
        }
    }

    public static void setManualHorizontalKeyStone(int value) {
        PictureManager.getInstance().setKeyStoneForH(value);
    }

    public static int getManualHorizontalKeyStone() {
        return PictureManager.getInstance().getKeyStoneForH();
    }

    public static boolean getAutoProjector(Context context) {
        // Auto projection is reported when accelerometer_rotation is 1, and an absent setting also
        // counts as 1.
        return Settings.System.getInt(context.getContentResolver(), "accelerometer_rotation", 1) == 1;
    }

    public static void setAutoProject(Context context, boolean isAuto) {
        Settings.System.putInt(context.getContentResolver(), "accelerometer_rotation", isAuto ? 1 : 0);
    }

    public static void setProjectorDirect(Context context, int value) {
        // Auto-rotation is switched off before the direction is applied, so getAutoProjector
        // reports false afterwards.
        Settings.System.putInt(context.getContentResolver(), "accelerometer_rotation", 0);// 取消关于自动旋转屏幕的设置

        // The direction is stored in a property, sent to the native layer and then saved as
        // projector_value, which is what getProjectorDirect reads. The value is not range-checked
        // against the PROJECTOR_DIRECTION constants.
        SystemProperties.set("persist.projector.direct", String.valueOf(value));
        setProjector(value);
        Settings.System.putInt(context.getContentResolver(), "projector_value", value);
    }

    public static int getProjectorDirect(Context context) {
        return android.provider.Settings.System.getInt(context.getContentResolver(),
                "projector_value", 0);
    }

    public static boolean setProjectorZoom(Context context, boolean zoomOut) {
        return false;
    }

    public static int getProjectorZoom() {
        return 0;
    }

    public static final native int setBluetoothSinkState(int state);

    public static final native int setWifiMusicState(int state);

    public static final native int setMusicSpeakerMode(int mode);

    public static void setUserPreferMusicMode(int mode) {
        // Stored as a decimal string so that getUserPreferMusicMode can read it back with getInt.
        SystemProperties.set("persist.user.boot.mode", String.valueOf(mode));
    }

    public static int getUserPreferMusicMode() {
        String boardModel = SystemProperties.get("ro.product.model", "");
        // This local recomputes the English flag from the model alone, unlike the static
        // isEngVersion, which also covers the English product codes.
        boolean isEngVersion = I_KLS_E_RK3128_HIGH_MODEL.equals(boardModel);
        // When the property is unset, the E high model defaults to Bluetooth mode (2) and every
        // other model to Wi-Fi mode (1).
        return SystemProperties.getInt("persist.user.boot.mode",
                isEngVersion ? EOS_MUSIC_SPEAKER_BT_MODE : EOS_MUSIC_SPEAKER_WIFI_MODE);
    }

    public static boolean setProjWBParameter(int parameter) {
        // The range 0 to 9 is checked before any vendor read, so 10 or -1 return false at once.
        if (parameter < 0 || parameter > 9) {
            return false;
        }
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return false;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return false;
        }
        // sys.rknand.valid is set to "1" before the write and back to "0" after it, on both the
        // success and the failure result.
        SystemProperties.set("sys.rknand.valid", "1");
        vendordata[DL_PROJECTOR_WB_WRITE_INDEX] = 0x01;//1: has write before ; other: not have written
        vendordata[DL_PROJECTOR_WB_PARAMETER_INDEX] = (byte) parameter;
        // The && short-circuits, so the native parameter is applied only after the vendor write
        // returned 0. The result is true only when both steps succeed, and the vendor bytes stay
        // written even if the native step fails.
        boolean ret = (0 == setVendorData(vendordata, VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH))
                && setProjWBParameterNative(parameter);
        SystemProperties.set("sys.rknand.valid", "0");
        return ret;
    }

    public static final native boolean setProjWBParameterNative(int parameter);

    public static final int getProjWBParameter() {
        byte[] vendordata = getVendorData(VENDOR_DATA_LAYOUT_START_INDEX, VENDOR_DATA_LENGTH);
        if (null == vendordata) {
            return 0;
        }
        if (vendordata.length < VENDOR_DATA_LENGTH) {
            return 0;
        }
        // The marker at offset 75 must be exactly 1. An unwritten marker, a failed read and a
        // stored 0 all return 0, so callers cannot tell them apart.
        if ((0xff & vendordata[DL_PROJECTOR_WB_WRITE_INDEX]) != 1) {
            return 0;
        }
        // Masking gives 0 to 255, so only values above 9 are replaced; for example, a stored 0xFF
        // becomes 255 and then 0.
        int data = 0xff & vendordata[DL_PROJECTOR_WB_PARAMETER_INDEX];
        if (data < 0 || data > 9) {
            return 0;
        } else {
            return data;
        }
    }

    public static boolean setProjectorCornerAdjust(Context context, int corner, int direct) {
        return false;
    }

    public static int getProjectorCornerAdjust(int corner, int direct) {
        return 0;
    }

    public static void resetProjectorCornerAdjust() {
        PictureManager.getInstance().reset();
    }

    public static void setPlayKeySound(boolean on) {
        // The value is stored as "true" or "false". getPlayKeySound reads it back with a default
        // of true when unset.
        SystemProperties.set("persist.sylelor.keysound", "" + on);
    }

    public static boolean getPlayKeySound() {
        return SystemProperties.getBoolean("persist.sylelor.keysound", true);
    }

    public static void setPlayNotifactionSound(Context context, boolean on) {
        // A null context stores nothing; otherwise the context is not used.
        if (null == context) {
            return;
        }
        // Must be the opposite mode of the boolean setting.
            SystemProperties.set("persist.notification.mute", ""
                    + !on);
    }

    public static boolean getPlayNotifactionSound() {
        // The property holds the inverse of the setting, so an unset property (mute false) means
        // sounds are on.
        return (
                !SystemProperties.getBoolean("persist.notification.mute", false));
    }

    /**
     * get product model.
     *
     *     考拉项目C/E/D模块，根据内存大小返回高配或低配型号;
     *
     * @return 型号名称，未知模块返回空字符串
     */
    public static String getProductModel() {
        // The model must equal one of the three high-model strings exactly, and the memory size
        // then picks high or low. For example, model "V317A2-A2-C1" with size 4 returns
        // "V317A2-A1-C1", and any other model returns "".
        String boardModel = SystemProperties.get("ro.product.model", "");
        //C
        if (I_KLS_C_RK3128_HIGH_MODEL.equals(boardModel)) {
            return isHighConfiguration() ? I_KLS_C_RK3128_HIGH_MODEL : I_KLS_C_RK3128_LOW_MODEL;
        }
        //E
        if (I_KLS_E_RK3128_HIGH_MODEL.equals(boardModel)) {
            return isHighConfiguration() ? I_KLS_E_RK3128_HIGH_MODEL : I_KLS_E_RK3128_LOW_MODEL;
        }
        //D
        if (I_KLS_D_RK3128_HIGH_MODEL.equals(boardModel)) {
            return isHighConfiguration() ? I_KLS_D_RK3128_HIGH_MODEL : I_KLS_D_RK3128_LOW_MODEL;
        }
        return "";
    }
    
    /**
     * 是否高配：内存大于8且不超过16为高配
     */
    public static boolean isHighConfiguration() {
        // The native size is queried up to four times. Only sizes 9 to 16 count as high: 8 gives
        // false, 16 true, 32 false and -1 false.
        if (0 <= getProductMemSize() && getProductMemSize() <= 8)
            return false;
        else if (getProductMemSize() > 8 && getProductMemSize() <= 16)
            return true;
        return false;
    }

    private static native int getProductMemSize();
    
    public static native boolean setHDMIState(int state);

    /**
     * check hdmi state
     *
     * @return      hdmi state
     * @hide
     */
    public static native boolean isHDMIInserted();
    
    /**
     * @hide
     */
    public static void setOtgMode(Context context, int mode) {
        if (context == null) {
            return;
        }
        // getSystemService may return null, in which case the mode is simply not set.
        DisplayManager displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager != null) {
            displayManager.setOtgMode(mode);
        }

    }
    /**
     * @hide
     */
    public static int getOtgMode(Context context) {
        if (context == null) {
            // Returns 1 both for a null context and when no DisplayManager is available.
            return 1;
        }
        DisplayManager displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager != null) {
            return displayManager.getOtgMode();
        }
        return 1;
    }

    public static void setPlayBootAnimSound(boolean on) {
        // The property stores the inverse of the setting, so passing false writes "true".
        SystemProperties.set("persist.bootanim.mute", ""
                + !on);
    }

    public static boolean getPlayBootAnimSound() {
        // An unset property reads as not muted, so the boot animation sound defaults to on.
        return (
                !SystemProperties.getBoolean("persist.bootanim.mute", false));
    }
}
