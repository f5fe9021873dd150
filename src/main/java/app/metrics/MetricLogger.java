/*
 * Appends comma-separated metric lines to a per-day file in app storage, one file per tag and
 * device scid. Subclasses pass a tag and three flags to the constructor, which opens the file.
 * Their log methods call write, which reopens the file when its day has ended or the streams are
 * closed, then formats the line and writes it through an 8192-byte buffer. Opening a file also
 * prunes old logs for the same scid, and the buffer StringBuilder is the lock for stream state.
 */
package app.metrics;

import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.TimeZone;

import app.device.DeviceRegistry;
import app.device.DeviceSettings;
import net.pelrevex.display4.core.TheApp;

public class MetricLogger {
	/**
	 * Wall-clock time the current file was opened; 0 when no file is open.
	 */
	private long openedAtMillis;
	/**
	 * Last millisecond of the day the open file is named for; a write timed after it rolls over to
	 * a new file.
	 */
	private long dayEndMillis;
	private String tag;
	private String scid;
	private boolean includeUptime;
	private boolean includeSignal;
	private boolean useOffset;
	private String lineSeparator;

	private volatile FileOutputStream fileStream;
	private volatile BufferedOutputStream bufferedStream;
	private final StringBuilder buffer = new StringBuilder();

	protected MetricLogger(String tag, boolean includeSignal, boolean includeUptime, boolean useOffset) {
		this.openedAtMillis = 0;
		this.dayEndMillis = 0;
		this.lineSeparator = "";
		this.scid = "";
		this.tag = "";
		this.includeUptime = false;
		this.includeSignal = false;
		this.useOffset = false;
		this.fileStream = null;
		this.bufferedStream = null;

		this.tag = tag;
		this.includeUptime = includeUptime;
		this.includeSignal = includeSignal;
		this.useOffset = useOffset;

		lineSeparator = System.getProperty("line.separator");

		openLogFile();
	}

	private void closeStreams() {
		if (this.bufferedStream != null) {
			try {
				// Each flush and close has its own try, so one failure still lets the other stream
				// close and the fields reset.
				this.bufferedStream.flush();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				this.bufferedStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			this.bufferedStream = null;
		}
		if (this.fileStream != null) {
			try {
				this.fileStream.flush();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				fileStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			this.fileStream = null;
		}

		this.openedAtMillis = 0;
	}

	private void openLogFile() {
		this.closeStreams();

		scid = DeviceSettings.getScid();
		// Without a scid no file is opened and the streams stay null, so each write retries the
		// open and drops its line until a scid exists.
		if (scid != null && !scid.isEmpty()) {
			try {
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

				// The offset is in minutes, so 60000 turns it into milliseconds; an offset of 120
				// at 23:30 UTC gives 01:30 of the next day, and the file is named for that day.
				if (useOffset && DeviceSettings.isTimezoneReceived())
					cal.setTimeInMillis(System.currentTimeMillis() + DeviceSettings.getTimezoneOffset() * 60000);
				else
					cal.setTimeInMillis(System.currentTimeMillis());

				// Moving to 23:59:59.999 of the same calendar day makes dayEndMillis the last
				// instant this file covers.
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);
				cal.set(Calendar.MILLISECOND, 999);

				int date = cal.get(Calendar.DAY_OF_MONTH);
				// Calendar months count from zero, so January becomes 1 in the file name.
				int month = cal.get(Calendar.MONTH) - Calendar.JANUARY + 1;
				int year = cal.get(Calendar.YEAR);

				dayEndMillis = cal.getTimeInMillis();

				final File filesDir = TheApp.getContext().getFilesDir();
				// The file is named yyyyMMdd-metrics-<tag>-<scid>.log after the computed day.
				final File file = new File(filesDir,
						String.format("%04d%02d%02d-metrics-%s-%s.log", year, month, date, tag, scid));

				// Append mode means reopening on the same day continues the existing file.
				this.fileStream = new FileOutputStream(file, true);
				this.bufferedStream = new BufferedOutputStream(this.fileStream, 8192);
				this.openedAtMillis = System.currentTimeMillis();

				deleteOldFiles(filesDir);
			} catch (Exception ex) {
				// Any failure leaves both streams null, so the next write retries the open.
				this.closeStreams();
				ex.printStackTrace();
			}
		}
	}

	protected void write(long time, Object... args) {
		synchronized (buffer) {
			// A time after dayEndMillis rolls over to the next day's file, and closed streams are
			// reopened.
			if (time < this.openedAtMillis || time > this.dayEndMillis || this.fileStream == null
					|| this.bufferedStream == null) {
				this.openLogFile();
			}
		}

		try {
			// The builder is reused for every line, so it is cleared first; the subclass log
			// methods are synchronized per instance.
			buffer.setLength(0);

			buffer.append("'");
			buffer.append(scid);
			buffer.append("', ");
			buffer.append(time);
			buffer.append(", ");

			// With scid S, time 1000 and the args 5 and it's, the line begins 'S', 1000, 5,
			// 'it''s', and is followed by the location, fixture and position ids.
			for (Object arg : args) {
				// strings are quoted, with embedded single quotes doubled
				if (arg instanceof String)
					arg = ((String) arg).replace("'", "''");

				if (arg instanceof String)
					buffer.append("'" + arg + "'");
				else
					buffer.append(arg);

				buffer.append(", ");
			}

			buffer.append(DeviceSettings.getLocationId());
			buffer.append(", ");

			buffer.append(DeviceSettings.getFixtureId());
			buffer.append(", ");

			buffer.append(DeviceSettings.getPositionId());

			if (this.includeUptime) {
				buffer.append(", ");
				buffer.append(SystemClock.uptimeMillis());
			}

			if (this.includeSignal) {
				DeviceRegistry registry = DeviceRegistry.getInstance();

				buffer.append(", ");
				buffer.append(registry.getDeviceCount());

				buffer.append(", ");
				buffer.append(registry.getSensorCount());
			}

			buffer.append(lineSeparator);

			synchronized (buffer) {
				// A failed reopen leaves the streams null, and the built line is then dropped.
				if (this.fileStream == null || this.bufferedStream == null) {
					return;
				}

				// Bytes reach the file only when the buffer fills, on flush, or when the streams
				// close at rollover.
				this.bufferedStream.write(buffer.toString().getBytes("UTF-8"));
			}
		} catch (Exception ex) {
			synchronized (buffer) {
				// Closing after any error makes the next write reopen the file from scratch.
				this.closeStreams();
			}

			ex.printStackTrace();
		}
	}

	public void deleteOldFiles(File dir) {
		// Matches every tag's .log and .bak files for this scid, not only this logger's own.
		final String logSuffix = scid + ".log";
		final String bakSuffix = scid + ".bak";
		final File[] filesToDelete = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				return name.endsWith(logSuffix) || name.endsWith(bakSuffix);
			}
		});
		// 60 days is 5,184,000,000 ms, beyond the int maximum, so the long literals keep the
		// product from overflowing.
		final long date = System.currentTimeMillis() - 1000L * 3600L * 24L * 60L;

		for (File fileToDelete : filesToDelete) {
			if (fileToDelete.lastModified() <= date) {
				try {
					fileToDelete.delete();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void flush() {
		try {
			// The buffered layer is flushed first, so its bytes reach the file stream before that
			// stream is flushed.
			this.bufferedStream.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			this.fileStream.flush();
		} catch (Exception ex) {
			// A failure here closes both streams, so the next write reopens the file.
			this.closeStreams();
			ex.printStackTrace();
		}
	}
}
