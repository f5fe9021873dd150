package app.logging;

/**
 * The counts and times are volatile so readers on other threads see the latest write, but id is a
 * plain int.
 */
public class SyncCounters {
    public int id;
    public volatile long successCount;
    public volatile long lastSuccessTime;
    public volatile long lastRoundTripMs;
    public volatile long emptyReplyCount;
    public volatile long failureCount;
}
