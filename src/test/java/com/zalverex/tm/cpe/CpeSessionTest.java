package com.zalverex.tm.cpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalverex.tm.cpe.autoconfig.AutoConfigComponent;
import com.zalverex.tm.cpe.autoconfig.DataConfig;
import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.cpe.core.CpeRpcMethodListener;
import com.zalverex.tm.cpe.core.manager.AutoConfigManager;
import com.zalverex.tm.cpe.core.manager.LocalConfigManager;
import com.zalverex.tm.cpe.core.manager.RemoteConfigManager;
import com.zalverex.tm.cpe.rpcmethod.Download;
import com.zalverex.tm.cpe.rpcmethod.SetParameterValues;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.AcsRpcMethodCallback;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.AcsRpcMethodResponse;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.InformRequest.EventStruct;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.InformResponse;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.TransferCompleteRequest;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.TransferCompleteResponse;
import com.zalverex.tm.cpe.tr069.common.FaultStruct;
import com.zalverex.tm.stubs.AcsStandIn;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the CPE and its CWMP sessions with the ACS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CpeSessionTest {
    /**
     * The one parameter these tests change through SetParameterValues.
     */
    private static final String INTERVAL = "Device.ManagementServer.PeriodicInformInterval";

    private AcsStandIn mAcs;
    private ServiceController<CpeAndroidService> mService;
    private CpeContext mCpe;
    /**
     * Callbacks can run on the CPE's threads while the test thread reads. Copy-on-write lists let
     * both sides do that without locks.
     */
    private final List<AcsRpcMethodResponse> mResponses = new CopyOnWriteArrayList<AcsRpcMethodResponse>();
    private final List<AcsRpcMethodResponse> mFailures = new CopyOnWriteArrayList<AcsRpcMethodResponse>();
    /**
     * Filled by listen: three entries per callback.
     */
    private final List<Object> mHeard = new CopyOnWriteArrayList<Object>();

    /**
     * Keeps what the ACS answered.
     */
    private final AcsRpcMethodCallback mCallback = new AcsRpcMethodCallback() {
        @Override
        public void onResponse(AcsRpcMethodResponse response) {
            mResponses.add(response);
        }

        @Override
        public void onFailed(AcsRpcMethodResponse response) {
            mFailures.add(response);
        }
    };

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        mAcs = new AcsStandIn(app.getCacheDir());
        mAcs.start();
        // Must exist before the service is built: it seeds the ACS URL and the serial number.
        try (FileWriter values = new FileWriter(new File(app.getFilesDir(), AutoConfigComponent.VALUES_FILE))) {
            values.write("Device.ManagementServer.URL=" + mAcs.getUrl() + "\nDevice.DeviceInfo.SerialNumber=SN42\n");
        }
        new DataConfig().setProperty("product_class", "TESTCLASS");
        mService = Robolectric.buildService(CpeAndroidService.class).create();
        mCpe = mService.get().getCpeContext();
        // the monitor's start makes two sessions (boot and periodic Inform, each with its empty POST)
        await(() -> mAcs.getReceived().size() == 4);
        mAcs.clearReceived();
        // and it sets the serial number from the MAC
        mCpe.getManager(LocalConfigManager.class).setLocalParameterValues(
                Collections.singletonMap("Device.DeviceInfo.SerialNumber", "SN42"));
    }

    @After
    public void tearDown() {
        mService.destroy();
        mAcs.stop();
    }

    /**
     * Each callback appends the changed map, the parameter key and the task id, in that order.
     */
    private void listen(String action, boolean parameter, String... names) {
        mCpe.registerTr069Listener(new CpeRpcMethodListener(action, parameter, names) {
            @Override
            public void onReceive(Map<String, String> changedMaps, String parameterKey, String taskId) {
                mHeard.addAll(Arrays.asList(changedMaps, parameterKey, taskId));
            }
        });
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s. The final assert fails the test if the condition
     * is still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startWiresHandlersAndManagers() {
        assertTrue(mCpe.getRpcHandler("SetParameterValues") instanceof SetParameterValues);
        assertTrue(mCpe.getRpcHandler("Download") instanceof Download);
        assertSame(mCpe.getManager(AutoConfigManager.class), mCpe.getManager(RemoteConfigManager.class));
        assertEquals(mAcs.getUrl(), mCpe.getManager(LocalConfigManager.class).getManagementServer().getURL());
    }

    @Test
    public void setParameterValuesRoundThroughSession() throws Exception {
        listen("tr069.rpcmethod.setparametervalues", true, INTERVAL);
        mAcs.queueRpc("<cwmp:SetParameterValues><ParameterList soapenc:arrayType=\"cwmp:ParameterValueStruct[1]\">"
                + "<ParameterValueStruct><Name>" + INTERVAL + "</Name><Value xsi:type=\"xsd:unsignedInt\">600</Value>"
                + "</ParameterValueStruct></ParameterList><ParameterKey>key1</ParameterKey></cwmp:SetParameterValues>");
        // The Inform opens the session in which the queued RPC is delivered.
        mCpe.getAcsAgent().callAcsInform(new EventStruct("2 PERIODIC"), null, null, true);

        String answer = mAcs.awaitReceived("SetParameterValuesResponse", 5000);
        assertTrue(answer, answer.contains("<cwmp:ID soap:mustUnderstand=\"1\">acs-1<") && answer.contains("<Status>0<"));
        List<String> received = mAcs.getReceived();
        // Three bodies: the Inform, the CPE's empty POST asking for RPCs, then the response.
        assertEquals(3, received.size());
        assertTrue(received.get(0).contains("<SerialNumber>SN42</SerialNumber>") && received.get(0).contains("2 PERIODIC")
                && received.get(0).contains("<Name>Device.ManagementServer.ConnectionRequestURL</Name>"));
        assertEquals("", received.get(1));
        // The listener hears the change once: the new value, key1 as parameter key, and the RPC's
        // ID as task id.
        assertEquals(Arrays.asList(Collections.singletonMap(INTERVAL, "600"), "key1", "acs-1"), mHeard);
        // 600 s set through the session reads back as 600000 ms.
        assertEquals(600000L, (long) mCpe.getManager(LocalConfigManager.class).getManagementServer()
                .getPeriodicInformInterval());
        // A fresh component reading the same files shows the value was saved, not only kept in
        // memory.
        AutoConfigComponent restarted = new AutoConfigComponent();
        restarted.setContext(mCpe);
        assertEquals("600", restarted.getParameterNode(INTERVAL).getValue());
    }

    @Test
    public void downloadReachesDownloadListenerByPosition() throws Exception {
        // With parameter false, the listener gets the Download's fields keyed by position.
        listen("tr069.rpcmethod.download", false);
        mAcs.queueRpc("<cwmp:Download><CommandKey>ck</CommandKey><FileType>X Jrm Boot App File</FileType><URL>"
                + mAcs.getFileUrl("a.apk") + "</URL><Username/><Password/><FileSize>3</FileSize>"
                + "<TargetFileName>com.example.a</TargetFileName><DelaySeconds>0</DelaySeconds><SuccessURL/>"
                + "<FailureURL/><DownloadPath>/sdcard/dl</DownloadPath><AppType>1</AppType></cwmp:Download>");
        mCpe.getAcsAgent().callAcsInform(new EventStruct("2 PERIODIC"), null, null, true);

        // Status 1 in a DownloadResponse means the transfer is not finished yet and a
        // TransferComplete follows.
        assertTrue(mAcs.awaitReceived("DownloadResponse", 5000).contains("<Status>1</Status>"));
        Map<?, ?> arguments = (Map<?, ?>) mHeard.get(0);
        // Positions follow the XML order from 0: CommandKey 0, FileType 1, URL 2, TargetFileName
        // 6, DownloadPath 10, AppType 11.
        assertEquals(Arrays.asList("X Jrm Boot App File", mAcs.getFileUrl("a.apk"), "com.example.a", "/sdcard/dl", "1"),
                Arrays.asList(arguments.get("1"), arguments.get("2"), arguments.get("6"), arguments.get("10"),
                        arguments.get("11")));
        // CommandKey arrives as the parameter key, and the RPC's ID as the task id.
        assertEquals(Arrays.asList("ck", "acs-1"), mHeard.subList(1, 3));
    }

    @Test
    public void callAcsInInformCallbackJoinsTheSession() throws Exception {
        final TransferCompleteRequest transferComplete = new TransferCompleteRequest();
        transferComplete.setCommandKey("ck");
        // callAcs from inside the Inform's onResponse must join the running session. Three bodies
        // show no second session was opened.
        mCpe.getAcsAgent().callAcsInform(new EventStruct("7 TRANSFER COMPLETE"), null, new AcsRpcMethodCallback() {
            @Override
            public void onResponse(AcsRpcMethodResponse response) {
                mResponses.add(response);
                mCpe.getAcsAgent().callAcs(transferComplete, mCallback, true);
            }

            @Override
            public void onFailed(AcsRpcMethodResponse response) {
                mFailures.add(response);
            }
        }, true);

        // Inform, TransferComplete, then the empty POST that ends the session.
        await(() -> mAcs.getReceived().size() == 3);
        List<String> received = mAcs.getReceived();
        assertTrue(received.get(0).contains("<cwmp:Inform>"));
        assertTrue(received.get(1).contains("<cwmp:TransferComplete><CommandKey>ck</CommandKey>"));
        assertEquals("", received.get(2));
        assertTrue(mResponses.get(0) instanceof InformResponse);
        assertTrue(mResponses.get(1) instanceof TransferCompleteResponse);
    }

    @Test
    public void sessionErrorPaths() throws Exception {
        // a Fault answering the Inform reaches onFailed, in the caller's thread, and ends the session
        mAcs.setInformFault(FaultStruct.FAULTCODE_INVALID_MAC_OR_FACTORY);
        // With false the call comes back only after its callback has run, so mFailures can be read
        // at once.
        mCpe.getAcsAgent().callAcsInform(new EventStruct("2 PERIODIC"), null, 2, mCallback, false);
        assertEquals(8845, (int) ((FaultStruct) mFailures.get(0)).getFaultCode());
        // Only the Inform arrives: the fault ends the session before any empty POST.
        assertEquals(1, mAcs.getReceived().size());

        // an RPC the CPE does not know is answered with Fault 9000
        mAcs.setInformFault(0);
        mAcs.queueRpc("<cwmp:Reboot><CommandKey>r</CommandKey></cwmp:Reboot>");
        mCpe.getAcsAgent().callAcsInform(new EventStruct("2 PERIODIC"), null, mCallback, false);
        // Index 3: the faulted Inform is 0, then this session's Inform 1, empty POST 2, and the
        // CPE's answer to Reboot 3.
        assertTrue(mAcs.getReceived().get(3).contains("<FaultCode>9000</FaultCode>"));

        // no ACS: every try fails, then onFailed(null)
        int closedPort;
        // Binding and closing gives a loopback port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        mCpe.getManager(LocalConfigManager.class).setLocalParameterValues(
                Collections.singletonMap("Device.ManagementServer.URL", "http://127.0.0.1:" + closedPort + "/acs"));
        mCpe.getAcsAgent().callAcsInform(Arrays.asList(new EventStruct("1 BOOT")), null, 2, mCallback, false);
        // mFailures already holds the 8845 fault, so all the failed tries add only one entry,
        // null.
        assertEquals(2, mFailures.size());
        assertNull(mFailures.get(1));
    }
}
