package app.metrics;

/**
 * Sensor metrics (light, humidity, pressure, temperature, Wi-Fi RSSI, proximity and face); the
 * float values are appended in the order of the parameters.
 */
public class SensorMetricLogger extends MetricLogger {
	public SensorMetricLogger() {
		super("Ds", false, false, false);
	}

	synchronized public void log(long time, float light, float humidity, float pressure, float temperature, int wifiRssi, int proximity, int face) {
		try {
			super.write(time, light, humidity, pressure, temperature, wifiRssi, proximity, face);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
