package com.zalverex.tm.cpe.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.zalverex.tm.cpe.CpeAndroidService;
import com.zalverex.tm.cpe.autoconfig.AutoConfigComponent;
import com.zalverex.tm.cpe.autoconfig.DataConfig;
import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.cpe.core.manager.AutoConfigManager;
import com.zalverex.tm.cpe.core.manager.LocalConfigManager;
import com.zalverex.tm.cpe.core.manager.MonitorManager;
import com.zalverex.tm.cpe.monitor.monitortask.NetWorkUtil;
import com.zalverex.tm.stubs.AcsStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import sylelor.device.Device;
import sylelor.provider.SylelorStore;

@RunWith(RobolectricTestRunner.class)
public class MonitorComonentTest {
    /**
     * Action of the broadcasts that carry authorize_message. The tests collect these to see what
     * the CPE reported.
     */
    private static final String AUTHORIZE = "com.zalverex.sylelor.intent.action.AUTHORIZE_STATE_CHANGED";
    private static final String LAUNCHER = "com.zalverex.heran.eoslauncher";
    /**
     * The leading space joins it to the version head, which ends without one.
     */
    private static final String BAD_DEVICE = " mac or sn is invalid";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DataConfig config = new DataConfig();
    private Application app;
    private AcsStandIn acs;
    private ServiceController<CpeAndroidService> service;
    private CpeContext cpe;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        acs = new AcsStandIn(tmp.getRoot());
        acs.start();
        // DataConfig's file outlives a single test, so every key the CPE reads at start is reset
        // here.
        flags("false", "false", "");
        // A checkAdTime of now keeps the daily ad check from running unless a test moves it back.
        config.setProperty("checkAdTime", String.valueOf(System.currentTimeMillis()));
        config.setProperty("bootVideoMD5", "");
        config.setProperty("product_class", "EOS0TESTBOX00");
        config.setProperty("bbno", "");
        Properties model = new Properties();
        model.setProperty("Device.ManagementServer.URL", acs.getUrl());
        // Sets the health-cycle alarm's interval: 300000 ms is 5 minutes.
        model.setProperty("Device.X_JRM_TMC.STATISTIC.HealthyInterval", "300000");
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), AutoConfigComponent.VALUES_FILE))) {
            model.store(out, null);
        }
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        acs.stop();
    }

    @Test
    public void bootInformsBootstrapThenBootThenRebootAndClearsFlagsOnResponse() throws Exception {
        flags("true", "false", "");
        // With is_bootstrap set, the boot Inform carries 0 BOOTSTRAP instead of 1 BOOT.
        String body = start(0, "0 BOOTSTRAP");
        assertFalse(body.contains("1 BOOT"));
        // The flag is cleared only once the ACS has answered, hence the wait.
        await(() -> !cpe.getSettings().isBootstrap());

        restart();
        int from = acs.getReceived().size();
        body = start(from, "1 BOOT");
        assertFalse(body.contains("0 BOOTSTRAP") || body.contains("M Reboot"));

        restart();
        // Set after the old service is destroyed and before the new one starts, which reads them.
        flags("false", "true", "pk-7");
        from = acs.getReceived().size();
        body = start(from, "M Reboot");
        // M Reboot comes together with 1 BOOT and the stored parameter key.
        assertTrue(body.contains("1 BOOT"));
        assertEquals("pk-7", value(body, "Device.ManagementServer.ParameterKey"));
        // The reboot flag and its key are both cleared after the answer.
        await(() -> !cpe.getSettings().isReboot() && cpe.getSettings().getRebootParameterKey().isEmpty());
    }

    @Test
    public void businessParametersAreSentWithTheLocationEncryptedAndSavedLocally() throws Exception {
        SylelorStore.Global.putString(app.getContentResolver(), "location_info", "Taipei");
        config.setProperty("bbno", "BB42");
        String body = start(0, "1 BOOT");

        String key = value(body, "Device.X_EOS_TMC.DeviceInfo.LocationEncrypt");
        // The key is "liek" plus the MAC without colons: 4 + 12 = 16 bytes, an AES-128 key, which
        // also serves as the IV.
        assertEquals("liek" + mac(), key);
        String hex = value(body, "Device.X_EOS_TMC.DeviceInfo.LocationInfo");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        // The "10" prefix keeps leading zero bytes. For example, "00ab" becomes bytes 10 00 ab,
        // and offset 1 skips the 10, leaving hex.length() / 2 bytes.
        byte[] plain = cipher.doFinal(new BigInteger("10" + hex, 16).toByteArray(), 1, hex.length() / 2);
        assertEquals("Taipei", new String(plain, StandardCharsets.UTF_8));
        assertEquals("BB42", value(body, "Device.X_EOS_TMC.DeviceInfo.BBNumber"));

        AutoConfigManager model = cpe.getManager(AutoConfigManager.class);
        // The values are saved into the data model after the session, hence the wait.
        await(() -> hex.equals(model.getParameterNode("Device.X_EOS_TMC.DeviceInfo.LocationInfo").getValue()));
        assertEquals(key, model.getParameterNode("Device.X_EOS_TMC.DeviceInfo.LocationEncrypt").getValue());
        assertEquals("BB42", model.getParameterNode("Device.X_EOS_TMC.DeviceInfo.BBNumber").getValue());
    }

    @Test
    public void eachAcsFaultCodeBroadcastsItsAuthorizeMessage() throws Exception {
        start(0, "1 BOOT");
        String head = "Test version " + Device.getVersion() + " ";
        // Fault code and the message it broadcasts. 8847 broadcasts none, 8845 sends the MAC, and
        // four codes share one text.
        Object[][] cases = { { 8847, null }, { 8845, mac() }, { 8848, "Serial Number auth failed" },
                { 8843, "product class error" }, { 8844, "product class error" },
                { 8846, "product class error" }, { 8849, "product class error" } };
        int from = authorizeMessages().size();
        for (Object[] c : cases) {
            acs.setInformFault((Integer) c[0]);
            periodic();
            if (c[1] != null) {
                // Copied into a variable the lambda can capture, since from changes in the loop.
                int before = from;
                await(() -> authorizeMessages().size() > before);
                // 8847 has none: the sessions run in order, so it would come before 8845's
                assertEquals(Collections.singletonList(head + c[1]), authorizeMessages().subList(from,
                        authorizeMessages().size()));
                from = authorizeMessages().size();
            }
        }
    }

    @Test
    @Config(shadows = FakeHardware.class, instrumentedPackages = "sylelor.device")
    public void invalidMacOrSnIsBroadcastAtStart() throws Exception {
        ShadowSystemProperties.override("ro.sylelor.platform", "box");
        ShadowSystemProperties.override("ro.board.platform", "rk312x");
        // Each row holds MAC, SN and whether a message is expected. Only the first, whose SN is ES
        // followed by the MAC's digits, sends nothing; letter case does not matter there.
        String[][] cases = { { "a1:b2:c3:d4:e5:f6", "ESA1B2C3D4E5F60000000001", null },
                { "00:00:00:00:00:00", "ES0000000000000000000000", "x" },
                { "A1:B2:C3:D4:E5:F6", "XSA1B2C3D4E5F60000000001", "x" },
                { "A1:B2:C3:D4:E5:F6", "ES0000000000A1B2C3D4E5F7", "x" } };
        for (String[] c : cases) {
            FakeHardware.sMac = c[0];
            FakeHardware.sSn = c[1];
            int from = authorizeMessages().size();
            start(acs.getReceived().size(), "1 BOOT");
            List<String> sent = authorizeMessages().subList(from, authorizeMessages().size());
            // The MAC serves as the assert message, to name the failing row.
            assertEquals(c[0], c[2] == null ? Collections.emptyList()
                    : Collections.singletonList("Test version " + Device.getVersion() + BAD_DEVICE), sent);
            restart();
        }
    }

    @Test
    public void productClassChecksHostsFileAndLauncherCount() throws Exception {
        // Device reads this real path on the host, so the test writes it and puts back whatever
        // was there, removing any directories it made.
        File hosts = new File("/system/etc/hosts");
        byte[] saved = hosts.exists() ? Files.readAllBytes(hosts.toPath()) : null;
        File etc = hosts.getParentFile();
        boolean madeSystem = !etc.getParentFile().exists();
        boolean madeEtc = !etc.exists();
        etc.mkdirs();
        try {
            Files.write(hosts.toPath(), "127.0.0.1\tlocalhost\n::1  ip6-localhost\n".getBytes());
            // Only messages 0 to 3 are compared. Which one a product class sends depends on the
            // hosts file and the launcher packages added so far.
            productClass("EOS0NK20HERNTV00", "2");
            productClass("EOS0MUJIHERNTV01", "3");
            // Launchers are added cumulatively, so each later product class sees every launcher
            // added before it.
            launcher("com.zalverex.launcher");
            productClass("EOS0NK20HERNTV00", null);
            productClass("EOS0NK20HERNTV01", "3");
            launcher("com.zalverex.slauncher");
            productClass("EOS0MNETHERNTV01", null);
            productClass("EOS0MAXMHERNTV00", "2");
            // A hosts file with an entry beyond the localhost lines.
            Files.write(hosts.toPath(), "127.0.0.1 localhost\n127.0.0.1 ads.example\n".getBytes());
            productClass("EOS0NK20HERNTV01", "1");
            // A product class outside the families above sends nothing.
            productClass("EOS0OTHERTV01", null);
        } finally {
            if (saved != null) {
                Files.write(hosts.toPath(), saved);
            } else {
                hosts.delete();
                if (madeEtc) {
                    etc.delete();
                }
                if (madeSystem) {
                    etc.getParentFile().delete();
                }
            }
        }
    }

    @Test
    public void idongArchiveIsUnpackedReadableButNotWorldWritable() throws Exception {
        File zip = new File("/data/idong.zip");
        File folder = new File("/data/idong");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("a".getBytes());
        }
        try {
            config.setProperty("product_class", "EOS0MUJIHERNTV02");
            start(0, "1 BOOT");
            // 755: readable by all, writable only by the owner, for the zip, the folder and the
            // file inside.
            String mode = "rwxr-xr-x";
            await(() -> folder.exists() && mode.equals(mode(zip)) && mode.equals(mode(folder))
                    && mode.equals(mode(new File(folder, "a.txt"))));
        } finally {
            new File(folder, "a.txt").delete();
            folder.delete();
            zip.delete();
        }
    }

    private static String mode(File file) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
    }

    @Test
    public void keepAliveSendsPeriodicInformWithHealthNetTypeAndFlow() throws Exception {
        // An ethernet network makes the Inform report NetType ethernet.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, true));
        start(0, "1 BOOT");
        String body = periodic();
        assertEquals("ethernet", value(body, "Device.X_JRM_TMC.STATISTIC.NetType"));
        assertEquals("Complete", value(body, "Device.LAN.IPPingDiagnostics.DiagnosticsState"));
        // Counts are sent with two decimals: 4 successes give "4.00".
        assertEquals("4.00", value(body, "Device.LAN.IPPingDiagnostics.SuccessCount"));
        assertEquals("0.00", value(body, "Device.LAN.IPPingDiagnostics.FailureCount"));
        // MemTotal is the first line of the host's /proc/meminfo. Stripping non-digits leaves the
        // kB value the CPE reports.
        String memTotal = Files.readAllLines(new File("/proc/meminfo").toPath()).get(0).replaceAll("\\D", "");
        assertEquals(String.format("%.2f", Double.parseDouble(memTotal)),
                value(body, "Device.X_JRM_TMC.CPUMemoryDiagnostics.MemoryToltal"));
        double cpu = Double.parseDouble(value(body, "Device.X_JRM_TMC.CPUMemoryDiagnostics.CPUResults"));
        double memory = Double.parseDouble(value(body, "Device.X_JRM_TMC.CPUMemoryDiagnostics.MemoryResults"));
        assertTrue(cpu >= 0 && cpu <= 100 && memory > 0 && memory < 100);
        assertTrue(value(body, "Device.X_JRM_TMC.STATISTIC.ReceveFlow").matches("\\d+"));
        assertTrue(value(body, "Device.X_JRM_TMC.STATISTIC.SendFlow").matches("\\d+"));
    }

    @Test
    public void healthCycleSamplesAreAveragedIntoThePeriodicInform() throws Exception {
        start(0, "1 BOOT");
        await(() -> alarm("com.jrm.tm.healthycycle") != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm("com.jrm.tm.healthycycle");
        // Taken from HealthyInterval in the values file.
        assertEquals(300000L, alarm.interval);
        // the start's periodic session has ended, and with it the clearing of its samples
        await(() -> acs.getReceived().get(acs.getReceived().size() - 1).isEmpty());
        LocalConfigManager local = cpe.getManager(LocalConfigManager.class);
        // Pointing the URL elsewhere makes this cycle's pings fail.
        local.setLocalParameterValues(Collections.singletonMap("Device.ManagementServer.URL", "http://[::2]:7547/acs"));
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        idle();
        CountDownLatch sampled = new CountDownLatch(1);
        ((MonitorComonent) cpe.getManager(MonitorManager.class)).mKeepAliveHandler.post(sampled::countDown);
        assertTrue(sampled.await(30, TimeUnit.SECONDS));
        local.setLocalParameterValues(Collections.singletonMap("Device.ManagementServer.URL", acs.getUrl()));
        String body = periodic();
        assertEquals("2.00", value(body, "Device.LAN.IPPingDiagnostics.SuccessCount"));
        // Averaged over two samples: successes (4 + 0) / 2 = 2.00 and failures (0 + 4) / 2 = 2.00.
        assertEquals("2.00", value(body, "Device.LAN.IPPingDiagnostics.FailureCount"));
    }

    @Test
    public void changedPeriodicInformIntervalReArmsTheKeepAliveAlarm() throws Exception {
        start(0, "1 BOOT");
        await(() -> alarm("com.jrm.tm.keepalive") != null);
        // 3600000 ms is one hour, the interval until the ACS changes it.
        assertEquals(3600000L, alarm("com.jrm.tm.keepalive").interval);
        acs.queueRpc(setParameter("Device.ManagementServer.PeriodicInformInterval", "120"));
        periodic();
        await(() -> {
            // re-arming cancels the alarm first
            ShadowAlarmManager.ScheduledAlarm keepAlive = alarm("com.jrm.tm.keepalive");
            // 120 s set by the ACS is re-armed as 120000 ms.
            return keepAlive != null && keepAlive.interval == 120000L;
        });
    }

    @Test
    public void changedAcsUrlResetsBootstrapAndRestartsTheCpe() throws Exception {
        AcsStandIn other = new AcsStandIn(tmp.getRoot());
        other.start();
        try {
            start(0, "1 BOOT");
            acs.queueRpc(setParameter("Device.ManagementServer.URL", other.getUrl()));
            app.sendBroadcast(new Intent("com.jrm.tm.keepalive"));
            idle();
            // A new ACS URL makes the CPE start over with a bootstrap Inform to the new address.
            assertNotNull(other.awaitReceived("0 BOOTSTRAP", 10000));
            await(() -> !cpe.getSettings().isBootstrap());
        } finally {
            other.stop();
        }
    }

    @Test
    public void networkBroadcastSetsCpeStateAndLanAddress() throws Exception {
        start(0, "1 BOOT");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo active = cm.getActiveNetworkInfo();
        cpe.getManager(LocalConfigManager.class).setLocalParameterValues(
                Collections.singletonMap("Device.LAN.IPAddress", "0.0.0.0"));
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(cpe.getCpeState().isNetworkConnected());
        String ip = NetWorkUtil.getLocalIpAddress();
        assertEquals(ip == null ? "0.0.0.0" : ip,
                cpe.getManager(AutoConfigManager.class).getParameterNode("Device.LAN.IPAddress").getValue());

        shadowOf(cm).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(cpe.getCpeState().isNetworkConnected());
    }

    @Test
    public void fullDataPartitionForcesAnInform() throws Exception {
        start(0, "1 BOOT");
        cpe.getManager(MonitorManager.class).startNetAndDeskMonitor(0, 60000L);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm("com.jrm.tm.netdeskmonitor");
        assertEquals(60000L, alarm.interval);
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        int from = acs.getReceived().size();
        // Total, free and available blocks. Half free sends nothing. 5 of 100 free then forces one
        // Inform.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 50);
        app.sendBroadcast(tick);
        idle();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 5, 5);
        app.sendBroadcast(tick);
        idle();
        String body = next(from, "2 PERIODIC");
        // The forced Inform lacks NetType, which the keep-alive Inform sends.
        assertNull(value(body, "Device.X_JRM_TMC.STATISTIC.NetType"));
        assertEquals(1, informs(from).size());
    }

    @Test
    public void appStatusIsSavedAndSentAtNextBoot() throws Exception {
        String body = start(0, "1 BOOT");
        assertNull(value(body, "Device.X_JRM_TMC.STATISTIC.ApkStatus"));
        await(() -> alarm("com.jrm.tm.saveappstatus") != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm("com.jrm.tm.saveappstatus");
        // 3600000 ms: app status is saved hourly.
        assertEquals(3600000L, alarm.interval);
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.versionName = "2.1";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(app.getPackageManager()).installPackage(game);
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        idle();
        CountDownLatch saved = new CountDownLatch(1);
        // The save runs on the common handler. Waiting for a later post means it has finished
        // before the restart.
        cpe.getCommonHandler().post(saved::countDown);
        assertTrue(saved.await(10, TimeUnit.SECONDS));

        restart();
        body = start(acs.getReceived().size(), "1 BOOT");
        String apps = value(body, "Device.X_JRM_TMC.STATISTIC.ApkStatus");
        // Only sent in the boot Inform after a restart, from what was saved before.
        assertTrue(apps, apps.contains("\"packageName\":\"com.example.game\",\"versionName\":\"2.1\""));
    }

    @Test
    public void adCheckSendsMessage23OnlyWhenTheMd5ChangedAndOnceADay() throws Exception {
        String oldMd5 = video("old.mp4", "the old boot video");
        String newMd5 = video("new.mp4", "the new boot video");
        acs.setAdVideo("old.mp4");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", acs.getUrl().replaceAll(".*:(\\d+)/.*", "$1"));
        try {
            long now = System.currentTimeMillis();
            config.setProperty("bootVideoMD5", oldMd5);
            start(0, "1 BOOT");
            restart();
            // An empty checkAdTime makes this start run the check. The MD5 is unchanged, so no
            // message is sent.
            config.setProperty("checkAdTime", "");
            start(acs.getReceived().size(), "1 BOOT");
            assertNotNull(acs.awaitReceived("BootVideoGet", 10000));
            restart();
            acs.setAdVideo("new.mp4");
            // 86400000 ms is 24 hours back, so the once-a-day check is due again.
            config.setProperty("checkAdTime", String.valueOf(now - 86400000L));
            start(acs.getReceived().size(), "1 BOOT");
            await(() -> newMd5.equals(config.getProperty("bootVideoMD5", "")));
            assertEquals(1, adMessages().size());
            ContentValues msg = adMessages().get(0);
            assertEquals(acs.getFileUrl("new.mp4"), msg.getAsString("title"));
            // data holds the video's length in bytes.
            assertEquals(String.valueOf("the new boot video".length()), msg.getAsString("data"));
            assertTrue(msg.getAsString("extra").startsWith(newMd5 + ","));
            assertEquals("cpe3", msg.getAsString("user_id"));
            assertTrue(Long.parseLong(config.getProperty("checkAdTime", "0")) >= now);
            // Two lookups: the first start's check was not yet due.
            assertEquals(2, informs(0, "BootVideoGet").size());
        } finally {
            // System properties outlive the test, so they are cleared even on failure.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private String video(String name, String content) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), content.getBytes());
        byte[] md5 = MessageDigest.getInstance("MD5").digest(content.getBytes());
        // %032x pads the 16-byte MD5 to 32 hex digits, keeping leading zeros.
        return String.format("%032x", new BigInteger(1, md5));
    }

    /**
     * The device's MAC file and JNI SN, as the case needs them.
     */
    @Implements(Device.class)
    public static class FakeHardware {
        static String sMac;
        static String sSn;

        /**
         * An empty body keeps Device's own static initializer from running.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static String readFromFile(File file) {
            // Only the eth0 address file gives the MAC. Every other file reads as empty.
            return file.getPath().equals("/sys/class/net/eth0/address") ? sMac : "";
        }

        @Implementation
        protected static String getDeviceSN3128() {
            return sSn;
        }
    }

    private void productClass(String productClass, String expected) throws Exception {
        config.setProperty("product_class", productClass);
        int from = authorizeMessages().size();
        start(acs.getReceived().size(), "1 BOOT");
        List<String> sent = new ArrayList<String>();
        for (String message : authorizeMessages().subList(from, authorizeMessages().size())) {
            // Only the single-digit results are compared; other authorize messages are ignored.
            if (message.matches("[0-3]")) {
                sent.add(message);
            }
        }
        assertEquals(productClass, expected == null ? Collections.emptyList() : Collections.singletonList(expected),
                sent);
        restart();
    }

    private void launcher(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(LAUNCHER), info);
    }

    private void flags(String bootstrap, String reboot, String key) {
        config.setProperty("is_bootstrap", bootstrap);
        config.setProperty("is_reboot", reboot);
        config.setProperty("reboot_parameterkey", key);
    }

    /**
     * Starts the CPE and waits for its boot Inform (returned), the answer to it, and the first
     * periodic Inform.
     */
    private String start(int from, String event) throws Exception {
        // A static that outlives the service. Reset so the wait below sees this start set it to 1.
        CpeAndroidService.FIRST_CALL_ACS = 0;
        service = Robolectric.buildService(CpeAndroidService.class).create();
        cpe = service.get().getCpeContext();
        idle();
        String body = next(from, event);
        await(() -> CpeAndroidService.FIRST_CALL_ACS == 1);
        next(from, "2 PERIODIC");
        return body;
    }

    private void restart() {
        service.destroy();
        // Null so tearDown does not destroy the same service twice.
        service = null;
    }

    /**
     * Fires the keep-alive broadcast and returns the periodic Inform it sends.
     */
    private String periodic() throws Exception {
        int from = acs.getReceived().size();
        app.sendBroadcast(new Intent("com.jrm.tm.keepalive"));
        idle();
        return next(from, "2 PERIODIC");
    }

    private String next(int from, String text) throws Exception {
        await(() -> !informs(from, text).isEmpty());
        return informs(from, text).get(0);
    }

    private List<String> informs(int from, String... text) {
        List<String> found = new ArrayList<String>();
        List<String> received = acs.getReceived();
        for (String body : received.subList(from, received.size())) {
            // With no text, any body with an Inform opening or closing tag counts.
            if (body.contains(text.length == 0 ? "cwmp:Inform>" : text[0])) {
                found.add(body);
            }
        }
        return found;
    }

    private static String value(String body, String name) {
        // Takes the Value that follows the named parameter, whatever attributes it has. Gives null
        // when the name is absent.
        Matcher m = Pattern.compile("<Name>" + Pattern.quote(name) + "</Name>\\s*<Value[^>]*>([^<]*)</Value>")
                .matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private String mac() {
        return Device.getHardwareAddress(app).replaceAll(":", "");
    }

    private List<String> authorizeMessages() {
        List<String> messages = new ArrayList<String>();
        for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
            if (AUTHORIZE.equals(intent.getAction())) {
                messages.add(intent.getStringExtra("authorize_message"));
            }
        }
        return messages;
    }

    private List<ContentValues> adMessages() {
        List<ContentValues> messages = new ArrayList<ContentValues>();
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
            // Only category 23 counts as an ad message.
            if (insert.getUri().equals(SylelorStore.Messages.CONTENT_URI)
                    && Integer.valueOf(23).equals(insert.getContentValues().getAsInteger("category"))) {
                messages.add(insert.getContentValues());
            }
        }
        return messages;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Runs pending main-looper work first, so alarms set by it are listed.
        idle();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class))
                .getScheduledAlarms()) {
            // Alarms without a PendingIntent have no action to match and are skipped.
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static String setParameter(String name, String value) {
        // The Value carries no xsi:type and always uses ParameterKey k1.
        return "<cwmp:SetParameterValues><ParameterList soapenc:arrayType=\"cwmp:ParameterValueStruct[1]\">"
                + "<ParameterValueStruct><Name>" + name + "</Name><Value>" + value + "</Value></ParameterValueStruct>"
                + "</ParameterList><ParameterKey>k1</ParameterKey></cwmp:SetParameterValues>";
    }

    private static void idle() {
        // Broadcast receivers and main-thread posts run only when the paused main looper is
        // drained here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 15 s. Each pass drains the main looper, so work the condition waits on can run.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }
}
