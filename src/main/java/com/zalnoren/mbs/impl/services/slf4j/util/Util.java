/*
 * Helpers of the logging stack: typed values of configuration dictionaries, which accept a value
 * given typed or as the String that a .cfg file gives, and the position of the code that logs.
 */
package com.zalnoren.mbs.impl.services.slf4j.util;

import java.util.Dictionary;

public final class Util {
	/**
	 * Package of this bundle's logging classes, whose frames findLineNumber skips.
	 */
	private static final String LOGGING_PACKAGE = "com.zalnoren.mbs.impl.services.slf4j.";

	private Util() {
	}

	/**
	 * Returns the value of the key as a boolean: a Boolean, or the String "true" or "false" in any
	 * case; else, or when the dictionary is null, the default.
	 */
	public static boolean getBoolean(String key, Dictionary properties, boolean def) {
		final Object value = null == properties ? null : properties.get(key);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof String) {
			final String text = ((String) value).trim();
			if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
				return Boolean.parseBoolean(text);
			}
		}
		return def;
	}

	/**
	 * Returns the value of the key as an int, or the default when it is no number.
	 */
	public static int getInteger(String key, Dictionary properties, int def) {
		final Number value = getNumber(key, properties);
		return null == value ? def : value.intValue();
	}

	/**
	 * Returns the value of the key as a Number: a Number, or a String holding an integer; else, or
	 * when the dictionary is null, null.
	 */
	public static Number getNumber(String key, Dictionary properties) {
		final Object value = null == properties ? null : properties.get(key);
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof String) {
			try {
				return Integer.valueOf(((String) value).trim());
			} catch (NumberFormatException err) {
				// no number
			}
		}
		return null;
	}

	/**
	 * Returns the position "pkg.Class.method(File.java:line)" of the first stack frame outside this
	 * bundle's logging classes and slf4j, or null.
	 */
	public static String findLineNumber() {
		final StackTraceElement[] stack = new Throwable().getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			final String className = stack[i].getClassName();
			if (className.startsWith(LOGGING_PACKAGE) || className.startsWith("org.slf4j.")) {
				continue;
			}
			return className + '.' + stack[i].getMethodName() + '(' + stack[i].getFileName() + ':'
					+ stack[i].getLineNumber() + ')';
		}
		return null;
	}
}
