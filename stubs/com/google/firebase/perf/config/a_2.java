// Stand-in for Firebase Performance's config resolver (renamed a_2): the process-wide instance,
// got through f().
package com.google.firebase.perf.config;

public class a_2 {

    private static a_2 instance;

    private a_2() {
    }

    public static synchronized a_2 f() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }
}
