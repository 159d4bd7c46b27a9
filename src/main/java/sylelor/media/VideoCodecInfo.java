package sylelor.media;

/**
 * Codec details of the video being played.
 */
public class VideoCodecInfo {
}
