package com.zalverex.tm.cpe.manager;

import com.zalverex.tm.cpe.autoconfig.DataConfig;

/**
 * What the CPE tells other apps.
 */
public class CpeManager {
    /**
     * Created once, when the class loads.
     */
    private static final CpeManager INSTANCE = new CpeManager();

    public static CpeManager getInstance() {
        return INSTANCE;
    }

    /**
     * The BB number: bbno of cpe_data.cfg.
     */
    public String getBBNumber() {
        // With no bbno stored, this is an empty string.
        return new DataConfig().getProperty("bbno", "");
    }
}
