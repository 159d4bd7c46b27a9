package sylelor.provider.metadata;

/**
 * A message for the message-center app.
 */
public class Msg {
    /**
     * Public mutable fields: putMessage reads each one into a column of the same meaning.
     */
    public String mTitle;
    public String mUserId;
    public int mSource;
    public int mCategory;
    public String mExtra;
    public String mData;
    public String mImgUrl;
    public long mTime;
}
