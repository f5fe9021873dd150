package app.metrics;

public class PlayerMetricLogger extends MetricLogger {

	public PlayerMetricLogger() {
		// Player metrics with uptime appended to each line.
		super("Pb", false, true, false);
	}

	synchronized public void log(long time, int playerPlaying, int playerPosition, int precision, int seekState, int rtState) {
		try {
			super.write(time, playerPlaying, playerPosition, precision, seekState, rtState);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
