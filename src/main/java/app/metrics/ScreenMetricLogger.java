package app.metrics;

/**
 * Screen metrics; the float values are appended in the order of the parameters.
 */
public class ScreenMetricLogger extends MetricLogger {
	public ScreenMetricLogger() {
		super("Ds", false, false, false);
	}

	synchronized public void log(long time, float adjustBrightness, float brightness, float ambientLight, float ambientLightOffset, int bis, int trim, int motion) {
		try {
			super.write(time, adjustBrightness, brightness, ambientLight, ambientLightOffset, bis, trim, motion);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
