/*
 * Maps one bundle's OSGi LogService calls onto an OSGiLogger obtained for that bundle. Every
 * overload goes through a single method.
 */
package com.zalnoren.mbs.impl.services.slf4j.service;

import com.zalnoren.mbs.impl.services.slf4j.logger.OSGiLogger;
import com.zalnoren.mbs.impl.services.slf4j.logger.OSGiLoggerFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.slf4j.LoggerFactory;

public class LogServiceImpl implements LogService {
	private final OSGiLogger logger;

	/**
	 * Requires the active SLF4J factory to be an OSGiLoggerFactory. The logger is tied to the
	 * bundle this service was created for.
	 */
	LogServiceImpl(Bundle bundle) {
		final OSGiLoggerFactory factory = 
			(OSGiLoggerFactory)LoggerFactory.getILoggerFactory();
		this.logger = (OSGiLogger)factory.getLogger("", bundle);
	}

	public final void log(int level, String message) {
		logInner(null, level, message, null);
	}

	public final void log(int level, String message, Throwable exception) {
		logInner(null, level, message, exception);
	}

	public final void log(ServiceReference sr, int level, String message) {
		logInner(sr, level, message, null);
	}

	public void log(ServiceReference sr, int level, String message,	Throwable exception) {
		logInner(sr, level, message, exception);
	}

	private final void logInner(ServiceReference sr, final int level, String message, Throwable exception) {
		// A throwable travels as the only format argument, and no arguments are passed when there
		// is none. The service reference is handed on unchanged.
		final Object[] params = null ==  exception
			? null
			: new Object[] { exception };
		
		logger.log(level, null, message, params, null, sr);
	}
	
}
