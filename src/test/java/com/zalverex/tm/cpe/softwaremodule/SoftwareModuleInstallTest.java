package com.zalverex.tm.cpe.softwaremodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.zalverex.tm.common.StorageUtil;
import com.zalverex.tm.cpe.CpeAndroidService;
import com.zalverex.tm.cpe.autoconfig.DataConfig;
import com.zalverex.tm.cpe.container.upgrade.TaskModel;
import com.zalverex.tm.cpe.container.upgrade.task.UpgradeTask;
import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.cpe.core.manager.SoftwaremoduleManager;
import com.zalverex.tm.cpe.core.manager.listener.OperatorListner;
import com.zalverex.tm.cpe.softwaremodule.upgrand.SoftwareModuleConstants;
import com.zalverex.tm.stubs.AcsStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * SoftwaremoduleManager of the started CPE: install, uninstall, start, lazy install; the USB disk;
 * UpgradeTask's resumed download.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareModuleInstallTest {
    /**
     * Listener calls arrive on download threads while the test thread reads the list, hence the
     * copy-on-write list.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final File mServed = new File(mApp.getFilesDir(), "served");
    private final List<String> mCalls = new CopyOnWriteArrayList<String>();
    /**
     * Every listener call is recorded as its method name followed by its arguments, e.g.
     * "onInstallFailed[com.t.bad, 1.0, url, 9018]", so a test can compare the exact sequence of
     * calls.
     */
    private final OperatorListner mListener = (OperatorListner) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {OperatorListner.class}, (proxy, method, args) -> {
                mCalls.add(method.getName() + Arrays.toString(args));
                return null;
            });
    private AcsStandIn mAcs;
    private ServiceController<CpeAndroidService> mService;
    private CpeContext mCpe;
    private SoftwaremoduleManager mManager;

    @Before
    public void setUp() throws Exception {
        mServed.mkdirs();
        apk(new File(mServed, "app.apk"));
        // Plain text under an .apk name, for the install that must fail.
        Files.write(new File(mServed, "bad.apk").toPath(), "not a package".getBytes());
        mAcs = new AcsStandIn(mServed);
        mAcs.start();
        // DataConfig values outlive a test, so both lists start empty here.
        new DataConfig().setProperty("lazy_install", "");
        new DataConfig().setProperty("boot_start_apk", "");
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        mAcs.stop();
    }

    /**
     * Creating the service starts the CPE; the manager can only be fetched from its context after
     * that.
     */
    private void startCpe() {
        mService = Robolectric.buildService(CpeAndroidService.class).create();
        mCpe = mService.get().getCpeContext();
        mManager = mCpe.getManager(SoftwaremoduleManager.class);
    }

    /**
     * A zip whose only entry is a 20000-byte AndroidManifest.xml of zeros; unlike bad.apk it
     * installs.
     */
    private static void apk(File file) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[20000]);
        }
    }

    /**
     * Makes pkg an installed app with a launcher activity.
     */
    private void launchable(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Advances real time and the simulated clock together: at most 200 rounds of 50 ms sleep,
     * about 10 s real, each moving the clock 500 ms, 100 s in all; fails if the condition never
     * holds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(50);
            // delayed handler messages run on Robolectric's clock
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    @Test
    public void installType1DownloadsInstallsKeepsBootStartAndRuns() throws Exception {
        startCpe();
        launchable("com.t.one");
        // Type 1 with both flags set: after the install the package is kept as boot start and
        // launched.
        mManager.install("com.t.one", "2.0", mAcs.getFileUrl("app.apk"), 1, true, true, mListener);
        await(() -> !mCalls.isEmpty());
        // Exactly one call, so no failure is reported next to the success.
        assertEquals("[onInstallSuccess[com.t.one, 2.0, " + mAcs.getFileUrl("app.apk") + "]]", mCalls.toString());
        assertEquals("com.t.one", new DataConfig().getProperty("boot_start_apk", ""));
        assertEquals("com.t.one", shadowOf(mApp).getNextStartedActivity().getComponent().getPackageName());
        // the installer may read the package, no other app may write it
        File apk = new File(mApp.getCacheDir(), "com.t.one.apk");
        await(() -> PosixFilePermissions.toString(permissions(apk)).equals("rwxr-xr-x"));
    }

    private static Set<PosixFilePermission> permissions(File file) {
        try {
            return Files.getPosixFilePermissions(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void installType2EndsWithPackageAddedBroadcast() throws Exception {
        startCpe();
        mManager.install("com.t.two", "1.0", mAcs.getFileUrl("app.apk"), 2, false, false, mListener);
        // A one-element array lets the lambda keep the intent it found.
        Intent[] installer = new Intent[1];
        await(() -> (installer[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // Type 2 hands the file to the installer activity and reports nothing until the package
        // shows up as added.
        assertTrue(mCalls.isEmpty());
        // another package's broadcast does not end the wait
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.t.two")));
        // Broadcasts are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !mCalls.isEmpty());
        assertTrue(mCalls.get(0).startsWith("onInstallSuccess[com.t.two"));
        // With the boot start flag off nothing is stored.
        assertEquals("", new DataConfig().getProperty("boot_start_apk", ""));
    }

    @Test
    public void badPackageFailsInstall() throws Exception {
        startCpe();
        mManager.install("com.t.bad", "1.0", mAcs.getFileUrl("bad.apk"), 1, true, true, mListener);
        await(() -> !mCalls.isEmpty());
        assertEquals("[onInstallFailed[com.t.bad, 1.0, " + mAcs.getFileUrl("bad.apk") + ", 9018]]", mCalls.toString());
        assertEquals("", new DataConfig().getProperty("boot_start_apk", ""));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void lostConnectionIsRetriedAtMostMaxTimes() throws Exception {
        startCpe();
        // Binding port 0 and closing at once gives a loopback port nobody listens on, so each
        // connect is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closedPort + "/app.apk";
        mManager.install("com.t.lost", "1.0", url, 1, false, false, mListener);
        await(() -> !mCalls.isEmpty());
        assertEquals("[onInstallFailed[com.t.lost, 1.0, " + url + ", 9010]]", mCalls.toString());
        // One log line per attempt: the first try plus MAXRECONNECTTIMES retries, no more.
        assertEquals(1 + SoftwareModuleConstants.MAXRECONNECTTIMES, ShadowLog.getLogsForTag("UpgradeTask").stream()
                .filter(log -> log.msg.startsWith("onDownload::::::file.exists")).count());
    }

    @Test
    public void uninstallAndStartReachTheirListenerCalls() throws Exception {
        startCpe();
        // the host has no firmware package manager to uninstall with
        mManager.uninstall("com.t.app", 1, mListener);
        await(() -> mCalls.size() == 1);
        launchable("com.t.app");
        // start reports before it returns, so its calls are checked without waiting.
        mManager.start("com.t.app", mListener);
        mManager.start("com.t.none", mListener);
        assertEquals("[onUninstallFailed[com.t.app], onStartSuccess[com.t.app], onStartFailed[com.t.none]]",
                mCalls.toString());
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(new ComponentName("com.t.app", "com.t.app.Main"), started.getComponent());
        // The failed start opens nothing.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void lazyInstallOnStartInstallsTheDownloadedFile() throws Exception {
        // The file is looked up in the cache folder as the package name plus ".apk" and must be
        // there before the CPE starts.
        apk(new File(mApp.getCacheDir(), "com.t.lazy.apk"));
        new DataConfig().setProperty("lazy_install", "com.t.lazy");
        // no bootstrap or reboot flag write after the start may hide a removal kept only in memory
        new DataConfig().setProperty("is_bootstrap", "false");
        new DataConfig().setProperty("is_reboot", "false");
        startCpe();
        await(() -> ShadowLog.getLogsForTag("UpgradeTask").stream().anyMatch(log -> log.msg.equals(
                "Listener : >>>PackageManager PackageName : com.t.lazy.apk ReturnCode : 1")));
        assertEquals("", mCpe.getSettings().getLazyInstall());
        // The cleared value must reach the data file, not only the settings in memory.
        assertTrue(Files.readAllLines(new File("/data/cpe/files/cpe_data.cfg").toPath()).contains("lazy_install="));
    }

    @Test
    public void wallpapersOnTheDiskRotateFromTheStart() throws Exception {
        File folder = new File(mApp.getFilesDir(), "disk/wallpaper");
        folder.mkdirs();
        // Widths 4 and 5 tell the two pictures apart once one is set as wallpaper.
        for (int size = 4; size <= 5; size++) {
            try (OutputStream out = new FileOutputStream(new File(folder, size + ".png"))) {
                Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Files.write(new File(folder, "wallpaper.properties").toPath(), "interval=100\n".getBytes());
        // The parent folder stands for the disk; the pictures come from its wallpaper subfolder.
        new DataConfig().setProperty("usb_storage_path", folder.getParent());
        startCpe();
        Set<Integer> seen = new HashSet<Integer>();
        await(() -> {
            Bitmap bitmap = shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_SYSTEM);
            // A width counts only the first time it is seen; the wait ends once both pictures have
            // been shown.
            return bitmap != null && seen.add(bitmap.getWidth()) && seen.size() == 2;
        });
    }

    @Test
    public void usbDiskMountAndRemovalSetTheStoragePath() throws Exception {
        startCpe();
        File disk = new File(mApp.getFilesDir(), "usb");
        disk.mkdirs();
        // Mounting a disk makes its path the external storage path.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(disk)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(disk.getPath(), StorageUtil.getExternalPath(mCpe));
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(disk)));
        shadowOf(Looper.getMainLooper()).idle();
        // Removal clears the stored path, and the external path falls back to the default download
        // path.
        assertEquals("", mCpe.getSettings().getUsbStoragePath());
        assertEquals(SoftwareModuleConstants.DOWNLOAD_DEFAULT_PATH, StorageUtil.getExternalPath(mCpe));
        // a disk that cannot be written is not kept
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(disk, "none"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", mCpe.getSettings().getUsbStoragePath());
    }

    /**
     * A server that answers each request with status 200 and the whole body, whatever its range;
     * after sent bytes it waits and resets the connection.
     */
    private static ServerSocket plainServer(byte[] body, int sent) throws IOException {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Headers end at the first empty line; a closed input gives null here, the
                    // exception is swallowed below and the next connection is taken.
                    while (!request.readLine().isEmpty()) {
                        // the request's headers
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                    out.write(body, 0, sent);
                    out.flush();
                    // Only a cut-off body ends in a reset; a whole body ends with a normal close.
                    if (sent < body.length) {
                        Thread.sleep(300);
                        // A linger time of zero makes the close send a reset instead of an orderly
                        // end of stream, so the client sees a broken connection, not a short body.
                        socket.setSoLinger(true, 0);
                    }
                } catch (Exception e) {
                    // the client went away, or the server was closed
                }
            }
        }).start();
        return server;
    }

    @Test
    public void upgradeTaskRestartsOnAWholeBodyAndFailsOnABrokenTransfer() throws Exception {
        byte[] content = new byte[200000];
        new Random(2).nextBytes(content);
        File local = new File(mApp.getCacheDir(), "whole.bin");
        // The local file already holds the first 80000 bytes.
        Files.write(local.toPath(), Arrays.copyOf(content, 80000));
        try (ServerSocket whole = plainServer(content, content.length)) {
            String url = "http://127.0.0.1:" + whole.getLocalPort() + "/whole.bin";
            // The server ignores the range and sends the whole body with status 200; appending it
            // would leave 280000 bytes, so the download has to start the file over.
            assertTrue(new UpgradeTask(mApp, new TaskModel("w", "w", url, local.getPath()), null).download());
        }
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));

        File broken = new File(mApp.getCacheDir(), "broken.bin");
        try (ServerSocket server = plainServer(content, 50000)) {
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/broken.bin";
            UpgradeTask task = new UpgradeTask(mApp, new TaskModel("b", "b", url, broken.getPath()), null);
            // 50000 of 200000 bytes, then a reset: the download fails with ERROR_DOWNLOAD.
            assertFalse(task.download());
            assertEquals(UpgradeTask.ERROR_DOWNLOAD, task.getErrorId());
        }
    }

    @Test
    public void upgradeTaskResumesPartialFileAndReportsByNotifyRate() throws Exception {
        byte[] content = new byte[200000];
        new Random(1).nextBytes(content);
        Files.write(new File(mServed, "big.bin").toPath(), content);
        File local = new File(mApp.getCacheDir(), "big.bin");
        // 80000 of 200000 bytes are already there, which is 40%.
        Files.write(local.toPath(), Arrays.copyOf(content, 80000));
        UpgradeTask task = new UpgradeTask(mApp, new TaskModel("t", "t", mAcs.getFileUrl("big.bin"), local.getPath()),
                null);
        // A report at most every 20 percentage points.
        task.mNotifyRate = 20;
        List<Integer> percents = new CopyOnWriteArrayList<Integer>();
        task.mDownloadSizeChangeListener = (taskId, percent) -> percents.add(percent);

        assertTrue(task.download());
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        assertEquals(100, (int) percents.get(percents.size() - 1));
        // Resuming from 80000 bytes, the first report is at 40% or above, not counted from zero.
        assertTrue(percents.toString(), percents.get(0) >= 40);
        for (int i = 1; i < percents.size(); i++) {
            // Each report is at least the notify rate above the one before, and the last is 100.
            assertTrue(percents.toString(), percents.get(i) - percents.get(i - 1) >= 20);
        }
    }
}
