package app.logging;

/**
 * Playback counters of one session, written as a "Pp" metric row; the fields follow the
 * PlaylistMetricLogger.log columns in order.
 */
public class PlaybackStats {
    public int openCount;
    public long openTime;
    public long closeTime;
    public long pauseCount;
    public long pauseTime;
    public long playbackStart;
    public long playbackPlaying;
    public int playerCount;
    public int playbackPaused;
    public int playlistTotal;
    public int playlistSize;
    public int screenBrightness;
    public int activityExpired;
}
