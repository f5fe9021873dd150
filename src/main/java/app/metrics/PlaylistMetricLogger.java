/*
 * Logs playback timing and watchdog counters as one line per call to MetricLogger's daily file,
 * with the values in parameter order.
 */
package app.metrics;

public class PlaylistMetricLogger extends MetricLogger {

	public PlaylistMetricLogger() {
		super("Pp", false, false, false);
	}

	synchronized public void log(long time, int isPlaying, long asset_in, long asset_out, long goal_duration, long real_duration, long last_video_duration,
										  long freeze_duration, int pause_sum, int wd_it, int wd_err, int wd_cnterr, int wd_asst_err, int wd_cnt) {
		try {
			// Every value is numeric, so none of them is quoted.
			super.write(time, isPlaying, asset_in, asset_out, goal_duration, real_duration, last_video_duration, freeze_duration, pause_sum, wd_it, wd_err,
						wd_cnterr, wd_asst_err, wd_cnt);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
