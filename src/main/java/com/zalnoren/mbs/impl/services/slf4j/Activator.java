/*
 * Starts and stops this bundle's logging stack. On start it builds one LogStackConfig and
 * publishes it through static fields of LogContext and LogContextBundle. It then binds an
 * OSGiLoggerFactory into slf4j's StaticLoggerBinder and creates the framework and file appenders,
 * which register themselves as appender services. Finally it opens a log reader and registers a
 * LogServiceFactory that also listens to framework, bundle and service events. stop releases these
 * parts roughly in reverse and rebinds slf4j to SimpleLoggerFactory.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.impl.services.slf4j.logger.LogContext;
import com.zalnoren.mbs.impl.services.slf4j.logger.LogContextBundle;
import com.zalnoren.mbs.impl.services.slf4j.logger.OSGiLoggerFactory;
import com.zalnoren.mbs.impl.services.slf4j.logger.SimpleLoggerFactory;
import com.zalnoren.mbs.impl.services.slf4j.service.LogReaderFactory;
import com.zalnoren.mbs.impl.services.slf4j.service.LogServiceFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * {@link BundleActivator} for the slf4j log service bundle.
 * <p>
 * This bundle binds an OSGi aware logger factory to the slf4j API.
 * </p>
 * <p>
 * This bundle also implements a hierarchical log dispatcher, with support for
 * the following types of services:
 * <ol>
 * <li>
 * {@link LogEntryAppender appenders} - services used to push log entries
 * forward to the log facilities of the underlying system; by default, two
 * appenders (log file and framework log appender) are installed and managed
 * with configuration.
 * </li>
 * <li>
 * {@link LogEntryEnhancer enhancers} - services used to enhance the contents of
 * the logging context by providing additional info from the currently running
 * thread.
 * </li>
 * </ol>
 * </p>
 * 
 * @see org.slf4j
 * @see org.slf4j.Logger
 * @see {@url http://www.slf4j.org/}
 * 
 */
public final class Activator implements BundleActivator {
	/**
	 * The logger entries dispatcher is {@link OSGiLoggerFactory}.
	 */
	private OSGiLoggerFactory factory;
	/**
	 * Log stack configurator and dispatcher
	 */
	private LogStackConfig logStackConfig;
	/**
	 * Registration object of the LogService.
	 */
	private ServiceRegistration logServiceReg;
	/**
	 * The log reader service factory.
	 */
	private LogReaderFactory logReader;
	/**
	 * Appender storing log entries to files.
	 */
	private FileLogAppender fileAppender;
	/**
	 * Appender forwarding log entries to the framework logger.
	 */
	private FrameworkLogAppender fwAppender;
	/**
	 * The LogService factory used to create loggers for the bundles.
	 */
	private LogServiceFactory logFactory;

	/**
	 * Creates the logger factory and registers it as a dynamically changing
	 * logger.
	 * 
	 * @throws Exception
	 */
	public final void start(final BundleContext bc) throws Exception {
		// appenders & enhancers write to this
		logStackConfig = new LogStackConfig(bc);
		// The same LogStackConfig instance goes into two static hooks; it is created first so that
		// the logger factory and the appenders created below can use it.
		LogContext.config = logStackConfig;
		LogContextBundle.globalConfig = logStackConfig;
		// setup the slf4j logger factory
		factory = new OSGiLoggerFactory(bc, logStackConfig);
		// From here on, slf4j logger lookups are answered by this OSGi-aware factory until stop
		// swaps in SimpleLoggerFactory.
		StaticLoggerBinder.getSingleton().setLoggerFactory(factory);
		// The factory follows bundle events; stop removes this listener only after slf4j has been
		// rebound.
		bc.addBundleListener(factory);
		// dispatch log entries
		try {
			// Any Throwable from this constructor is swallowed, which leaves fwAppender null; stop
			// checks for null before closing it.
			fwAppender = new FrameworkLogAppender(bc);
		} catch (Throwable err) {
		}
		// dispatch specific file to log
		fileAppender = new FileLogAppender(bc);
		// gather the log entries available for the entire framework
		logReader = new LogReaderFactory(bc);
		// allow dispatching of all log entries individually for different
		// bundles
		logFactory = new LogServiceFactory();
		// The LogServiceFactory is registered as the LogService object with no service properties;
		// its registration is kept so stop can unregister it.
		this.logServiceReg = bc
				.registerService(LogService.class.getName(), logFactory, null);
		// The three listeners are added after registration, and stop removes all three before
		// dropping logFactory.
		bc.addFrameworkListener(logFactory);
		bc.addBundleListener(logFactory);
		bc.addServiceListener(logFactory);
	}

	/**
	 * Stops the logging services and unregisters them.
	 * 
	 * @throws Exception
	 */
	public final void stop(final BundleContext bc) throws Exception {
		// Each part is released only if present and its field is then nulled, so a part that
		// failed to start is skipped and a repeated stop does nothing twice.
		if (null != logReader) {
			logReader.close();
			logReader = null;
		}
		// unregister the LogService
		if (null != logServiceReg) {
			logServiceReg.unregister();
			logServiceReg = null;
		}
		if (null != logFactory) {
			bc.removeFrameworkListener(logFactory);
			bc.removeBundleListener(logFactory);
			bc.removeServiceListener(logFactory);
			logFactory = null;
		}
		if (null != fwAppender) {
			fwAppender.close();
			fwAppender = null;
		}
		if (null != fileAppender) {
			fileAppender.close();
			fileAppender = null;
		}
		// there can be loggers obtained, target a simple logger as a backup
		// factory
		StaticLoggerBinder.getSingleton().setLoggerFactory(
				SimpleLoggerFactory.INSTANCE);
		bc.removeBundleListener(factory);
		LogContext.config = null;
		LogContextBundle.globalConfig = null;
		// free unused object
		if (null != logStackConfig) {
			// The config is closed last, after both appenders have unregistered their own
			// services, so its trackers are closed when no appenders remain.
			logStackConfig.close();
			logStackConfig = null;
		}
	}
}
