package app.metrics;

/**
 * Motion and touch session metrics; the columns follow the parameter order of log.
 */
public class SessionMetricLogger extends MetricLogger {
	public SessionMetricLogger() {
		super("Pi", false, false, false);
	}

	synchronized public void log(long time, int enabled, long length, int motion, long motionTime, int touch, long touchTime,
								   int bothActive, long bothActiveTime) {
		try {
			super.write(time, enabled, length, motion, motionTime, touch, touchTime, bothActive, bothActiveTime);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
