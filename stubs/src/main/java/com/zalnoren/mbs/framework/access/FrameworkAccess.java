/*
 * Stand-in for the host framework's FrameworkAccess service, which can't be had: what the host
 * framework offers its bundles, here only its own logger.
 */
package com.zalnoren.mbs.framework.access;

import com.zalnoren.util.log.Logger;

public interface FrameworkAccess {
	/**
	 * Returns the logger of the host framework.
	 */
	Logger getFrameworkLogger();
}
