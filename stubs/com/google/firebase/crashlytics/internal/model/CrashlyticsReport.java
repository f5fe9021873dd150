// Stand-in for the Crashlytics report model (com.google.firebase.crashlytics.internal.model.CrashlyticsReport):
// the project uses only the type of one file entry of a report's files payload.
package com.google.firebase.crashlytics.internal.model;

public abstract class CrashlyticsReport {

    public abstract static class FilesPayload {

        public abstract static class File {
        }
    }
}
