/*
 * Logs uptime and screen-on percentages per call; once a timezone offset has been received, its
 * daily file rolls over by that offset instead of plain UTC.
 */
package app.metrics;

public class UptimeMetricLogger extends MetricLogger {
	public UptimeMetricLogger() {
		super("Pc", false, false, true);
	}

	synchronized public void log(long time, float uptimePercent, float uptimeScreenOnPercent, float elapsedPercent, float elapsedScreenOnPercent, int disabled) {
		try {
			super.write(time, uptimePercent, uptimeScreenOnPercent, elapsedPercent, elapsedScreenOnPercent, disabled);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
