package com.zalverex.tm.cpe;

import android.content.Context;

import com.zalverex.tm.cpe.autoconfig.AutoConfigComponent;
import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.stubs.AcsStandIn;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: runs the CPE against the ACS stand-in and prints what the ACS received (the CPE's
 * Inform and its answers to the queued RPCs).
 * mvn -q test -Dtest=CpeRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CpeRunner {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AcsStandIn acs = new AcsStandIn(app.getCacheDir());
        acs.start();
        try (FileWriter values = new FileWriter(new File(app.getFilesDir(), AutoConfigComponent.VALUES_FILE))) {
            values.write("Device.ManagementServer.URL=" + acs.getUrl() + "\n");
        }
        acs.queueRpc("<cwmp:SetParameterValues><ParameterList soapenc:arrayType=\"cwmp:ParameterValueStruct[1]\">"
                + "<ParameterValueStruct><Name>Device.ManagementServer.PeriodicInformInterval</Name>"
                + "<Value xsi:type=\"xsd:unsignedInt\">600</Value></ParameterValueStruct></ParameterList>"
                + "<ParameterKey>runner</ParameterKey></cwmp:SetParameterValues>");
        acs.queueRpc("<cwmp:Download><CommandKey>runner</CommandKey><FileType>X Jrm Boot App File</FileType>"
                + "<URL>" + acs.getFileUrl("app.apk") + "</URL><Username/><Password/><FileSize>0</FileSize>"
                + "<TargetFileName>com.example.app</TargetFileName><DelaySeconds>0</DelaySeconds><SuccessURL/>"
                + "<FailureURL/><DownloadPath/><AppType>1</AppType></cwmp:Download>");
        System.out.println("ACS stand-in at " + acs.getUrl() + ", SetParameterValues and Download queued");

        CpeContext cpe = Robolectric.buildService(CpeAndroidService.class).create().get().getCpeContext();
        System.out.println("CPE started; RPC handlers: SetParameterValues="
                + cpe.getRpcHandler("SetParameterValues").getClass().getSimpleName()
                + ", Download=" + cpe.getRpcHandler("Download").getClass().getSimpleName());

        // the session closes with the answer to the last queued RPC
        acs.awaitReceived("DownloadResponse", 10000);
        List<String> received = acs.getReceived();
        if (received.isEmpty()) {
            System.out.println("The ACS received nothing: no component of the CPE opened a session.");
        }
        for (String body : received) {
            System.out.println("ACS received: " + (body.isEmpty() ? "(empty POST)" : body));
        }
        acs.stop();
    }
}
