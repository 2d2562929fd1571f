/*
 * Stand-in for the maker's utility library, which can't be had: the logger that writes to a file.
 * Entries are kept in memory until the entries threshold is reached or the time threshold has
 * passed, then appended to the file. Before the file would grow past the maximum size, it is
 * packed into the backup "<name>.1.gz"; older backups move one number up and those past the
 * maximum count are deleted.
 */
package com.zalnoren.util.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

public class FileLogger extends Logger {
	private final File dir;
	private final String name;
	/**
	 * The current log file.
	 */
	private final File file;
	/**
	 * Entries written but not yet flushed.
	 */
	private final List pending = new ArrayList();
	/**
	 * Flushes the pending entries once the time threshold has passed.
	 */
	private final Timer timer;
	private int maxFileSize;
	private int maxBackups;
	private int entriesThreshold = 1;
	private int timeThreshold = 1000;

	/**
	 * Opens, creating it if needed, the file of the given name in the given directory.
	 */
	public FileLogger(File dir, String name) throws IOException {
		this.dir = dir;
		this.name = name;
		this.file = new File(dir, name);
		file.createNewFile();
		timer = new Timer("FileLogger " + file, true);
	}

	/**
	 * Size in bytes that the file does not grow past; 0 or less for no limit.
	 */
	public void setMaxFileSize(int maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	/**
	 * Count of packed backups kept.
	 */
	public void setMaxBackups(int maxBackups) {
		this.maxBackups = maxBackups;
	}

	/**
	 * Count of entries kept in memory before they are flushed.
	 */
	public void setEntriesThreshold(int entriesThreshold) {
		this.entriesThreshold = entriesThreshold;
	}

	/**
	 * Milliseconds that an entry waits in memory at most.
	 */
	public void setTimeThreshold(int timeThreshold) {
		this.timeThreshold = timeThreshold;
	}

	protected synchronized void write(String text) {
		pending.add(text);
		if (pending.size() >= entriesThreshold) {
			flush();
		} else if (pending.size() == 1) {
			timer.schedule(new TimerTask() {
				public void run() {
					flush();
				}
			}, Math.max(timeThreshold, 0));
		}
	}

	/**
	 * Appends the pending entries to the file, rotating it before it would grow too large.
	 */
	public synchronized void flush() {
		try {
			for (int i = 0; i < pending.size(); i++) {
				final byte[] bytes = ((String) pending.get(i)).getBytes(StandardCharsets.UTF_8);
				if (maxFileSize > 0 && file.length() > 0 && file.length() + bytes.length > maxFileSize) {
					rotate();
				}
				try (OutputStream out = new FileOutputStream(file, true)) {
					out.write(bytes);
				}
			}
		} catch (IOException err) {
			err.printStackTrace();
		}
		pending.clear();
	}

	/**
	 * Packs the file into the first backup, after moving the older backups one number up.
	 */
	private void rotate() throws IOException {
		for (int i = Math.max(maxBackups, 1); backup(i).exists(); i++) {
			backup(i).delete();
		}
		for (int i = maxBackups - 1; i >= 1; i--) {
			backup(i).renameTo(backup(i + 1));
		}
		if (maxBackups > 0) {
			try (InputStream in = new FileInputStream(file);
					OutputStream out = new GZIPOutputStream(new FileOutputStream(backup(1)))) {
				in.transferTo(out);
			}
		}
		new FileOutputStream(file).close();
	}

	private File backup(int number) {
		return new File(dir, name + "." + number + ".gz");
	}

	/**
	 * Returns the current file, then the backups from the newest.
	 */
	public File[] getFiles() {
		final List files = new ArrayList();
		files.add(file);
		for (int i = 1; i <= maxBackups && backup(i).exists(); i++) {
			files.add(backup(i));
		}
		return (File[]) files.toArray(new File[files.size()]);
	}

	/**
	 * Flushes the pending entries and stops the timer.
	 */
	public void close() {
		flush();
		timer.cancel();
	}
}
