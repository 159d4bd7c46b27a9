package com.zalverex.tm.cpe.rpcmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.zalverex.tm.cpe.CpeAndroidService;
import com.zalverex.tm.cpe.autoconfig.DataConfig;
import com.zalverex.tm.cpe.autoconfig.ModifiableParameterNode;
import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.cpe.core.CpeRpcMethodListener;
import com.zalverex.tm.cpe.core.manager.AutoConfigManager;
import com.zalverex.tm.cpe.tr069.cperpcmethod.ParameterValuesArgs;
import com.zalverex.tm.cpe.tr069.cperpcmethod.SetParameterValuesResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import sylelor.provider.SylelorStore;

/**
 * SetParameterValues as the session calls it: its fault codes and each side effect of
 * checkParamTask.
 */
@RunWith(RobolectricTestRunner.class)
public class SetParameterValuesTest {
    private static final String EOS_TMC = "Device.X_EOS_TMC.";

    private Application mApp;
    private CpeContext mCpe;
    private ServiceController<CpeAndroidService> mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        new DataConfig().setProperty("product_class", "TESTCLASS");
        mService = Robolectric.buildService(CpeAndroidService.class).create();
        mCpe = mService.get().getCpeContext();
        // the broadcasts of the monitor's start are not the ones under test
        shadowOf(mApp).clearBroadcastIntents();
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    private SetParameterValuesResponse set(String... namesAndValues) {
        ParameterValuesArgs args = new ParameterValuesArgs();
        args.setId("id1");
        args.setParameterKey("pk");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            ModifiableParameterNode node = new ModifiableParameterNode();
            node.setName(namesAndValues[i]);
            node.setValue(namesAndValues[i + 1]);
            args.getParameterList().add(node);
        }
        return (SetParameterValuesResponse) mCpe.getRpcHandler("SetParameterValues").handle(args);
    }

    /**
     * The messages put for the message center with that category, waiting up to 5 s for one.
     */
    private List<ContentValues> messages(int category) throws InterruptedException {
        List<ContentValues> found = new ArrayList<ContentValues>();
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            for (ShadowContentResolver.InsertStatement insert : shadowOf(mApp.getContentResolver())
                    .getInsertStatements()) {
                if (insert.getUri().equals(SylelorStore.Messages.CONTENT_URI)
                        && insert.getContentValues().getAsInteger("category") == category) {
                    found.add(insert.getContentValues());
                }
            }
        }
        return found;
    }

    private static List<String> fields(ContentValues message) {
        return Arrays.asList(message.getAsString("data"), message.getAsString("title"), message.getAsString("extra"));
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : new ArrayList<Intent>(shadowOf(mApp).getBroadcastIntents())) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void badRequestGivesFaultCodeAndNoBroadcast() throws Exception {
        final List<Map<String, String>> heard = new ArrayList<Map<String, String>>();
        mCpe.registerTr069Listener(new CpeRpcMethodListener("tr069.rpcmethod.setparametervalues",
                new String[] {"Device.ManagementServer.ParameterKey", "Device.ManagementServer.PeriodicInformInterval"}) {
            @Override
            public void onReceive(Map<String, String> changedMaps, String parameterKey, String taskId) {
                heard.add(changedMaps);
            }
        });
        SetParameterValuesResponse notWritable = set("Device.ManagementServer.ParameterKey", "x");
        assertTrue(notWritable.toSoapXml().contains("<FaultCode>9008</FaultCode>"));
        SetParameterValuesResponse badValue = set("Device.ManagementServer.PeriodicInformInterval", "abc");
        assertTrue(badValue.toSoapXml().contains("<FaultCode>9007</FaultCode>"));
        // a name the request lacks fails the set as an internal error
        SetParameterValuesResponse noName = set("Device.ManagementServer.PeriodicInformInterval", "600", null, "x");
        assertTrue(noName.toSoapXml().contains("<FaultCode>9002</FaultCode>"));
        assertTrue(heard.isEmpty());
        assertEquals("3600", mCpe.getManager(AutoConfigManager.class)
                .getParameterNode("Device.ManagementServer.PeriodicInformInterval").getValue());
    }

    @Test
    public void unknownNamesOfARefusedRequestAreNotAddedByTheNext() throws Exception {
        assertEquals(9007, set("Device.X_TEST.Leak", "l1", "Device.ManagementServer.STUNMinimumKeepAlivePeriod", "oops")
                .getStatus());
        assertEquals(0, set("Device.X_JRM_TMC.X_UTC.BusinessNumber", "BN-27182").getStatus());
        assertNull(mCpe.getManager(AutoConfigManager.class).getParameterNode("Device.X_TEST.Leak"));
        assertEquals(0, set("Device.X_TEST.Added", "a1").getStatus());
        assertEquals("a1", mCpe.getManager(AutoConfigManager.class).getParameterNode("Device.X_TEST.Added").getValue());
    }

    @Test
    public void snplusMessageWithoutTrailingComma() throws Exception {
        assertEquals(0, set(EOS_TMC + "SNPLUS.A", "1", EOS_TMC + "SNPLUS.B", "2").getStatus());
        ContentValues message = messages(9).get(0);
        assertEquals("{\"" + EOS_TMC + "SNPLUS.A\":\"1\",\"" + EOS_TMC + "SNPLUS.B\":\"2\"}", message.getAsString("data"));
        assertEquals("cvc_x_eos_tmc.snplus", message.getAsString("title"));
    }

    @Test
    public void logSwitchGoesToSylelorStore() throws Exception {
        set(EOS_TMC + "LogDiagnostics.AutoUploadSwitch", "1");
        for (int i = 0; i < 100 && SylelorStore.Global.getString(mApp.getContentResolver(), "log_enable") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("1", SylelorStore.Global.getString(mApp.getContentResolver(), "log_enable"));
    }

    @Test
    public void notifyBroadcasts() {
        set(EOS_TMC + "BigData.UpdateNotify", "1", EOS_TMC + "Crack.ServiceName", "svc", EOS_TMC + "OtherBusi.AdNotify", "1");
        assertEquals(Arrays.asList("com.zalverex.bigdata.updatenotify", "com.zalverex.taskservice.taskService.start",
                "com.zalverex.ads"), broadcastActions());
        assertEquals("ADS", shadowOf(mApp).getBroadcastIntents().get(2).getStringExtra("type"));
    }

    @Test
    public void appStoreMessageOnlyForExactlyItsFourFields() throws Exception {
        String[] appStore = {EOS_TMC + "Appstore.AppUrl", "http://127.0.0.1/a.apk", EOS_TMC + "Appstore.AppPkg", "com.a",
                EOS_TMC + "Appstore.StartCount", "3", EOS_TMC + "Appstore.UninstallFlag", "0"};
        String[] withOther = Arrays.copyOf(appStore, 10);
        withOther[8] = "Device.ManagementServer.PeriodicInformInterval";
        withOther[9] = "600";
        set(withOther);
        assertEquals(0, shadowOf(mApp.getContentResolver()).getInsertStatements().size());
        // the fields of a request that sent nothing don't count toward the next ones
        set(EOS_TMC + "BootVideo.RemoveFlag", "1", EOS_TMC + "BootVideo.AddTime", "t2");
        assertEquals(Arrays.asList("", "bootVideoRecovery", "t2"), fields(messages(24).get(0)));
        set(appStore);
        assertEquals(Arrays.asList("http://127.0.0.1/a.apk", "com.a", "{\"times\":3,\"uninstall\":0}"),
                fields(messages(19).get(0)));
    }

    @Test
    public void advertisingSwitchAndScreenshotMessages() throws Exception {
        String taskId = "0123456789012345678901234567890123456789";
        set(EOS_TMC + "Advertising.Switch", "0", EOS_TMC + "ScreenShot.ScreenShotTask", taskId);
        assertEquals(Arrays.asList("0", "adSwitch", ""), fields(messages(20).get(0)));
        assertEquals(Arrays.asList(taskId.substring(0, 30) + "....", "cpe screen shot", ""),
                fields(messages(21).get(0)));
    }

    @Test
    public void bootVideoAddAndRemove() throws Exception {
        set(EOS_TMC + "BootVideo.Url", "http://127.0.0.1/v.mp4", EOS_TMC + "BootVideo.MD5", "abc", EOS_TMC + "BootVideo.Size", "10",
                EOS_TMC + "BootVideo.AddTime", "t1");
        assertEquals(Arrays.asList("10", "http://127.0.0.1/v.mp4", "abc,t1"), fields(messages(23).get(0)));
        set(EOS_TMC + "BootVideo.RemoveFlag", "1", EOS_TMC + "BootVideo.AddTime", "t2");
        assertEquals(Arrays.asList("", "bootVideoRecovery", "t2"), fields(messages(24).get(0)));
    }

    @Test
    public void vipOnOffByTime() {
        long now = System.currentTimeMillis() / 1000;
        List<Integer> vip = new ArrayList<Integer>();
        for (String time : new String[] {"0", String.valueOf(now + 3600), String.valueOf(now - 3600), "never"}) {
            set(EOS_TMC + "Vip.Sync", time);
            List<Intent> intents = shadowOf(mApp).getBroadcastIntents();
            Intent intent = intents.get(intents.size() - 1);
            assertEquals("com.zalverex.HERAN_VIP", intent.getAction());
            vip.add(intent.getIntExtra("HERAN_VIP", -1));
        }
        assertEquals(Arrays.asList(1, 1, 0, 0), vip);
    }
}
