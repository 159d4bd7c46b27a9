package com.zalverex.tm.cpe.core.manager.mode.autoconfig;

import com.zalverex.tm.cpe.autoconfig.ModifiableObjectNode;

/**
 * Device.ManagementServer.
 */
public class ManagementServer extends LocalObjectNode {
    private static final long serialVersionUID = 1L;

    /**
     * Values are read from the given object node.
     */
    public ManagementServer(ModifiableObjectNode node) {
        super(node);
    }

    public String getURL() {
        return getStringValue("URL");
    }

    /**
     * The inform period in milliseconds (the data model keeps seconds).
     */
    public Long getPeriodicInformInterval() {
        // Seconds times 1000, e.g. 300 gives 300000. The long multiplier keeps the product in
        // long.
        return getLongValue("PeriodicInformInterval") * 1000L;
    }

    public String getConnectionRequestUsername() {
        return getStringValue("ConnectionRequestUsername");
    }

    public String getConnectionRequestPassword() {
        return getStringValue("ConnectionRequestPassword");
    }

    public Boolean getSTUNEnable() {
        return getBooleanValue("STUNEnable");
    }

    public String getSTUNServerAddress() {
        return getStringValue("STUNServerAddress");
    }

    public int getSTUNServerPort() {
        return getIntValue("STUNServerPort");
    }

    public int getSTUNMinimumKeepAlivePeriod() {
        return getIntValue("STUNMinimumKeepAlivePeriod");
    }
}
