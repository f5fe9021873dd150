package app.metrics;

/**
 * Playback metrics; every field is written in the order given.
 */
public class PlaybackMetricLogger extends MetricLogger {

	public PlaybackMetricLogger() {
		super("Pa", false, false, false);
	}

	synchronized public void log(long time, int pauseDuration, long pauseInitiated, long duration, long offset, long baseTime, long playListVersionId) {
		try {
			super.write(time, pauseDuration, pauseInitiated, duration, offset, baseTime, playListVersionId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
