/*
 * The slf4j 1.7 MDC binding of this bundle: hands slf4j's MDC this bundle's MDCAdapterImpl, so
 * what is put into the MDC reaches the log entries.
 */
package org.slf4j.impl;

import com.zalnoren.mbs.impl.services.slf4j.logger.MDCAdapterImpl;

import org.slf4j.spi.MDCAdapter;

public final class StaticMDCBinder {
	/**
	 * The one binder.
	 */
	private static final StaticMDCBinder SINGLETON = new StaticMDCBinder();

	private StaticMDCBinder() {
	}

	/**
	 * Returns the binder, as slf4j asks for it.
	 */
	public static StaticMDCBinder getSingleton() {
		return SINGLETON;
	}

	/**
	 * Returns a new MDC adapter; slf4j asks once.
	 */
	public MDCAdapter getMDCA() {
		return new MDCAdapterImpl();
	}
}
