/*
 * Per-bundle log reader that reads the history list owned by LogReaderFactory and passes each new
 * entry to its own registered listeners.
 */
package com.zalnoren.mbs.impl.services.slf4j.service;

import com.zalnoren.mbs.services.slf4j.spi.Entry;
import com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.slf4j.Marker;

public class LogReaderImpl implements LogReaderService, LogEntryAppender {
	private final Set<LogListener> listeners = new HashSet<LogListener>();
	/**
	 * Shared with the factory and every other reader, and always locked before it is read.
	 */
	private final List<Entry> queue;
	
	LogReaderImpl(List<Entry> queue) {
		this.queue = queue;
	}

	public void addLogListener(LogListener listener) {
		synchronized(listeners) { listeners.add(listener); }
	}

	public void removeLogListener(LogListener listener) {
		synchronized(listeners) { listeners.remove(listener); }
	}
	
	/**
	 * Returns a sorted snapshot, so later appends do not change an enumeration already handed out.
	 */
	public Enumeration getLog() {
		final Vector<LogEntry> ret;
		synchronized(queue) {
			ret = new Vector<LogEntry>(queue);
		}
		
		synchronized(ret) {
			Collections.sort(ret, LogEntryComparator.SINGLETON);
			return ret.elements();
		}
	}
	
	public void append(Entry event, Marker marker) {
		final LogListener[] callbacks;
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners while it is being notified.
		synchronized(listeners) {
			if(listeners.isEmpty()) return;
			
			callbacks = new LogListener[listeners.size()];
			listeners.toArray(callbacks);
		}
		
		for(int i = 0; i < callbacks.length; i++) {
			try {
				callbacks[i].logged(event);
			} catch (Throwable t) { // a failing listener must not stop the others
				System.out.println("LogReader failed to notify listener " + callbacks[i]);
			}
		}
	}
	
	public File[] getLogFiles() throws IOException {
		return null;
	}

}
