/*
 * Logs battery readings as one line per call through MetricLogger, with uptime appended; an
 * exception is printed rather than passed to the caller.
 */
package app.metrics;

public class BatteryMetricLogger extends MetricLogger {

	public BatteryMetricLogger() {
		// Battery metrics with uptime appended to each line.
		super("Pb", false, true, false);
	}

	synchronized public void log(long time, int batteryPercent, int batteryVoltage, int batteryTemperature, int batteryStatus, int batteryPlugged) {
		try {
			super.write(time, batteryPercent, batteryVoltage, batteryTemperature, batteryStatus, batteryPlugged);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
