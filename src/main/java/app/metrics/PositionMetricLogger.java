package app.metrics;

public class PositionMetricLogger extends MetricLogger {
	/**
	 * Uses the received timezone offset, so the file's day follows local time.
	 */
	public PositionMetricLogger() {
		super("Pc", false, false, true);
	}

	synchronized public void log(long time, float inside, float outside, float windowCount, float orientationVariance, int playListVersionId) {
		try {
			super.write(time, inside, outside, windowCount, orientationVariance, playListVersionId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
