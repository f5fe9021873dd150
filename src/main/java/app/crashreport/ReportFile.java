/*
 * Describes one report file by its name, a readable content stream and its Crashlytics payload
 * form.
 */
package app.crashreport;

import java.io.InputStream;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

interface ReportFile {
   String getFileName();

   InputStream openStream();

   CrashlyticsReport.FilesPayload.File getPayload();
}
