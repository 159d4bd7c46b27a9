package sylelor.media;

import android.media.Metadata;

/**
 * An audio track's details: the player's metadata and the three track strings.
 */
public class AudioTrackInfo {

    private final boolean mTypeIsAudio;

    private final Metadata mData;

    private final String[] mStrInfo;

    /**
     * Keeps the given array itself, not a copy, so later changes to it show here.
     */
    public AudioTrackInfo(boolean typeIsAudio, Metadata data, String[] strInfo) {
        mTypeIsAudio = typeIsAudio;
        mData = data;
        mStrInfo = strInfo;
    }
}
