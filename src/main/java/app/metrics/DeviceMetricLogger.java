/*
 * Logs the sample rate limit, active devices limit and blacklist per call; the blacklist string is
 * written quoted.
 */
package app.metrics;

public class DeviceMetricLogger extends MetricLogger {
	public DeviceMetricLogger() {
		super("Dc", false, false, false);
	}

	synchronized public void log(long time, int sampleRateLimit, int activeDevicesLimit, String blacklist) {
		try {
			super.write(time, sampleRateLimit, activeDevicesLimit, blacklist);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
