/*
 * Forwards log entries to the framework logger obtained from the FrameworkAccess service, and
 * serves as the base for the file appender. Each instance registers itself as both a
 * LogEntryAppender and a ManagedService, using its runtime class name as the configuration PID.
 * Configuration toggles the appender, adds MDC properties to messages, and lists levels whose
 * exceptions are dropped. Subclasses change where entries go by overriding initLogger and
 * closeLogger.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.impl.services.slf4j.util.Util;
import com.zalnoren.mbs.services.slf4j.spi.Entry;
import com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender;
import com.zalnoren.util.log.FileLogger;
import com.zalnoren.util.log.Logger;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Marker;

/**
 * This is just a proxy for the framework Logger implementation being published
 * as a {@link LogEntryAppender}.
 * 
 */
class FrameworkLogAppender implements LogEntryAppender, ManagedService {
	/**
	 * Used to append log entries.
	 */
	protected Logger logger;
	/**
	 * The registration object. Will be opened the entire lifetime of this
	 * bundle.
	 */
	private final ServiceRegistration reg;
	/**
	 * Initial state when configuration is deleted.
	 */
	private final boolean defaultEnabled;
	/**
	 * True when is enabled indirectly via configuration
	 */
	protected boolean enabled;
	/**
	 * True when context information will be appended
	 */
	protected boolean mdcEnabled;
	/**
	 * Contains integer levels to be skipped
	 */
	protected List skipExceptions;
	/**
	 * Containing bundle context.
	 */
	protected BundleContext bc;

	/**
	 * A public construction is enabled by default, so the framework logger is fetched at once.
	 */
	public FrameworkLogAppender(final BundleContext bc) {
		this(bc, true);
	}

	/**
	 * The logger is initialised before registration only when enabled is true; a disabled instance
	 * waits for updated to enable it.
	 */
	FrameworkLogAppender(final BundleContext bc, final boolean enabled) {
		this.bc = bc;
		this.defaultEnabled = enabled;
		this.enabled = enabled;
		if (enabled) {
			initLogger();
		}
		Hashtable properties = new Hashtable(2);
		// The PID comes from the runtime class, so a FileLogAppender gets its own configuration,
		// separate from this class.
		properties.put("service.pid", this.getClass().getName());
		this.reg = bc.registerService(new String[] {
				LogEntryAppender.class.getName(),
				ManagedService.class.getName() }, this, properties);
	}

	/**
	 * Closes the service registration and the logger.
	 */
	void close() {
		if (null != reg) {
			reg.unregister();
		}
		closeLogger();
	}

	public void append(final Entry event, final Marker marker) {
		if (null != logger && enabled) {
			// Only Integer elements can match the level. For example, if skipExceptions holds
			// Integer 1, an entry with level 1 is still logged, but without its exception.
			boolean skip = null != skipExceptions
					&& skipExceptions.contains(new Integer(event.getLevel()));
			LogStackConfig.log(logger, event, mdcEnabled, !skip);
		}
	}

	public void updated(final Dictionary properties)
			throws ConfigurationException {
		boolean oldEnabled = enabled;
		// A null dictionary, as when the configuration is deleted, turns MDC off and restores the
		// enabled state given at construction.
		mdcEnabled = Util.getBoolean("mdcEnabled", properties, false);
		enabled = Util.getBoolean("enabled", properties, defaultEnabled);
		Object skip = null == properties ? null : properties
				.get("skipExceptions");
		if (skip instanceof Object[]) skip = Arrays.asList((Object[]) skip);
		if (skip instanceof List) {
			skipExceptions = (List) skip;
		} else
			skipExceptions = null;
		// Disabling drops the logger, and switching from disabled to enabled creates it again;
		// staying enabled keeps the current logger unchanged.
		if (!enabled) {
			closeLogger();
		} else if (!oldEnabled) {
			initLogger();
		}
	}

	/**
	 * Returns null unless the current logger is a FileLogger; the field is read once into a local
	 * variable so the same logger is checked and used.
	 */
	public File[] getLogFiles() {
		final Logger log = logger;
		if (log instanceof FileLogger) {
			final FileLogger fLog = (FileLogger) log;
			// flush the file
			fLog.flush();
			// return the file
			if (null == System.getSecurityManager()) {
				return fLog.getFiles();
			}
			// With a security manager installed, the file list is read inside doPrivileged.
			return (File[]) AccessController
					.doPrivileged(new PrivilegedAction() {
						public Object run() {
							return fLog.getFiles();
						}
					});
		}
		return null;
	}

	protected void initLogger() {
		// The FrameworkAccess service is looked up on each init and released in finally; the
		// logger it returned stays in use after that. A missing service or any failure leaves
		// logger null.
		final ServiceReference ref = bc
				.getServiceReference(FrameworkAccess.class.getName());
		final Object acc = null == ref ? null : bc.getService(ref);
		Logger ret = null;
		try {
			ret = null == acc ? null : ((FrameworkAccess) acc)
					.getFrameworkLogger();
		} catch (Throwable t) {
			// for safety
		} finally {
			if (null != ref) {
				bc.ungetService(ref);
			}
		}
		this.logger = ret;
	}

	protected void closeLogger() {
		logger = null;
	}

}
