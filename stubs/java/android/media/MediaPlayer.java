/*
 * Compile-only stand-in for the vendor firmware's android.media.MediaPlayer: the members that
 * sylelor.media.EosPlayer calls, with the firmware's setSubtitleVisible(boolean) that the platform
 * jar lacks. Constants carry the platform's values. At run time Robolectric loads the platform's
 * own class first, so none of these bodies runs.
 */
package android.media;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public class MediaPlayer {

    public MediaPlayer() {
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnTimedTextListener {
        void onTimedText(MediaPlayer mp, TimedText text);
    }

    public static class TrackInfo {
        public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

        /**
         * Always 0, the platform's MEDIA_TRACK_TYPE_UNKNOWN.
         */
        public int getTrackType() {
            return 0;
        }

        /**
         * Always null here; the platform gives "und" for an unknown language.
         */
        public String getLanguage() {
            return null;
        }
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }

    public void setOnInfoListener(OnInfoListener listener) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    public void setOnTimedTextListener(OnTimedTextListener listener) {
    }

    public void setDisplay(SurfaceHolder sh) {
    }

    public void setSurface(Surface surface) {
    }

    public void setVideoScalingMode(int mode) {
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException {
    }

    public void setDataSource(String path) throws IOException {
    }

    public void setDataSource(String path, Map<String, String> headers) throws IOException {
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
    }

    /**
     * Never throws here; the platform throws IOException for an unreadable source.
     */
    public void prepare() throws IOException {
    }

    public void prepareAsync() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void pause() {
    }

    public void setWakeMode(Context context, int mode) {
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public boolean isPlaying() {
        return false;
    }

    public void seekTo(int msec) {
    }

    public int getCurrentPosition() {
        return 0;
    }

    public int getDuration() {
        return 0;
    }

    public void setNextMediaPlayer(MediaPlayer next) {
    }

    public void release() {
    }

    public void reset() {
    }

    public void setAudioStreamType(int streamtype) {
    }

    public void setLooping(boolean looping) {
    }

    public boolean isLooping() {
        return false;
    }

    public void setVolume(float leftVolume, float rightVolume) {
    }

    public void setAudioSessionId(int sessionId) {
    }

    public int getAudioSessionId() {
        return 0;
    }

    public void attachAuxEffect(int effectId) {
    }

    public void setAuxEffectSendLevel(float level) {
    }

    /**
     * Always null here, where the platform returns an array of tracks.
     */
    public TrackInfo[] getTrackInfo() {
        return null;
    }

    public void addTimedTextSource(String path, String mimeType) throws IOException {
    }

    public void addTimedTextSource(Context context, Uri uri, String mimeType) throws IOException {
    }

    public void addTimedTextSource(FileDescriptor fd, long offset, long length, String mime) {
    }

    public void selectTrack(int index) {
    }

    public void deselectTrack(int index) {
    }

    public void invoke(Parcel request, Parcel reply) {
    }

    public Metadata getMetadata(boolean updateOnly, boolean applyFilter) {
        return null;
    }

    /**
     * The vendor firmware's switch for the inner subtitle display.
     */
    public void setSubtitleVisible(boolean visible) {
    }
}
