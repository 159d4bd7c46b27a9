package com.zalverex.tm.cpe.core.manager;

import java.util.Map;

/**
 * Sets values for the ACS: only writable parameters, with values of their type.
 */
public interface RemoteConfigManager {

    /**
     * Fails with 9008 for a read-only parameter and 9007 for a value of the wrong type.
     */
    void setParameterValues(Map<String, String> values) throws AutoconfigManagerException;

    /**
     * Adds parameters that the data model does not have yet, as writable strings.
     */
    void addParameter(Map<String, String> values) throws AutoconfigManagerException;
}
