// Stand-in for Firebase app initialization (FirebaseApp.initializeApp, renamed f3.AppInitializer):
// creates the default app once per process and returns it.
package f3;

import android.content.Context;

public final class AppInitializer {

    private static d_2 defaultApp;

    private AppInitializer() {
    }

    public static synchronized d_2 initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new d_2();
        }
        return defaultApp;
    }
}
