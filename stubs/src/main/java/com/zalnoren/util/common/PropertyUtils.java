/*
 * Stand-in for the maker's utility library, which can't be had: reads typed values of framework
 * properties.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public final class PropertyUtils {
	private PropertyUtils() {
	}

	/**
	 * Returns the framework property as a Long, or the default when it is missing or no number.
	 */
	public static Long getLong(BundleContext bc, String key, long def) {
		final String value = bc.getProperty(key);
		try {
			return null == value ? Long.valueOf(def) : Long.valueOf(value.trim());
		} catch (NumberFormatException err) {
			return Long.valueOf(def);
		}
	}
}
