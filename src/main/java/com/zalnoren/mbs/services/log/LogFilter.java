/*
 * Service type that selects recorded log entries by bundle or by time.
 */
package com.zalnoren.mbs.services.log;

import java.util.Enumeration;

import org.osgi.service.log.LogEntry;

public interface LogFilter {
	/**
	 * Returns the recorded entries of the bundle with the given id, newest first.
	 */
	Enumeration<LogEntry> getLogsById(long id);

	/**
	 * Returns the recorded entries whose time lies from t1 to t2, both included, newest first.
	 */
	Enumeration<LogEntry> getLogsByTime(long t1, long t2);
}
