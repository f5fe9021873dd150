package app.logging;

/**
 * One session of motion or touch: its start and length, whether the app was enabled, and for
 * motion, touch and both at once a flag (1 when active at all) and the total time.
 */
public class SessionTimes {
    public long startTime;
    public int enabled;
    public long motionTime;
    public int touch;
    public long length;
    public int motion;
    public long touchTime;
    public int bothActive;
    public long bothActiveTime;
}
