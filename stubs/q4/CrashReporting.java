// Stand-in for Firebase Crashlytics (the crash reporter's entry point, under the renamed package
// q4). Reports are never collected or sent from here, so the collection switch has nothing to turn on.
package q4;

public final class CrashReporting {

    private static CrashReporting instance;

    private CrashReporting() {
    }

    public static synchronized CrashReporting getInstance() {
        if (instance == null) {
            instance = new CrashReporting();
        }
        return instance;
    }

    public void setCollectionEnabled(boolean enabled) {
    }
}
