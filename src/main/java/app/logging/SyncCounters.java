package app.logging;

/**
 * Timestamps are volatile so readers on other threads see the latest write, but syncCount is a
 * plain int.
 */
public class SyncCounters {
    public int syncCount;
    public volatile long lastPollTime;
    public volatile long lastSentTime;
    public volatile long lastFetchTime;
    public volatile long lastErrorTime;
    public volatile long lastUpdateTime;
}
