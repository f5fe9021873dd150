package app.logging;

/**
 * Daily counters written as the "Pk" metric row (PerformanceMetricLogger.log): columnN is column N
 * of that row and bootCount fills column 6. SensorService restores column5 and column7..16 from
 * today's last row at start and calls reset right after midnight UTC (bootCount is the system's
 * boot count, not a daily counter, so reset keeps it).
 */
public class DailyCounters {
    public long column2;
    public long column3;
    public long column4;
    public int column5;
    public int bootCount;
    public int column7;
    public int column8;
    public int column9;
    public int column10;
    public int column11;
    public int column12;
    public int column13;
    public int column14;
    public int column15;
    public int column16;
    public int notificationLaunches;
    public int mainScreenShows;

    public synchronized void reset() {
        column2 = 0;
        column3 = 0;
        column4 = 0;
        column5 = 0;
        column7 = 0;
        column8 = 0;
        column9 = 0;
        column10 = 0;
        column11 = 0;
        column12 = 0;
        column13 = 0;
        column14 = 0;
        column15 = 0;
        column16 = 0;
        notificationLaunches = 0;
        mainScreenShows = 0;
    }
}
