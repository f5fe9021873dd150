// Stand-in for Firebase Performance's config resolver (com.google.firebase.perf.config.ConfigResolver):
// the process-wide instance, got through getInstance().
package com.google.firebase.perf.config;

public class ConfigResolver {

    private static ConfigResolver instance;

    private ConfigResolver() {
    }

    public static synchronized ConfigResolver getInstance() {
        if (instance == null) {
            instance = new ConfigResolver();
        }
        return instance;
    }
}
