/*
 * Gives each bundle its own LogService and turns framework, bundle and service events into log
 * records. The event listeners write through this class's SLF4J logger as an OSGiLogger. Each
 * picks a message pattern by event type, passes the event details as pattern arguments and
 * attaches the affected bundle.
 */
package com.zalnoren.mbs.impl.services.slf4j.service;

import com.zalnoren.mbs.impl.services.slf4j.logger.OSGiLogger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogServiceFactory implements ServiceFactory, BundleListener, ServiceListener, FrameworkListener {
	/**
	 * Bound to whatever SLF4J factory is active. serviceChanged, bundleChanged and frameworkEvent
	 * stay silent unless it is an OSGiLogger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(LogServiceFactory.class);

	public Object getService(Bundle bundle, ServiceRegistration registration) {
		// Called by the framework once per requesting bundle, so each service logs on behalf of
		// that bundle.
		return new LogServiceImpl(bundle);
	}

	public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
	}
	
	public void serviceChanged(ServiceEvent event) {
		if(!(LOG instanceof OSGiLogger)) return ;

		final OSGiLogger log = (OSGiLogger)LOG;

		// Levels follow the OSGi LogService numbering. MODIFIED events are logged at debug, and the
		// enabled check is chosen to match the level.
		int level = LogService.LOG_INFO;
		String message;
		boolean doLog = log.isInfoEnabled();
		
		final ServiceReference ref = event.getServiceReference();
		switch(event.getType()) {
			case ServiceEvent.MODIFIED: {
				message = "Service #{0} {1} (bundle: {2}) MODIFIED";
				level = LogService.LOG_DEBUG;
				doLog = log.isDebugEnabled();
			} 
			break;
			 
			case ServiceEvent.REGISTERED: {
				message = "Service #{0} {1} (bundle: {2}) REGISTERED";
			} 
			break;
	
			case ServiceEvent.UNREGISTERING: {
				message = "Service #{0} {1} (bundle: {2}) UNREGISTERING";
			} 
			break;
	
			default: {
				message = "Service #{0} {1} (bundle: {2}) CHANGED";
			}
		}
		
		
		if(doLog) {
			final Bundle bundle = ref.getBundle();
			// getBundle() is null once the service has been unregistered, and the record then
			// shows bundle -1.
			final long bid = null == bundle ? -1 : bundle.getBundleId();
			
			log.log(
					level,
					null,
					message, 
					new Object[] { 
						ref.getProperty("service.id"), 
						ref.getProperty("objectClass"), 
						String.valueOf(bid)
					},
					bundle,
					ref 
			);
		}
	}	

	
	public void bundleChanged(BundleEvent event) {
		if(!(LOG instanceof OSGiLogger)) return ;
		final OSGiLogger log = (OSGiLogger)LOG;
		// All bundle events are logged at info, so nothing is built when info is off.
		if(!log.isInfoEnabled()) return;
		
		String message;
		switch(event.getType()) {
			case BundleEvent.INSTALLED: {
				message = "Bundle #{0} - \"{1}\": INSTALLED";
			} 
			break;
			
			case BundleEvent.STARTED: {
				message = "Bundle #{0} - \"{1}\": STARTED";
			} 
			break;
			
			case BundleEvent.STOPPED: {
				message = "Bundle #{0} - \"{1}\": STOPPED";
			} 
			break;
			
			case BundleEvent.UPDATED: {
				message = "Bundle #{0} - \"{1}\": UPDATED";
			} 
			break;
			
			case BundleEvent.UNINSTALLED: {
				message = "Bundle #{0} - \"{1}\": UNINSTALLED";
			} 
			break;
			
			case BundleEvent.RESOLVED: {
				message = "Bundle #{0} - \"{1}\": RESOLVED";
			} 
			break;
			
			case BundleEvent.UNRESOLVED: {
				message = "Bundle #{0} - \"{1}\": UNRESOLVED";
			} 
			break;
			
			case BundleEvent.STARTING: {
				message = "Bundle #{0} - \"{1}\": STARTING";
			} 
			break;
			
			case BundleEvent.STOPPING: {
				message = "Bundle #{0} - \"{1}\": STOPPING";
			} 
			break;
			
			default: {
				// Only this pattern uses {2}, which receives the numeric event type.
				message = "Bundle #{0} - \"{1}\": CHANGED ({2})";
			}
		}
		
		final Bundle bundle = event.getBundle();
		final long bid = null == bundle ? -1 : bundle.getBundleId();
		log.log(
			LogService.LOG_INFO,
			null,
			message,
			new Object[] {
				String.valueOf(bid),
				nameOf(bundle),
				String.valueOf(event.getType())
			},
			bundle,
			null
		);
	}

	public void frameworkEvent(FrameworkEvent event) {
		int level = LogService.LOG_INFO;
		String message;
		switch(event.getType()) {
			case FrameworkEvent.PACKAGES_REFRESHED: {
				message = "FrameworkEvent PACKAGES_REFRESHED";
			} 
			break;
			case FrameworkEvent.STARTED: {
				message = "FrameworkEvent STARTED";
			} 
			break;
			case FrameworkEvent.STARTLEVEL_CHANGED: {
				message = "FrameworkEvent STARTLEVEL_CHANGED";
			} 
			break;
			case FrameworkEvent.ERROR: {
				// The event's throwable is passed as the second argument, after the type.
				level = LogService.LOG_ERROR;
				message = "FrameworkEvent ERROR";
			} 
			break;
			case FrameworkEvent.INFO: {
				message = "FrameworkEvent INFO";
			} 
			break;
			case FrameworkEvent.WARNING: {
				message = "FrameworkEvent WARNING";
			} 
			break;
			default: {
				message = "FrameworkEvent #{0}";
			}
		}
		if(!(LOG instanceof OSGiLogger)) return ;
		OSGiLogger log = (OSGiLogger)LOG;
		
		log.log(
			level,
			null,
			message,
			new Object[] {
				String.valueOf(event.getType()), 
				event.getThrowable()
			},
			event.getBundle(),
			null
		);
	}
	
	/**
	 * Derives a short bundle name from the archive name in its location.
	 */
	private static final String nameOf(Bundle bundle) {
		if(null == bundle) return "";

		String jarName = bundle.getLocation();
		int length = jarName.length();
		// A trailing slash is dropped first, so a directory location still yields its last
		// segment.
		if(jarName.charAt(length - 1) == '/') {
			jarName = jarName.substring(0, length -1);
			--length;
		}
		// Backslashes become '/' so that Windows-style paths split the same way.
		jarName = jarName.replace('\\', '/');
		
		// Skips past the last ':' and then the last '/', so "file:/opt/b/log-1.0.jar" starts at
		// "log-1.0.jar". The first ".jar", ".zip" or ".jxe" after that point ends the name, giving
		// "log-1.0". Without such an extension the rest of the string is kept.
		int start = 0, end;
		while((end = jarName.indexOf(':', start)) != -1) start = end + 1;
		int tmp = jarName.lastIndexOf('/');if(tmp > 0) start = tmp + 1;
		
		final String jarNameL = jarName.toLowerCase();
		end = jarNameL.indexOf(".jar", start);
		if(end < 0) end = jarNameL.indexOf(".zip", start);
		if(end < 0) end = jarNameL.indexOf(".jxe", start);
		if(end < 0) end = length;
		
		return jarName.substring(start, end);
	}
	
}
