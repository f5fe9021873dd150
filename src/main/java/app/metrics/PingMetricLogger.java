package app.metrics;

/**
 * Ping metrics; the columns follow the parameter order of log.
 */
public class PingMetricLogger extends MetricLogger {
	public PingMetricLogger() {
		super("Pi", false, false, false);
	}

	synchronized public void log(long time, int apiPing, long apiDelta, int apiErrors, long syntheticTime, int dateOffsetRawMins, long dateOffsetLastUpdated,
								   int dateOffsetLastMins, long dateOffsetLastError) {
		try {
			super.write(time, apiPing, apiDelta, apiErrors, syntheticTime, dateOffsetRawMins, dateOffsetLastUpdated, dateOffsetLastMins, dateOffsetLastError);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
