package io.util;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {

    // Closes the resource; a failure while another exception is pending is attached to it as suppressed.
    public static final void closeWithSuppressed(Closeable closeable, Throwable parent) throws IOException {
        // A null resource is ignored. With no pending exception, a close failure is thrown to the
        // caller.
        if (closeable != null) {
            if (parent == null) {
                closeable.close();
            } else {
                try {
                    closeable.close();
                } catch (Throwable suppressed) {
                    kotlin.ExceptionsKt.addSuppressed(parent, suppressed);
                }
            }
        }
    }

}
