package com.zalverex.tm.cpe.core.manager;

import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ParameterNode;

import java.util.List;

/**
 * Boot and periodic informs and the monitor timers.
 */
public interface MonitorManager {

    void callAcsWhenBoot(List<ParameterNode> params);

    void startKeeyAlive(long triggerAtTime, long interval);

    void startNetAndDeskMonitor(long triggerAtTime, long interval);

    void startAppStatusMonitor(long triggerAtTime, long interval);

    /**
     * Changes the timer started by startKeeyAlive.
     */
    void adjustKeeyAliveInterval(long triggerAtTime, long interval);
}
