// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), served only
// as an AAR and a remote service. Nothing is sent anywhere: screen views are written to the log
// while collection is enabled.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private boolean collectionEnabled;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (collectionEnabled) {
            Log.d("FirebaseAnalytics", "screen_view " + screenName + " ("
                    + (screenClassOverride != null ? screenClassOverride : activity.getClass().getName()) + ")");
        }
    }
}
