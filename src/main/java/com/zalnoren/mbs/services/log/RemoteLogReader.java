/*
 * Service type that reads the recorded log entries and the log files that the appenders write,
 * for readers outside the framework.
 */
package com.zalnoren.mbs.services.log;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.service.log.LogEntry;

public interface RemoteLogReader {
	/**
	 * Returns the recorded entries, newest first.
	 */
	LogEntry[] getLogs();

	/**
	 * Returns the recorded entries of the bundle with the given id, newest first.
	 */
	LogEntry[] getLogsById(long bid);

	/**
	 * Returns the absolute names of the log files that the appenders report.
	 */
	String[] getLogFileNames() throws IOException;

	/**
	 * Returns the text of the named log file, a packed file unpacked.
	 */
	InputStream getLogFile(String name) throws IOException;

	/**
	 * Returns the named log file, packed with gzip when compressed is true.
	 */
	InputStream getLogFile(String name, boolean compressed) throws IOException;
}
