package sylelor.media;

import java.util.ArrayList;

/**
 * The inner subtitle tracks: their names (languages) in track order and their count.
 */
public class SubtitleTrackInfo {

    private final ArrayList<String> mSubtitleNameList = new ArrayList<String>();

    private int mInnnerSubtitleCount = 0;

    /**
     * Returns the live list, so changes through it change this object. The count is set separately
     * and is not tied to the list's size.
     */
    public ArrayList<String> getSubtitleNameList() {
        return mSubtitleNameList;
    }

    public void setInnnerSubtitleCount(int count) {
        mInnnerSubtitleCount = count;
    }

    public int getInnnerSubtitleCount() {
        return mInnnerSubtitleCount;
    }
}
