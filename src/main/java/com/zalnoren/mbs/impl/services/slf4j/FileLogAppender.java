/*
 * Writes log entries to a rotating text file through FileLogger, as a subclass of the framework
 * appender. It starts disabled and opens no file until configuration enables it. updated reads the
 * size, backup and flush settings and an optional formatter class name. It then reopens the logger
 * when the target directory changed, or otherwise reapplies the settings to the open logger.
 * initLogger and closeLogger override the base hooks that the base class calls on enable and
 * disable.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.impl.services.slf4j.util.Util;
import com.zalnoren.util.log.FileLogger;
import com.zalnoren.util.log.Formatter;

import java.io.File;
import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;

/**
 * Default appender for storing log entries to a text file (with rotation)
 */
public class FileLogAppender extends FrameworkLogAppender {
	/**
	 * Name of the default logging file
	 */
	private static final String LOG_FILE_NAME = "logs.txt";
	/**
	 * Default amount of backups
	 */
	private static final int DEFAULT_BACKUP_COUNT = 4;
	/**
	 * Default max log file size
	 */
	private static final int DEFAULT_FILE_SIZE = 32768;
	/**
	 * Default count of entries to be logged before flushing the file.
	 */
	private static final int DEFAULT_ENTRIES_THRESHOLD = 100;
	/**
	 * Default time to idle between two flushes
	 */
	private static final int DEFAULT_TIME_THRESHOLD = 10000;
	/**
	 * Target directory for log files
	 */
	private String logsDir;
	/**
	 * Configured custom formatter
	 */
	private String customFormatter;
	/**
	 * Amount of allowed backups
	 * 
	 */
	private int maxBackupCount = DEFAULT_BACKUP_COUNT;
	/**
	 * Max file size in bytes to contain log entries
	 */
	private int maxFileSize = DEFAULT_FILE_SIZE;
	/**
	 * Count of entries to be kept in memory before flushing them to file
	 */
	private int entriesThreshold = DEFAULT_ENTRIES_THRESHOLD;
	/**
	 * Time to idle between two flushes.
	 */
	private int timeThreshold = DEFAULT_TIME_THRESHOLD;

	@Override
	protected void closeLogger() {
		if (logger != null) {
			logger.close();
		}
		super.closeLogger();
	}

	@Override
	protected void initLogger() {
		// A null or empty logsDir falls back to a "logs" directory in the bundle's data area.
		final File baseDir = (null == logsDir || logsDir.length() == 0) ? bc
				.getDataFile("logs") : new File(logsDir);
		baseDir.mkdirs();
		try {
			// If opening fails, logger stays null; setupLogger then returns early and the base
			// append skips a null logger.
			logger = new FileLogger(baseDir, LOG_FILE_NAME);
			logger.setDebugOn(true);
		} catch (Throwable err) {
			err.printStackTrace();
			logger = null;
		}
		setupLogger();
	}

	/**
	 * Prepares the logger for use with custom configuration.
	 */
	private void setupLogger() {
		if (null == logger) {
			return;
		}
		// Rotation and flush limits exist only on FileLogger, so they are applied only when the
		// logger is one.
		if (logger instanceof FileLogger) {
			FileLogger _logger = (FileLogger) logger;
			_logger.setMaxBackups(maxBackupCount);
			_logger.setMaxFileSize(maxFileSize);
			_logger.setEntriesThreshold(entriesThreshold);
			_logger.setTimeThreshold(timeThreshold);
		}
		// The formatter is loaded by class name through its no-argument constructor; if loading
		// fails, the stack trace is printed and the logger keeps its current formatter.
		if (null != customFormatter && customFormatter.length() > 0) {
			try {
				logger.setFormatter((Formatter) Class.forName(customFormatter)
						.newInstance());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Passing false keeps the base constructor from calling the overridden initLogger before this
	 * class's field initializers have run.
	 */
	public FileLogAppender(BundleContext bc) {
		super(bc, false);
	}

	@Override
	public void updated(final Dictionary properties)
			throws ConfigurationException {
		// When this call switches from disabled to enabled, it runs initLogger with the old
		// logsDir and old limits. The lines below then reopen the logger if the directory changed,
		// or else reapply the new limits.
		super.updated(properties);
		maxFileSize = Util.getInteger("maxFileSize", properties,
				DEFAULT_FILE_SIZE);
		maxBackupCount = Util.getInteger("maxBackupCount", properties,
				DEFAULT_BACKUP_COUNT);
		entriesThreshold = Util.getInteger("entriesThreshold", properties,
				DEFAULT_ENTRIES_THRESHOLD);
		timeThreshold = Util.getInteger("timeThreshold", properties,
				DEFAULT_TIME_THRESHOLD);
		customFormatter = null == properties ? null : (String) properties
				.get("customFormatter");
		if (enabled) {
			final String _logsDir = (String) (null == properties ? null
					: properties.get("logsDir"));
			// For example, if logsDir changes from null to "/tmp/l", the old file logger is closed
			// and a new one opens in /tmp/l; an unchanged directory only refreshes the settings.
			if (!equals(_logsDir, logsDir)) {
				logsDir = _logsDir;
				closeLogger();
				initLogger();
			} else {
				setupLogger();
			}
		}
	}

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
	 */
	private static final boolean equals(final Object a, final Object b) {
		if (null == a) {
			return null == b;
		}
		if (null == b) {
			return false;
		}
		return a.equals(b);
	}

}
