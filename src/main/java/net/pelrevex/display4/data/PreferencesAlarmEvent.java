/*
 * Serializable alarm entry holding a boolean event and a long time; the four int constants name
 * alarm kinds, but no field stores which kind applies.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesAlarmEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int ALARM_EVENT_BACKGROUND = 1;

    public static final int ALARM_EVENT_LOW_MEMORY = 2;

    public static final int ALARM_EVENT_DISCHARGING = 3;

    public static final int ALARM_EVENT_SERVER_TIME = 4;

    public boolean event;

    public long time;

}
