package com.zalverex.tm.cpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalverex.tm.cpe.autoconfig.DataConfig;
import com.zalverex.tm.cpe.autoconfig.ModifiableObjectNode;
import com.zalverex.tm.cpe.autoconfig.ModifiableParameterNode;
import com.zalverex.tm.cpe.core.Settings;
import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ManagementServer;
import com.zalverex.tm.cpe.tr069.common.FaultStruct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the CPE rests on: reading an ACS fault, the settings flags, the typed values of the data
 * model's objects.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void faultStructReadsFaultAndSurvivesBadOnes() {
        // A full SOAP Fault: the code and string sit inside detail/cwmp:Fault, and both must be
        // found there.
        FaultStruct fault = new FaultStruct("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:cwmp=\"urn:dslforum-org:cwmp-1-0\"><soap:Body><soap:Fault><detail><cwmp:Fault>"
                + "<FaultCode>8848</FaultCode><FaultString>SN auth failed</FaultString></cwmp:Fault></detail>"
                + "</soap:Fault></soap:Body></soap:Envelope>");
        assertEquals(8848, (int) fault.getFaultCode());
        assertEquals("SN auth failed", fault.getFaultString());

        // Truncated XML must not throw: both fields stay null.
        FaultStruct malformed = new FaultStruct("<Fault><FaultCode>8848");
        assertNull(malformed.getFaultCode());
        assertNull(malformed.getFaultString());

        // A code that is not a number leaves only the code null. The string is still read.
        FaultStruct badCode = new FaultStruct("<Fault><FaultCode>x</FaultCode><FaultString>s</FaultString></Fault>");
        assertNull(badCode.getFaultCode());
        assertEquals("s", badCode.getFaultString());

        // An entity declared in a DOCTYPE must not become the fault code.
        FaultStruct doctype = new FaultStruct("<!DOCTYPE Fault [<!ENTITY c \"8848\">]><Fault><FaultCode>&c;</FaultCode>"
                + "</Fault>");
        assertNull(doctype.getFaultCode());
    }

    @Test
    public void settingsFlags() {
        DataConfig config = new DataConfig();
        // Settings reads these stored properties, so they are set before it is built.
        config.setProperty("is_bootstrap", "true");
        config.setProperty("is_reboot", "true");
        config.setProperty("lazy_install", "com.a");
        Settings settings = new Settings();
        assertTrue(settings.isBootstrap());
        settings.completeBootstrap();
        assertFalse(settings.isBootstrap());
        // After completeBootstrap, isReboot reads false even though is_reboot was stored as true.
        assertFalse(settings.isReboot());
        settings.reSetBootstrap();
        assertTrue(settings.isBootstrap());
        settings.setRebootValue(true);
        settings.setRebootParameterKey("pk");
        assertTrue(settings.isReboot());
        assertEquals("pk", settings.getRebootParameterKey());
        assertEquals("com.a", settings.getLazyInstall());
        settings.removeLazyInstall();
        // A removed lazy install reads back as an empty string, not null.
        assertEquals("", settings.getLazyInstall());
    }

    @Test
    public void localObjectNodeTypedValues() {
        ModifiableObjectNode object = new ModifiableObjectNode("Device.ManagementServer.");
        // STUNServerPort gets a non-number to show it falls back to 0. STUNEnable and URL are left
        // absent.
        for (String[] pair : new String[][] {{"STUNServerPort", "abc"}, {"PeriodicInformInterval", "600"}}) {
            ModifiableParameterNode node = new ModifiableParameterNode();
            node.setName("Device.ManagementServer." + pair[0]);
            node.setValue(pair[1]);
            object.getParameterNode().put(pair[0], node);
        }
        ManagementServer server = new ManagementServer(object);
        assertEquals(0, server.getSTUNServerPort());
        assertFalse(server.getSTUNEnable());
        assertNull(server.getURL());
        // The interval is stored in seconds and read in milliseconds: 600 s gives 600000 ms.
        assertEquals(600000L, (long) server.getPeriodicInformInterval());
    }
}
