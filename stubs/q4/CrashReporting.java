// Stand-in for Firebase Crashlytics (the crash reporter's entry point, under the renamed package
// q4). Reports are never sent from here; it only keeps whether collection is enabled.
package q4;

public final class CrashReporting {

    private static CrashReporting instance;

    private boolean collectionEnabled;

    private CrashReporting() {
    }

    public static synchronized CrashReporting getInstance() {
        if (instance == null) {
            instance = new CrashReporting();
        }
        return instance;
    }

    public void setCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
