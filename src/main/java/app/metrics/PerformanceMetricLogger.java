/*
 * Logs memory and thread counters as one line per call through MetricLogger, in parameter order; a
 * failure is printed and the caller continues.
 */
package app.metrics;

public class PerformanceMetricLogger extends MetricLogger {

	public PerformanceMetricLogger() {
		super("Pk", false, false, false);
	}

	synchronized public void log(long time, long mem_total, long mem_free, long mem_app, int mem_proc, int mem_svc, int mem_mem, int thr_init, int thr_total,
											 int thr_peak, int thr_delta, int thr_deltaPeak, int thr_spawned, int thr_spawnedPeak, int thr_exited, int thr_exitedPeak) {
		try {
			// The mixed long and int values are all appended as unquoted decimal text.
			super.write(time, mem_total, mem_free, mem_app, mem_proc, mem_svc, mem_mem, thr_init, thr_total, thr_peak, thr_delta, thr_deltaPeak, thr_spawned,
						thr_spawnedPeak, thr_exited, thr_exitedPeak);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
