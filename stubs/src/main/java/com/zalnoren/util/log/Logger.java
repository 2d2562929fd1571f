/*
 * Stand-in for the maker's utility library, which can't be had: the base of its loggers. Each
 * entry (time, level, module id, message, exception) is turned into text by the Formatter and
 * handed to the subclass to write. Debug and trace (levels 4 and 5) are dropped until debug is
 * turned on.
 */
package com.zalnoren.util.log;

public abstract class Logger {
	/**
	 * Turns entries into text; the plain Formatter until another is set.
	 */
	private volatile Formatter formatter = new Formatter();
	/**
	 * Whether levels 4 and 5 are written; off by default.
	 */
	private volatile boolean debugOn;

	/**
	 * Formats the entry and writes it, unless it is debug or trace while debug is off.
	 */
	public void log(int level, long time, long moduleId, String message, Throwable t) {
		if (level > 3 && !debugOn) {
			return;
		}
		write(formatter.format(time, level, moduleId, message, t));
	}

	/**
	 * Formats the following entries with the given formatter.
	 */
	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
	}

	/**
	 * Turns the writing of debug and trace entries on or off.
	 */
	public void setDebugOn(boolean debugOn) {
		this.debugOn = debugOn;
	}

	/**
	 * Releases what the logger holds; nothing here.
	 */
	public void close() {
	}

	/**
	 * Writes one formatted entry.
	 */
	protected abstract void write(String text);
}
