package app.metrics;

public class DisplayMetricLogger extends MetricLogger {
	/**
	 * Display metrics with uptime appended to each line.
	 */
	public DisplayMetricLogger() {
		super("Db", false, true, false);
	}

	synchronized public void log(long time, int batteryPercent, int batteryVoltage, int batteryTemperature, String batteryTechnology, int batteryStatus, int batteryPlugged) {
		try {
			super.write(time, batteryPercent, batteryVoltage, batteryTemperature, batteryTechnology, batteryStatus, batteryPlugged);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
