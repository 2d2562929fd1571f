/*
 * Stand-in for the maker's utility library, which can't be had: runs a PrivilegedDispatcher inside
 * AccessController.doPrivileged and passes its exceptions on unwrapped.
 */
package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public final class PrivilegedRunner {
	private PrivilegedRunner() {
	}

	/**
	 * Runs the dispatcher with one argument.
	 */
	public static Object doPrivileged(AccessControlContext acc, PrivilegedDispatcher dispatcher, int type,
			Object arg1) throws Exception {
		return doPrivileged(acc, dispatcher, type, arg1, null, null, null);
	}

	/**
	 * Runs the dispatcher with four arguments, in the given context or, if null, in none.
	 */
	public static Object doPrivileged(AccessControlContext acc, final PrivilegedDispatcher dispatcher,
			final int type, final Object arg1, final Object arg2, final Object arg3, final Object arg4)
			throws Exception {
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					return dispatcher.dispatchPrivileged(type, arg1, arg2, arg3, arg4);
				}
			}, acc);
		} catch (PrivilegedActionException err) {
			throw err.getException();
		}
	}
}
