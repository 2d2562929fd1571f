/*
 * Stand-in for the maker's utility library, which can't be had: an object whose work
 * PrivilegedRunner runs with its privileges, chosen by a type code.
 */
package com.zalnoren.util.security;

public interface PrivilegedDispatcher {
	/**
	 * Does the work that the type code names, with up to four arguments.
	 */
	Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception;
}
