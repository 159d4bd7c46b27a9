package com.zalverex.tm.cpe.web.stun.client;

import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ManagementServer;

/**
 * The STUN settings of Device.ManagementServer. (STUNEnable, STUNServerAddress, STUNServerPort,
 * STUNMinimumKeepAlivePeriod) as they were when the UDP server started.
 */
public class StunDetectInfo {

    private final boolean mEnable;
    private final String mServerAddress;
    private final int mServerPort;
    private final int mKeepAlivePeriod;

    /**
     * The settings are read once here, so later changes to ManagementServer are not seen by this
     * object; a new info has to be made to pick them up.
     */
    public StunDetectInfo(ManagementServer managementServer) {
        mEnable = managementServer.getSTUNEnable();
        mServerAddress = managementServer.getSTUNServerAddress();
        mServerPort = managementServer.getSTUNServerPort();
        // No range check is done here; StunMaintain raises a period below one second to one
        // second.
        mKeepAlivePeriod = managementServer.getSTUNMinimumKeepAlivePeriod();
    }

    public boolean isEnable() {
        return mEnable;
    }

    public String getServerAddress() {
        return mServerAddress;
    }

    public int getServerPort() {
        return mServerPort;
    }

    /**
     * The time between two Binding Requests, in seconds.
     */
    public int getKeepAlivePeriod() {
        return mKeepAlivePeriod;
    }
}
