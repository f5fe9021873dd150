/*
 * Checks that ReportFileWriter.writeFiles writes each report file into the given folder, under its
 * own name, as gzip data. A file whose stream is null is skipped, and a file whose stream fails to
 * read does not stop the files after it.
 */
package app.crashreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

public class ReportFileWriterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The report file stub exposes only a name and a stream. Its payload is null because
     * writeFiles is only checked on names and streams here.
     */
    private static ReportFile file(String name, InputStream stream) {
        return new ReportFile() {
            public String getFileName() { return name; }
            public InputStream openStream() { return stream; }
            public CrashlyticsReport.FilesPayload.File getPayload() { return null; }
        };
    }

    @Test
    public void gzipsEachFileAndGoesOnPastAFailingOne() throws IOException {
        // 20000 bytes of a repeating pattern, i*31 cut to a byte, so the round trip covers far
        // more than the short log string.
        byte[] big = new byte[20000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31);
        InputStream broken = new InputStream() {
            public int read() throws IOException { throw new IOException("unreadable"); }
        };

        // broken comes before minidump in the list, so an intact minidump shows that the read
        // failure did not end the loop.
        ReportFileWriter.writeFiles(dir.getRoot(), Arrays.asList(
                file("logs", new ByteArrayInputStream("session log".getBytes(StandardCharsets.UTF_8))),
                file("none", null),
                file("broken", broken),
                file("minidump", new ByteArrayInputStream(big))));

        assertArrayEquals("session log".getBytes(StandardCharsets.UTF_8), gunzip(new File(dir.getRoot(), "logs")));
        assertArrayEquals(big, gunzip(new File(dir.getRoot(), "minidump")));
        assertFalse(new File(dir.getRoot(), "none").exists());
    }

    private static byte[] gunzip(File f) throws IOException {
        try (InputStream in = new GZIPInputStream(new FileInputStream(f))) {
            // Reads the whole decompressed content, and fails with an IOException if the file is
            // not valid gzip.
            return in.readAllBytes();
        }
    }
}
