// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, served only as an AAR and a remote
// service. No messaging server can be reached from here: a token request gives the token last
// issued to this app (handed to the messaging service, see FirebaseMessagingService) and fails the
// way the real one does when the service is unavailable while none was issued.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

public final class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private volatile String token;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    // There is no server to fetch a token from on start, so there is nothing to switch on.
    public void setAutoInitEnabled(boolean enabled) {
    }

    public Task<String> getToken() {
        String issued = token;
        return issued != null ? Task.forResult(issued) : Task.<String>forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }

    void setToken(String token) {
        this.token = token;
    }
}
