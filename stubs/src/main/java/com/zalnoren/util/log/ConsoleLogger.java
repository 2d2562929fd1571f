/*
 * Stand-in for the maker's utility library, which can't be had: the logger that writes to
 * standard output. Its callers decide what reaches the console, so it writes every level.
 */
package com.zalnoren.util.log;

public class ConsoleLogger extends Logger {
	/**
	 * The one console logger.
	 */
	private static final ConsoleLogger INSTANCE = new ConsoleLogger();

	private ConsoleLogger() {
		setDebugOn(true);
	}

	/**
	 * Returns the console logger.
	 */
	public static ConsoleLogger getInstance() {
		return INSTANCE;
	}

	protected void write(String text) {
		System.out.print(text);
		System.out.flush();
	}
}
