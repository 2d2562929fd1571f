/*
 * Service type of the enhancers: each runs before every log entry is made, on the logging thread,
 * and may add to the slf4j MDC what the entry should carry.
 */
package com.zalnoren.mbs.services.slf4j.spi;

public interface LogEntryEnhancer {
	/**
	 * Adds information about the current thread to the logging context.
	 */
	void enhance();
}
