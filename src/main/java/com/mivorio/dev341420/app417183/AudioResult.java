package com.mivorio.dev341420.app417183;

/**
 * The status of a live stream, as its server's status page tells it. empty() stands for a status
 * that could not be had.
 */
public class AudioResult {
    private static final AudioResult EMPTY = new AudioResult();

    /** Not 0 while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static AudioResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
