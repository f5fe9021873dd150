// Stand-in for Firebase Performance's SessionManager: the process-wide instance that the
// performance module hands out.
package com.google.firebase.perf.session;

public class SessionManager {

    private static final SessionManager instance = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }
}
