package sylelor.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EosPlayerTest {

    private static final String MOVIE = "/sdcard/movie.mp4";

    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh player.
     */
    private final EosPlayer player = new EosPlayer();

    @Before
    public void setUp() {
        // Registered before each test because Robolectric clears ShadowMediaPlayer's media info
        // between tests. The arguments are a duration of 70000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE),
                new ShadowMediaPlayer.MediaInfo(70000, 0));
    }

    /**
     * Speed play runs while the test thread waits in real time, so this polls for mode 0 for up to
     * 10 s and idles the main looper each round. The last idle and assert fail the test on
     * timeout.
     */
    private void waitForNormalSpeed() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (player.getPlayMode() != 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getPlayMode());
    }

    @Test
    public void playbackReportsThePlayerItself() throws Exception {
        final List<EosPlayer> prepared = new ArrayList<EosPlayer>();
        // The listener receives the EosPlayer itself, and only after the main looper runs.
        player.setOnPreparedListener(prepared::add);
        player.setDataSource(MOVIE);
        player.prepare();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(player), prepared);
        assertEquals(70000, player.getDuration());
        player.start();
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());
        // Without metadata from the platform player, the player is not seekable and the audio
        // track info is null.
        assertFalse(player.getSeekAble());
        assertNull(player.getAudioTrackInfo(true));
    }

    @Test
    public void speedPlaySeeksToTheEndOrTheStartAndStops() throws Exception {
        player.setDataSource(MOVIE);
        player.prepare();
        // Modes 3 and 64 are refused and leave the mode at 0.
        assertFalse(player.setPlayMode(3));
        assertFalse(player.setPlayMode(64));
        assertEquals(0, player.getPlayMode());

        // 32 returns false but still sets the mode. It runs to the 70000 ms end and then drops
        // back to 0.
        assertFalse(player.setPlayMode(32));
        assertEquals(32, player.getPlayMode());
        waitForNormalSpeed();
        assertEquals(70000, player.getCurrentPosition());

        player.setPlayMode(-32);
        waitForNormalSpeed();
        assertEquals(0, player.getCurrentPosition());

        // a released player throws, as the platform's does
        ShadowMediaPlayer.setCreateListener((created, shadow) -> shadow.setInvalidStateBehavior(
                ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        EosPlayer released = new EosPlayer();
        released.setDataSource(MOVIE);
        released.prepare();
        // The handler may run on the speed-play thread while the test thread reads the list.
        List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            released.setPlayMode(2);
            long end = System.currentTimeMillis() + 5000;
            // Wait until a first seek has moved off 0, so that release lands in the middle of
            // speed play.
            while (released.getCurrentPosition() == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // released while the loop sleeps between two seeks
            released.release();
            // Gives the loop time to wake and reach its next seek on the released player.
            Thread.sleep(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Passes only if the speed-play loop stops without throwing once the player is released.
        assertEquals(Collections.emptyList(), uncaught);
    }

    @Test
    public void aspectRatioResizesTheSurfaceOnceAHolderIsSet() {
        final List<String> sizes = new ArrayList<String>();
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setFixedSize")) {
                        sizes.add(args[0] + "x" + args[1]);
                    }
                    return null;
                });
        player.setVideoDisplayAspectRatio(EosPlayer.VIDEO_ASPECT_RATIO_4X3, 1080);
        player.setDisplay(holder);
        player.setVideoDisplayAspectRatio(EosPlayer.VIDEO_ASPECT_RATIO_JUST_SCAN, 1080);
        player.setVideoDisplayAspectRatio(EosPlayer.VIDEO_ASPECT_RATIO_4X3, 1080);
        player.setVideoDisplayAspectRatio(EosPlayer.VIDEO_ASPECT_RATIO_16X9, 1080);
        player.setVideoDisplayAspectRatio(EosPlayer.VIDEO_ASPECT_RATIO_AUTO, 720);
        player.setVideoDisplayAspectRatio(7, 1080);
        // 16:9 at 1080 gives 1919, one under 1080*16/9 = 1920. AUTO at 720 gives 1279, one under
        // 1280. 4:3 gives exactly 1440.
        assertEquals(Arrays.asList("0x0", "1440x1080", "1919x1080", "1279x720"), sizes);
    }
}
