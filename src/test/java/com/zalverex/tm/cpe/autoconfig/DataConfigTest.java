package com.zalverex.tm.cpe.autoconfig;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataConfigTest {

    @Test
    public void setIsKeptInCpeDataCfgAndRemoveForgetsTheKey() throws Exception {
        DataConfig config = new DataConfig();
        config.setProperty("lib_test_key", "v1");
        assertEquals("v1", config.getProperty("lib_test_key", ""));
        Properties onDisk = new Properties();
        // DataConfig writes to this fixed path, so the file is read directly to show the value
        // reached disk.
        try (FileInputStream in = new FileInputStream("/data/cpe/files/cpe_data.cfg")) {
            onDisk.load(in);
        }
        assertEquals("v1", onDisk.getProperty("lib_test_key"));

        config.removeProperty("lib_test_key");
        // Once the key is removed, the given default comes back.
        assertEquals("gone", config.getProperty("lib_test_key", "gone"));
    }
}
