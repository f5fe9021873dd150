// Stand-in for FirebaseApp (com.google.firebase.FirebaseApp): the initialized Firebase app of this
// process. initializeApp creates the default app once per process and returns it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
