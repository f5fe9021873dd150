/*
 * Logs a playlist version id per call; its lines also carry the device and sensor counts.
 */
package app.metrics;

public class DailyMetricLogger extends MetricLogger {

	public DailyMetricLogger() {
		super("Da", true, false, false);
	}

	synchronized public void log(long time, int playListVersionId) {
		try {
			super.write(time, playListVersionId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
