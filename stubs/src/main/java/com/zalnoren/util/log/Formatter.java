/*
 * Stand-in for the maker's utility library, which can't be had: turns one log entry into a line
 * of text, the stack trace of its exception following. A custom formatter is a subclass with a
 * no-argument constructor that overrides format.
 */
package com.zalnoren.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Formatter {
	/**
	 * Level names by level number, 1 error to 5 trace.
	 */
	private static final String[] LEVELS = { "", "ERROR", "WARNING", "INFO", "DEBUG", "TRACE" };

	/**
	 * Returns "time level [module id] message", a line break, then the stack trace if any.
	 */
	public String format(long time, int level, long moduleId, String message, Throwable t) {
		final StringWriter out = new StringWriter();
		final PrintWriter writer = new PrintWriter(out);
		final String name = level > 0 && level < LEVELS.length ? LEVELS[level] : String.valueOf(level);
		writer.printf("%1$tF %1$tT.%1$tL %2$-7s [%3$d] %4$s%n", time, name, moduleId, message);
		if (null != t) {
			t.printStackTrace(writer);
		}
		writer.flush();
		return out.toString();
	}
}
