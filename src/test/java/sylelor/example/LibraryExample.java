package sylelor.example;

import android.content.Context;
import android.os.SystemProperties;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import sylelor.device.Device;
import sylelor.media.EosPlayer;

/**
 * Library example (not a test): another app on the box using Device, PictureManager (through
 * Device's keystone calls) and EosPlayer, printing what comes back. Run it with
 * {@code mvn -q test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false}; inputs may be
 * given as -Dname=..., -Dbrightness=N, -Dkeystone=N, -Dheight=N.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    private static final String MOVIE = "/sdcard/Movies/holiday.mp4";

    private static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("name", "Living room");
        // Integer.getInteger falls back to the default when the property is missing or is not a
        // whole number.
        int brightness = Integer.getInteger("brightness", 12);
        int keystone = Integer.getInteger("keystone", 3);
        int height = Integer.getInteger("height", 720);

        // The host (Robolectric) is told the box is an RK3128 one.
        SystemProperties.set("ro.board.platform", Device.SYLELOR_BOARD_PLATFORM_RK3128);
        Device.setDeviceName(context, name);
        print("device name", Device.getDeviceName(context));
        print("serial number", Device.getDeviceSN());
        // The quotes make an empty code visible in the output.
        print("product code", "'" + Device.getDeviceCode() + "'");
        // Java evaluates the concatenation left to right, so setLanguage runs before getLanguage
        // reads the value back.
        print("language written", Device.setLanguage(Locale.FRANCE) + " -> " + Device.getLanguage());
        print("brightness " + brightness + " sent to the hardware",
                Device.setBright(context, brightness) == Device.SUCCESS ? "accepted" : "refused");

        Device.setManualVerticalKeyStone(keystone);
        Device.setManualHorizontalKeyStone(-1);
        // The corners are printed before the reset below, so they show the two keystone settings.
        for (String corner : new String[] {"lt", "rt", "lb", "rb"}) {
            print("keystone corner " + corner, SystemProperties.get("persist.sys.keystone." + corner));
        }
        Device.resetProjectorCornerAdjust();

        // The host (Robolectric) is told what the media file holds: 90 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE),
                new ShadowMediaPlayer.MediaInfo(90000, 0));
        EosPlayer player = new EosPlayer();
        player.setDataSource(MOVIE);
        player.prepare();
        print("movie duration ms", player.getDuration());
        // Proxy methods all return null, which suits the void SurfaceHolder calls, but a proxied
        // method that returns a primitive would throw NullPointerException.
        player.setDisplay((SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setFixedSize")) {
                        print("surface size", args[0] + "x" + args[1]);
                    }
                    return null;
                }));
        player.setVideoDisplayAspectRatio(EosPlayer.VIDEO_ASPECT_RATIO_4X3, height);
        player.setVideoDisplayAspectRatio(EosPlayer.VIDEO_ASPECT_RATIO_16X9, height);
        // The return value does not show whether the mode took. In EosPlayerTest, setPlayMode(32)
        // returns false, yet getPlayMode then gives 32.
        print("speed 5 accepted", player.setPlayMode(5));
        player.release();
    }
}
