/*
 * Central dispatcher for the logging stack. It tracks appender and enhancer services and is
 * configured as a ManagedService under its own class name. enhance puts the caller position and
 * thread name into the slf4j MDC when these are enabled, then runs every tracked enhancer. append
 * sends entries carrying the "console" marker to the console and sends all entries to every
 * tracked appender. Both hand their work to PrivilegedRunner, passing this object as the
 * dispatcher and a type code that dispatchPrivileged switches on. The static log method turns an
 * Entry into a Logger call and is shared with FrameworkLogAppender.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.impl.services.slf4j.logger.LogContext;
import com.zalnoren.mbs.impl.services.slf4j.logger.LogContextConfig;
import com.zalnoren.mbs.impl.services.slf4j.util.Util;
import com.zalnoren.mbs.services.slf4j.spi.Entry;
import com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender;
import com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer;
import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * The main logging facility implementation class.
 * <p>
 * This class dispatches log entries to the registered appenders, such as
 * {@link FileLogAppender} and {@link FrameworkLogAppender}, and runs the
 * registered enhancers.
 * </p>
 * 
 * 
 * 
 */
class LogStackConfig extends LogContext implements LogContextConfig,
		PrivilegedDispatcher {
	/**
	 * Whether the caller position is put into the MDC.
	 */
	boolean lineNumbersEnabled;
	/**
	 * Whether the current thread name is put into the MDC.
	 */
	boolean threadNamesEnabled;
	/**
	 * Feature switch for skipping exceptions
	 */
	boolean skipExceptions;
	/**
	 * To track deployed appenders.
	 */
	private final ServiceTracker appendersTracker;
	/**
	 * To track the deployed enhancers.
	 */
	private final ServiceTracker enhancersTracker;
	/**
	 * Registration of this object as a ManagedService
	 */
	private final ServiceRegistration reg;

	public LogStackConfig(final BundleContext bc) {
		// Both trackers are opened here, so appenders registered later, such as those the
		// activator creates after this object, are picked up.
		this.appendersTracker = new ServiceTracker(bc, LogEntryAppender.class
				.getName(), null);
		this.enhancersTracker = new ServiceTracker(bc, LogEntryEnhancer.class
				.getName(), null);
		this.appendersTracker.open();
		this.enhancersTracker.open();
		// listen for configuration
		Hashtable properties = new Hashtable(2);
		// The PID is this class's name, so it is configured separately from the appenders.
		properties.put("service.pid", this.getClass().getName());
		this.reg = bc.registerService(ManagedService.class.getName(), this,
				properties);
	}

	/**
	 * This object serves as its own context configuration.
	 */
	@Override
	public LogContextConfig getConfiguration() {
		return this;
	}

	/**
	 * Closes trackers and the service registration.
	 */
	void close() {
		// Closing the trackers stops dispatch to appenders and enhancers; the ManagedService
		// registration is removed after them.
		if (null != appendersTracker) {
			appendersTracker.close();
		}
		if (null != enhancersTracker) {
			enhancersTracker.close();
		}
		// unregister service if needed
		if (null != reg) {
			reg.unregister();
		}
	}

	@Override
	public void updated(final Dictionary<String, ?> properties)
			throws ConfigurationException {
		// With a null dictionary, all three switches fall back to false.
		super.updated(properties);
		lineNumbersEnabled = Util.getBoolean("lineNumbersEnabled", properties,
				false);
		threadNamesEnabled = Util.getBoolean("threadNamesEnabled", properties,
				false);
		skipExceptions = Util.getBoolean("skipExceptions", properties, false);
	}

	public void enhance() {
		// put info into the MDC
		// needed for enhancers and appenders
		if (lineNumbersEnabled) {
			// When Util.findLineNumber finds no position, an earlier "position" value is removed
			// from the MDC.
			String pos = Util.findLineNumber();
			if (null != pos) {
				MDC.put("position", pos);
			} else {
				MDC.remove("position");
			}
		}
		if (threadNamesEnabled) {
			String name = Thread.currentThread().getName();
			MDC.put("threadName", name);
		}
		try {
			// Exceptions from the runner are dropped; failures of single enhancers are already
			// caught inside enhance0.
			PrivilegedRunner.doPrivileged(null, this, ENHANCE, null);
		} catch (Exception err) {
			// ignored
		}
	}

	private void enhance0() {
		// getServices returns a snapshot, or null when none are tracked, which the loop condition
		// handles.
		Object[] enhancers = enhancersTracker.getServices();
		for (int i = 0; null != enhancers && i < enhancers.length; i++) {
			try {
				((LogEntryEnhancer) enhancers[i]).enhance();
			} catch (Throwable err) {
				// A failing enhancer is reported on stderr and does not stop the ones after it.
				System.err.println("Enhancer failed: " + err);
			}
		}
	}

	/**
	 * Appends the given event to the valid targets.
	 * 
	 * @param event
	 */
	public void append(final Entry event, final Marker marker) {
		try {
			// The entry and marker go in the first two argument slots, matching the casts in
			// dispatchPrivileged.
			PrivilegedRunner.doPrivileged(null, this, APPEND, event, marker,
					null, null);
		} catch (Exception err) {
			// ignored
		}
	}

	private void append0(final Entry event, final Marker marker) {
		// localized handling of the console markers
		if (null != marker && marker.contains("console")) {
			log(ConsoleLogger.getInstance(), event, true, true);
		}
		Object[] appenders = appendersTracker.getServices();
		// Each appender is isolated: one that throws is reported on stderr and the rest still
		// receive the entry.
		for (int i = 0; null != appenders && i < appenders.length; i++) {
			try {
				((LogEntryAppender) appenders[i]).append(event, marker);
			} catch (Throwable err) {
				System.err.println("Appender failed: " + err);
			}
		}
	}

	/**
	 * Attempts to convert the level and bundle of the entry and log it onto the
	 * given logger.
	 * <p>
	 * <b>NOTE:</b>
	 * Entry' public methods will be called in this method.
	 * </p>
	 * 
	 * @param logger
	 * @param event
	 * @param mdc
	 *            whether will print the context too
	 * @param exc
	 *            whether the exception of the entry is logged
	 */
	final static void log(final Logger logger, final Entry event,
			final boolean mdc, final boolean exc) {
		final Bundle b = event.getBundle();
		// An entry without a bundle is logged with module id 0.
		final long moduleId = null != b ? b.getBundleId() : 0;
		String message = event.getMessage();
		if (mdc) {
			Map map = event.getMDCPropertyMap();
			if (null != map && !map.isEmpty()) {
				// For example, the message "started" with the map {user=a} becomes "started", then
				// a newline, a tab and "{user=a}".
				message += '\n' + "\t" + map;
			}
		}
		final Throwable t = exc ? event.getException() : null;
		logger.log(event.getLevel(), event.getTime(), moduleId, message, t);
	}

	/**
	 * Returns no log files.
	 * 
	 * @throws IOException
	 */
	public File[] getLogFiles() throws IOException {
		return null;
	}

	/**
	 * Type codes passed to PrivilegedRunner and decoded in dispatchPrivileged.
	 */
	private static final int APPEND = 1;
	private static final int ENHANCE = 2;

	/**
	 * Unknown type codes do nothing; the result is always null, because append0 and enhance0
	 * return nothing.
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2,
			Object arg3, Object arg4) throws Exception {
		switch (type) {
		case APPEND: {
			append0((Entry) arg1, (Marker) arg2);
		}
			break;
		case ENHANCE: {
			enhance0();
		}
			break;
		default:
			break;
		}
		return null;
	}
}
