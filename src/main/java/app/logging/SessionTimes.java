package app.logging;

/**
 * Start, pause, end and resume each have a time and a count, plus a total time.
 */
public class SessionTimes {
    public long startTime;
    public int startCount;
    public long pauseTime;
    public int pauseCount;
    public long endTime;
    public int endCount;
    public long resumeTime;
    public int resumeCount;
    public long totalTime;
}
