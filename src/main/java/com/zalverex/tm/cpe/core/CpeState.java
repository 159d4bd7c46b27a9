package com.zalverex.tm.cpe.core;

/**
 * Run-time state of the CPE.
 */
public class CpeState {
    /**
     * Volatile so a change from one thread is seen by others. Starts as connected.
     */
    private volatile boolean mNetworkConnected = true;

    public boolean isNetworkConnected() {
        return mNetworkConnected;
    }

    public void setNetworkConnected(boolean connected) {
        mNetworkConnected = connected;
    }
}
