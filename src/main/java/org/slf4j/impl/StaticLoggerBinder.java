/*
 * The slf4j 1.7 binding of this bundle. slf4j asks it for the logger factory on every
 * LoggerFactory.getLogger, and it answers with the factory set last: SimpleLoggerFactory until the
 * bundle starts, then the OSGi-aware factory that the Activator sets, and SimpleLoggerFactory
 * again after stop.
 */
package org.slf4j.impl;

import com.zalnoren.mbs.impl.services.slf4j.logger.SimpleLoggerFactory;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

public final class StaticLoggerBinder implements LoggerFactoryBinder {
	/**
	 * The one binder.
	 */
	private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

	/**
	 * The factory set last.
	 */
	private volatile ILoggerFactory factory = SimpleLoggerFactory.INSTANCE;

	private StaticLoggerBinder() {
	}

	/**
	 * Returns the binder, as slf4j asks for it.
	 */
	public static StaticLoggerBinder getSingleton() {
		return SINGLETON;
	}

	/**
	 * Makes slf4j hand out the loggers of the given factory from now on.
	 */
	public void setLoggerFactory(ILoggerFactory factory) {
		this.factory = factory;
	}

	public ILoggerFactory getLoggerFactory() {
		return factory;
	}

	public String getLoggerFactoryClassStr() {
		return factory.getClass().getName();
	}
}
