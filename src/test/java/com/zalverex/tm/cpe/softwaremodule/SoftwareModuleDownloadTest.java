package com.zalverex.tm.cpe.softwaremodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;

import com.zalverex.tm.cpe.CpeAndroidService;
import com.zalverex.tm.cpe.autoconfig.AutoConfigComponent;
import com.zalverex.tm.cpe.autoconfig.DataConfig;
import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.InformRequest.EventStruct;
import com.zalverex.tm.stubs.AcsStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowSystemClock;

import sylelor.provider.SylelorStore;

/**
 * The Download RPC's file types, each sent by the ACS stand-in to the started CPE.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareModuleDownloadTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private final File mServed = new File(mApp.getFilesDir(), "served");
    private final File mUsb = new File(mApp.getFilesDir(), "usb");
    private AcsStandIn mAcs;
    private ServiceController<CpeAndroidService> mService;
    private CpeContext mCpe;

    @Before
    public void setUp() throws Exception {
        mServed.mkdirs();
        mUsb.mkdirs();
        mAcs = new AcsStandIn(mServed);
        mAcs.start();
        try (FileWriter values = new FileWriter(new File(mApp.getFilesDir(), AutoConfigComponent.VALUES_FILE))) {
            values.write("Device.ManagementServer.URL=" + mAcs.getUrl() + "\n");
        }
        new DataConfig().setProperty("lazy_install", "");
        new DataConfig().setProperty("usb_storage_path", mUsb.getPath());
        mService = Robolectric.buildService(CpeAndroidService.class).create();
        mCpe = mService.get().getCpeContext();
    }

    @After
    public void tearDown() {
        mService.destroy();
        mAcs.stop();
    }

    /**
     * Sends a Download in a new session; returns the TransferComplete it ends with.
     */
    private String download(String fileType, String url, String name, String path, String appType)
            throws Exception {
        final int before = count("<cwmp:TransferComplete>");
        mAcs.queueRpc("<cwmp:Download><CommandKey>k</CommandKey><FileType>" + fileType + "</FileType><URL>" + url
                + "</URL><Username/><Password/><FileSize>0</FileSize><TargetFileName>" + name
                + "</TargetFileName><DelaySeconds>0</DelaySeconds><SuccessURL/><FailureURL/><DownloadPath>"
                + path + "</DownloadPath><AppType>" + appType + "</AppType></cwmp:Download>");
        mCpe.getAcsAgent().callAcsInform(new EventStruct("2 PERIODIC"), null, null, true);
        await(() -> count("<cwmp:TransferComplete>") > before);
        List<String> received = mAcs.getReceived();
        for (int i = received.size() - 1; ; i--) {
            if (received.get(i).contains("<cwmp:TransferComplete>")) {
                assertTrue(received.get(i - 1).contains("7 TRANSFER COMPLETE"));
                return received.get(i);
            }
        }
    }

    private int count(String text) {
        int n = 0;
        for (String body : mAcs.getReceived()) {
            n += body.contains(text) ? 1 : 0;
        }
        return n;
    }

    private List<ContentValues> messages() {
        List<ContentValues> messages = new ArrayList<ContentValues>();
        for (InsertStatement statement : shadowOf(mApp.getContentResolver()).getInsertStatements()) {
            if (statement.getUri().equals(SylelorStore.Messages.CONTENT_URI)) {
                messages.add(statement.getContentValues());
            }
        }
        return messages;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void png(File file, int size) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void firmwareImagesAreAnnouncedToMessageCenter() throws Exception {
        String[] types = {"X Jrm Force Upgrade Image", "1 Firmware Upgrade Image"};
        for (int i = 0; i < types.length; i++) {
            String transferComplete = download(types[i], "http://127.0.0.1:9/rom" + i + ".zip", "rom", "", "");
            assertTrue(transferComplete.contains("<CommandKey>k</CommandKey>"));
            assertTrue(transferComplete.contains("<FaultCode>0</FaultCode>"));
            ContentValues message = messages().get(i);
            assertEquals(10, (int) message.getAsInteger("category"));
            assertEquals("http://127.0.0.1:9/rom" + i + ".zip", message.getAsString("data"));
        }
    }

    @Test
    public void cloudPushIsAnnouncedToMessageCenter() throws Exception {
        download("2 Cloud Upgrade Push", "http://127.0.0.1:9/push", "com.example.push", "", "");
        ContentValues message = messages().get(0);
        assertEquals(25, (int) message.getAsInteger("category"));
        assertEquals("com.example.push", message.getAsString("extra"));
        assertEquals("http://127.0.0.1:9/push", message.getAsString("data"));
    }

    @Test
    public void appFileAndAppUninstallGoToMessageCenter() throws Exception {
        download("X Jrm Boot App File", "http://127.0.0.1:9/a.apk", "com.example.a", "", "");
        await(() -> messages().size() == 1);
        ContentValues install = messages().get(0);
        assertEquals(16, (int) install.getAsInteger("category"));
        assertEquals("silent_installation", install.getAsString("extra"));
        assertEquals("com.example.a", install.getAsString("title"));
        assertEquals("http://127.0.0.1:9/a.apk", install.getAsString("data"));

        download("X Jrm Boot App File", "", "com.example.a", "", "AppUninstall");
        ContentValues uninstall = messages().get(1);
        assertEquals(17, (int) uninstall.getAsInteger("category"));
        assertEquals("com.example.a", uninstall.getAsString("data"));
    }

    @Test
    public void bootLogoAndSoundGoToMessageCenter() throws Exception {
        String[] types = {"X Jrm Boot Logo File", "X Jrm Boot Sound File"};
        for (int i = 0; i < types.length; i++) {
            download(types[i], "http://127.0.0.1:9/boot" + i, "boot" + i, "/system/media", "");
            ContentValues message = messages().get(i);
            assertEquals(15, (int) message.getAsInteger("category"));
            assertEquals("http://127.0.0.1:9/boot" + i, message.getAsString("img_url"));
            assertEquals("boot" + i, message.getAsString("data"));
            assertEquals("/system/media", message.getAsString("extra"));
        }
    }

    @Test
    public void wallpaperImageIsSet() throws Exception {
        png(new File(mServed, "w.png"), 7);
        download("X Jrm Wallpaper File", mAcs.getFileUrl("w.png"), "w", "", "");
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(mApp);
        await(() -> shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        assertEquals(7, shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        String missing = download("X Jrm Wallpaper File", mAcs.getFileUrl("none.png"), "w", "", "");
        assertTrue(missing.contains("<FaultCode>9010</FaultCode>"));
    }

    @Test
    public void wallpaperZipRotatesAtItsInterval() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mServed, "w.zip")))) {
            for (int size = 2; size <= 3; size++) {
                File image = new File(mServed, size + ".png");
                png(image, size);
                zip.putNextEntry(new ZipEntry(size + ".png"));
                zip.write(java.nio.file.Files.readAllBytes(image.toPath()));
            }
            zip.putNextEntry(new ZipEntry("wallpaper.properties"));
            zip.write("interval=100\n".getBytes());
        }
        download("X Jrm Wallpaper File", mAcs.getFileUrl("w.zip"), "w", "", "");
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(mApp);
        Set<Integer> seen = new HashSet<Integer>();
        await(() -> {
            // the rotation's delay runs on Robolectric's clock
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Bitmap bitmap = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
            if (bitmap != null) {
                seen.add(bitmap.getWidth());
            }
            return seen.size() == 2;
        });
    }

    @Test
    public void unknownFileTypeDoesNothing() throws Exception {
        mAcs.queueRpc("<cwmp:Download><CommandKey>k</CommandKey><FileType>3 Vendor Configuration File</FileType>"
                + "<URL>http://127.0.0.1:9/c</URL><Username/><Password/><FileSize>0</FileSize><TargetFileName>c"
                + "</TargetFileName><DelaySeconds>0</DelaySeconds><SuccessURL/><FailureURL/><DownloadPath/>"
                + "<AppType/></cwmp:Download>");
        mCpe.getAcsAgent().callAcsInform(new EventStruct("2 PERIODIC"), null, null, true);
        mCpe.getAcsAgent().callAcsInform(new EventStruct("2 PERIODIC"), null, null, true);
        // sessions run in call order: anything the Download started would come before the last Inform
        // (the keep-alive at start informs too)
        await(() -> count("2 PERIODIC") == 3);
        assertEquals(1, count("DownloadResponse"));
        assertEquals(0, count("7 TRANSFER COMPLETE"));
        assertTrue(messages().isEmpty());
    }
}
