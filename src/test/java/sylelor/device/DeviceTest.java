package sylelor.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;

import com.zalverex.tm.cpe.autoconfig.DataConfig;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import sylelor.provider.SylelorStore;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void vendorFieldsAreWrittenAtTheirOffsetsAndReadBack() {
        // Zeroing all 77 bytes first leaves nothing from an earlier test.
        assertEquals(0, Device.setVendorData(new byte[77], 0, 77));
        assertTrue(Device.setVendorProductNumber("AB12cd34"));
        assertTrue(Device.set4GFunctionSupport(true));
        assertTrue(Device.setProjectorType(Device.EOS_PROJECTOR_TYPE_80LM));
        assertTrue(Device.setBatteryType(Device.EOS_BATTERY_TYPE_8000MA));
        assertTrue(Device.setProductPackageWritten(true));
        assertTrue(Device.setBTRemoteControllerSupport(true));
        assertTrue(Device.setLanguage(Locale.JAPAN));
        assertTrue(Device.setProjWBParameter(7));
        // The custom SN fills 24 bytes from offset 39.
        assertEquals(0, Device.setVendorData("CUSTOM0123456789abcdefSN".getBytes(), 39, 24));

        byte[] block = Device.getVendorData(0, 77);
        // Bytes 0 to 7 hold the product number as written.
        assertEquals("AB12cd34", new String(block, 0, 8));
        // Bytes 8 to 14 hold the values of the setters called after it.
        assertArrayEquals(new byte[] {1, 0x08, 0, 0x50, 0, 1, 1}, Arrays.copyOfRange(block, 8, 15));
        assertArrayEquals(new byte[] {1, 15}, Arrays.copyOfRange(block, 64, 66));
        // The white balance value 7 follows a byte 1.
        assertArrayEquals(new byte[] {1, 7}, Arrays.copyOfRange(block, 75, 77));
        assertEquals("0", SystemProperties.get("sys.rknand.valid"));

        assertEquals("AB12cd34", Device.getVendorProductNumber());
        assertTrue(Device.has4GFunction());
        assertEquals(Device.EOS_PROJECTOR_TYPE_80LM, Device.getProjectorType());
        assertEquals(Device.EOS_BATTERY_TYPE_8000MA, Device.getBatteryType());
        assertTrue(Device.hasProductPackageWritten());
        assertTrue(Device.hasBTRemoteController());
        assertEquals("CUSTOM0123456789abcdefSN", Device.getCustomSN());
        assertEquals(Locale.JAPAN, Device.getLanguage());
        assertEquals(7, Device.getProjWBParameter());
    }

    @Test
    public void vendorFieldsRefuseBadValues() {
        // Every field below holds a value its getter rejects, so each getter gives its fallback.
        byte[] block = new byte[77];
        block[3] = '-';
        block[8] = 2;
        block[9] = 0x10;
        block[11] = 0x33;
        block[13] = 2;
        block[14] = 2;
        block[50] = ' ';
        block[64] = 1;
        block[65] = 19;
        block[75] = 1;
        block[76] = 12;
        Device.setVendorData(block, 0, 77);
        assertEquals("", Device.getVendorProductNumber());
        assertFalse(Device.has4GFunction());
        assertEquals(Device.EOS_PROJECTOR_TYPE_UNKNOWN, Device.getProjectorType());
        assertEquals(Device.EOS_BATTERY_TYPE_UNKNOWN, Device.getBatteryType());
        assertFalse(Device.hasProductPackageWritten());
        assertFalse(Device.hasBTRemoteController());
        assertEquals("", Device.getCustomSN());
        assertEquals(Device.DEFAULT_LANGUAGE_LOCALE, Device.getLanguage());
        assertEquals(0, Device.getProjWBParameter());

        // Seven characters, one short of eight.
        assertFalse(Device.setVendorProductNumber("AB12cd3"));
        assertFalse(Device.setLanguage(new Locale("ar")));
        assertFalse(Device.setProjWBParameter(10));
        // Refused setters leave the stored block as it was.
        assertArrayEquals(block, Device.getVendorData(0, 77));
        assertTrue(Device.setProjectorType(3));
        assertEquals(0, Device.getVendorData(9, 1)[0]);
        // With a first byte other than 1 a pair is ignored, even if its second byte would pass.
        block[64] = 0;
        block[65] = 15;
        block[75] = 2;
        block[76] = 5;
        Device.setVendorData(block, 0, 77);
        assertEquals(Device.DEFAULT_LANGUAGE_LOCALE, Device.getLanguage());
        assertEquals(0, Device.getProjWBParameter());
    }

    @Test
    public void deviceNameIsStoredAndAChangeIsBroadcast() {
        // Before any name is set the default is "Sylelor" followed by four digits.
        assertTrue(Device.getDeviceName(app).matches("Sylelor\\d{4}"));
        assertTrue(Device.setDeviceName(app, "LivingRoom"));
        assertEquals("LivingRoom", Device.getDeviceName(app));
        // The same name again and an empty name both return false and broadcast nothing, so only
        // the first change is sent.
        assertFalse(Device.setDeviceName(app, "LivingRoom"));
        assertFalse(Device.setDeviceName(app, ""));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(Device.ACTION_DEVICE_INFO_CHANGED, sent.get(0).getAction());
    }

    @Test
    public void hardwareAddressIsReadByPlatformAndStored() throws Exception {
        SystemProperties.set("ro.sylelor.platform", Device.SYLELOR_PLATFORM_DONGLE);
        String wlan = Device.getHardwareAddress(app);
        assertEquals(17, wlan.length());
        // The address read is also stored under mac_addr.
        assertEquals(wlan, SylelorStore.Global.getString(app.getContentResolver(), "mac_addr"));

        SystemProperties.set("ro.sylelor.platform", Device.SYLELOR_PLATFORM_BOX);
        File eth0 = new File("/sys/class/net/eth0/address");
        // On the box the eth0 address is used where the host has one; otherwise the test expects
        // the dongle's.
        String expected = eth0.exists() ? Files.readAllLines(eth0.toPath()).get(0) : wlan;
        assertEquals(expected, Device.getHardwareAddress(app));
        assertEquals(expected, SylelorStore.Global.getString(app.getContentResolver(), "mac_addr"));

        // without wlan0 a stored address stands
        SystemProperties.set("ro.sylelor.platform", Device.SYLELOR_PLATFORM_DONGLE);
        // If the dongle read gave 02:00:00:00:00:00, the address stored by the box step is what
        // comes back.
        String stored = wlan.equals("02:00:00:00:00:00") ? expected : wlan;
        assertEquals(stored, Device.getHardwareAddress(app));
        assertEquals(stored, SylelorStore.Global.getString(app.getContentResolver(), "mac_addr"));
    }

    @Test
    public void deviceCodeComesFromCpeInitCfgWhenAuthorisationRefuses() throws Exception {
        File cfg = new File("/system/etc/cpe/cpe_init.cfg");
        cfg.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(cfg)) {
            // The first line has a second '=', the second spaces round key and value; the device
            // code comes from the trimmed value of the second.
            w.write("CUC_CPE_PRODUCTCLASS=A=B\nCUC_CPE_PRODUCTCLASS = EOS031280000MP05 \n");
        }
        try {
            assertEquals(Device.I_EOS_RK3128_X5, Device.getDeviceCode());
            ShadowBuild.setVersionIncremental("V1.2.3");
            // "V1.2.3" loses its leading V: product class, then "_1.2.3", then "_1".
            assertEquals("EOS031280000MP05_1.2.3_1", Device.getTtag());

            Device.setManualVerticalKeyStone(-5);
            assertEquals("-5", SystemProperties.get("persist.v.keystone"));
            assertEquals(-5, Device.getManualVerticalKeyStone());
            // Setting the keystone leaves the update flag unset.
            assertEquals("", SystemProperties.get("persist.sys.keystone.update"));
        } finally {
            cfg.delete();
        }
        // Without the file there is no device code.
        assertEquals("", Device.getDeviceCode());
    }

    @Test
    public void bbNumberComesFromCpeDataOrTheFixedDefault() {
        new DataConfig().setProperty("bbno", "200300");
        assertEquals("200300", Device.getBb());
        new DataConfig().setProperty("bbno", "");
        // An empty bbno falls back to the fixed default.
        assertEquals("105075", Device.getBb());
    }

    @Test
    public void serialNumberComesFromNativeOnlyOnRk312x() {
        // Off RK3128 the fixed default SN comes back.
        assertEquals(Device.DEFAULT_SN_STR, Device.getDeviceSN());
        SystemProperties.set("ro.board.platform", Device.SYLELOR_BOARD_PLATFORM_RK3128);
        assertEquals(Device.getDeviceSN3128(), Device.getDeviceSN());
        assertNotEquals(Device.DEFAULT_SN_STR, Device.getDeviceSN());
    }

    @Test
    public void pictureAndProjectorSettings() {
        assertEquals(Device.SUCCESS, Device.setBright(app, 31));
        // 31 is accepted, 32 refused.
        assertEquals(Device.FAILED, Device.setBright(app, 32));
        assertEquals(32, Device.getBrightness(app));

        Device.setAutoProject(app, true);
        Device.setProjectorDirect(app, Device.PROJECTOR_DIRECTION_VERTICAL);
        // Setting a direction turns automatic projection off; the direction is kept as "2" in
        // persist.projector.direct.
        assertFalse(Device.getAutoProjector(app));
        assertEquals(Device.PROJECTOR_DIRECTION_VERTICAL, Device.getProjectorDirect(app));
        assertEquals(Device.PROJECTOR_DIRECTION_VERTICAL, Device.getCurProjector());
        assertEquals("2", SystemProperties.get("persist.projector.direct"));

        assertEquals(0, Device.setFanSpeed(Device.EOS_FAN_SPEED_LOW));
        assertEquals(Device.EOS_FAN_SPEED_LOW, Device.getFanSpeed());
        Device.setFanSpeed(5);
        // A speed outside the known ones reads back as -1.
        assertEquals(-1, Device.getFanSpeed());
    }

    @Test
    public void soundsAndMusicModeSettings() {
        Device.setPlayNotifactionSound(app, false);
        // Turning the sound off stores mute as "true".
        assertEquals("true", SystemProperties.get("persist.notification.mute"));
        assertFalse(Device.getPlayNotifactionSound());

        assertEquals(Device.EOS_MUSIC_SPEAKER_WIFI_MODE, Device.getUserPreferMusicMode());
        SystemProperties.set("ro.product.model", Device.I_KLS_E_RK3128_HIGH_MODEL);
        // On the high E model the default is Bluetooth; a value set afterwards overrides it.
        assertEquals(Device.EOS_MUSIC_SPEAKER_BT_MODE, Device.getUserPreferMusicMode());
        Device.setUserPreferMusicMode(Device.EOS_MUSIC_SPEAKER_WIFI_MODE);
        assertEquals(Device.EOS_MUSIC_SPEAKER_WIFI_MODE, Device.getUserPreferMusicMode());
    }

    @Test
    public void productModelNamesOnlyTheHighModelsByMemorySize() {
        SystemProperties.set("ro.product.model", Device.I_KLS_D_RK3128_HIGH_MODEL);
        assertEquals(Device.I_KLS_D_RK3128_HIGH_MODEL, Device.getProductModel());
        SystemProperties.set("ro.product.model", Device.I_KLS_D_RK3128_LOW_MODEL);
        // A low model gives an empty name.
        assertEquals("", Device.getProductModel());
    }
}
