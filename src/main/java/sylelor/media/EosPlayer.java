/*
 * Wraps one Android MediaPlayer, created in the constructor, behind a player API of its own. Most
 * calls are forwarded only when the player exists, and fall back to 0, false or null otherwise.
 * Native MediaPlayer callbacks go through bridge listeners to this class's own listener
 * interfaces, which receive the EosPlayer instead of the raw player. On top of plain playback it
 * adds a fast-forward and rewind loop that seeks on a background thread, driven by the shared
 * volatile speed field. It also maps subtitle indices to track indices by language, and it resizes
 * the display SurfaceHolder for aspect-ratio modes, using the video size cached when preparation
 * finishes.
 */
package sylelor.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Metadata;
import android.media.TimedText;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class EosPlayer {
    /**
     * Created once in initPlayer and never replaced. The wrapper methods below check it for null
     * before delegating.
     */
    private MediaPlayer mPlayer = null;

    /**
     * Set only by setDisplay. setVideoScreenMode_stand resizes this holder, so a player given a
     * bare Surface through setSurface gets no aspect-ratio changes, only a log line.
     */
    private SurfaceHolder viewSurfaceHolder = null;

    /**
     * Returns a fixed tag, so setVideoDisplayAspectRatio(int, int) takes the same branch on every
     * call.
     */
    public static String getPlatformString() {
        return PLATFORM_STAND_TAG;
    }

    public EosPlayer() {
        initPlayer();
    }

    /**
     * The mNative* fields are instance initializers, which Java runs before the constructor body,
     * so they are already non-null when registered here. The bridges read the EosPlayer listener
     * fields when each callback fires, so those listeners can be set before or after this point.
     */
    private void initPlayer() {
        mPlayer = null;
        viewSurfaceHolder = null;

        mPlayer = new MediaPlayer();

        // Cleared here and filled in by the prepared bridge. Until then, JUST_SCAN sizes the
        // holder to 0 by 0.
        mVideoWidth = 0;
        mVideoHeight = 0;

        mPlayer.setOnBufferingUpdateListener(mNativeBufferingUpdateListener);
        mPlayer.setOnCompletionListener(mNativeCompletionListener);
        mPlayer.setOnErrorListener(mNativeErrorListener);
        mPlayer.setOnInfoListener(mNativeInfoListener);
        mPlayer.setOnPreparedListener(mNativePreparedListener);
        mPlayer.setOnSeekCompleteListener(mNativeSeekCompleteListener);
        mPlayer.setOnVideoSizeChangedListener(mNativeVideoSizeChangedListener);
        mPlayer.setOnTimedTextListener(mNativeTimedTextListener);
    }

    /**
     * The holder is kept so that later aspect-ratio changes can call setFixedSize on it.
     */
    public void setDisplay(SurfaceHolder sh) {
        if (mPlayer != null) {
            viewSurfaceHolder = sh;
            mPlayer.setDisplay(sh);
        }
    }

    /**
     * A null surface is ignored rather than passed on, and viewSurfaceHolder is left untouched.
     */
    public void setSurface(Surface surface) {
        if ((mPlayer != null) && (surface != null)) {
            mPlayer.setSurface(surface);
        }
    }

    /**
     * Passed as the updateOnly argument of getMetadata. METADATA_ALL (false) asks for the full set
     * rather than only the changed entries.
     */
    public static final boolean METADATA_UPDATE_ONLY = true;
    public static final boolean METADATA_ALL = false;

    /**
     * Passed as the applyFilter argument of getMetadata. getAudioTrackInfo and getSeekAble both
     * use the filtered, full form.
     */
    public static final boolean APPLY_METADATA_FILTER = true;

    public static final boolean BYPASS_METADATA_FILTER = false;

    public static final int MEDIA_INFO_SUBTITLE_UPDATA = 1000;

    private static final String TAG = "EosPlayer";

    /**
     * Compared against getPlatformString() in setVideoDisplayAspectRatio to choose how an aspect
     * ratio is applied.
     */
    public static final String PLATFORM_MSTAR_TAG = "MSTAR";
    public static final String PLATFORM_ROCKCHIP_TAG = "ROCKCHIP";
    public static final String PLATFORM_STAND_TAG = "STAND";
    // player left sound track
    public static final int SOUND_TRACK_LEFT = 0;
    // player right sound track
    public static final int SOUND_TRACK_RIGHT = 1;
    // player stereo sound track
    public static final int SOUND_TRACK_STEREO = 2;

    /**
     * Cached copy of the size reported at preparation, used only by the JUST_SCAN mode.
     * getVideoWidth and getVideoHeight query the player live instead.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
     * Each listener interface mirrors its MediaPlayer counterpart, but the first argument is this
     * wrapper, so callers never handle the inner player.
     */
    public interface OnErrorListener {
        boolean onError(EosPlayer mp, int what, int extra);
    }

    public interface OnTimedTextListener {
        void onTimedText(EosPlayer eosPlayer, TimedText text);
    }

    public interface OnVideoSizeChangedListener {
        public void onVideoSizeChanged(EosPlayer eosPlayer, int width, int height);
    }

    public interface OnSeekCompleteListener    {
        public void onSeekComplete(EosPlayer eosPlayer);
    }

    public interface OnCompletionListener {
        void onCompletion(EosPlayer eosPlayer);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(EosPlayer mp, int percent);
    }

    public interface OnPreparedListener   {
        void onPrepared(EosPlayer eosPlayer);
    }

    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;
    public static final String MEDIA_MIMETYPE_TEXT_SUBRIP = "application/x-subrip";

    /**
     * The mode goes to MediaPlayer unchanged. The two constants above are the values this wrapper
     * expects callers to pass.
     */
    public void setVideoScalingMode(int mode) {
        if (mPlayer != null) {
            mPlayer.setVideoScalingMode(mode);
        }
    }

    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        // Delegates with null headers, so a URI request carries no extra headers.
        setDataSource(context, uri, null);
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException{
        if (mPlayer != null) {
            mPlayer.setDataSource(context, uri, headers);
        }
    }

    public void setDataSource(String path) throws IOException,
            IllegalArgumentException, SecurityException,
            IllegalStateException{
        if (mPlayer != null) {
            mPlayer.setDataSource(path);
        }
    }

    public void setDataSource(FileDescriptor fd) throws IOException,
            IllegalArgumentException, IllegalStateException{
        // Delegates to the offset/length overload, starting at offset 0 and using the constant
        // length shown.
        setDataSource(fd, 0, 0x7ffffffffffffffL);
    }

    public void setDataSource(FileDescriptor fd, long offset, long length)
            throws IOException, IllegalArgumentException, IllegalStateException{
        if (mPlayer != null) {
            mPlayer.setDataSource(fd, offset, length);
        }
    }

    public void setDataSource(String path, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException{
        if (mPlayer != null) {
            mPlayer.setDataSource(path, headers);
        }
    }

    /**
     * Synchronous preparation. prepareAsync instead returns at once, and the prepared bridge later
     * caches the video size and notifies mOnPreparedListener.
     */
    public void prepare() throws IOException, IllegalStateException{
        if (mPlayer != null) {
            mPlayer.prepare();
        }
    }

    public void prepareAsync() throws IllegalStateException {
        if (mPlayer != null) {
            mPlayer.prepareAsync();
        }
    }

    /**
     * Zeroing the speed first makes the seek loop, if running, see 0 on its next pass, break, and
     * clear bRunLoop, so playback resumes at normal rate.
     */
    public void start() throws IllegalStateException {
        if (mPlayer != null) {
            mPlayModeSpeed = 0;
            mPlayer.start();
        }
    }

    public void stop() throws IllegalStateException {
        if (mPlayer != null)    {
            // As in start, a zero speed ends any running fast-forward or rewind loop on its next
            // pass.
            mPlayModeSpeed = 0;
        }
        mPlayer.stop();
    }

    public void pause() throws IllegalStateException {
        if (mPlayer != null)    {
            mPlayModeSpeed = 0;
        }
        mPlayer.pause();
    }

    public void setWakeMode(Context context, int mode) {
        if (mPlayer != null) {
            mPlayer.setWakeMode(context, mode);
        }
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mPlayer != null) {
            mPlayer.setScreenOnWhilePlaying(screenOn);
        }
    }

    /**
     * Reads the current size from the player rather than the value cached at preparation.
     */
    public int getVideoWidth() {
        if (mPlayer != null) {
            return mPlayer.getVideoWidth();
        }
        return 0;
    }

    public int getVideoHeight() {
        if (mPlayer != null) {
            return mPlayer.getVideoHeight();
        }
        return 0;
    }

    public boolean isPlaying() {
        if (mPlayer != null) {
            return mPlayer.isPlaying();
        }
        return false;
    }

    public void seekTo(int msec) throws IllegalStateException {
        if (mPlayer != null) {
            mPlayer.seekTo(msec);
        }
    }

    public int getCurrentPosition() {
        if (mPlayer != null) {
            return mPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (mPlayer != null) {
            return mPlayer.getDuration();
        }
        return 0;
    }

    /**
     * Takes a raw MediaPlayer, not an EosPlayer, so chaining to another wrapper needs that
     * wrapper's inner player.
     */
    public void setNextMediaPlayer(MediaPlayer next) {
        if (mPlayer != null) {
            mPlayer.setNextMediaPlayer(next);
        }
    }

    public void release() {
        if (mPlayer != null) {
            // the seek loop ends before the player is gone
            mPlayModeSpeed = 0;
            mPlayer.release();
        }
    }

    public void reset() {
        if (mPlayer != null) {
            mPlayer.reset();
        }
    }

    public void setAudioStreamType(int streamtype) {
        if (mPlayer != null) {
            mPlayer.setAudioStreamType(streamtype);
        }
    }

    public void setLooping(boolean looping) {
        if (mPlayer != null) {
            mPlayer.setLooping(looping);
        }
    }

    public boolean isLooping() {
        if (mPlayer != null) {
            return mPlayer.isLooping();
        }
        return false;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (mPlayer != null) {
            mPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public void setAudioSessionId(int sessionId) throws IllegalArgumentException,
            IllegalStateException{
        if (mPlayer != null) {
            mPlayer.setAudioSessionId(sessionId);
        }
    }

    public int getAudioSessionId() {
        if (mPlayer != null) {
            return mPlayer.getAudioSessionId();
        }
        return 0;
    }

    public void attachAuxEffect(int effectId) {
        if (mPlayer != null) {
            mPlayer.attachAuxEffect(effectId);
        }
    }

    public void setAuxEffectSendLevel(float level)  {
        if (mPlayer != null) {
            mPlayer.setAuxEffectSendLevel(level);
        }
    }

    /**
     * Returns null when there is no player. Both subtitle methods treat null or an empty array as
     * having no tracks.
     */
    public MediaPlayer.TrackInfo[] getTrackInfo() throws IllegalStateException{
        if (mPlayer != null) {
            return mPlayer.getTrackInfo();
        }
        return null;
    }

    public void addTimedTextSource(String path, String mimeType)
            throws IOException, IllegalArgumentException, IllegalStateException {
        if (mPlayer != null){
            mPlayer.addTimedTextSource(path, mimeType);
        }
    }

    public void addTimedTextSource(Context context, Uri uri, String mimeType)
                    throws IOException, IllegalArgumentException, IllegalStateException   {
        if (mPlayer != null){
            mPlayer.addTimedTextSource(context, uri, mimeType);
        }
    }

    public void addTimedTextSource(FileDescriptor fd, String mimeType)
            throws IllegalArgumentException, IllegalStateException {
        // Same pattern as setDataSource(FileDescriptor): offset 0 and the constant length.
        addTimedTextSource(fd, 0, 0x7ffffffffffffffL, mimeType);
    }

    public void addTimedTextSource(FileDescriptor fd, long offset, long length, String mime)
            throws IllegalArgumentException, IllegalStateException {
        if (mPlayer != null){
            mPlayer.addTimedTextSource(fd, offset, length, mime);
        }
    }

    /**
     * The index refers to the full track array from getTrackInfo, not to the subtitle-only list.
     * setSubtitleTrack performs that translation.
     */
    public void selectTrack(int index) throws IllegalStateException{
        if (mPlayer != null){
            mPlayer.selectTrack(index);
        }
    }

    public void deselectTrack(int index) throws IllegalStateException {
        if (mPlayer != null){
            mPlayer.deselectTrack(index);
        }
    }

    /**
     * Unspecified media player error.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    /**
     * Media server died.
     */
    public static final int MEDIA_ERROR_SERVER_DIED = 100;

    /**
     * The video is streamed and its container is not valid for progressive
     * playback.
     */
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    /**
     * File or network related operation errors.
     */
    public static final int MEDIA_ERROR_IO = -1004;
    /**
     * Bitstream is not conforming to the related coding standard or file spec.
     */
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    /**
     * Bitstream is conforming to the related coding standard or file spec, but
     * the media framework does not support the feature.
     */
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    /**
     * Some operation takes too long to complete.
     */
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

    /**
     * Each setter only stores the listener, and null is allowed. The bridges check for null on
     * every callback, so clearing a listener stops delivery at once.
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener)  {
        mOnSeekCompleteListener = listener;
    }

    public void setOnTimedTextListener(OnTimedTextListener listener)   {
        mOnTimedTextListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    /**
     * Register a callback to be invoked when an error occurs during an
     * asynchronous operation.
     *
     * @param listener the callback that will be run
     */
    public void setOnErrorListener(OnErrorListener listener) {
        // Only the last listener set is kept, as with the other setters.
        mOnErrorListener = listener;
    }

    public interface OnInfoListener {
        boolean onInfo(EosPlayer mp, int what, int extra);
    }

    /** Unspecified media player info.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;

    public static final int MEDIA_INFO_STARTED_AS_NEXT = 2;

    /** The player just pushed the very first video frame for rendering.
     */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    /** The video is too complex for the decoder: it can't decode frames fast
     *  enough. Possibly only the audio plays fine at this stage.
     */
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    /** MediaPlayer is temporarily pausing playback internally in order to
     * buffer more data.
     */
    public static final int MEDIA_INFO_BUFFERING_START = 701;

    /** MediaPlayer is resuming playback after filling buffers.
     */
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    /**
     * Bad interleaving means that a media has been improperly interleaved or
     * not interleaved at all, e.g has all the video samples first then all the
     * audio ones. Video is playing but a lot of disk seek may be happening.
     */
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

    /**
     * The media cannot be seeked (e.g live stream)
     */
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    /**
     * A new set of metadata is available.
     */
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    /** Subtitle track was not supported by the media framework.
     */
    public static final int MEDIA_INFO_TIMED_TEXT_ERROR = 900;

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Caller-facing listeners read by the bridge objects below. Null means the event is dropped,
     * or answered with false for error and info events.
     */
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;

    private OnTimedTextListener mOnTimedTextListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    /**
     * Without a caller listener this reports the error as unhandled by returning false. By
     * MediaPlayer's contract, an unhandled error then leads to the completion callback.
     */
    private MediaPlayer.OnErrorListener mNativeErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mOnErrorListener != null) {
                return mOnErrorListener.onError(EosPlayer.this, what, extra);
            }
            return false;
        }
    };

    private MediaPlayer.OnCompletionListener mNativeCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(EosPlayer.this);
            }
        }
    };

    /**
     * Returns false, meaning the info event was not handled, when no caller listener is set.
     */
    private MediaPlayer.OnInfoListener mNativeInfoListener = new MediaPlayer.OnInfoListener() {
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (mOnInfoListener != null) {
                return mOnInfoListener.onInfo(EosPlayer.this, what, extra);
            }
            return false;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener mNativeBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(EosPlayer.this, percent);
            }
        }
    };

    private MediaPlayer.OnPreparedListener mNativePreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            // The size is cached before the caller is notified, so a prepared listener that
            // applies an aspect ratio straight away sees the new dimensions.
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(EosPlayer.this);
            }
        }
    };

    private MediaPlayer.OnSeekCompleteListener mNativeSeekCompleteListener = new     MediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(MediaPlayer mp) {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(EosPlayer.this);
            }
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener mNativeVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        // Width and height are forwarded as reported. The cached mVideoWidth and mVideoHeight keep
        // their values from preparation.
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(EosPlayer.this, width, height);
            }
        }
    };

    private MediaPlayer.OnTimedTextListener mNativeTimedTextListener = new MediaPlayer.OnTimedTextListener() {
        public void onTimedText(MediaPlayer mp, TimedText text) {
            if (mOnTimedTextListener != null) {
                mOnTimedTextListener.onTimedText(EosPlayer.this, text);
            }
        }
    };

    //To handle 4x/8x/16/32x speed
    private volatile int mPlayModeSpeed = 0; // Play at normal speed by default
    /**
     * True from the moment runLoop is called until its thread exits. setPlayMode reads it so that
     * only one seek thread runs at a time.
     */
    private volatile boolean bRunLoop = false;

    /**
     * Aspect-ratio codes accepted by setVideoScreenMode_stand. Any other value leaves the holder
     * unchanged.
     */
    public static final int VIDEO_ASPECT_RATIO_JUST_SCAN = 0;
    public static final int VIDEO_ASPECT_RATIO_4X3 = 1;
    public static final int VIDEO_ASPECT_RATIO_16X9 = 2;
    public static final int VIDEO_ASPECT_RATIO_AUTO = 3;

    //To handle 4x/8x/16/32x speed
    public boolean setPlayMode(int speed) {  // the unit of speed is times
        // Speeds outside the set in checkInput are rejected here with false, before any state
        // changes.
        if(!checkInput(speed))
            return false;
        
        // Returns true only when a loop is already running. For example, setPlayMode(8) on an idle
        // player stores 8, starts the thread and returns false. A later setPlayMode(-4) returns
        // true, and the running thread picks up -4 on its next pass. Speed 0 on an idle player
        // starts a thread that exits at once.
        if (mPlayer != null) {
            mPlayModeSpeed = speed;
            if(bRunLoop == true) {  // Already started, set new speed is ok
                return true;
            }
            else {  // Not started, run loop
                runLoop();
                return false;
            }
        }

        return false;

    }

    /**
     * Reports the speed in use, 0 meaning normal playback. Without a player it returns 64, a value
     * checkInput never accepts.
     */
    public int getPlayMode() {
        if (null != mPlayer) {
            return mPlayModeSpeed;
        }
        return 64;
    }

    /**
     * The target is the current position plus speed seconds, with no clamping to the media range.
     * For example, a position of 60000 ms at speed -4 gives 56000.
     */
    private int gotoTime(int speed) {  // speed: times
        if (mPlayer != null) {
            int currentTime = mPlayer.getCurrentPosition();
            int toTime = speed * 1000;

            int gotoTime = currentTime + toTime;

            return gotoTime;
        }
        return 0;
    }

    /**
     * Drives fast forward and rewind by repeated seeks on a background thread instead of changing
     * the decoder rate. Each pass seeks by speed seconds and then sleeps 950 ms, so speed 8 moves
     * roughly eight seconds of media per wall-clock second. bRunLoop and mPlayModeSpeed are shared
     * with the caller's thread as volatile fields.
     */
    private void runLoop() {
        // The flag is set before the thread starts, so a second setPlayMode() only changes the speed.
        bRunLoop = true;
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                // Both volatile fields are read again on each pass, so speed changes from other
                // threads take effect within one sleep interval.
                while(bRunLoop)
                {
                    try {
                        if(mPlayModeSpeed != 0) {

                            int time = gotoTime(mPlayModeSpeed);
                            int currentTime = mPlayer.getCurrentPosition();
                            // The position two steps ahead, used for the end checks. Example:
                            // speed 8 at 100000 ms gives 116000. With a duration of 116500, 116000
                            // >= 115500, so the loop seeks to the very end and stops instead of
                            // stepping another 8000 ms.
                            int temp = currentTime + mPlayModeSpeed * 2 * 1000 * 1; // Run 'time unit'

                            // Stop loop when the move time get close to the end
                            if(mPlayModeSpeed > 0) {
                                if( temp >= (mPlayer.getDuration() - 1000)) {
                                    time = mPlayer.getDuration();  // To make revise time works (seek to the end)
                                    mPlayer.seekTo(time);
                                    break;
                                }
                            }
                            else {
                                // Rewind example: speed -4 at 5000 ms gives temp = 5000 - 8000 =
                                // -3000, which is at most 1000, so the loop seeks to 0 and exits.
                                if( temp <= 1000 ) {
                                    mPlayer.seekTo(0);
                                    break;
                                }
                            }

                            Log.i(TAG, "runLoop speed "+mPlayModeSpeed+" time "+time);
                            mPlayer.seekTo(time);
                            // The pause between seeks sets the pace. Each seek is issued from this
                            // background thread, not the caller's.
                            Thread.sleep(950);

                        }
                        else {
                            break;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Both fields are reset on every exit path, so the next setPlayMode starts a fresh
                // thread and getPlayMode reports 0.
                bRunLoop = false;
                mPlayModeSpeed = 0;

            }
        });
        th.start();
    }

    /**
     * Accepts 0 and plus or minus 2, 4, 8, 16 and 32. Positive values seek forward, negative
     * values seek backward, and 0 stops the loop.
     */
    private boolean checkInput(int speed) {
        boolean bRet = false;
        switch (speed) {
        case 32:
        case 16:
        case 8:
        case 4:
        case 2:
        case 0:
        case -2:
        case -4:
        case -8:
        case -16:
        case -32:
            bRet = true;
            break;
        default:
            bRet = false;
            break;
        }

        return bRet;
    }

    /**
     * Turns subtitle rendering on in the player. offSubtitleTrack below turns it off. Neither
     * method changes which track is selected.
     */
    public void onSubtitleTrack() {
        Log.d(TAG, "RKPlayer onSubtitleTrack");
        if(mPlayer != null)
            mPlayer.setSubtitleVisible(true);
    }
    
    public void offSubtitleTrack() {
        Log.d(TAG, "RKPlayer offSubtitleTrack");
        if(mPlayer != null)
            mPlayer.setSubtitleVisible(false);
    }
    
    public void setSoundTrack(int soundTrack) {
    }

    public void setAudioTrack(int track){
    }

    /**
     * Uses the full, filtered metadata. For audio, three strings come from
     * getAudioTrackStringData(0), (1) and (2); for other types the array holds three nulls.
     * Returns null when the player returns no metadata.
     */
    public AudioTrackInfo getAudioTrackInfo(boolean typeIsAudio) {
        Metadata data = getMetadata(METADATA_ALL, APPLY_METADATA_FILTER);
        String[] strInfo = new String[3];
        if (typeIsAudio) {
            for(int i=0; i<3; i++) {
                strInfo[i] = this.getAudioTrackStringData(i);
            }
        }
        AudioTrackInfo info = null;
        if (data != null) {
        	info = new AudioTrackInfo(typeIsAudio, data, strInfo); // get track info from metadata
        } else {
            Log.e(TAG, "getAudioTrackInfo getMetadata return null!!");
        }

        return info;
    }

    public String getAudioTrackStringData(int infoType) {
        return "";
    }

    public String getAudioCodecType() {
    	return "";
    }
    
    public VideoCodecInfo getVideoInfo() {
        return null;
    }
    
    public int getAudioTrackCount() {
    	return 1;
    }
    
    public int getAudioTrackId() {
        return -1;
    }


    public SubtitleTrackInfo getSubtitleTrackInfo(int trackIndex) {

        
        return null;
    }

    /**
     * Walks the track array in order and collects the language of each timed-text track. A name's
     * position in the list is the subtitle index that setSubtitleTrack expects. Example: tracks
     * [video, audio, text eng, text fra] give names [eng, fra] and a count of 2. With no tracks it
     * returns null.
     */
    public SubtitleTrackInfo getAllSubtitleTrackInfo() {
    	SubtitleTrackInfo info = null;
    	
        MediaPlayer.TrackInfo[] infoList = getTrackInfo();
        
        if(infoList != null && (infoList.length > 0)){
        	info = new SubtitleTrackInfo();
        	ArrayList<String> subtitleNameList = info.getSubtitleNameList();
        	
        	int count = 0;
        	
        	Log.e(TAG, "getAllTrackInfo length: "+infoList.length);
        	for(int i=0; i<infoList.length; i++){
        		MediaPlayer.TrackInfo item = infoList[i];
        		
        		Log.i(TAG, ""+item.getTrackType()+"=="+item.toString());
        		
        		if(item.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT){
        			count++;
        			subtitleNameList.add(item.getLanguage());
        		}        		
        	}
        	info.setInnnerSubtitleCount(count);
        }else{
        	Log.e(TAG, "RKPlayer inner subtitle trackinfo is null.");
        }
        
        return info;
    }

    public String getSubtitleData() {
    	return "";
    }

    public int setSubtitleSync(int timeMs) {
        return 0;
    }
    
    public void setSubtitleDataSource(String Uri){

    }

    public void setSubtitleDisplay(SurfaceHolder sh) {
        Log.e(TAG, "RKPlayer setSubtitleDisplay do nothing.");
    }

    /**
     * Rebuilds the same name list as getAllSubtitleTrackInfo and takes the name at position track.
     * It then selects the first timed-text track whose language equals that name. Example: with
     * [video, audio, text eng, text fra], track 1 resolves to fra, and selectTrack(3) is called.
     */
    public void setSubtitleTrack(int track){
        Log.i(TAG, "RKPlayer select inner subtitle: "+track);
        
        if(mPlayer != null){
            MediaPlayer.TrackInfo[] infoList = getTrackInfo();
            
            if(infoList != null && (infoList.length > 0)){                
                //before call select track, should get index of subtitle real file
                int realTrack = -1;
                SubtitleTrackInfo info = new SubtitleTrackInfo();
                ArrayList<String> subtitleNameList = info.getSubtitleNameList();
                
                for(int i=0; i<infoList.length; i++){
                    MediaPlayer.TrackInfo item = infoList[i];
                    
                    if(item.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT){
                        subtitleNameList.add(item.getLanguage());
                    }                   
                }
                
                // An index outside the subtitle list makes ArrayList.get throw
                // IndexOutOfBoundsException here, before any track is selected.
                String selectTrackName = subtitleNameList.get(track);
                for(int i=0; i<infoList.length; i++){
                    MediaPlayer.TrackInfo item = infoList[i];
                    
                    if(item.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT){
                        // Matching is by language, so with two eng tracks either index resolves to
                        // the first one. A null language never matches, which leaves the selection
                        // unchanged.
                        if(item.getLanguage() != null && 
                                item.getLanguage().equals(selectTrackName)){
                            realTrack = i;
                            break;
                        }
                    }                   
                }
                
                if(realTrack != -1){
                    selectTrack(realTrack);
                    Log.i(TAG, "select real track: "+realTrack);
                }
            }
        }

    }

    /**
     * Writes the interface token and then the parameter into a request, sends it through
     * MediaPlayer.invoke, and recycles only the request. The caller owns the returned reply and
     * should recycle it. Returns null without a player.
     */
    public Parcel getParcelParameter(int param) throws IllegalStateException {
        if (mPlayer != null) {
            Parcel request = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            request.writeInterfaceToken("android.media.IMediaPlayer");
            request.writeInt(param);
            mPlayer.invoke(request, reply);
            request.recycle();
            return reply;
        }
        return null;
    }

    /**
     * Returns the player's metadata, or null when there is no player.
     */
    public Metadata getMetadata(boolean updateOnly, boolean applyFilter) {
        if(mPlayer != null){
            return mPlayer.getMetadata(updateOnly, applyFilter);
        }
        return null;
    }
    

    /**
     * Reports seekable only when metadata exists and contains SEEK_AVAILABLE. Missing metadata or
     * a missing key both give false.
     */
    public boolean getSeekAble() {
    	boolean seekable = false;
    	Metadata data = getMetadata(EosPlayer.METADATA_ALL, EosPlayer.APPLY_METADATA_FILTER);
		Log.i(TAG,"=======data=======>" + data);
		if (data != null) {
			if(data.has(Metadata.SEEK_AVAILABLE)) {
				seekable = data.getBoolean(Metadata.SEEK_AVAILABLE);
			}
		}
		Log.i(TAG,"=======seekable=======>" + seekable);
		return seekable;
    }
    
    /**
     * Only logs the requested ratio. The two-argument overload calls this on the MSTAR platform.
     */
    public void setVideoDisplayAspectRatio(int aspectRatio) {
        Log.d(TAG, "aspect Ratio:" + aspectRatio);
    }

    /**
     * With the fixed platform tag this takes the STAND branch, which needs setDisplay to have been
     * called first. A ROCKCHIP tag would match neither branch and do nothing.
     */
    public void setVideoDisplayAspectRatio(int aspectRatio, int currentHeight) {
        if (getPlatformString().equals(PLATFORM_MSTAR_TAG)) {            
            setVideoDisplayAspectRatio(aspectRatio);
        } else if (getPlatformString().equals(PLATFORM_STAND_TAG)) {
            if (viewSurfaceHolder != null) {
                setVideoScreenMode_stand(aspectRatio, currentHeight);
            } else {
                Log.d(TAG, "viewSurfaceHolder is null!!");
            }
        }
    }

    /**
     * Sets the holder's buffer size from currentHeight using integer arithmetic. Example: with
     * currentHeight 720, 4:3 gives 960x720, and 16:9 and AUTO both give 720*16/9-1 = 1279x720.
     * JUST_SCAN uses the size cached at preparation.
     */
    private void setVideoScreenMode_stand(int aspectRatio, int currentHeight) {
        switch (aspectRatio) {
        case VIDEO_ASPECT_RATIO_JUST_SCAN:
            viewSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
            break;
        case VIDEO_ASPECT_RATIO_4X3:
            viewSurfaceHolder.setFixedSize(currentHeight * 4 / 3, currentHeight);
            break;
        case VIDEO_ASPECT_RATIO_16X9:
            viewSurfaceHolder.setFixedSize((currentHeight * 16 / 9 - 1), currentHeight);
            break;
        case VIDEO_ASPECT_RATIO_AUTO:
            viewSurfaceHolder.setFixedSize((currentHeight * 16 / 9 - 1), currentHeight);
            break;
        default:
            break;
        }
    }

    
}
