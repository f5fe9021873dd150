package app.metrics;

public class BatteryChangeMetricLogger extends MetricLogger {
	/**
	 * Battery metrics, with the battery technology, written when the battery changes; uptime is
	 * appended to each line.
	 */
	public BatteryChangeMetricLogger() {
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
