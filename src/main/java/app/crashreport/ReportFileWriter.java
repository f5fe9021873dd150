/*
 * Writes a list of report files into one directory, gzip-compressing each file's stream into a
 * file of the same name. writeFiles opens every stream and passes it to gzipCopy, which does the
 * compression. An IOException skips only that file, so the rest are still written.
 */
package app.crashreport;

import com.google.firebase.crashlytics.internal.common.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

class ReportFileWriter {
   private static void gzipCopy(InputStream input, File file) throws IOException {
      if (input == null) {
         return;
      }

      byte[] buffer = new byte[8192];
      GZIPOutputStream gzipStream = null;

      try {
         gzipStream = new GZIPOutputStream(new FileOutputStream(file));
         int read;
         // read returns -1 at end of stream, which ends the loop.
         while ((read = input.read(buffer)) > 0) {
            gzipStream.write(buffer, 0, read);
         }

         // finish writes the gzip trailer; without it the output would not be a complete gzip
         // file.
         gzipStream.finish();
      } finally {
         CommonUtils.closeQuietly(gzipStream);
      }
   }

   static void writeFiles(File dir, List<ReportFile> files) {
	   for (ReportFile reportFile : files) {
		   InputStream stream = null;

		   try {
			   stream = reportFile.openStream();
			   if (stream != null) {
				   gzipCopy(stream, new File(dir, reportFile.getFileName()));
			   }
		   } catch (IOException ex) {
		   } finally {
			   // The input stream is closed whether or not copying succeeded.
			   CommonUtils.closeQuietly(stream);
		   }
	   }
   }
}
