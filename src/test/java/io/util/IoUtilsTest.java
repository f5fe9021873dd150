/*
 * Checks the helper that closes a resource while another exception may be pending. A close failure
 * is added as suppressed to the pending exception, or thrown when nothing is pending. A null
 * resource is passed over without error.
 */
package io.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.Closeable;
import java.io.IOException;

import org.junit.Test;

public class IoUtilsTest {

    @Test
    public void closeFailureIsAddedToThePendingExceptionOrThrown() throws IOException {
        IOException closeFailure = new IOException("close");
        Closeable failing = () -> { throw closeFailure; };

        RuntimeException pending = new RuntimeException("pending");
        IoUtils.closeWithSuppressed(failing, pending);
        // The close failure is attached to the pending exception instead of being thrown.
        assertArrayEquals(new Throwable[]{closeFailure}, pending.getSuppressed());

        try {
            IoUtils.closeWithSuppressed(failing, null);
            fail("close failure with nothing pending must be thrown");
        } catch (IOException e) {
            assertSame(closeFailure, e);
        }
        // A null resource must return without throwing.
        IoUtils.closeWithSuppressed(null, pending);
    }
}
