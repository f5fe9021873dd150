package app.metrics;

/**
 * Sync counter metrics (SyncCounters); every field is written in the order given.
 */
public class SyncMetricLogger extends MetricLogger {

	public SyncMetricLogger() {
		super("Pa", false, false, false);
	}

	synchronized public void log(long time, int id, long successCount, long emptyReplyCount, long failureCount, long lastSuccessTime, long lastRoundTripMs) {
		try {
			super.write(time, id, successCount, emptyReplyCount, failureCount, lastSuccessTime, lastRoundTripMs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
