/*
 * Service type of the appenders: each receives every log entry and pushes it on to a log facility
 * of the underlying system, and reports the files it writes, if any.
 */
package com.zalnoren.mbs.services.slf4j.spi;

import java.io.File;
import java.io.IOException;

import org.slf4j.Marker;

public interface LogEntryAppender {
	/**
	 * Receives one log entry with the marker it was logged with, which may be null.
	 */
	void append(Entry event, Marker marker);

	/**
	 * Returns the log files this appender writes, or null when it writes none.
	 */
	File[] getLogFiles() throws IOException;
}
