/*
 * Logs one metric line per call through the shared MetricLogger file, holding five values from the
 * caller and flags read from the alarm and state machine services at call time.
 */
package app.metrics;

import net.pelrevex.display4.services.AlarmService;
import net.pelrevex.display4.services.StateMachineService;

public class AlarmStateMetricLogger extends MetricLogger {
	public AlarmStateMetricLogger() {
		super("Di", false, false, false);
	}

	synchronized public void log(long time, int idle, int moving, int touched, int paused,
											int ready) {
		try {
			// Each flag is written as 1 when set and 0 otherwise, so every column stays numeric.
			super.write(time, idle, moving, touched, paused, ready,
						StateMachineService.isActive() ? 1 : 0,
						AlarmService.wifiLost ? 1 : 0,
						AlarmService.simRemoved ? 1 : 0,
						AlarmService.powerRemoved ? 1 : 0,
						AlarmService.headphonesRemoved ? 1 : 0,
						AlarmService.isAlarmTriggered() ? 1 : 0,
						0,
						0,
						0,
						AlarmService.smartPowerRemoved ? 1 : 0,
						0,
						0,
						0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
