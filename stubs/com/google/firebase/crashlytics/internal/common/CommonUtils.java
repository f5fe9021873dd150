// Stand-in for Firebase Crashlytics' CommonUtils: the one helper the crash-report files use.
package com.google.firebase.crashlytics.internal.common;

import java.io.Closeable;
import java.io.IOException;

public class CommonUtils {

    /**
     * Closes the resource if there is one; a failure to close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
