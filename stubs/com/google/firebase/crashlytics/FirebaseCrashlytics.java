// Stand-in for Firebase Crashlytics (the crash reporter's entry point,
// com.google.firebase.crashlytics.FirebaseCrashlytics). Reports are never collected or sent from
// here, so the collection switch has nothing to turn on.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
