package app.metrics;

public class DisplayMetricLogger extends MetricLogger {
	/**
	 * Display metrics with uptime appended to each line.
	 */
	public DisplayMetricLogger() {
		super("Db", false, true, false);
	}

	synchronized public void log(long time, int leftCurrent, int leftAvg, int leftMax, String decoderName, int playerCurrent, int playerMax) {
		try {
			super.write(time, leftCurrent, leftAvg, leftMax, decoderName, playerCurrent, playerMax);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
