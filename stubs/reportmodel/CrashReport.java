// Stand-in for the Crashlytics report model (renamed package reportmodel): the project uses only
// the type of one file entry of a report's files payload.
package reportmodel;

public abstract class CrashReport {

    public abstract static class FilePayload {

        public abstract static class ReportData {
        }
    }
}
