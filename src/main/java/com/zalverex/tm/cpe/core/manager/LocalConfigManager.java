package com.zalverex.tm.cpe.core.manager;

import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ManagementServer;

import java.util.Map;

/**
 * Sets values from the CPE itself, writable by the ACS or not.
 */
public interface LocalConfigManager {

    void setLocalParameterValues(Map<String, String> values) throws AutoconfigManagerException;

    /**
     * CpeHealthy takes the ACS URL it pings from here.
     */
    ManagementServer getManagementServer();
}
