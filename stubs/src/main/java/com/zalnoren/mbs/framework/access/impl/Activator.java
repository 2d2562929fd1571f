/*
 * Stand-in for the host framework, which can't be had: registers a FrameworkAccess service whose
 * framework logger writes to standard error, so that the log bundle's framework appender has a
 * host to write to. It starts before the log bundle.
 */
package com.zalnoren.mbs.framework.access.impl;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.util.log.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public final class Activator implements BundleActivator, FrameworkAccess {
	/**
	 * The framework logger, writing to standard error.
	 */
	private final Logger logger = new Logger() {
		protected void write(String text) {
			System.err.print(text);
			System.err.flush();
		}
	};

	/**
	 * Registers this object as the FrameworkAccess service.
	 */
	public void start(BundleContext bc) {
		bc.registerService(FrameworkAccess.class.getName(), this, null);
	}

	public void stop(BundleContext bc) {
	}

	public Logger getFrameworkLogger() {
		return logger;
	}
}
