package sylelor.media;

import static org.junit.Assert.*;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.Metadata;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The platform player reports no tracks or metadata under Robolectric; this player shadow gives
 * the ones a test sets and records the selected track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EosPlayerTracksTest.ShadowTrackPlayer.class)
public class EosPlayerTracksTest {

    @Implements(MediaPlayer.class)
    public static class ShadowTrackPlayer extends ShadowMediaPlayer {
        /**
         * These statics are not reset between tests, so each test sets what it reads.
         */
        static MediaPlayer.TrackInfo[] tracks;
        static Metadata metadata;
        static final List<Integer> selected = new ArrayList<Integer>();

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            return tracks;
        }

        @Implementation
        protected void selectTrack(int index) {
            selected.add(index);
        }

        @Implementation
        protected Metadata getMetadata(boolean updateOnly, boolean applyFilter) {
            // nothing changed since the last fetch
            return updateOnly ? new Metadata() : metadata;
        }
    }

    /**
     * TrackInfo has no public constructor, so it is built by reflection from a type and a format
     * carrying the language.
     */
    private static MediaPlayer.TrackInfo track(int type, String language) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
    }

    @Test
    public void subtitlesAreListedInTrackOrderAndSelectedByLanguage() {
        EosPlayer player = new EosPlayer();
        // An empty track list gives null rather than an empty info.
        ShadowTrackPlayer.tracks = new MediaPlayer.TrackInfo[0];
        assertNull(player.getAllSubtitleTrackInfo());

        ShadowTrackPlayer.tracks = new MediaPlayer.TrackInfo[] {
                track(1 /* video */, "fra"),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "eng"),
                track(2 /* audio */, "eng"),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "fra"),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "eng")};
        SubtitleTrackInfo info = player.getAllSubtitleTrackInfo();
        // Only the three timed-text tracks count, and they are named in track order.
        assertEquals(3, info.getInnnerSubtitleCount());
        assertEquals(Arrays.asList("eng", "fra", "eng"), info.getSubtitleNameList());

        ShadowTrackPlayer.selected.clear();
        // Subtitle 1 (fra) selects track 3, which passes over the fra video track 0. Subtitle 2
        // (eng) selects track 1 rather than 4, because track 1 is the first timed-text track in
        // eng.
        player.setSubtitleTrack(1);
        player.setSubtitleTrack(2);
        assertEquals(Arrays.asList(3, 1), ShadowTrackPlayer.selected);
    }

    @Test
    public void seekableComesFromTheMetadata() {
        Parcel parcel = Parcel.obtain();
        // Six ints make 24 bytes: the total size and a marker, then one 16-byte record of size,
        // key, type and value that sets SEEK_AVAILABLE to boolean 1.
        for (int i : new int[] {24, 0x4d455441, 16, Metadata.SEEK_AVAILABLE, Metadata.BOOLEAN_VAL, 1}) {
            parcel.writeInt(i);
        }
        // Rewinds the parcel so that parse starts at the first int.
        parcel.setDataPosition(0);
        Metadata metadata = new Metadata();
        assertTrue(metadata.parse(parcel));
        ShadowTrackPlayer.metadata = metadata;
        EosPlayer player = new EosPlayer();
        // Both values come from the metadata the shadow returns, unlike EosPlayerTest, which has
        // none and gets null and false.
        assertNotNull(player.getAudioTrackInfo(true));
        assertTrue(player.getSeekAble());
    }
}
