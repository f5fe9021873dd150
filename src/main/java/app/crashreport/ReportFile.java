package app.crashreport;

import java.io.InputStream;

import reportmodel.CrashReport.FilePayload.ReportData;

/**
 * One file of a crash report, readable as a stream.
 */
interface ReportFile {
   String getFileName();

   InputStream openStream();

   ReportData getPayload();
}
