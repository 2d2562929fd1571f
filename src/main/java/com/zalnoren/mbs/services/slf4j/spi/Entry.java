/*
 * One log entry as the OSGi-aware loggers build it and every appender and log reader receives it.
 * It is an OSGi LogEntry that also carries the logger name and a copy of the slf4j MDC, both
 * taken when the entry is made, as is its time.
 */
package com.zalnoren.mbs.services.slf4j.spi;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.slf4j.MDC;
import org.slf4j.Marker;

public class Entry implements LogEntry {
	/**
	 * Counts the entries made, so that entries of the same millisecond keep their order.
	 */
	private static final AtomicLong SEQUENCE = new AtomicLong();

	private final String name;
	private final Bundle bundle;
	private final ServiceReference ref;
	private final int level;
	private final String message;
	private final Throwable exception;
	private final long time = System.currentTimeMillis();
	private final long sequence = SEQUENCE.incrementAndGet();
	/**
	 * The MDC as it stood when the entry was made, or null when it was empty.
	 */
	private final Map mdc = MDC.getCopyOfContextMap();

	/**
	 * The marker is not kept: it travels beside the entry to the appenders.
	 */
	public Entry(String name, Bundle bundle, ServiceReference ref, int level, String message,
			Throwable exception, Marker marker) {
		this.name = name;
		this.bundle = bundle;
		this.ref = ref;
		this.level = level;
		this.message = message;
		this.exception = exception;
	}

	/**
	 * Returns the name of the logger that made the entry.
	 */
	public String getName() {
		return name;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public ServiceReference getServiceReference() {
		return ref;
	}

	public int getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getException() {
		return exception;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Returns the place of the entry among all entries made, counting from 1.
	 */
	public long getSequence() {
		return sequence;
	}

	/**
	 * Returns the copy of the MDC taken when the entry was made, or null.
	 */
	public Map getMDCPropertyMap() {
		return mdc;
	}
}
