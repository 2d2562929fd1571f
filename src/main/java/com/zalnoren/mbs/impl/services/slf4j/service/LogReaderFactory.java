/*
 * Keeps an in-memory history of log entries and publishes it through several OSGi services
 * registered in the constructor. append() stores each entry in the shared queue, trims the queue
 * to the configured count, then hands the entry to every reader the factory has issued. Log files
 * are found by asking each tracked appender for its files. A requested file is opened through a
 * per-name stream that first waits for any earlier reader of that file. close() unregisters
 * everything and empties both lists.
 */
package com.zalnoren.mbs.impl.services.slf4j.service;

import com.zalnoren.mbs.impl.services.slf4j.util.Util;
import com.zalnoren.mbs.services.log.LogFilter;
import com.zalnoren.mbs.services.log.RemoteLogReader;
import com.zalnoren.mbs.services.slf4j.spi.Entry;
import com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.SecurityUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Marker;

public class LogReaderFactory implements
	ManagedService,
	LogEntryAppender, RemoteLogReader 
{
	/**
	 * Holds the readers handed out by Factory and is guarded by locking the list itself. Each
	 * reader receives every appended entry.
	 */
	final List<LogReaderImpl> services = new ArrayList<LogReaderImpl>();
	/**
	 * Shared by reference with every LogReaderImpl, and all access locks the list. The oldest
	 * entry sits at index 0.
	 */
	final List<Entry> queue = new ArrayList<Entry>();
	
	private static final int DEFAULT_ENTRY_COUNT = 100;
	/**
	 * Is zero until updated() runs. Zero or a negative value means the queue is never trimmed.
	 */
	private int maxEntryCount;
	private final ServiceRegistration remoteLogReaderReg;
	private final ServiceRegistration regSelf;
	private final ServiceRegistration regFactory;
	private final ServiceRegistration regFilter;
	private final ServiceTracker appendersTracker;
	long breakTimeout;
	private final SecurityUtil securityUtil;

	/**
	 * With the default core timeout of 30000 ms, breakTimeout becomes 21000 ms, the longest a new
	 * reader of a file waits for the previous one.
	 */
	public LogReaderFactory(BundleContext bc) {
		securityUtil = new SecurityUtil(true);
		/* wait for at most 70% of the core timeout */
		this.breakTimeout = (long)(PropertyUtils.getLong(bc, "mbs.core.timeout", 30000L).longValue() * .7);
		
		Hashtable<String, Object> properties = new Hashtable<String, Object>(10);
		properties.put("service.pid", getClass().getName());
		this.regSelf = bc.registerService(
			new String[] { ManagedService.class.getName(), LogEntryAppender.class.getName() }, 
			this, properties
		);
		this.remoteLogReaderReg = bc.registerService(RemoteLogReader.class.getName(), this, null);
		this.regFactory = bc.registerService(LogReaderService.class.getName(), new Factory(), null);
		this.regFilter = bc.registerService(LogFilter.class.getName(), new LogFilterImpl(), null);
		
		// Tracks all LogEntryAppender services, this object included, and getLogFileNames() asks
		// them for their files.
		this.appendersTracker = new ServiceTracker(bc, LogEntryAppender.class.getName(), null);
		appendersTracker.open();
	}
	
	public final void close() {
		if(null != remoteLogReaderReg) remoteLogReaderReg.unregister();
		if(null != regSelf) regSelf.unregister();
		if(null != regFactory) regFactory.unregister();
		if(null != regFilter) regFilter.unregister();
		if(null != appendersTracker) appendersTracker.close();
		
		services.clear();
		queue.clear();
	}
	
	/*
	 * org.osgi.framework.ServiceFactory  
	 */
	final class Factory implements ServiceFactory<LogReaderImpl> {
		/**
		 * Every requesting bundle gets its own reader over the same queue. All readers see one
		 * history but keep separate listener sets.
		 */
		public LogReaderImpl getService(Bundle bundle, ServiceRegistration<LogReaderImpl> registration) {
			final LogReaderImpl ret = new LogReaderImpl(queue);
			synchronized(services) {
				services.add(ret);
			}
			
			return ret;
		}

		public void ungetService(Bundle bundle, ServiceRegistration<LogReaderImpl> registration, LogReaderImpl service) {
			synchronized(services) {
				services.remove(service);
			}
		}

	}
	
	/*
	 * com.zalnoren.mbs.services.log.LogFilter
	 */
	final class LogFilterImpl implements LogFilter {

		public final Enumeration<LogEntry> getLogsById(long id) {
			LogEntry[] entries = LogReaderFactory.this.getLogsById(id);
			Vector<LogEntry> ret = new Vector<LogEntry>();
			synchronized(ret) {
				for (int i = 0; entries!=null && i < entries.length; i++) {
					ret.add(entries[i]);
				}
				
				return ret.elements();
			}
		}

		public final Enumeration<LogEntry> getLogsByTime(long t1, long t2) {
			LogEntry[] entries = getLogs();
			Vector<LogEntry> ret = new Vector<LogEntry>();
			synchronized(ret) {
				for (int i = 0; entries!=null && i < entries.length; i++) {
					final LogEntry e = entries[i];
					final long tstamp = e.getTime();
					// Both bounds are inclusive: with t1=100 and t2=200, entries stamped 100, 150
					// and 200 are kept and one stamped 201 is dropped.
					if(t1 <= tstamp && tstamp <= t2) ret.add(e);
				}
				
				return ret.elements();
			}
		}
		
	}
		
	/*
	 * com.zalnoren.mbs.services.log.RemoteLogReader  
	 */
	public final File[] getLogFiles() throws IOException {
	    return null;
	}
	
	public final String[] getLogFileNames() throws IOException {
		// Files reported by several appenders collapse into the set as absolute paths, so the
		// result has no repeats and no fixed order.
		final HashSet<String> filenames = new HashSet<String>();
		final Object[] appenders = appendersTracker.getServices();
		for(int i=0; appenders!=null && i<appenders.length; ++i) {
			final File[] names = ((LogEntryAppender)appenders[i]).getLogFiles();
			for(int j=0; names!=null && j<names.length; ++j) 
				filenames.add(names[j].getAbsolutePath());
		}
		
		return filenames.toArray(new String[filenames.size()]);
	}

	public final InputStream getLogFile(String name) throws IOException {
		return getLogFile(name, false);
	}

	public final InputStream getLogFile(String name, boolean compressed) throws IOException {
		// Only files that some appender reports may be opened. The name is compared as an absolute
		// path, so a relative name that resolves to a reported file is accepted.
		if(null == name || !Arrays.asList(getLogFileNames()).contains(new File(name).getAbsolutePath())) {
			throw new FileNotFoundException(name);
		}
		InputStream stream = getLogInputStream(name);
		// For example, "app.log.gz" requested uncompressed is wrapped in a GZIPInputStream, and
		// "app.log" requested compressed is wrapped in RemoteZipInputStream. The other two cases
		// return the raw stream.
		if(!compressed) {
			// unpack files that are stored compressed
			if(name.endsWith(".gz")) {
				try {
					stream = new GZIPInputStream(stream);
				} catch(IOException e) {
					stream.close();
					throw e;
				}
			}
		} else {
			// pack files that are stored uncompressed
			if(!name.endsWith(".gz")) stream = new RemoteZipInputStream(stream);
		}
		return stream;
	}

	/*
	 * com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender
	 */
	public final void append(Entry event, Marker marker) {
		// Adding and trimming happen under one lock, so with a cap of 100 the 101st entry evicts
		// the oldest and the size stays at 100.
		synchronized(queue) {
			queue.add(event);
			while(maxEntryCount > 0 && queue.size() > maxEntryCount) queue.remove(0);
		}
		
		// Entries are forwarded only after the queue lock is released, so callers reading the
		// history are not blocked while listeners run.
		synchronized(services) {
			if(services.isEmpty()) return;

			final int size = services.size();
			for(int i=0; i<size; i++) {
				final LogReaderImpl svc = services.get(i);
				svc.append(event, marker);
			}
		}
	}
	
	/*
	 * org.osgi.service.cm.ManagedService
	 */
	public final void updated(Dictionary<String, ?> properties) throws ConfigurationException {
		// When Util.getNumber yields null the cap falls back to 100. Any other value is taken as
		// is, so 0 or less turns trimming off.
		final Number num = Util.getNumber("maxEntryCount", properties);
		this.maxEntryCount = null == num ? DEFAULT_ENTRY_COUNT : num.intValue();
	}

	public final LogEntry[] getLogs() {
		final LogEntry[] ret;
		// The queue is copied under the lock and the copy is sorted outside it, so appenders wait
		// only for the copy.
		synchronized(queue) {
			ret = queue.toArray(new LogEntry[queue.size()]);
		}
		Arrays.sort(ret, LogEntryComparator.SINGLETON);
		return ret;
	}
	
	public final LogEntry[] getLogsById(long bid) {
		final List<LogEntry> entries = new ArrayList<LogEntry>();
		synchronized(queue) {
			for(Entry entry : queue) {
				Bundle bundle = entry.getBundle();
				if(null != bundle && bid == bundle.getBundleId()) 
					entries.add(entry);
			}
		}
		
		final LogEntry[] ret = entries.toArray(new LogEntry[entries.size()]);
		Arrays.sort(ret, LogEntryComparator.SINGLETON);
		
		return ret;
	}
	
	private final LogInputStream getLogInputStream(String name) throws IOException {
		// One lock per file name, so concurrent readers of a file take turns and readers of other
		// files are not held up.
		synchronized(name.intern()) {
			LogInputStream stream = userInputStreams.get(name);
			if(null != stream && stream.opened) {
				// wait for the previous reader of this file, then open it anew
				stream.waitForAndClose();
				// close() removes the map entry, so this second lookup takes the else branch and opens
				// the file afresh.
				stream = getLogInputStream(name);
			} else {
				final File file = new File(name);
				stream =new LogInputStream(
					securityUtil.getFileInputStream(file), 
					name
				);
			}
		
			if(null == stream) throw new FileNotFoundException();
			return stream;
		}
	}

	/**
	 * Maps each file name to the stream currently open for it. The LogInputStream constructor adds
	 * entries and its close() removes its own entry only.
	 */
	final Map<String, LogInputStream> userInputStreams =
		Collections.synchronizedMap(new HashMap<String, LogInputStream>());
	final class LogInputStream extends FilterInputStream  {
		boolean opened = true;
		private final String file;

		protected LogInputStream(InputStream in, String file) {
			super(in);
			this.file = file;
			userInputStreams.put(file, this);
		}
		
		public void close() throws IOException {
			super.close();
			synchronized(this) {
				opened = false;
				userInputStreams.remove(file, this);
				notifyAll();
			}
		}
		
		/**
		 * Waits at most breakTimeout for the current holder to close the stream. If it still has
		 * not, this closes the stream itself so the new reader can proceed. An interrupt is turned
		 * into an IOException.
		 */
		void waitForAndClose() throws IOException {
			synchronized(this) {
				if(opened) {
					try {
						wait(breakTimeout);
					} catch (InterruptedException e) {
						throw new IOException(e.toString());
					}
				}
			}
			
			if(opened) close();
		}
	}
}
