package com.zalverex.tm.cpe.device;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import sylelor.device.Device;

/**
 * What the box says about itself in the DeviceInfo of the data model.
 */
public abstract class AbstractSystemConfig {
    /**
     * The configuration of this box: the platform's Build and the sylelor device.
     */
    public static AbstractSystemConfig getSystemConfig(Context context) {
        // Always the Build-based configuration. The context is kept for reading the MAC address.
        return new BuildSystemConfig(context);
    }

    public abstract String getManufacturer();

    /**
     * The organisationally unique identifier: the first six hex digits of the MAC address.
     */
    public abstract String getManufacturerOUI();

    public abstract String getHardwareVersion();

    public abstract String getSoftwareVersion();

    /**
     * The values of Build and sylelor.device.Device.
     */
    private static class BuildSystemConfig extends AbstractSystemConfig {
        private final Context mContext;

        BuildSystemConfig(Context context) {
            mContext = context;
        }

        @Override
        public String getManufacturer() {
            return Build.MANUFACTURER;
        }

        @Override
        public String getManufacturerOUI() {
            String mac = Device.getHardwareAddress(mContext);
            if (TextUtils.isEmpty(mac)) {
                return "";
            }
            // Colons are stripped and letters upper-cased: 02:ab:cd:ef:01:23 gives 02ABCDEF0123,
            // whose first six digits are 02ABCD.
            mac = mac.replaceAll(":", "").toUpperCase();
            // Fewer than six digits gives an empty string rather than an exception.
            return mac.length() < 6 ? "" : mac.substring(0, 6);
        }

        @Override
        public String getHardwareVersion() {
            return Build.HARDWARE;
        }

        @Override
        public String getSoftwareVersion() {
            return Device.getVersion();
        }
    }
}
