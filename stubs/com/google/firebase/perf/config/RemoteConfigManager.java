// Stand-in for Firebase Performance's RemoteConfigManager: the process-wide instance that the
// performance module hands out.
package com.google.firebase.perf.config;

public class RemoteConfigManager {

    private static final RemoteConfigManager instance = new RemoteConfigManager();

    private RemoteConfigManager() {
    }

    public static RemoteConfigManager getInstance() {
        return instance;
    }
}
