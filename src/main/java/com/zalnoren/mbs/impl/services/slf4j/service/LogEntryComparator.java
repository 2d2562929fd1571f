/*
 * Orders log entries newest first, as LogReaderService's getLog returns them. Entries of the same
 * millisecond are ordered by the sequence in which they were made.
 */
package com.zalnoren.mbs.impl.services.slf4j.service;

import com.zalnoren.mbs.services.slf4j.spi.Entry;

import java.util.Comparator;

import org.osgi.service.log.LogEntry;

final class LogEntryComparator implements Comparator<LogEntry> {
	/**
	 * The one comparator.
	 */
	static final LogEntryComparator SINGLETON = new LogEntryComparator();

	private LogEntryComparator() {
	}

	public int compare(LogEntry a, LogEntry b) {
		if (a.getTime() != b.getTime() || !(a instanceof Entry) || !(b instanceof Entry)) {
			return Long.compare(b.getTime(), a.getTime());
		}
		return Long.compare(((Entry) b).getSequence(), ((Entry) a).getSequence());
	}
}
